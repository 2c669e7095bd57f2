package io.moj.mobile.android.motion.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.WebViewFragment;

/**
 * Shows a URL in a WebViewFragment filling the whole screen, without a toolbar. Back closes it.
 */
public class FullScreenWebViewActivity extends AuthenticatedActivity {
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SCREEN = "EXTRA_SCREEN";

    public static Intent newIntent(Context context, String url, Screen screen) {
        Intent intent = new Intent(context, FullScreenWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // The screen travels as its key; null stays null.
        intent.putExtra(EXTRA_SCREEN, screen == null ? null : screen.getKey());
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            Screen screen = Screen.fromKey(getIntent().getStringExtra(EXTRA_SCREEN));
            addFragment(R.id.container_content, WebViewFragment.newInstance(url, screen), false, false);
        }
    }
}

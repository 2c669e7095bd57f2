/*
 * Shows a web page inside a toolbar screen. Callers build the launch intent with newIntent, which
 * packs the URL, the toolbar title and the analytics screen key as extras. onCreate reads the URL
 * and screen back to create a WebViewFragment in the content container, and getToolbarTitle reads
 * the title from the same intent each time the toolbar asks for it.
 */
package io.moj.mobile.android.motion.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.WebViewFragment;

public class WebViewActivity extends ToolbarActivity {
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_SCREEN = "EXTRA_SCREEN";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on a first launch; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            // A null key, stored when newIntent got a null screen, is passed to Screen.fromKey as
            // it is.
            Screen screen = Screen.fromKey(getIntent().getStringExtra(EXTRA_SCREEN));

            addFragment(R.id.container_content, WebViewFragment.newInstance(url, screen), false, false);
        }
    }

    @Override
    public String getToolbarTitle() {
        return getIntent().getStringExtra(EXTRA_TITLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button closes this screen directly.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static Intent newIntent(Context context, String url, String title, Screen screen) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // The screen travels as its string key, and a null screen becomes a null extra rather than
        // being skipped.
        intent.putExtra(EXTRA_SCREEN, screen == null? null : screen.getKey());

        return intent;
    }
}

package io.moj.mobile.android.motion.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

/**
 * A signed-in screen with a toolbar above one content container. A screen opened from a
 * notification (see asNotification) returns to home on back when nothing is behind it.
 */
public abstract class ToolbarActivity extends AuthenticatedActivity {

    private static final String EXTRA_AS_NOTIFICATION = "EXTRA_AS_NOTIFICATION";

    /**
     * Marks the intent as launched from a notification.
     */
    public static Intent asNotification(Intent intent) {
        intent.putExtra(EXTRA_AS_NOTIFICATION, true);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, getToolbarTitle());
    }

    @Override
    public void onBackPressed() {
        if (isNotification() && isTaskRoot()) {
            BaseFragment fragment = getFragment();
            if (fragment == null || !fragment.onBackPressed()) {
                startActivity(HomeActivity.newNormalStateIntent(this, null));
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    public boolean isNotification() {
        return getIntent().getBooleanExtra(EXTRA_AS_NOTIFICATION, false);
    }

    /**
     * The toolbar title; null leaves it empty for the hosted fragment to set.
     */
    public String getToolbarTitle() {
        return null;
    }
}

package io.moj.mobile.android.motion.ui;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.ui.shared.QueuedSnackbar;
import io.moj.mobile.android.motion.util.TimeUtils;

/**
 * Base of every activity: adds fragments by tag, hands the back press to the hosted fragment first,
 * keeps the shared snackbar and shows a queued one on the next resume.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Snackbar snackbar;
    private QueuedSnackbar queuedSnackbar;
    private boolean active;
    private boolean optionsMenuCreated;
    private long resumedTimestamp;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        resumedTimestamp = TimeUtils.getCurrentLocalTime(this);

        if (queuedSnackbar != null) {
            // The view the snackbar was made for may be gone, so it is shown on this activity's
            // content.
            queuedSnackbar.setView(findViewById(android.R.id.content));
            queuedSnackbar.show();
            queuedSnackbar = null;
        }
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuCreated = true;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = getFragment();
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Replaces the container's content; the fragment's simple class name is its tag.
     */
    public void addFragment(int containerResId, Fragment fragment, boolean addToBackStack, boolean animate) {
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(containerResId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }

    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The fragment in the content container, or null if there is none or it is not a BaseFragment.
     */
    public BaseFragment getFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_content);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    public void trackEvent(Event event) {
        event.track(this);
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return active;
    }

    public boolean isOptionsMenuCreated() {
        return optionsMenuCreated;
    }

    public long getResumedTimestamp() {
        return resumedTimestamp;
    }

    public Snackbar getSnackbar() {
        return snackbar;
    }

    public void setSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * Shown on the next resume.
     */
    public void setQueuedSnackbar(QueuedSnackbar queuedSnackbar) {
        this.queuedSnackbar = queuedSnackbar;
    }
}

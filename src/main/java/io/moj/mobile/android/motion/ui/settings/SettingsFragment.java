/*
 * Base class for screens hosted by SettingsActivity that keeps the toolbar title and subtitle
 * matched to whichever screen is resumed. The title comes from the subclass's resource id on each
 * resume. The subtitle lives in a field that is saved across recreation, restored in
 * onActivityCreated before resume, and reapplied on resume.
 */
package io.moj.mobile.android.motion.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.ui.BaseFragment;

import java.lang.ref.WeakReference;

public abstract class SettingsFragment extends BaseFragment {

    private static final String EXTRA_SUBTITLE = "EXTRA_SUBTITLE";

    private String subtitle;

    /**
     * The cast fails if the fragment is hosted by any other activity.
     */
    public SettingsActivity getSettingsActivity() {
        return (SettingsActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        int titleResId = getTitleResId();
        // Resource id 0 is never valid, so a subclass returns 0 to leave the current title
        // unchanged.
        if (titleResId != 0) {
            getActivity().setTitle(titleResId);
        }
        // The subtitle is always applied, even when null, so a screen without one clears the
        // subtitle left by the previous screen.
        getSettingsActivity().setSubtitle(subtitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_SUBTITLE, subtitle);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            subtitle = savedInstanceState.getString(EXTRA_SUBTITLE);
        }
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        getSettingsActivity().setSubtitle(subtitle);
    }

    public abstract int getTitleResId();

    /**
     * A delayable task that dismisses the parent's progress dialog. The weak reference lets a
     * finished fragment be garbage-collected, in which case run does nothing.
     */
    public static class DismissProgressRunnable implements Runnable {

        private WeakReference<SettingsFragment> parentRef;

        public DismissProgressRunnable(SettingsFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void run() {
            SettingsFragment parent = parentRef.get();
            if (parent != null) {
                parent.getDialogHelper().dismissProgress();
            }
        }
    }
}

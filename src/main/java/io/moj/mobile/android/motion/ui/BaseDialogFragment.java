package io.moj.mobile.android.motion.ui;

import android.support.v7.app.AppCompatDialogFragment;

import io.moj.mobile.android.motion.analytics.Screen;

/**
 * Base of the app's dialogs: tracks the dialog's Screen each time it resumes.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onResume() {
        super.onResume();
        Screen screen = getScreen();
        if (screen != null) {
            screen.track(getContext());
        }
    }

    /**
     * The screen tracked on resume, or null for none.
     */
    public abstract Screen getScreen();
}

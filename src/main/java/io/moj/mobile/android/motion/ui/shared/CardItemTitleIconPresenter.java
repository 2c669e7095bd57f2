/*
 * Base class for card titles that can show a help icon and a warning icon. Subclasses assign root,
 * and each listener setter then shows the matching icon and makes it clickable. Clicks are routed
 * by view id to the matching listener, along with the index stored for it.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.view.View;

import io.moj.mobile.android.motion.R;

public abstract class CardItemTitleIconPresenter implements View.OnClickListener {

    protected View root;
    private int helpIndex;
    private int warningIndex;
    private OnWarningClickListener onWarningClickListener;
    private OnHelpClickListener onHelpClickListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_error:
                if (onWarningClickListener != null) {
                    onWarningClickListener.onWarningClicked(warningIndex);
                }
                break;

            case R.id.img_help:
                if (onHelpClickListener != null) {
                    onHelpClickListener.onHelpClicked(helpIndex);
                }
                break;
        }
    }

    /**
     * If root is still null here, the listener and index are stored but the icon is neither shown
     * nor wired, so subclasses must set root first.
     */
    public void setOnHelpClickListener(OnHelpClickListener listener, int index) {
        onHelpClickListener = listener;
        helpIndex = index;

        if (root != null) {
            View imageHelp = root.findViewById(R.id.img_help);
            // A null listener hides the icon; a click handler is attached either way.
            imageHelp.setVisibility(listener != null ? View.VISIBLE : View.GONE);
            imageHelp.setOnClickListener(this);
        }
    }

    public void setOnWarningClickListener(OnWarningClickListener listener, int index) {
        onWarningClickListener = listener;
        warningIndex = index;

        if (root != null) {
            View imageError = root.findViewById(R.id.img_error);
            imageError.setVisibility(listener != null ? View.VISIBLE : View.GONE);
            imageError.setOnClickListener(this);
        }
    }

    public View getRoot() {
        return root;
    }

    protected Context getContext() {
        return root.getContext();
    }

    /**
     * Index values that callers pass to the setters and get back in the callbacks.
     */
    public interface OnWarningClickListener {
        int INDEX_WARNING_MISSING_VIN = 0;
        void onWarningClicked(int index);
    }

    public interface OnHelpClickListener {
        int INDEX_HELP_ISSUES = 0;
        int INDEX_HELP_NOTICES = 1;
        int INDEX_HELP_CURRENT_BATTERY = 2;
        int INDEX_HELP_BATTERY_CHART = 3;
        void onHelpClicked(int index);
    }
}

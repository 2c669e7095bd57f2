/*
 * Base for the onboarding dialogs. It builds an AlertDialog whose content comes from the
 * subclass's createView and wires an optional close icon to cancel the dialog. Subclasses handle
 * their own clicks and pass unknown ids up to this onClick.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;

public abstract class OnboardingDialogFragment extends ResultDialogFragment implements View.OnClickListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View root = createView();
        View closeView = root.findViewById(R.id.img_close);
        if (closeView != null) {
            closeView.setOnClickListener(this);
        }
        builder.setView(root);

        return builder.create();
    }

    /**
     * Subclasses build the dialog body here. When called through createView() the container and
     * saved state are null, so implementations must cope with both.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close:
                // cancel() is used rather than dismiss() so the dialog's cancel handling runs as
                // it does for a back press.
                getDialog().cancel();
                break;
        }
    }

    public View createView() {
        // Inflates with no parent container, as a dialog body has none. The close icon is
        // optional; layouts without R.id.img_close just get no close handling.
        View root = createView(LayoutInflater.from(getContext()), null, null);
        View closeView = root.findViewById(R.id.img_close);
        if (closeView != null) {
            closeView.setOnClickListener(this);
        }
        return root;
    }
}

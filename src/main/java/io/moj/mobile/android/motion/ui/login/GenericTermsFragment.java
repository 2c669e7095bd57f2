/*
 * A terms-of-service screen built on TermsFragment that accepts without an alert and, on decline,
 * shows an informational alert whose button clicks go back to this fragment. It reports no
 * analytics screen.
 */
package io.moj.mobile.android.motion.ui.login;

import android.os.Bundle;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.TermsFragment;

public class GenericTermsFragment extends TermsFragment {
    /**
     * Only forwards to the base class, so both factories build the same argument bundle.
     */
    public static Bundle newArguments(String url, String subtitle, boolean tosAccepted) {
        return TermsFragment.newArguments(url, subtitle, tosAccepted);
    }

    public static GenericTermsFragment newInstance(String url, String subtitle, boolean tosAccepted) {
        GenericTermsFragment fragment = new GenericTermsFragment();
        fragment.setArguments(newArguments(url, subtitle, tosAccepted));

        return fragment;
    }

    @Override
    protected int getDeclineStringId() {
        return R.string.tos_decline;
    }

    @Override
    public boolean showAlertOnAccept() {
        return false;
    }

    @Override
    public boolean showAlertOnDecline() {
        // The alert's clicks go to this fragment, and the dialog helper shows it; the method then
        // returns true once the alert has been queued.
        final AlertDialogFragment dialog = new AlertDialogFragment.Builder(getContext())
                .title(R.string.tos_decline_dialog_title)
                .message(R.string.tos_decline_dialog_message)
                .positiveButton(R.string.ok)
                .build();
        dialog.setOnClickListener(this);

        getDialogHelper().show(dialog);

        return true;
    }

    @Override
    public Screen getScreen() {
        // Returns null, so this screen has no Screen value of its own.
        return null;
    }
}

/*
 * Shows a modal dialog with a title and an HTML-formatted message taken from its arguments, plus
 * an e-mail button for contacting customer support about one device IMEI. OnboardingClaimFragment
 * opens it when a device is claimed by someone else or is not provisioned, and is set as its
 * target fragment. A click on the button checks CustomerSupportUtils.canProceedToContactSupport.
 * If that passes, the dialog dismisses and hands the e-mail to the target. If not, it asks for
 * CALL_PHONE and tries again once the permission arrives. The dialog serves as the EmailFormatter,
 * supplying the stored IMEI, and reports one of two analytics screens depending on the onboarding
 * flag.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.CustomerSupportEmailTask;
import io.moj.mobile.android.motion.util.CustomerSupportUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;

/**
 * Dialog shown when a device can't be claimed, offering to contact customer support
 */
public class OnboardingAlreadyClaimedDialogFragment extends OnboardingDialogFragment implements CustomerSupportEmailTask.EmailFormatter, View.OnClickListener {

    public static final String TAG = OnboardingAlreadyClaimedDialogFragment.class.getSimpleName();

    /**
     * Only one permission request is made here, so 0 is enough to recognise its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;

    private static final String ARG_IMEI = "ARG_IMEI";
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /**
     * Copied from the arguments in onCreate. Only getScreen uses it, to pick between the
     * onboarding screen and the add-car screen.
     */
    private boolean isOnboarding;

    /**
     * All four values go into the arguments Bundle instead of fields, so they survive when the
     * system recreates the fragment. The message may contain HTML markup, because createView
     * passes it through Html.fromHtml.
     */
    public static OnboardingAlreadyClaimedDialogFragment newInstance(String imei, boolean isOnboarding, String title, String message) {
        OnboardingAlreadyClaimedDialogFragment f = new OnboardingAlreadyClaimedDialogFragment();
        Bundle b = new Bundle();
        b.putString(ARG_IMEI, imei);
        b.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        b.putString(ARG_TITLE, title);
        b.putString(ARG_MESSAGE, message);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the context's inflater if the caller passes none. The base class's
        // createView() always passes one, so this only matters for other callers.
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        View root = inflater.inflate(R.layout.fragment_onboarding_already_claimed, container, false);
        root.findViewById(R.id.btn_email).setOnClickListener(this);

        TextView titleTextView = (TextView) root.findViewById(R.id.txt_title);
        titleTextView.setText(getArguments().getString(ARG_TITLE));

        TextView messageTextView = (TextView) root.findViewById(R.id.txt_message);
        // Html.fromHtml turns markup in the message string, such as links or bold text, into
        // styled text. A plain string is shown unchanged.
        messageTextView.setText(Html.fromHtml(getArguments().getString(ARG_MESSAGE)));

        return root;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_email:
                // The dialog closes before support is contacted, so the screen below it (the
                // target) sends the e-mail. It stays open while permission is requested.
                if (CustomerSupportUtils.canProceedToContactSupport(getContext())) {
                    dismiss();
                    CustomerSupportUtils.contactSupport(getTargetFragment(), this, getScreen());
                } else {
                    // The dialog stays open while the system prompt is shown. The answer comes
                    // back through onRequestPermissionsResult with request code 0.
                    requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CODE_REQUEST_PERMISSIONS);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // Checks the permission directly instead of reading grantResults. If it is still
                // missing, nothing happens and the dialog stays open so the user can tap again.
                if (PermissionUtils.hasPermission(getContext(), android.Manifest.permission.CALL_PHONE)) {
                    dismiss();
                    CustomerSupportUtils.contactSupport(getTargetFragment(), this, getScreen());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public Screen getScreen() {
        // Chooses the analytics screen from the onboarding flag read in onCreate. For example,
        // true reports ONBOARDING_ALREADY_CLAIMED_DIALOG and false reports
        // ADD_CAR_ALREADY_CLAIMED_DIALOG.
        return isOnboarding ? Screen.ONBOARDING_ALREADY_CLAIMED_DIALOG : Screen.ADD_CAR_ALREADY_CLAIMED_DIALOG;
    }

    private String getImei() {
        return getArguments().getString(ARG_IMEI);
    }

    @Override
    public String[] getIMEIs(Context context) {
        return new String[]{getImei()};
    }
}

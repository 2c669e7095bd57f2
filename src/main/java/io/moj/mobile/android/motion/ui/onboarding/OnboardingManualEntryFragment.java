/*
 * Lets the user type a device IMEI by hand and claim it, validating each change and enabling
 * continue only for a valid number. Input flows from PinTextInputLayout into onPinChanged, which
 * uses BarcodeUtils.parseIMEI to toggle the button and the error. Continue passes the text to the
 * parent's claimMojio, and the success and already-claimed callbacks are overridden here to record
 * analytics before deferring to the parent. The help link either contacts support or first
 * requests CALL_PHONE, finishing in onRequestPermissionsResult. The typed text survives recreation
 * through EXTRA_IMEI, and focus returns to the pin layout on resume and after a dialog is
 * canceled.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.widget.PinTextInputLayout;
import io.moj.mobile.android.motion.util.BarcodeUtils;
import io.moj.mobile.android.motion.util.CustomerSupportUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.ToolbarUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

public class OnboardingManualEntryFragment extends OnboardingClaimFragment
        implements PinTextInputLayout.OnPinChangedListener {
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private static final String EXTRA_IMEI = "EXTRA_IMEI";
    /**
     * Upper bound on the focus index chosen in onDialogCanceled.
     */
    private static final int MAX_IMEI_POSITION = 14;
    /**
     * Request code matched in onRequestPermissionsResult to recognize the CALL_PHONE request.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 0;

    private PinTextInputLayout imeiTextInputLayout;
    private Button continueButton;
    private boolean isOnboarding;

    public static Bundle newArguments(boolean isOnboarding) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_ONBOARDING, isOnboarding);
        return bundle;
    }

    public static OnboardingManualEntryFragment newInstance(boolean isOnboarding) {
        Bundle bundle = newArguments(isOnboarding);
        OnboardingManualEntryFragment f = new OnboardingManualEntryFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments as set by newInstance; an absent key reads as false.
        isOnboarding = getArguments().getBoolean(ARG_IS_ONBOARDING);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_onboarding_manual_entry, container, false);

        // setup the onclick listener for help
        root.findViewById(R.id.txt_help).setOnClickListener(this);

        imeiTextInputLayout = (PinTextInputLayout) root.findViewById(R.id.edit_imei);
        imeiTextInputLayout.setOnPinChangedListener(this);
        continueButton = (Button) root.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);

        // Only on recreation: restores the text that onSaveInstanceState stored under EXTRA_IMEI.
        if( savedInstanceState != null ) {
            imeiTextInputLayout.setText(savedInstanceState.getString(EXTRA_IMEI));
        }

        setupActionBar(root);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_close_clear, menu);

        MenuItem close = menu.findItem(R.id.close);
        View actionView = close.getActionView();
        actionView.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Places focus at the index the pin layout derives from its current text.
        setTextFocusAndShowNumericKeyboard(imeiTextInputLayout.getCurrentIndex(imeiTextInputLayout.getText()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard while the fragment is not in the foreground.
        ViewUtils.closeSoftKeyboard(imeiTextInputLayout);
    }

    @Override
    public Screen getScreen() {
        return isOnboarding ? Screen.ONBOARDING_MANUAL_ENTRY : Screen.ADD_CAR_MANUAL_ENTRY;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_continue:
                // Starts the parent's claim with the current text and the onboarding flag, then
                // hides the keyboard.
                claimMojio(imeiTextInputLayout.getText(), isOnboarding);
                ViewUtils.closeSoftKeyboard(imeiTextInputLayout);
                break;
            case R.id.txt_help:
                trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_CLICK_SUPPORT
                        : Event.ADD_CAR_MANUAL_ENTRY_CLICK_SUPPORT);

                // If support can be reached now, it is contacted directly. Otherwise CALL_PHONE is
                // requested, and onRequestPermissionsResult places the call once the permission is
                // granted.
                if (CustomerSupportUtils.canProceedToContactSupport(getContext())) {
                    CustomerSupportUtils.contactSupport(this, getScreen());
                } else {
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            REQUEST_CODE_REQUEST_PERMISSIONS);
                }
                break;
            case R.id.btn_close:
                trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_CLICK_CLOSE
                        : Event.ADD_CAR_MANUAL_ENTRY_CLICK_CLOSE);
                getOnboardingActivity().onExit();
                break;
        }
    }

    /**
     * There are three outcomes. A valid IMEI enables continue and clears the error. A wrong length
     * disables continue and clears the error. A bad check digit disables continue and shows an
     * error only at full length, so a partly typed number is not flagged.
     */
    @Override
    public void onPinChanged(String pin) {
        try {
            BarcodeUtils.parseIMEI(pin);
            continueButton.setEnabled(true);
            imeiTextInputLayout.setError(null);
        } catch (BarcodeUtils.InvalidLengthException e) {
            continueButton.setEnabled(false);
            imeiTextInputLayout.setError(null);
        } catch (BarcodeUtils.CheckDigitException e) {
            continueButton.setEnabled(false);
            // Only show check digit errors when the entered IMEI is full length.
            if( pin.length() == BarcodeUtils.IMEI_LENGTH ) {
                imeiTextInputLayout.setError(R.string.onboarding_manual_entry_error_checkdigit);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may not exist yet when state is saved, so the text is stored only once the
        // layout has been created.
        if( imeiTextInputLayout != null ) {
            outState.putString(EXTRA_IMEI, imeiTextInputLayout.getText());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // The permission is re-checked directly instead of reading grantResults. A denial
            // leaves the user on this screen with nothing further done.
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // If the permission was granted, start calling customer support.
                if (PermissionUtils.hasPermission(getContext(), Manifest.permission.CALL_PHONE)) {
                    CustomerSupportUtils.contactSupport(this, getScreen());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDialogCanceled() {
        super.onDialogCanceled();
        int imeiInputLength = imeiTextInputLayout.getText().length();
        // Clamps the focus index to MAX_IMEI_POSITION: 7 typed digits give index 7, while 15 give
        // 14.
        int newIndex = imeiInputLength <= MAX_IMEI_POSITION ? imeiInputLength : MAX_IMEI_POSITION;
        setTextFocusAndShowNumericKeyboard(newIndex);
    }

    @Override
    protected void onClaimMojioSuccess(Mojio mojio, boolean mojioAlreadyClaimed) {
        // Each of the three overridden callbacks records analytics before the parent's handling
        // runs.
        trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_REQUEST_SUCCESS
                : Event.ADD_CAR_MANUAL_ENTRY_REQUEST_SUCCESS);
        super.onClaimMojioSuccess(mojio, mojioAlreadyClaimed);
    }

    /**
     * The isOnboarding parameter shadows the field, so these events follow the value the parent
     * passes in.
     */
    @Override
    protected void onAlreadyClaimedBySelf(String imei, boolean isOnboarding) {
        trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_REQUEST_FAILURE
                : Event.ADD_CAR_MANUAL_ENTRY_REQUEST_FAILURE);
        trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_PREREGISTERED_SELF
                : Event.ADD_CAR_MANUAL_ENTRY_PREREGISTERED_SELF);
        super.onAlreadyClaimedBySelf(imei, isOnboarding);
    }

    @Override
    protected void onAlreadyClaimedByOther(String imei, boolean isOnboarding) {
        trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_REQUEST_FAILURE
                : Event.ADD_CAR_MANUAL_ENTRY_REQUEST_FAILURE);
        trackEvent(isOnboarding ? Event.ONBOARDING_MANUAL_ENTRY_PREREGISTERED_OTHER
                : Event.ADD_CAR_MANUAL_ENTRY_PREREGISTERED_OTHER);
        super.onAlreadyClaimedByOther(imei, isOnboarding);
    }

    /**
     * setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu, which wires
     * the close action.
     */
    private void setupActionBar(View root) {
        // Setup the toolbar
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar((AppCompatActivity) getActivity(), toolbar,true, null);
        setHasOptionsMenu(true);
    }

    /**
     * Only moves focus in the pin layout to pos; no keyboard call is made here.
     */
    private void setTextFocusAndShowNumericKeyboard(int pos) {
        imeiTextInputLayout.setFocus(pos);
    }
}

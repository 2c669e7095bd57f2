/*
 * Hosts AddUpdatePhoneFragment so a user can add or change a phone number, then returns the final
 * number to the caller under RESULT_KEY_PHONE_NUMBER. When the fragment reports success through
 * onPhoneUpdated, the activity either returns at once or, if verify was set in the launching
 * intent, first runs SmsVerificationActivity. In that case it returns only after verification
 * reports RESULT_OK. The number recorded before verification is saved across recreation, so it is
 * still known when the verification result arrives.
 */
package io.moj.mobile.android.motion.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity;

public class AddUpdatePhoneActivity extends AuthenticatedActivity {
    private static final int FRAGMENT_CONTAINER_RES_ID = R.id.container_content;
    private static final int REQUEST_CODE_SMS_VERIFY = 1;
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    private static final String KEY_VERIFY = "KEY_VERIFY";

    public static final String RESULT_KEY_PHONE_NUMBER = "RESULT_KEY_PHONE_NUMBER";

    private String userId;
    private String phoneNumber;
    private boolean verify;

    /**
     * verify decides whether a successful update is followed by SMS verification. A null
     * phoneNumber makes the fragment start in add mode.
     */
    public static Intent newIntent(Context context, String userId, String phoneNumber, boolean verify) {
        Intent intent = new Intent(context, AddUpdatePhoneActivity.class);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_PHONE_NUMBER, phoneNumber);
        intent.putExtra(KEY_VERIFY, verify);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        userId = getIntent().getStringExtra(KEY_USER_ID);
        phoneNumber = getIntent().getStringExtra(KEY_PHONE_NUMBER);
        verify = getIntent().getBooleanExtra(KEY_VERIFY, false);
        // The saved number takes priority over the intent extra, because onPhoneUpdated may have
        // replaced it before the activity was recreated during verification.
        if (savedInstanceState != null) {
            phoneNumber = savedInstanceState.getString(KEY_PHONE_NUMBER, phoneNumber);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            addFragment(FRAGMENT_CONTAINER_RES_ID, AddUpdatePhoneFragment.newInstance(userId, phoneNumber), false, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHONE_NUMBER, phoneNumber);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // On RESULT_CANCELED the activity finishes without calling setResult, so the caller
            // receives the default canceled result and no number.
            case REQUEST_CODE_SMS_VERIFY:
                if (resultCode == RESULT_CANCELED) {  // user clicked back on SMS verification screen
                    finish();   // TODO: does this happen?
                }
                if (resultCode == RESULT_OK) {
                    // Return the phone number held by this activity, not one from the SMS verification screen.
                    exit(phoneNumber);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Called by the fragment once the server has accepted the number. Storing it here before
     * verification lets onActivityResult return it later.
     */
    public void onPhoneUpdated(String phoneNumber) {
        if (verify) {
            this.phoneNumber = phoneNumber;
            Intent intent = SmsVerificationActivity.newIntent(this, userId, phoneNumber, true);
            startActivityForResult(intent, REQUEST_CODE_SMS_VERIFY);
        } else {
            exit(phoneNumber);
        }
    }

    /**
     * Sets RESULT_OK with the number and closes, ending the flow for the caller.
     */
    private void exit(String phoneNumber) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY_PHONE_NUMBER, phoneNumber);
        setResult(RESULT_OK, intent);
        finish();
    }
}

/*
 * Hosts the SMS PIN verification screen by placing a SmsVerificationFragment, built from this
 * intent's user id, phone number and logout-on-close extras, in the content container. When the
 * fragment asks to change the number, this activity opens the add/update phone screen for a
 * result. A RESULT_OK reply is pushed back into the fragment, which is found by its tag. Other
 * request codes go to the superclass.
 */
package io.moj.mobile.android.motion.ui.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.phone.AddUpdatePhoneActivity;

public class SmsVerificationActivity extends AuthenticatedActivity {

    private static final int REQUEST_CODE_ADD_UPDATE_PHONE = 1;

    private static final int FRAGMENT_CONTAINER_RES_ID = R.id.container_content;

    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    private static final String KEY_LOGOUT_ON_CLOSE = "KEY_LOGOUT_ON_CLOSE";

    public static Intent newIntent(Context packageContext, String userId, String phoneNumber, boolean logoutOnClose) {
        Intent intent = new Intent(packageContext, SmsVerificationActivity.class);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_PHONE_NUMBER, phoneNumber);
        intent.putExtra(KEY_LOGOUT_ON_CLOSE, logoutOnClose);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        String userId = getIntent().getStringExtra(KEY_USER_ID);
        String phoneNumber = getIntent().getStringExtra(KEY_PHONE_NUMBER);
        // A missing extra defaults to true, so the fragment then shows the wrong-number prompt and
        // update link, and logs out on close.
        boolean logoutOnClose = getIntent().getBooleanExtra(KEY_LOGOUT_ON_CLOSE, true);
        addFragment(
                FRAGMENT_CONTAINER_RES_ID,
                SmsVerificationFragment.newInstance(userId, phoneNumber, logoutOnClose),
                false,
                true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_UPDATE_PHONE:
                if (resultCode == RESULT_OK) {
                    String phoneNumber = data.getStringExtra("RESULT_KEY_PHONE_NUMBER");
                    // Looks the fragment up by its tag, the class simple name returned by
                    // SmsVerificationFragment.getFragmentTag().
                    SmsVerificationFragment f = (SmsVerificationFragment) getFragmentByTag(SmsVerificationFragment.getFragmentTag());
                    // The fragment stores the new number, rewrites its instructions and saves the
                    // number across recreation.
                    f.setPhoneNumber(phoneNumber);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Called from SmsVerificationFragment
    public void onPhoneUpdateRequestedFromSmsScreen(String userId, String phoneNumber) {
        // The reply comes back to onActivityResult under REQUEST_CODE_ADD_UPDATE_PHONE, which
        // hands the returned number to the fragment.
        startActivityForResult(
                AddUpdatePhoneActivity.newIntent(this, userId, phoneNumber, false),
                REQUEST_CODE_ADD_UPDATE_PHONE);
    }
}

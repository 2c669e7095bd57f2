/*
 * Hosts the password-reset flow. newIntent packs a reset token and an id into extras, and onCreate
 * turns them into the first ResetPasswordFragment. The public on… methods are callbacks the hosted
 * fragments use to end or redirect the flow. onPasswordResetSuccess and onResendLink both finish
 * with RESULT_OK, while onPasswordResetLinkSent restarts at the splash screen instead.
 */
package io.moj.mobile.android.motion.ui.reset_password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.ui.login.ForgotPasswordFragment;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class ResetPasswordActivity extends BaseActivity {
    private static final int FRAGMENT_CONTAINER_RES_ID = R.id.container_content;
    private static final String BUNDLE_KEY_RESET_TOKEN = "BUNDLE_KEY_RESET_TOKEN";
    private static final String BUNDLE_KEY_ID = "BUNDLE_KEY_ID";

    /**
     * Neither value is checked here; the fragment reads them back as arguments under key strings
     * identical to these.
     */
    public static Intent newIntent(Context context, String resetToken, String id) {
        Intent intent = new Intent(context, ResetPasswordActivity.class);
        intent.putExtra(BUNDLE_KEY_RESET_TOKEN, resetToken);
        intent.putExtra(BUNDLE_KEY_ID, id);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while a new
        // password is typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_toolbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, false, R.string.reset_password_title);

        // Only on a first launch: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            String resetToken = getIntent().getStringExtra(BUNDLE_KEY_RESET_TOKEN);
            String id = getIntent().getStringExtra(BUNDLE_KEY_ID);
            addFragment(FRAGMENT_CONTAINER_RES_ID, ResetPasswordFragment.newInstance(resetToken, id), false, false);
        }
    }

    public void onPasswordResetSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    public void onResendLink() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Unlike the other exits this sets no result and sends the user back through SplashActivity.
     */
    public void onPasswordResetLinkSent() {
        startActivity(SplashActivity.newIntent(this));
        finish();
    }

    public void onStartForgotPassword() {
        addFragment(FRAGMENT_CONTAINER_RES_ID, ForgotPasswordFragment.newInstance(), false, true);
    }
}

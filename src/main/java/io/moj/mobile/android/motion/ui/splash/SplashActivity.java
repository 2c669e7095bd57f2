package io.moj.mobile.android.motion.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.BaseActivity;

/**
 * The launcher screen. It hosts SplashFragment, which routes to login, phone verification or home.
 */
public class SplashActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SplashActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, SplashFragment.newInstance(), false, false);
        }
    }
}

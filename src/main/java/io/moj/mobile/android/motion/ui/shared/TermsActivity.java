/*
 * Hosts one content fragment chosen by class name and returns OK or CANCELED to the caller when
 * the user backs out. The static builders pack the fragment class name, its argument bundle and a
 * boolean flag into intent extras. onCreate instantiates the fragment from those extras on first
 * creation only. Back navigation finishes with RESULT_OK when the flag was set and RESULT_CANCELED
 * otherwise.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.BaseActivity;
import io.moj.mobile.android.motion.ui.login.GenericTermsFragment;
import io.moj.mobile.android.motion.ui.settings.roadside_assistance.AllstateTermsFragment;

/**
 * Hosts one of several terms or info fragments.  Options:
 *
 * 1. Generic fragment (newIntent)
 *    - Requires url & subtitle
 *
 * 2. Allstate Specific Fragment (newIntentForAllstate)
 *
 */
public class TermsActivity extends BaseActivity {
    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE";
    /**
     * Carries the isTermsOfService argument; onBackPressed reads it to choose the result.
     */
    private static final String EXTRA_TOS_ACCEPTED = "EXTRA_TOS_ACCEPTED";
    private static final int FRAGMENT_CONTAINER_RES_ID = R.id.container_content;

    private boolean tosAccepted = false;

    public static Intent newIntent(Context context, String url, String subtitle, boolean isTermsOfService) {
        Bundle bundle = GenericTermsFragment.newArguments(url, subtitle, isTermsOfService);
        String fragmentName = GenericTermsFragment.class.getName();

        return newIntent(context, fragmentName, bundle, isTermsOfService);
    }

    public static Intent newIntentForAllstate(Context context) {
        Bundle bundle = AllstateTermsFragment.newArguments(context, context.getString(R.string.roadside_assistance_allstate_subtitle));
        String fragmentName = AllstateTermsFragment.class.getName();

        // Always passes false, so backing out of this screen reports RESULT_CANCELED.
        return newIntent(context, fragmentName, bundle, false);
    }

    private static Intent newIntent(Context context, String fragmentName, Bundle dataBundle, boolean isTermsOfService) {
        Intent intent = new Intent(context, TermsActivity.class);

        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_DATA_BUNDLE, dataBundle);
        intent.putExtra(EXTRA_TOS_ACCEPTED, isTermsOfService);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // Re-read from the intent on every create, because the field is not kept in saved state.
        tosAccepted = getIntent().getBooleanExtra(EXTRA_TOS_ACCEPTED, false);

        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Bundle dataBundle = getIntent().getBundleExtra(EXTRA_DATA_BUNDLE);
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);

            // Fragment.instantiate builds the class by reflection, so the named fragment needs a
            // public no-argument constructor.
            Fragment f = Fragment.instantiate(this, fragmentName, dataBundle);

            addFragment(FRAGMENT_CONTAINER_RES_ID, f, false, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (tosAccepted) {
            onTermsAccepted();
        } else {
            onTermsDeclined();
        }
    }

    /**
     * Sets the result before finishing, so the caller's onActivityResult receives RESULT_OK.
     */
    public void onTermsAccepted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void onTermsDeclined() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

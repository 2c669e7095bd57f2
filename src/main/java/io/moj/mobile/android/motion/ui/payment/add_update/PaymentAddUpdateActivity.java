/*
 * Hosts a single payment-method fragment inside a toolbar layout and hands the outcome back to the
 * caller as result extras. The launch intent names the fragment to host, and callers read the
 * result through the static readers, which share the private key constants with the writers.
 * Hosted fragments control the chrome from the inside. They set the title, turn the save action on
 * through showSaveButton (which rebuilds the options menu), push the card form with
 * onAddCreditCardSelected, and close the screen through onPaymentMethodAdded. A tap on the save
 * action view is routed back to the current fragment's onSave.
 */
package io.moj.mobile.android.motion.ui.payment.add_update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.BaseFragment;
import io.moj.mobile.android.motion.util.ToolbarUtils;
import io.moj.mobile.android.motion.util.ViewUtils;

public class PaymentAddUpdateActivity extends AuthenticatedActivity implements View.OnClickListener {
    /**
     * Container that holds the hosted fragment; onCreate, onAddCreditCardSelected, getFragment and
     * onClick all use this same id.
     */
    private static final int CONTENT_RES_ID = R.id.container_content;

    private static final String EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME";
    private static final String EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE";
    private static final String RESULT_DATA_IS_PAYMENT_ADDED = "RESULT_DATA_IS_PAYMENT_ADDED";
    private static final String RESULT_DATA_PAYMENT_METHOD_ID = "RESULT_DATA_PAYMENT_METHOD_ID";

    /**
     * Written by showSaveButton and read by onPrepareOptionsMenu to decide whether the save menu
     * is inflated.
     */
    private boolean isAddUpdateScreen;

    public static Intent newIntentForAddPaymentMethod(Context context) {
        Bundle argumentsBundle = PaymentAddMethodFragment.newArguments();
        String className = PaymentAddMethodFragment.class.getName();
        return newIntent(context, className, argumentsBundle);
    }

    public static Intent newIntentForUpdatePaymentMethod(Context context) {
        return null;
    }

    /**
     * Returns false when data is null or the flag extra is absent, for example when the screen was
     * left without adding anything.
     */
    public static boolean isResultOkPaymentAddedResult(Intent data) {
        return data != null && data.getBooleanExtra(RESULT_DATA_IS_PAYMENT_ADDED, false);
    }

    /**
     * Gives null for null data, or when no id extra was put.
     */
    public static String getPaymentMethodFromResult(Intent data) {
        return data != null ? data.getStringExtra(RESULT_DATA_PAYMENT_METHOD_ID) : null;
    }

    /**
     * The fragment travels as a class name plus an arguments bundle so that onCreate can rebuild
     * it with Fragment.instantiate.
     */
    private static Intent newIntent(Context context, String fragmentName, Bundle dataBundle) {
        Intent intent = new Intent(context, PaymentAddUpdateActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(EXTRA_DATA_BUNDLE, dataBundle);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtils.setupActionBar(this, toolbar, true, null);

        // Runs only on first creation, because after a restore the fragment manager has already
        // recreated the hosted fragment and adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_NAME);
            Bundle args = getIntent().getBundleExtra(EXTRA_DATA_BUNDLE);
            Fragment fragment = Fragment.instantiate(this, fragmentName, args);
            addFragment(CONTENT_RES_ID, fragment, false, false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        // The save item uses a custom action view, so its taps reach this activity's onClick
        // rather than onOptionsItemSelected; the listener has to be attached again each time the
        // menu is prepared.
        if (isAddUpdateScreen) {
            getMenuInflater().inflate(R.menu.menu_save, menu);
            MenuItem menuItem = menu.findItem(R.id.save);
            View menuItemView = menuItem.getActionView();
            menuItemView.setOnClickListener(this);
            result = true;
        } else {
            result = super.onPrepareOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Hides the soft keyboard before leaving through the Up button.
                ViewUtils.closeSoftKeyboard(findViewById(R.id.toolbar));
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Save taps do nothing unless the fragment in the container is a
            // PaymentAddUpdateFragment.
            case R.id.btn_save:
                Fragment fragment = getFragment();
                if (fragment instanceof PaymentAddUpdateFragment) {
                    PaymentAddUpdateFragment paymentFragment = (PaymentAddUpdateFragment)getSupportFragmentManager().findFragmentById(CONTENT_RES_ID);
                    paymentFragment.onSave();
                }
                break;
        }
    }

    @Override
    public BaseFragment getFragment() {
        return (BaseFragment)getSupportFragmentManager().findFragmentById(CONTENT_RES_ID);
    }

    public void setScreenTitle(String screenTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(screenTitle);
        }
    }

    public void showSaveButton(boolean showButton) {
        // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which then
        // reads the new flag value.
        isAddUpdateScreen = showButton;
        invalidateOptionsMenu();
    }

    public void onAddCreditCardSelected() {
        Fragment fragment = PaymentAddCardFragment.newInstance();
        // Shows the card form in the same content container that onCreate filled.
        addFragment(CONTENT_RES_ID, fragment, true, true);
    }

    /**
     * Writes RESULT_OK with both extras that isResultOkPaymentAddedResult and
     * getPaymentMethodFromResult read, then closes the screen.
     */
    public void onPaymentMethodAdded(String paymentId) {
        Intent data = new Intent();
        data.putExtra(RESULT_DATA_IS_PAYMENT_ADDED, true);
        data.putExtra(RESULT_DATA_PAYMENT_METHOD_ID, paymentId);
        setResult(RESULT_OK, data);
        finish();
    }
}

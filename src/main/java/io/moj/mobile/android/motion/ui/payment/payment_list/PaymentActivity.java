/*
 * Hosts the payment-method list in a toolbar layout, either for managing methods or, in select
 * mode, for picking one and returning its id to the caller. The fragment in the content container
 * drives this activity: it reports whether the remove menu should appear and which method was
 * chosen. Toolbar presses are forwarded back to that fragment. Callers build the launch intent
 * with newIntent and read the chosen id from the result with getPaymentIdFromResultData.
 */
package io.moj.mobile.android.motion.ui.payment.payment_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.util.ToolbarUtils;

public class PaymentActivity extends AuthenticatedActivity {

  private static final int CONTENT_RES_ID = R.id.container_content;

  private static final String EXTRA_IS_SELECT_MODE = "EXTRA_IS_SELECT_MODE";
  private static final String RESULT_EXTRA_PAYMENT_METHOD_ID = "RESULT_EXTRA_PAYMENT_METHOD_ID";
  /**
   * Starts false, so no remove action shows until the fragment reports a non-empty list through
   * setRemoveMenuAvailability.
   */
  private boolean isRemoveMenuAvailable = false;
  private boolean isSelectMode;

  public static Intent newIntent(Context context, boolean isSelectMode) {

    Intent intent = new Intent(context, PaymentActivity.class);
    intent.putExtra(EXTRA_IS_SELECT_MODE, isSelectMode);
    return intent;
  }

  /**
   * Gives null when no result intent came back, for example when the screen closed without
   * onPaymentMethodSelected calling setResult.
   */
  public static String getPaymentIdFromResultData(@Nullable Intent data) {

    return data != null
            ? data.getStringExtra(RESULT_EXTRA_PAYMENT_METHOD_ID)
            : null;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_toolbar);

    // Falls back to management mode when the launch intent lacks the extra.
    isSelectMode = getIntent().getBooleanExtra(EXTRA_IS_SELECT_MODE, false);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

    ToolbarUtils.setupActionBar(this, toolbar, true, R.string.payment_methods_screen_title);

    // Adds the list fragment only on a fresh start; after recreation the fragment manager restores
    // the existing one, and adding again would stack a second list in the container.
    if (savedInstanceState == null) {
      Fragment fragment = new PaymentMethodsFragment();
      addFragment(CONTENT_RES_ID, fragment, false, false);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The remove action appears only when the fragment has reported methods and the screen is not
    // in select mode; setRemoveMenuAvailability invalidates the menu so this runs again with the
    // new flag.
    if (isRemoveMenuAvailable && !isSelectMode) {
      getMenuInflater().inflate(R.menu.menu_payment, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result;

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;

      case R.id.menu_remove_payment_method:
        onRemovableActionModePressed();
        result = true;
        break;

      case R.id.btn_delete:
        onDelete();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Copies the title onto the support action bar as well, because the toolbar set up in onCreate
   * displays that bar's title; PaymentFragment.onResume calls this.
   */
  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(title);
    }
  }

  public boolean isSelectMode() {
    return isSelectMode;
  }

  private void onDelete() {

    // The cast assumes the content container holds a PaymentMethodsFragment, which onCreate places
    // there.
    PaymentMethodsFragment fragment = (PaymentMethodsFragment)getSupportFragmentManager()
            .findFragmentById(CONTENT_RES_ID);
    if (fragment != null) {
      fragment.onDelete();
    }
  }

  private void onRemovableActionModePressed() {

    PaymentMethodsFragment fragment = (PaymentMethodsFragment)getSupportFragmentManager()
            .findFragmentById(CONTENT_RES_ID);
    if (fragment != null) {
      fragment.onRemoveState(true);
    }
  }

  /**
   * Invalidating the menu makes onCreateOptionsMenu run again so the remove action appears or
   * disappears.
   */
  public void setRemoveMenuAvailability(boolean removemenuavailable) {

    isRemoveMenuAvailable = removemenuavailable;
    invalidateOptionsMenu();
  }

  /**
   * Returns RESULT_OK with the chosen id and closes the screen; used only in select mode.
   */
  public void onPaymentMethodSelected(String paymentMethodId) {
    Intent data = new Intent();
    data.putExtra(RESULT_EXTRA_PAYMENT_METHOD_ID, paymentMethodId);
    setResult(RESULT_OK, data);
    finish();
  }
}

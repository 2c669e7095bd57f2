/*
 * Lists the user's payment methods from both a local loader and a server request, and lets the
 * user add one or delete several at once. Each resume resets syncState, restarts the loader and
 * starts the server fetch. The loader's results reach the presenter, and syncState decides when
 * the refresh spinner stops. Deletion runs in order: the remove menu, then action mode, where
 * checked ids collect in checkedItems, then a confirmation dialog. After that comes one delete
 * call per id, counted down in counterRemove before the list is fetched again. Network callbacks
 * hold the fragment weakly and act only while it is resumed.
 */
package io.moj.mobile.android.motion.ui.payment.payment_list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.ui.payment.add_update.PaymentAddUpdateActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.util.DialogUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethodsFragment extends PaymentFragment implements PaymentMethodsAdapter.OnPaymentItemClick, ActionMode.Callback, View.OnClickListener {

  private static final String TAG = PaymentMethodsFragment.class.getName();
  private static final int REQUEST_CODE_ADD_CARD = 0;
  private static final int REQUEST_CODE_REMOVE_PAYMENT_METHOD = 1;
  private static final String TAG_REMOVAL_CONFIRMATION_DIALOG = "TAG_REMOVAL_CONFIRMATION_DIALOG";
  private static final int LOADER_ID_PAYMENT_METHODS = 0;

  private PaymentMethodsPresenter paymentMethodsPresenter;
  private View root;
  private ActionMode contextualActionBar;
  /**
   * Number of checked methods, shown in the action bar title; onDelete sets it to the number of
   * delete requests so the final snackbar can report it.
   */
  private int numRemoved;
  /**
   * Ids checked in action mode; the same list object is passed to the presenter, and
   * finishActionMode clears it in place instead of replacing it.
   */
  private List<String> checkedItems = new LinkedList<>();
  /**
   * Delete requests still awaiting a successful response; any failed request sets it to zero.
   */
  private AtomicInteger counterRemove = new AtomicInteger(0);
  private SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Reset on each resume and fed by both the database load and the server response;
   * updateLoadingStatus stops the spinner only once it reports full sync.
   */
  private final DataSyncStateMachine syncState = new DataSyncStateMachine();
  private final LoaderManager.LoaderCallbacks<List<PaymentMethod>> paymentMethodsLoaderCallbacks =
          new LoaderManager.LoaderCallbacks<List<PaymentMethod>>() {
            @Override
            public Loader<List<PaymentMethod>> onCreateLoader(int id, Bundle args) {
              return new ListLoader<>(getContext(), PaymentMethod.class);
            }

            @Override
            public void onLoadFinished(Loader<List<PaymentMethod>> loader, List<PaymentMethod> data) {
              // A null result is ignored; otherwise the database step is recorded with whether it
              // held any methods before the list is shown.
              if (data != null) {
                syncState.loadedFromDatabase(data.size() > 0);
                onPaymentMethodsLoaded(data);
                updateLoadingStatus();
              }
            }

            @Override
            public void onLoaderReset(Loader<List<PaymentMethod>> loader) {
              // do nothing
            }
          };


  public static Bundle newArguments() {

    return new Bundle();
  }

  @Override
  public Screen getScreen() {
    return null;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    root = inflater.inflate(R.layout.fragment_payment_methods_layout, container, false);
    swipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.refresh_layout);
    SwipeRefreshLayoutUtils.setColorScheme(swipeRefreshLayout);
    // The presenter gets this fragment as its listener, so row, checkbox and footer events arrive
    // at the OnPaymentItemClick methods below.
    paymentMethodsPresenter = new PaymentMethodsPresenter(getContext(), root.findViewById(R.id.payment_methods_recycler_view), this);

    return root;
  }

  @Override
  public void onResume() {

    super.onResume();

    // re-attach a confirmation dialog that survived recreation to this fragment
    AlertDialogFragment confirmationDialog = (AlertDialogFragment)getFragmentManager()
            .findFragmentByTag(TAG_REMOVAL_CONFIRMATION_DIALOG);
    // Only a dialog still showing is re-targeted, so its confirm result reaches onActivityResult
    // with REQUEST_CODE_REMOVE_PAYMENT_METHOD.
    if (confirmationDialog != null && confirmationDialog.isResumed()) {
      confirmationDialog.setTargetFragment(this, REQUEST_CODE_REMOVE_PAYMENT_METHOD);
    }

    // The state is reset before the loader and the server call start, so results from an earlier
    // refresh do not count toward this one.
    syncState.reset();
    SwipeRefreshLayoutUtils.startRefreshing(swipeRefreshLayout);
    getLoaderManager().restartLoader(LOADER_ID_PAYMENT_METHODS, null, paymentMethodsLoaderCallbacks);

    getPaymentMethods();
  }

  @Override
  String getScreenTitle() {
    return getString(R.string.payment_methods_screen_title);
  }


  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {

    // Clicks on the delete action view go to this fragment's onClick, which is why the menu item
    // handlers below return false.
    mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
    View actionView = menu.findItem(R.id.delete).getActionView();

    actionView.setOnClickListener(this);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

    // Returns false because nothing in the action mode menu changes after creation.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {

    // Runs when the action mode closes for any reason, so the checked ids and count are cleared
    // and the presenter leaves remove mode.
    onRemoveState(false);
    contextualActionBar = null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case REQUEST_CODE_ADD_CARD:
        if (resultCode == Activity.RESULT_OK) {
          // The snackbar appears only when the add screen reports a new card, not after an update.
          boolean addedCard = PaymentAddUpdateActivity.isResultOkPaymentAddedResult(data);
          if (addedCard) {
            ThemedSnackbar.DEFAULT.make(root, R.string.payment_credit_card_save_snackbar_message, 0).show();
          }
        }
        break;
      case REQUEST_CODE_REMOVE_PAYMENT_METHOD:
        if (resultCode == Activity.RESULT_OK) {
          // The progress dialog is shown before the deletes start and is dismissed by the later
          // reload or by onRequestFailure.
          getDialogHelper().showProgress(R.string.payment_deleting_progress_msg);
          onDelete();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);

    }
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.btn_delete:
        // With nothing checked, a toast is shown instead of the confirmation dialog.
        if (SanityUtils.isEmpty(checkedItems)) {
          Toast.makeText(getContext(), getString(R.string.payment_nothing_selection_msg), Toast.LENGTH_LONG).show();
        } else {
          showDeleteConfirmationDialog();
        }
        break;
    }

  }

  @Override
  public void onItemClicked(PaymentMethod method) {

    PaymentActivity hostActivity = getPaymentActivity();

    // In management mode a row tap does nothing; only select mode returns the method to the
    // caller.
    if (hostActivity != null && hostActivity.isSelectMode()) {
      getPaymentActivity().onPaymentMethodSelected(method.getId());
    }
  }

  @Override
  public void onCheckBoxClicked(PaymentMethod payment, boolean isChecked) {

    if (isChecked) {
      checkedItems.add(payment.getId());
      numRemoved++;
    } else {
      // The count drops only when the id was in the list, so it always equals the list size.
      if (checkedItems.remove(payment.getId())) {
        numRemoved--;
      }
    }

    if (contextualActionBar != null) {
      contextualActionBar.setTitle(getString(R.string.payment_selection_text, numRemoved));
    }
  }

  @Override
  public void onFooterClicked() {
    // Action mode is closed first so that no selection remains when the user comes back from
    // adding a card.
    finishActionMode();
    startActivityForResult(PaymentAddUpdateActivity.newIntentForAddPaymentMethod(getContext()), REQUEST_CODE_ADD_CARD);
  }

  private void onPaymentMethodsLoaded(List<PaymentMethod> paymentMethodList) {
    getDialogHelper().dismissProgress();
    paymentMethodsPresenter.update(paymentMethodList);
    PaymentActivity activity = getPaymentActivity();
    if (activity != null) {
      // The remove action is offered only when at least one method is listed.
      activity.setRemoveMenuAvailability(!SanityUtils.isEmpty(paymentMethodList));
    }
  }

  private void updateLoadingStatus() {
    if (syncState.isDataFullySynced()) {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  private void onDeleteResponseSuccessful() {

    // Counts down once per success; with three deletes the counter goes 3, 2, 1, 0, and only the
    // third success shows the snackbar and refreshes. After a failure has set it to zero, later
    // successes take it below zero and never reach this branch.
    counterRemove.decrementAndGet();
    if (counterRemove.intValue() == 0) { // Make sure we deleted all of them.
      ThemedSnackbar.DEFAULT.make(root,
              getString(R.string.payment_payment_method_removed_snackbar_message,
                      numRemoved,
                      getResources().getQuantityString(R.plurals.payment_methods, numRemoved)),
              0).show();

      // Runs after the snackbar because onRemoveState(false) resets numRemoved to zero.
      onRemoveState(false);
      getPaymentMethods();
    }
  }

  private void getPaymentMethods() {

    // The server result goes through DataPersistingCallback with PaymentMethod.class registered
    // for deletion, while GetPaymentMethods handles the sync state and progress.
    App.getMojioClient()
            .payment()
            .getPaymentMethods()
            .enqueue(DataPersistingCallback.wrap(
                    new GetPaymentMethods(this)).withDelete(PaymentMethod.class));
  }

  private void onRequestFailure() {
    Log.d(TAG, "onRequestFailure");
    getDialogHelper().dismissProgress();
  }

  /**
   * Called by the activity's remove menu with true and internally with false; the presenter
   * receives the same checkedItems list in both cases.
   */
  public void onRemoveState(boolean isEnabled) {

    if (!isEnabled) {
      finishActionMode();
    } else {
      startActionMode();
    }

    paymentMethodsPresenter.onRemoveState(isEnabled, checkedItems);
  }

  private void finishActionMode() {

    // The count and ids are reset before the bar closes, so a new action mode starts from zero.
    numRemoved = 0;
    checkedItems.clear();
    if (contextualActionBar != null) {
      contextualActionBar.finish();
      contextualActionBar = null;
    }
  }

  private void startActionMode() {

    // Guarded so that a repeated remove-menu press does not open a second action mode.
    if (contextualActionBar == null) {
      contextualActionBar = getPaymentActivity().startSupportActionMode(this);
      contextualActionBar.setTitle(getString(R.string.payment_selection_text, 0));
    }
  }

  private void showDeleteConfirmationDialog() {

    DialogFragment dialog = DialogUtils.newConfirmationDialog(getContext(),
            getString(R.string.payment_delete_confirmation_title),
            getString(R.string.payment_delete_confirmation_msg),
            getString(R.string.payment_delete_confirmation_button_positive),
            getString(R.string.payment_delete_confirmation_button_negative))
            .target(this, REQUEST_CODE_REMOVE_PAYMENT_METHOD)
            .build();
    // The dialog is shown under a tag so that onResume can find it and re-target it after
    // recreation.
    getDialogHelper().show(dialog, TAG_REMOVAL_CONFIRMATION_DIALOG);
  }

  public void onDelete() {

    // The counter is set to the full count before any request is queued, so each response counts
    // down from that total.
    numRemoved = checkedItems.size();
    counterRemove.set(numRemoved);

    for (String itemId : checkedItems) {
      App.getMojioClient()
              .payment()
              .deletePaymentMethod(itemId)
              .enqueue(new DeletePaymentCallback(this));
    }
  }

  /**
   * Holds the fragment weakly so pending deletes do not keep a destroyed fragment alive; responses
   * that arrive while it is not resumed are dropped.
   */
  private static class DeletePaymentCallback implements Callback<Void> {

    WeakReference<PaymentMethodsFragment> parentReference;

    DeletePaymentCallback(PaymentMethodsFragment parent) {
      this.parentReference = new WeakReference<>(parent);
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
      PaymentMethodsFragment parent = parentReference.get();
      if (parent != null && parent.isResumed()) {
        if (response.isSuccessful()) {
          parent.onDeleteResponseSuccessful();
        } else {
          // A failed delete sets the counter to zero, ending the countdown, so no success snackbar
          // or refresh follows.
          parent.counterRemove.set(0);
          parent.getDialogHelper().showError(false, response.code());
        }
      }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
      Log.d(TAG, "onDeletionFailure");
      PaymentMethodsFragment parent = parentReference.get();
      if (parent != null && parent.isResumed()) {
        parent.counterRemove.set(0);
        // The timeout flag lets the error dialog tell a network timeout apart from other failures.
        parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
      }
    }
  }

  private static class GetPaymentMethods extends DataPersistingCallback<DataResponse<PaymentMethod>> {

    WeakReference<PaymentMethodsFragment> parentReference;

    GetPaymentMethods(PaymentMethodsFragment parent) {
      this.parentReference = new WeakReference<>(parent);
    }

    @Override
    public void onResponse(Call<DataResponse<PaymentMethod>> call, Response<DataResponse<PaymentMethod>> response) {
      PaymentMethodsFragment parent = parentReference.get();
      if (parent != null && parent.isResumed()) {
        parent.getDialogHelper().dismissProgress();
        if (response.isSuccessful()) {
          // The server step counts as having data only when the body, its data list and at least
          // one entry are all present.
          parent.syncState.loadedFromServer(
                  response.body() != null &&
                          response.body().getData() != null &&
                          !response.body().getData().isEmpty());
          parent.updateLoadingStatus();
        } else {
          // An unsuccessful response still records the server step as finished without data, so
          // updateLoadingStatus can stop the spinner.
          parent.syncState.loadedFromServer(false);
          parent.updateLoadingStatus();
          parent.onRequestFailure();
        }
      }

    }

    @Override
    public void onFailure(Call<DataResponse<PaymentMethod>> call, Throwable t) {
      PaymentMethodsFragment parent = parentReference.get();
      if (parent != null && parent.isResumed()) {
        parent.getDialogHelper().dismissProgress();
        // A transport failure is treated like an unsuccessful response: the step is recorded
        // without data and the progress dialog is dismissed.
        parent.syncState.loadedFromServer(false);
        parent.updateLoadingStatus();
        parent.onRequestFailure();
      }
    }
  }
}

/*
 * Edits one SOS contact's name and phone number and saves the contact to the server. The fragment
 * starts either with an initial name and phone or with a contact id, and a loader fetches the
 * SosContact by that id. setSosContact then fills the presenter and the sosContact field, building
 * a new contact from the argument values when none was loaded. Presenter events open edit-text
 * dialogs. Their results return through onActivityResult, where they are validated, written to
 * both the presenter and sosContact, and mark settingChanged. save checks the fields, chooses
 * update or create by id and queues the request. SaveContactCallback routes the response back:
 * success clears the flag and pops this screen, and errors become dialogs.
 */
package io.moj.mobile.android.motion.ui.settings.sos;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.ModelStateError;
import io.moj.mobile.android.motion.data.model.SosContact;
import io.moj.mobile.android.motion.data.model.SosErrorResponse;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsEditSosFragment extends SettingsFragment
    implements SettingsEditSosPresenter.OnSettingsChangedListener,
    View.OnClickListener, DialogInterface.OnClickListener {

  private final static String TAG = SettingsEditSosFragment.class.getSimpleName();

  private static final String ARG_NAME_ID = "ARG_NAME_ID";
  private static final String ARG_PHONE_ID = "ARG_PHONE_ID";
  private static final String ARG_CONTACT_ID = "ARG_CONTACT_ID";

  /**
   * REQUEST_EDIT_NAME is only the target code of the missing-name alert. The two DONE codes route
   * edit-dialog results in onActivityResult.
   */
  private static final int REQUEST_EDIT_NAME = 0;
  private static final int REQUEST_EDIT_NAME_DONE = 1;
  private static final int REQUEST_EDIT_PHONE_DONE = 2;

  /**
   * These values select the dialog in showAlertDialog(int) and also serve as the dialog's target
   * request code.
   */
  private static final int ALERT_UNSAVED_CHANGES = 3;
  private static final int ALERT_MISSING_USER_NAME = 4;

  private static final int LOADER_ID_SOS_CONTACT = 0;

  /**
   * Created in onCreateView. The loader callback and the dialog results call it, so they depend on
   * the view having been created first.
   */
  private SettingsEditSosPresenter presenter;

  /**
   * Start as the argument values, then are replaced by the loaded contact's fields.
   */
  private String name;
  private String phone;
  /**
   * Holds the contact being edited. Edits go both here and to the presenter, and save sends this
   * object.
   */
  private SosContact sosContact;
  private String contactId;

  /**
   * Set by any RESULT_OK edit result, before validation, and when no stored contact is found.
   * Cleared only by a successful save. While true, back press asks before leaving.
   */
  private boolean settingChanged = false;


  private final LoaderManager.LoaderCallbacks<SosContact> contactLoaderCallbacks = new LoaderManager.LoaderCallbacks<SosContact>() {

    @Override public Loader<SosContact> onCreateLoader(int id, Bundle args) {
      return new EntityLoader<>(getContext(), SosContact.class, contactId);
    }

    @Override public void onLoadFinished(Loader<SosContact> loader, SosContact data) {
      setSosContact(data);
    }

    @Override public void onLoaderReset(Loader<SosContact> loader) {

    }
  };

  public static SettingsEditSosFragment newInstance(@Nullable String name, @Nullable String phone) {
    SettingsEditSosFragment f = new SettingsEditSosFragment();
    f.setArguments(newArguments(name, phone));
    return f;
  }

  public static Bundle newArguments(String name, String phone) {
    Bundle args = new Bundle();
    args.putString(ARG_NAME_ID, name);
    args.putString(ARG_PHONE_ID, phone);
    return args;
  }

  public static SettingsEditSosFragment newInstance(@Nullable String contactId) {
    SettingsEditSosFragment f = new SettingsEditSosFragment();
    f.setArguments(newArguments(contactId));
    return f;
  }

  public static Bundle newArguments(String contactId) {
    Bundle args = new Bundle();
    args.putString(ARG_CONTACT_ID, contactId);
    return args;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each factory sets only its own keys, so the other keys read as null here.
    this.name = getArguments().getString(ARG_NAME_ID);
    this.phone = getArguments().getString(ARG_PHONE_ID);
    this.contactId = getArguments().getString(ARG_CONTACT_ID);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_settings_sos_edit, container, false);
    presenter = new SettingsEditSosPresenter(root);
    presenter.setOnSettingsChangedListener(this);

    // Null or empty argument values are not pushed to the presenter.
    if (!TextUtils.isEmpty(name)) {
      presenter.setContactName(name);
    }

    if (!TextUtils.isEmpty(phone)) {
      presenter.setContactPhone(phone);
    }

    return root;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Started after onCreateView, because onLoadFinished passes the contact to the presenter.
    getLoaderManager().initLoader(LOADER_ID_SOS_CONTACT, null, contactLoaderCallbacks);
  }


  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQUEST_EDIT_NAME_DONE:
        if (resultCode == Activity.RESULT_OK) {
          settingChanged = true;
          // The text is trimmed first, so input of only spaces becomes empty and is rejected as
          // blank.
          String result = data != null ? data.getStringExtra("RESULT_TEXT") : null;
          if (result != null) {
            result = result.trim();
          }
          if (TextUtils.isEmpty(result)) {
            // The dialog was built with autoDismiss(false), so it stays open showing this error
            // until a valid value is entered or it is cancelled.
            getDialogHelper().setEditDialogError(R.string.sos_error_fields_blank);
          }
          else {
            presenter.setContactName(result);
            sosContact.setName(result);
            getDialogHelper().dismiss(EditTextDialogFragment.TAG);
          }
        }
        break;
      case REQUEST_EDIT_PHONE_DONE:
        if (resultCode == Activity.RESULT_OK) {
          settingChanged = true;
          String result = data != null ? data.getStringExtra("RESULT_TEXT") : null;
          if (result != null) {
            result = result.trim();
          }
          if (TextUtils.isEmpty(result)) {
            getDialogHelper().setEditDialogError(R.string.sos_error_fields_blank);
          }
          else if (result.length() < 7) {
            getDialogHelper().setEditDialogError(R.string.sign_up_error_short_phone);
          }
          else if (result.length() > 15) {
            getDialogHelper().setEditDialogError(R.string.sign_up_error_long_phone);
          }
          else {
            presenter.setContactPhone(result);
            sosContact.setPhoneNumber(result);
            getDialogHelper().dismiss(EditTextDialogFragment.TAG);
          }
        }
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    EditTextDialogFragment f = (EditTextDialogFragment) getDialogHelper().getDialog(EditTextDialogFragment.TAG);
    if(f != null) {
      // A dialog restored after recreation gets this instance as its target again, keeping its
      // original request code, so its result reaches onActivityResult.
      f.setTargetFragment(this, f.getTargetRequestCode());
    }
  }

  @Override public int getTitleResId() {
    return R.string.settings_sos_contact_title;
  }


  @Override public Screen getScreen() {
    return Screen.SETTINGS_SOS_EDIT;
  }

  @Override public void onNameChanged(String name) {
    showEditNameDialog(name);
  }

  @Override public void onPhoneChanged() {
    showEditPhoneDialog();
  }

  @Override public void onSaveClicked() {
    save();
  }

  /**
   * Returning true consumes the back press while the unsaved-changes alert is shown.
   */
  @Override public boolean onBackPressed() {
    if (settingChanged) {
      showAlertDialog(ALERT_UNSAVED_CHANGES);
      return true;
    } else {
      return super.onBackPressed();
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_save:
        if (presenter.hasContactName()) {
          save();
        } else {
          showAlertDialog(ALERT_MISSING_USER_NAME);
        }
        break;
    }
  }

  public void exit() {
    if (isResumed()) {
      // Pops the back stack through the entry named TAG. Nothing happens unless the fragment is
      // resumed.
      getSettingsActivity().getSupportFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  /**
   * If no stored contact is found, a contact is built from the argument name and phone, and the
   * method calls itself once with it. That call takes the non-null branch, so the recursion ends
   * there. contactId is taken from the contact only when it was not given as an argument.
   */
  private void setSosContact(SosContact contact) {
    if (contact != null) {
      sosContact = contact;
      if (TextUtils.isEmpty(contactId)) {
        contactId = contact.getId();
      }
      name = sosContact.getName();
      presenter.setContactName(name);
      phone = sosContact.getPhoneNumber();
      presenter.setContactPhone(phone);
    } else {
      SosContact contact1 = new SosContact();
      contact1.setName(name);
      contact1.setPhoneNumber(phone);
      setSosContact(contact1);
      settingChanged = true;
    }
  }

  /**
   * Checks run in this order: both fields present, then a minimum length of 7, then a maximum of
   * 15. Each failure shows an alert and sends no request.
   */
  private void save() {
    if (sosContact == null) {
      sosContact = new SosContact();
    }

    if (!TextUtils.isEmpty(sosContact.getName()) && !TextUtils.isEmpty(sosContact.getPhoneNumber())) {

      if (sosContact.getPhoneNumber() == null || sosContact.getPhoneNumber().length() < 7) {
        showAlertDialog(R.string.dialog_title_network_error, getString(R.string.sign_up_error_short_phone));
        return;
      }
      if (sosContact.getPhoneNumber().length() > 15) {
        showAlertDialog(R.string.dialog_title_network_error, getString(R.string.sign_up_error_long_phone));
        return;
      }

      Callback<SosContact> callback = DataPersistingCallback.wrap(new SaveContactCallback(this));

      Call call;
      // A contact that already has an id is updated. One without an id is created.
      if (sosContact != null && sosContact.getId() != null) {
        call = App.getMojioClient().services().updateSosContact(
            sosContact.getId(), sosContact);
      } else {
        call = App.getMojioClient().services().saveSosContact(sosContact);
      }

      // The request helper runs the call and shows the "updating" message while it is pending.
      Request<SosContact> request = new Request<>(call, callback).withMessage(getString(R.string.updating));
      getRequestHelper().enqueue(request);

    } else {
      showAlertDialog(R.string.dialog_title_network_error, getString(R.string.sos_error_fields_blank));
    }
  }

  /**
   * Clearing the flag stops a later back press from prompting about changes that are already
   * saved.
   */
  private void onSaveSuccess() {
    getDialogHelper().dismissProgress();
    settingChanged = false;
    exit();
  }

  private void showEditNameDialog(String name) {
    new EditTextDialogFragment.Builder(getContext())
        .title(R.string.settings_sos_contact_name)
        .text(name)
        .positiveButton(R.string.save)
        .negativeButton(R.string.cancel)
        .autoDismiss(false)
        .target(this, REQUEST_EDIT_NAME_DONE)
        .show(getFragmentManager(), EditTextDialogFragment.TAG);
  }

  /**
   * Unlike the name dialog, this one opens empty rather than with the current number, and it uses
   * a phone keyboard.
   */
  private void showEditPhoneDialog() {
    new EditTextDialogFragment.Builder(getContext())
        .title(R.string.settings_sos_contact_phone)
        .text("")
        .positiveButton(R.string.save)
        .negativeButton(R.string.cancel)
        .autoDismiss(false)
        .inputType(InputType.TYPE_CLASS_PHONE)
        .target(this, REQUEST_EDIT_PHONE_DONE)
        .show(getFragmentManager(), EditTextDialogFragment.TAG);
  }

  /**
   * Only the unsaved-changes alert registers this fragment as its click listener. The missing-name
   * alert has only an OK button and no handler here.
   */
  private void showAlertDialog(int type) {
    AlertDialogFragment f = null;
    switch (type) {
      case ALERT_UNSAVED_CHANGES:
        f = new AlertDialogFragment.Builder(getContext())
            .title(R.string.settings_geofences_unsaved_changes_title)
            .message(R.string.settings_sos_unsaved_changes_message)
            .positiveButton(R.string.save)
            .negativeButton(R.string.discard)
            .neutralButton(R.string.cancel)
            .target(this, ALERT_UNSAVED_CHANGES)
            .build();
        f.setOnClickListener(this);
        break;
      case ALERT_MISSING_USER_NAME:
        f = new AlertDialogFragment.Builder(getContext())
            .title(R.string.settings_sos_missing_contact_name_title)
            .message(R.string.settings_sos_missing_contact_name_message)
            .positiveButton(R.string.ok)
            .target(this, REQUEST_EDIT_NAME)
            .build();
        break;
    }

    getDialogHelper().show(f);
  }

  /**
   * Discard (negative) leaves without saving. Save (positive) saves if the presenter has a name
   * and otherwise shows the missing-name alert. Cancel (neutral) has no case, so the dialog simply
   * closes.
   */
  @Override public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case DialogInterface.BUTTON_NEGATIVE:
        exit();
        break;
      case DialogInterface.BUTTON_POSITIVE:
        if (presenter.hasContactName()) {
          save();
        } else {
          showAlertDialog(ALERT_MISSING_USER_NAME);
        }
        break;
    }
  }

  /**
   * For a 400 response, the body is parsed first as a MessageResponse, falling back to an
   * SosErrorResponse. The server text is mapped by ModelStateError.fromError to a string resource,
   * and an unmapped or missing message gets the generic error. A 502 shows an invalid-jurisdiction
   * modal. Any other code gets the generic error with a false first flag.
   */
  private void onSaveContactError(Response<SosContact> response) {
    if (response.code() == 400) {
      try {
        String errorString = response.errorBody().string();
        String serverMessage;

        try {
          MessageResponse messageResponse = App.getGson().fromJson(errorString, MessageResponse.class);
          if (messageResponse != null && messageResponse.getMessage() != null) {
            serverMessage = messageResponse.getMessage();
          } else {
            // Throwing here sends a parsed response with a null message down the same fallback
            // path as malformed JSON.
            throw new JsonSyntaxException("Could not parse response into a MessageResponse object");
          }
        } catch (JsonSyntaxException expectedException) {
          SosErrorResponse errorResponse = App.getGson().fromJson(errorString, SosErrorResponse.class);
          serverMessage = errorResponse == null ? null : errorResponse.getError();
        }

        ModelStateError errorMessage = serverMessage == null ? null : ModelStateError.fromError(serverMessage);

        if (errorMessage == null) {
          getDialogHelper().showError(true, response.code());
        } else {
          showAlertDialog(R.string.dialog_title_network_error, getString(errorMessage.getResId()));
        }

      } catch (IOException | JsonSyntaxException e) {
        getDialogHelper().showError(true, response.code());
      }
    } else if (response.code() == 502) {
      getDialogHelper().dismissProgress();
      getDialogHelper().showModalError(getString(R.string.dialog_title_network_error), getString(R.string.sos_error_invalid_jurisdiction), true);
    } else {
      getDialogHelper().showError(false, response.code());
    }
  }

  /**
   * Static and held through a WeakReference, so a pending request does not keep the fragment
   * reachable. Responses are dropped once the fragment is gone or no longer resumed.
   */
  private static class SaveContactCallback implements Callback<SosContact> {

    private WeakReference<SettingsEditSosFragment> parentRef;

    SaveContactCallback(SettingsEditSosFragment parent) {
      this.parentRef = new WeakReference<>(parent);
    }

    @Override public void onResponse(Call<SosContact> call, Response<SosContact> response) {
      final SettingsEditSosFragment parent = parentRef.get();
      if (parent == null || !parent.isResumed()) {
        return;
      }

      if (response.isSuccessful()) {
        parent.onSaveSuccess();
      } else {
        parent.onSaveContactError(response);
      }
    }

    @Override public void onFailure(Call<SosContact> call, Throwable t) {
      final SettingsEditSosFragment parent = parentRef.get();
      if (parent == null || !parent.isResumed()) {
        return;
      }

      // The second argument is true only when the failure was a socket timeout.
      parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
    }
  }

  /**
   * Dismisses any progress indicator left by the queued save before showing a one-button alert.
   */
  private void showAlertDialog(int titleResId, String message) {
    getDialogHelper().dismissProgress();
    AlertDialogFragment f = new AlertDialogFragment.Builder(getContext())
                                .title(titleResId)
                                .message(message)
                                .positiveButton(R.string.ok)
                                .build();
    f.show(getFragmentManager(), AlertDialogFragment.class.getSimpleName());
  }

}

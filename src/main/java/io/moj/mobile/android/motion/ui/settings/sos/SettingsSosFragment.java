/*
 * Runs the SOS settings screen: a switch that stores whether the SOS card is shown, a list of at
 * most five SOS contacts with multi-select deletion through a contextual action bar, picking a new
 * contact from the device address book, and an editable custom SOS message. Two loaders feed the
 * contact list and the message presenter, while server fetches, saves and deletes are enqueued
 * with static callback classes. Those callbacks hold the fragment weakly and act only while it is
 * resumed. Confirmation, permission and unsaved-changes dialogs report back through
 * onActivityResult by request code, and onResume re-targets any of them that survived a rotation.
 */
package io.moj.mobile.android.motion.ui.settings.sos;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.SosContactsDataPersistingCallback;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.SosContact;
import io.moj.mobile.android.motion.data.model.SosMessage;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration;
import io.moj.mobile.android.motion.util.DialogUtils;
import io.moj.mobile.android.motion.util.PermissionUtils;
import io.moj.mobile.android.motion.util.PhoneUtils;
import io.moj.mobile.android.motion.util.SwipeRefreshLayoutUtils;
import io.moj.mobile.android.motion.util.SwitchUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen in Settings to manage SOS
 */

public class SettingsSosFragment extends SettingsFragment implements SettingsSosListAdapter.OnSosContactClickedListener,
        View.OnClickListener,
        ActionMode.Callback,
        CompoundButton.OnCheckedChangeListener,
        TextView.OnEditorActionListener {

    /**
     * Also used as the back-stack name that exit() pops inclusively.
     */
    private static final String TAG = SettingsSosFragment.class.getSimpleName();
    /**
     * Dialog tags let onResume find surviving dialogs by name and re-attach this fragment as their
     * target.
     */
    private static final String TAG_REMOVAL_CONFIRMATION_DIALOG = "TAG_REMOVAL_CONFIRMATION_DIALOG";
    private static final String TAG_CONTACTS_PERMISSIONS_DISABLED_DIALOG = "TAG_CONTACTS_PERMISSIONS_DISABLED_DIALOG";
    private static final String TAG_UNSAVED_CHANGES_DIALOG = "TAG_UNSAVED_CHANGES_DIALOG";
    /**
     * The error dialog has no target, so onResume does not look for it.
     */
    private static final String TAG_ERROR_DIALOG = "TAG_ERROR_DIALOG";
    /**
     * Loader ids only need to be distinct within this fragment's LoaderManager.
     */
    private static final int LOADER_ID_SOS_CONTACTS = 0;
    private static final int LOADER_ID_CUSTOM_MESSAGE = 1;

    /**
     * Request codes route dialog results, the permission request and the contact picker to the
     * right branch of onActivityResult or onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_REMOVE_CONTACTS = 1;
    private static final int REQUEST_CODE_READ_CONTACTS = 100;
    private static final int REQUEST_CODE_PICK_CONTACT = 101;
    private static final int REQUEST_CODE_CONTACT_PERMISSION_DISABLED = 102;
    private static final int REQUEST_CODE_UNSAVED_CHANGES = 103;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept as the base adapter type and cast to SettingsSosListAdapter wherever its own methods
     * are needed.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Non-null only while the selection action bar is shown; every place that finishes it also
     * nulls it so configureContextualActionBar starts a fresh one next time.
     */
    private ActionMode contextualActionBar;
    private TextView addContact;
    private TextView sosSectionHeader;
    /**
     * Contacts marked for deletion; the same list instance is handed back to the adapter by
     * onDeleteSelected and drives both the action bar title and the delete loop.
     */
    private List<SosContact> selectedContacts = new ArrayList<>();
    /**
     * Counts delete calls that have not yet succeeded, starting from the selection size;
     * numRemoved keeps that starting size for the snackbar text after the counter reaches zero.
     */
    private AtomicInteger counterRemove = new AtomicInteger(0);
    private int numRemoved;
    private SettingsSosMessagePresenter messagePresenter;

    /**
     * No arguments are read by this fragment, so an empty Bundle is enough.
     */
    public static Bundle newArguments() {
        return new Bundle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings_sos, container, false);

        // SOS enable / disable switch
        RelativeLayout sosEnableContainer = (RelativeLayout) view.findViewById(R.id.container_enable_sos);
        ((TextView) sosEnableContainer.findViewById(R.id.txt_title)).setText(R.string.settings_sos_enable_header);
        TextView enableSubtitle = (TextView) sosEnableContainer.findViewById(R.id.txt_subtitle);
        enableSubtitle.setText(R.string.settings_sos_enable_message);
        enableSubtitle.setVisibility(View.VISIBLE);
        SwitchCompat sosEnable = (SwitchCompat) sosEnableContainer.findViewById(R.id.switch_value);
        // Defaults to true when the preference has never been written, so the SOS card is shown by
        // default.
        boolean state = Preference.SHOW_SOS_CARD.getBooleanValue(getActivity(), true);
        // The listener is this fragment; onCheckedChanged ignores changes made before the switch
        // is laid out, so setting the initial state here does not write the preference back.
        SwitchUtils.setState(sosEnable, state, this);

        sosSectionHeader = (TextView) view.findViewById(R.id.txt_sos_section_header);
        addContact = (TextView) view.findViewById(R.id.txt_add_contact);
        addContact.setOnClickListener(this);

        // Recycler view (SOS contacts)
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
        adapter = new SettingsSosListAdapter();
        ((SettingsSosListAdapter) adapter).setOnItemSelectedListener(this);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout);
        // The spinner runs from the start and is stopped by updateLoadingStatus, once the contacts
        // loader delivers non-null data or the contacts fetch succeeds.
        SwipeRefreshLayoutUtils.startRefreshing(refreshLayout);

        // SOS Message
        EditText customMessageEditText = (EditText)view.findViewById(R.id.edit_sos_message);
        TextView customMessageCharCountTextView = (TextView)view.findViewById(R.id.txt_sos_message_length);
        // The presenter owns the message text and its character counter; this fragment only asks
        // it whether the text changed and for the updated message.
        messagePresenter = new SettingsSosMessagePresenter(customMessageEditText, customMessageCharCountTextView);
        // Routes the keyboard's Done action to onEditorAction, which saves without leaving the
        // screen.
        messagePresenter.setEditTextOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaders start here rather than in onCreateView; initLoader reuses an existing loader
        // after a configuration change and redelivers its last result.
        getLoaderManager().initLoader(LOADER_ID_SOS_CONTACTS, null, contactsLoaderCallbacks);
        getLoaderManager().initLoader(LOADER_ID_CUSTOM_MESSAGE, null, messageLoaderCallbacks);

        // Update SOS contacts
        App.getMojioClient()
                .services()
                .getSosContacts()
                .enqueue(new SosContactsDataPersistingCallback(new GetSosContactsCallback(this)).withDelete(SosContact.class));
        // Both fetches run on every activity creation; the message fetch has no UI callback, so
        // the message field changes only through the message loader, whereas the contacts fetch
        // reports back to GetSosContactsCallback to stop the spinner or show an error.
        App.getMojioClient().services().getSosMessages().enqueue(
                new DataPersistingCallback<>());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment's target will not be set after rotation
        // Re-attach target fragment (rotation handling)
        AlertDialogFragment locationsDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_REMOVAL_CONFIRMATION_DIALOG);
        // Each dialog is re-targeted whenever it is found.
        if (locationsDialog != null) {
            // The request code must match the REQUEST_CODE_REMOVE_CONTACTS branch of
            // onActivityResult, or the confirmed deletion would never run.
            locationsDialog.setTargetFragment(this, REQUEST_CODE_REMOVE_CONTACTS);
        }

        Fragment permissionDialogFragment = getFragmentManager().findFragmentByTag(TAG_CONTACTS_PERMISSIONS_DISABLED_DIALOG);
        if (permissionDialogFragment != null) {
            // Re-targeted so the go-to-settings choice still reaches onActivityResult after
            // rotation.
            permissionDialogFragment.setTargetFragment(this, REQUEST_CODE_CONTACT_PERMISSION_DISABLED);
        }

        Fragment saveDialogFragment = getFragmentManager().findFragmentByTag(TAG_UNSAVED_CHANGES_DIALOG);
        if (saveDialogFragment != null) {
            // Re-targeted so the save or discard choice still reaches onActivityResult after
            // rotation.
            saveDialogFragment.setTargetFragment(this, REQUEST_CODE_UNSAVED_CHANGES);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;

        // Back is consumed only when the message was edited; onActivityResult then saves and exits
        // on RESULT_OK, exits without saving on DialogInterface.BUTTON_NEGATIVE, and any other
        // result keeps the screen open.
        if (messagePresenter.isChanged()) {
            AlertDialogFragment dialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.settings_geofences_unsaved_changes_title)
                    .message(R.string.settings_sos_unsaved_changes_message)
                    .positiveButton(R.string.save)
                    .negativeButton(R.string.discard)
                    .neutralButton(R.string.cancel)
                    .target(this, REQUEST_CODE_UNSAVED_CHANGES)
                    .build();
            // The literal equals TAG_UNSAVED_CHANGES_DIALOG, which is what onResume looks up.
            getDialogHelper().show(dialog, "TAG_UNSAVED_CHANGES_DIALOG");
            result = true;
        }

        // Returning false lets the host handle back normally.
        return result;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_sos_title;
    }

    @Override
    public Screen getScreen() {
        return Screen.SETTINGS_SOS;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                // Opens the removal confirmation for the current selection; deletion starts only
                // after it returns RESULT_OK.
                showDeleteConfirmationDialog();
                break;
            case R.id.txt_add_contact:
                // Clearing first makes configureContextualActionBar close any open selection bar
                // before the picker opens.
                selectedContacts.clear();
                configureContextualActionBar();
                showContacts();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;

        switch (v.getId()) {
            case R.id.edit_sos_message:
                // Only the Done action is handled; for any other action false is returned so the
                // default keyboard behaviour applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    messagePresenter.closeKeyboard();
                    // false keeps the user on this screen after a successful save.
                    saveCustomMessage(false);
                    result = true;
                }
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_READ_CONTACTS) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            } else {
                showPermissionExplanationDialog();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_CONTACT_PERMISSION_DISABLED:
                // Open app details
                if (resultCode == Activity.RESULT_OK) {
                    // Only the positive button opens the system settings page for this app, where
                    // the user can grant contacts access.
                    startActivity(PermissionUtils.getAppSettingsIntent(getContext()));
                }
                break;
            case REQUEST_CODE_REMOVE_CONTACTS:
                if (resultCode == Activity.RESULT_OK) {
                    // The progress dialog stays up until the last delete succeeds or
                    // updateLoadingStatus dismisses it.
                    getDialogHelper().showProgress(R.string.deleting, false);
                    deleteContacts();
                }
                break;
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // The last path segment of the picked contact URI is its contact id, used
                    // below to find that contact's phone rows.
                    String id = contactData.getLastPathSegment();
                    String name = null;
                    // First query reads the display name from the picked contact's own row; name
                    // stays null if the cursor is null or empty.
                    Cursor cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        }
                        cursor.close();
                    }

                    String phoneNumber = null;
                    // Second query returns the phone rows whose CONTACT_ID equals the picked id;
                    // only the first row's number is used.
                    cursor = getActivity().getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            phoneNumber = PhoneUtils.formatServer(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            Locale locale = getContext().getResources().getConfiguration().locale;
                            // The calling code comes from the device locale's region, and 0 skips
                            // the prefixing step.
                            int countryCode = PhoneUtils.getInstance().getCountryCodeForRegion(locale.getCountry());
                            if (countryCode != 0) {
                                String countryCodeStr = String.valueOf(countryCode);
                                // Example: with country code 1 and a formatted number 6045551234,
                                // the number does not start with "1", so it becomes 16045551234; a
                                // number that already starts with the code's digits is left as it
                                // is.
                                if (phoneNumber == null || phoneNumber.length() < countryCodeStr.length() || !phoneNumber.startsWith(countryCodeStr)) {
                                    phoneNumber = countryCode + phoneNumber;
                                }
                            }
                        }
                        cursor.close();
                    }
                    // Either value may still be null here if a query found no row.
                    getSettingsActivity().onSosContactSelected(name, phoneNumber);
                }
                break;
            case REQUEST_CODE_UNSAVED_CHANGES:
                if (resultCode == Activity.RESULT_OK) {
                    saveCustomMessage(true);
                } else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    // The discard choice leaves without saving the edited message.
                    exit();
                }
                break;
        }
    }

    private void exit() {
        // Skipped when not resumed, because an immediate back-stack pop after state has been saved
        // throws IllegalStateException.
        if (isResumed()) {
            messagePresenter.closeKeyboard();
            // The inclusive pop removes the entry named TAG together with every entry above it.
            getSettingsActivity().getSupportFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // SettingsSosListAdapter.OnSosContactClickedListener

    @Override
    public void onSosContactClicked(SosContact contact) {
        // Tapping a contact ends any ongoing selection before its details open.
        if(contextualActionBar != null){
            contextualActionBar.finish();
            contextualActionBar = null;
        }
        getSettingsActivity().onSosContactSelected(contact.getId());
    }

    @Override
    public List<SosContact> onDeleteSelected(SosContact contact) {
        // Toggles the contact: a second tap on the same contact removes it from the selection.
        if (selectedContacts.contains(contact)) {
            selectedContacts.remove(contact);
        } else {
            selectedContacts.add(contact);
        }
        configureContextualActionBar();
        // The adapter receives the same list instance that this fragment mutates.
        return selectedContacts;
    }

    private void showContacts() {
        // Runtime permission checks apply only from API 23 on; on older versions the permission is
        // granted at install time, so the picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The chosen contact's URI comes back in the REQUEST_CODE_PICK_CONTACT branch of
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
        }
    }

    private void showPermissionExplanationDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                getString(R.string.settings_sos_contact_permission_disabled_title),
                getString(R.string.settings_sos_contact_permission_disabled_message),
                getString(R.string.settings_sos_contact_permission_disabled_go_to_settings),
                null,
                getString(R.string.cancel),
                true,
                Screen.SETTINGS_SOS_CONTACTS_PERMISSION);
        // Targeting makes the button result arrive in onActivityResult, where RESULT_OK opens the
        // app's settings page.
        dialog.setTargetFragment(this, REQUEST_CODE_CONTACT_PERMISSION_DISABLED);
        dialog.show(getFragmentManager(), TAG_CONTACTS_PERMISSIONS_DISABLED_DIALOG);
    }

    private final LoaderManager.LoaderCallbacks<List<SosContact>> contactsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<SosContact>>() {
        @Override
        public Loader<List<SosContact>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(), SosContact.class);
        }

        @Override
        public void onLoadFinished(Loader<List<SosContact>> loader, List<SosContact> data) {
            // A null result is ignored, which leaves the spinner running until the server fetch
            // reports.
            if (data != null) {
                setContactList(data);
                updateLoadingStatus();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<SosContact>> loader) {

        }
    };

    private void setContactList(List<SosContact> data) {
        ((SettingsSosListAdapter) adapter).populateContactList(data);
        // The header shows the stored contact count, for example "3" for three contacts.
        sosSectionHeader.setText(getString(R.string.settings_sos_contacts_header, data.size()));
        // Adding is hidden once the list holds five or more items and shown again after deletions
        // bring it below five.
        addContact.setVisibility(adapter.getItemCount() >= 5 ? View.GONE : View.VISIBLE);
    }

    private final LoaderManager.LoaderCallbacks<SosMessage> messageLoaderCallbacks = new LoaderManager.LoaderCallbacks<SosMessage>() {
        @Override
        public Loader<SosMessage> onCreateLoader(int id, Bundle args) {
            // The message is loaded as a single entity under the fixed id "SINGLETON_ID".
            return new EntityLoader<>(getContext(), SosMessage.class, "SINGLETON_ID");
        }

        @Override
        public void onLoadFinished(Loader<SosMessage> loader, SosMessage data) {
            onCustomMessageLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<SosMessage> loader) { }
    };

    private void onCustomMessageLoaded(SosMessage sosMessage) {
        messagePresenter.setMessageData(sosMessage);
    }

    // CompoundButton.OnCheckedChangeListener

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made before the switch is laid out, such as the initial setState or restored
        // view state, are not written to the preference.
        if (ViewCompat.isLaidOut(buttonView)) {
            switch (buttonView.getId()) {
                case R.id.switch_value:
                    Preference.SHOW_SOS_CARD.setValue(getActivity(), isChecked);
                    break;
            }
        }
    }

    // SOS contact deletion

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
        View actionView = menu.findItem(R.id.delete).getActionView();
        // The delete action's custom view sends its clicks to onClick instead of
        // onActionItemClicked.
        actionView.setOnClickListener(this);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false tells the action mode that the menu needs no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // When the bar is dismissed with contacts still selected, the selection is cleared and
        // pushed to the adapter so its selection marks are removed.
        if (!selectedContacts.isEmpty()) {
            selectedContacts.clear();
            ((SettingsSosListAdapter) adapter).setupSelectedContacts(selectedContacts);
            contextualActionBar = null;
        }
    }

    private void configureContextualActionBar() {
        // An empty selection closes the bar; a non-empty one starts it if needed and retitles it
        // with the count, for example "2" after a second contact is chosen.
        if (selectedContacts.isEmpty()) {
            if (contextualActionBar != null) {
                contextualActionBar.finish();
                contextualActionBar = null;
            }
        } else {
            if (contextualActionBar == null) {
                contextualActionBar = getSettingsActivity().startSupportActionMode(this);
            }
            contextualActionBar.setTitle(getString(R.string.settings_sos_selected, selectedContacts.size()));
        }
    }

    private void showDeleteConfirmationDialog() {
        // The plural form of "contacts" is picked from the selection size, so one contact and
        // several contacts read differently.
        DialogFragment dialog = DialogUtils.newConfirmationDialog(getContext(),
                getString(R.string.sos_remove_dialog_confirmation_title, getResources().getQuantityString(R.plurals.contacts, selectedContacts.size())),
                getString(R.string.sos_remove_dialog_confirmation_msg, getResources().getQuantityString(R.plurals.contacts, selectedContacts.size())),
                getString(R.string.sos_remove_dialog_confirmation_button_positive),
                getString(R.string.sos_remove_dialog_confirmation_button_negative))
                .target(this, REQUEST_CODE_REMOVE_CONTACTS)
                .build();
        // The literal equals TAG_REMOVAL_CONFIRMATION_DIALOG, which onResume looks up.
        getDialogHelper().show(dialog, "TAG_REMOVAL_CONFIRMATION_DIALOG");
    }

    private void deleteContacts() {
        // One delete call is enqueued per selected contact, all at once; the counter is set before
        // any call is enqueued so that no early response can see a stale count.
        if (!selectedContacts.isEmpty()) {
            numRemoved = selectedContacts.size();
            counterRemove.set(numRemoved);
            for (SosContact contact : selectedContacts) {
                App.getMojioClient().services().deleteSosContact(contact.getId()).enqueue(new DeleteSosContactCallback(this));
            }
        }
    }

    private static class DeleteSosContactCallback implements Callback<Void> {

        /**
         * A weak reference lets the fragment be collected while calls are still in flight.
         */
        WeakReference<SettingsSosFragment> parentReference;

        DeleteSosContactCallback(SettingsSosFragment parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            SettingsSosFragment parent = parentReference.get();
            // Responses arriving after the fragment is gone or paused are ignored.
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.onDeleteResponseSuccessful();
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            SettingsSosFragment parent = parentReference.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    private void onDeleteResponseSuccessful() {
        // Example: deleting 3 contacts sets the counter to 3; the third success brings it to 0,
        // which shows the snackbar for 3 contacts, dismisses the progress and refetches the list.
        counterRemove.decrementAndGet();
        if (counterRemove.intValue() == 0) {
            ThemedSnackbar.DEFAULT.make(getView(), getString(R.string.sos_contacts_removed_snackbar_message, numRemoved, getResources().getQuantityString(R.plurals.contacts, numRemoved)),
                    Snackbar.LENGTH_LONG).
                    show();
            getDialogHelper().dismissProgress();
            finishedDelete();
        }
    }

    private void finishedDelete() {
        // Closes the selection bar and then fetches the contact list again so the removed contacts
        // drop out of the list.
        if (contextualActionBar != null) {
            contextualActionBar.finish();
            contextualActionBar = null;
        }
        // Update SOS Contact
        App.getMojioClient()
                .services()
                .getSosContacts()
                .enqueue(new SosContactsDataPersistingCallback(new GetSosContactsCallback(this)).withDelete(SosContact.class));

    }

    private static class GetSosContactsCallback implements Callback<SosContact[]> {
        private WeakReference<SettingsSosFragment> parentRef;

        GetSosContactsCallback(SettingsSosFragment parent) {
            parentRef = new WeakReference<SettingsSosFragment>(parent);
        }

        @Override
        public void onResponse(Call<SosContact[]> call, Response<SosContact[]> response) {
            SettingsSosFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    // Success only stops the spinner and progress; the list itself changes through
                    // the contacts loader.
                    parent.updateLoadingStatus();
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<SosContact[]> call, Throwable t) {
            SettingsSosFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    private void updateLoadingStatus() {
        // Called both from the contacts loader and from the fetch callback, so it must work
        // whichever happens first.
        refreshLayout.setRefreshing(false);
        getDialogHelper().dismissProgress();
    }

    private void saveCustomMessage(boolean exitOnCompletion) {
        SosMessage sosMessage = messagePresenter.getUpdatedMessageData();
        // An empty or missing message is never sent; an error dialog is shown instead and the
        // screen stays open.
        if (sosMessage == null || TextUtils.isEmpty(sosMessage.getCustomMessage())) {
            AlertDialogFragment dialog = new AlertDialogFragment.Builder(getContext())
                    .title(R.string.dialog_title_network_error)
                    .message(R.string.sos_error_message_must_not_be_empty)
                    .positiveButton(R.string.ok)
                    .build();
            dialog.show(getFragmentManager(), TAG_ERROR_DIALOG);
        } else {
            Call<SosMessage> call = App.getMojioClient().services().saveSosMessage(messagePresenter.getUpdatedMessageData());
            // The save callback is wrapped with DataPersistingCallback.wrap before being enqueued
            // through the request helper.
            Callback<SosMessage> callback = DataPersistingCallback.wrap(new SaveMessageCallback(this, exitOnCompletion));
            Request<SosMessage> request = new Request<>(call, callback);
            // The request carries an "updating" message for the request helper to display while
            // the save runs.
            request.withMessage(getString(R.string.updating));
            getRequestHelper().enqueue(request);
        }
    }

    private static class SaveMessageCallback implements Callback<SosMessage> {
        private WeakReference<SettingsSosFragment> parentRef;
        /**
         * Set from the unsaved-changes dialog path, so a save triggered by back leaves the screen
         * once it succeeds.
         */
        private boolean exitOnCompletion;

        SaveMessageCallback(SettingsSosFragment parent, boolean exitOnCompletion) {
            parentRef = new WeakReference<SettingsSosFragment>(parent);
            this.exitOnCompletion = exitOnCompletion;
        }

        @Override
        public void onResponse(Call<SosMessage> call, Response<SosMessage> response) {
            SettingsSosFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    parent.getDialogHelper().dismissProgress();

                    // A failed save never exits, so the edited message stays on screen.
                    if(exitOnCompletion) {
                        parent.exit();
                    }
                } else {
                    parent.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<SosMessage> call, Throwable t) {
            SettingsSosFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                // Timeouts are reported separately from other failures through the boolean
                // argument.
                parent.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }
}

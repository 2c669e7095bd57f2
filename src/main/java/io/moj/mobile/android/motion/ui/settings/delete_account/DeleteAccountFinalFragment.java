/*
 * Final step of account deletion: the user re-enters their password, the fragment logs in again
 * with a scope that includes delete:user, deletes the account with the returned access token, then
 * logs out and opens the splash screen. The primary user is loaded through a loader, and submit
 * does nothing until that load has set a user with a default email. Each network step reports back
 * through a static callback that holds the fragment weakly and starts the next step. Delete
 * results, login results and logout completion are handled only while the fragment is resumed.
 */
package io.moj.mobile.android.motion.ui.settings.delete_account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.response.AuthResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.task.LogoutTask;
import io.moj.mobile.android.motion.ui.settings.SettingsFragment;
import io.moj.mobile.android.motion.ui.shared.ClearErrorTextWatcher;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout;
import io.moj.mobile.android.motion.util.UserUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAccountFinalFragment extends SettingsFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final int LOADER_ID_USER = 0;
    /**
     * Error code compared with the parsed body of a failed login; a match shows a modal dialog
     * instead of the password field error.
     */
    private static final String ERROR_INVALID_SCOPE = "invalid_scope";
    /**
     * Scope asked for on re-authentication; the access token it yields is sent as the bearer token
     * of the delete request.
     */
    private static final String LOGIN_SCOPE = "full restricted,delete:user";

    private StickyTextInputLayout passwordEditText;
    private Button deleteButton;
    /**
     * Stays null until the loader delivers; while null, submit ignores the button and the keyboard
     * action.
     */
    private User user;
    private LoaderManager.LoaderCallbacks<User> userLoaderCallbacks = new LoaderManager.LoaderCallbacks<User>() {
        @Override
        public Loader<User> onCreateLoader(int id, Bundle args) {
            // Loads the User entity whose id is the primary user id stored in preferences.
            return new EntityLoader<>(getContext(), User.class, Preference.PRIMARY_USER.getValue(getContext()));
        }

        @Override
        public void onLoadFinished(Loader<User> loader, User data) {
            user = data;
        }

        @Override
        public void onLoaderReset(Loader<User> loader) {
            // do nothing
        }
    };

    public static DeleteAccountFinalFragment newInstance() {
        // No arguments are needed; the bundle is left empty.
        Bundle args = new Bundle();

        DeleteAccountFinalFragment fragment = new DeleteAccountFinalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_settings_account_delete_final, container, false);
        passwordEditText = (StickyTextInputLayout) root.findViewById(R.id.edit_password);
        passwordEditText.addTextChangedListener(new FieldTextWatcher(passwordEditText));
        passwordEditText.getEditText().setOnEditorActionListener(this);
        deleteButton = (Button) root.findViewById(R.id.btn_delete);
        // Starts disabled; onAnyTextChanged enables it only while the password field has text.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The result lands in the user field through userLoaderCallbacks; initLoader reuses an
        // existing loader with this id instead of starting a new one.
        getLoaderManager().initLoader(LOADER_ID_USER, null, userLoaderCallbacks);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_account_delete_screen_title;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                submit();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard Done action acts like the delete button, but only when the button is
        // enabled, so an empty password never submits.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (deleteButton.isEnabled()) {
                submit();
            }
        }
        // Every editor action is reported as handled, including actions other than Done.
        return true;
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    private void onAnyTextChanged() {
        // Each edit clears any error shown on the password field.
        passwordEditText.setError(false);
        deleteButton.setEnabled(passwordEditText.hasText());
    }

    private void submit() {
        // The login username is the user's default email; if the user has not loaded or has no
        // default email, submit does nothing.
        final String username = user != null ? UserUtils.getDefaultEmail(user) : null;

        if (username != null) {
            // This progress dialog stays up until a failure handler or the logout callback
            // dismisses it.
            getDialogHelper().showProgress(R.string.deleting);

            // re-authenticate with the delete scope before deleting the account
            App.getMojioClient()
                    .auth()
                    .login("password",
                            username,
                            passwordEditText.getText().toString(),
                            "YOUR_CLIENT_ID",
                            "YOUR_CLIENT_SECRET",
                            LOGIN_SCOPE)
                    .enqueue(new OnLoginCallback(this));
        }
    }

    /**
     * Reads the error body as an AuthResponse; only the invalid_scope code leads to the modal
     * dialog.
     */
    private void onLoginFailed(Response<AuthResponse> response) {
        getDialogHelper().dismissProgress();

        try {
            AuthResponse errorResponse = App.getGson().fromJson(response.errorBody().string(), AuthResponse.class);

            if (errorResponse != null && errorResponse.getError() != null && errorResponse.getError().equals(ERROR_INVALID_SCOPE)) {
                getDialogHelper().showModalError(getString(R.string.dialog_title_network_error), getString(R.string.invalid_jurisdiction), true);
                return;
            }
        } catch (IOException | JsonSyntaxException e) {
            // do nothing
        }

        // Any other error code, or a body that cannot be read or parsed, is shown as invalid
        // credentials on the password field.
        passwordEditText.setError(getString(R.string.reg_error_invalid_credentials));
    }

    private void onDeleteUserFailed(Response<Void> response) {
        getDialogHelper().dismissProgress();

        String errorMessage;
        // Only 403 maps to the unauthorized message; any other failing code, such as 500, shows
        // the server error.
        switch (response.code()) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorMessage = getString(R.string.error_unauthorized);
                break;
            default:
                errorMessage = getString(R.string.error_server);
                break;
        }

        getDialogHelper().showModalError(getString(R.string.dialog_title_network_error), errorMessage, true);
    }

    /**
     * Holds the fragment weakly so a pending login call does not keep it in memory.
     */
    private static class OnLoginCallback implements Callback<AuthResponse> {

        private WeakReference<DeleteAccountFinalFragment> parentRef;

        OnLoginCallback(@Nullable DeleteAccountFinalFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
            final DeleteAccountFinalFragment parent = parentRef.get();
            // If the fragment is gone or not resumed, the response is dropped and no delete
            // request is sent.
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    // The new token is sent as a bearer token so the delete request uses the
                    // delete:user scope granted by this login.
                    String token = "Bearer " + response.body().getAccessToken();
                    App.getMojioClient().restrictedApi()
                            .deleteAccount(Preference.PRIMARY_USER.getValue(parent.getContext()), token, true)
                            .enqueue(new OnDeleteUserCallback(parent));
                } else {
                    parent.onLoginFailed(response);
                }
            }
        }

        @Override
        public void onFailure(Call<AuthResponse> call, Throwable t) {
            final DeleteAccountFinalFragment parent = parentRef.get();
            if (parent != null) {
                // Passes whether the failure was a socket timeout, so showError can tell timeouts
                // from other failures.
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    private static class OnDeleteUserCallback implements Callback<Void> {

        private WeakReference<DeleteAccountFinalFragment> parentRef;

        OnDeleteUserCallback(@Nullable DeleteAccountFinalFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            final DeleteAccountFinalFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                if (response.isSuccessful()) {
                    // Swaps the deleting message for the logging out message on the progress
                    // dialog.
                    parent.getDialogHelper().dismissProgress();
                    parent.getDialogHelper().showProgress(R.string.settings_account_dialog_message_logging_out);
                    // Logout runs next; OnLogoutCallback opens the splash screen once it finishes.
                    App.logout(new OnLogoutCallback(parent));
                } else {
                    parent.onDeleteUserFailed(response);
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            final DeleteAccountFinalFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().showError(true, t instanceof SocketTimeoutException);
            }
        }
    }

    private static class OnLogoutCallback implements LogoutTask.Callback {

        private WeakReference<DeleteAccountFinalFragment> parentRef;

        OnLogoutCallback(@Nullable DeleteAccountFinalFragment parent) {
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onLogout() {
            final DeleteAccountFinalFragment parent = parentRef.get();
            if (parent != null && parent.isResumed()) {
                parent.getDialogHelper().dismissProgress();
                // After logout the splash activity is started, leaving the settings flow.
                parent.startActivity(SplashActivity.newIntent(parent.getContext()));
            }
        }
    }

    /**
     * Inner class so it can reach onAnyTextChanged; the base watcher's handling runs first on
     * every change.
     */
    private class FieldTextWatcher extends ClearErrorTextWatcher {

        FieldTextWatcher(StickyTextInputLayout editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);

            onAnyTextChanged();
        }
    }
}

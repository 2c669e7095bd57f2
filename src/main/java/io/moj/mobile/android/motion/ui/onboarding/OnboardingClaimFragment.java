/*
 * Runs the device-claim request and turns each possible outcome into UI, for subclasses that
 * collect an IMEI. claimMojio shows a modal progress dialog and enqueues the claim.
 * ClaimMojioCallback, which holds the fragment only through a WeakReference, delivers the result
 * to onClaimMojioResult. There it becomes success, a network or modal error, or one of three 400
 * cases. A device already claimed by this user triggers a second request that lists the user's
 * devices. If the IMEI is found there, the flow counts as success; otherwise it is treated as
 * claimed by someone else. Results that arrive while the fragment is paused are kept in
 * pendingResult or pendingSelfClaimLookup and replayed in onResume.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment;
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment;
import io.moj.mobile.android.motion.util.ErrorUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class OnboardingClaimFragment extends OnboardingFragment implements View.OnClickListener {

    private static final String TAG = OnboardingClaimFragment.class.getSimpleName();

    private static final String TAG_DIALOG_CLAIMED_BY_OTHER = "TAG_DIALOG_CLAIMED_BY_OTHER";
    private static final String TAG_DIALOG_IMEI_NOT_PROVISIONED = "TAG_DIALOG_IMEI_NOT_PROVISIONED";
    /**
     * Request codes attached to the dialogs through setTargetFragment. onActivityResult uses them
     * to tell this fragment's dialogs apart from other results.
     */
    protected static final int REQUEST_CODE_DIALOG_CLAIMING = 9997;
    protected static final int REQUEST_CODE_DIALOG_ALREADY_CLAIMED = 9998;
    protected static final int REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED = 9999;

    /**
     * The latest claim result, kept so onRetryRequest and the deferred self-claim lookup can reuse
     * its IMEI and flow flag.
     */
    private ClaimMojioResult lastResult;
    /**
     * Non-null only when a claim result arrived while the fragment was not resumed. It is cleared
     * when the result is replayed in onResume.
     */
    private ClaimMojioResult pendingResult;
    /**
     * Set by GetMojiosCallback when the device list comes back while paused. That response is
     * dropped and the lookup is repeated on resume.
     */
    private boolean pendingSelfClaimLookup;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_DIALOG_CLAIMING:
            case REQUEST_CODE_DIALOG_ALREADY_CLAIMED:
            case REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED:
                // Both a plain cancel and a negative answer from a ResultDialogFragment count as
                // backing out, so subclasses can reset their input in onDialogCanceled.
                if (resultCode == Activity.RESULT_CANCELED || resultCode == ResultDialogFragment.RESULT_NEGATIVE) {
                    onDialogCanceled();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingResult != null) {
            // Replaying through onClaimMojioResult while resumed clears pendingResult. It then
            // shows the stored outcome.
            onClaimMojioResult(pendingResult, pendingResult.isOnboarding());
        }
        // The claim's error body was read already, so the device lookup itself is run again.
        if (pendingSelfClaimLookup && lastResult != null) {
            pendingSelfClaimLookup = false;
            onAlreadyClaimedBySelf(lastResult.getImei(), lastResult.isOnboarding());
        }
    }

    @Override
    public void onRetryRequest() {
        // Repeats the last claim with the same IMEI and onboarding flag. This needs lastResult,
        // which is set only after at least one claim result has arrived.
        claimMojio(lastResult.getImei(), lastResult.isOnboarding());
    }

    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        onDialogCanceled();
    }

    /**
     * Hook called right after showDialog has shown a dialog of this fragment's. The base does
     * nothing.
     */
    public void onDialogShown(DialogFragment dialog) {
        // subclasses can override as desired
    }

    public void onDialogCanceled() {
        // subclasses can override as desired
    }

    public void claimMojio(String imei, boolean isOnboarding) {
        // The progress dialog is not cancelable, so it stays up until a result handler dismisses
        // it or replaces it with an error.
        ProgressDialogFragment dialog = new ProgressDialogFragment.Builder(getContext()).message(R.string.onboarding_claiming_dialog_message).cancelable(false).build();
        showDialog(dialog, ProgressDialogFragment.TAG, REQUEST_CODE_DIALOG_CLAIMING);
        Callback<Mojio> callback = DataPersistingCallback.wrap(new ClaimMojioCallback(this, imei, isOnboarding));
        App.getMojioClient().rest().claimMojio(new Mojio(imei)).enqueue(callback);
    }

    /**
     * Sets this fragment as the dialog's target with the request code, then shows it under the
     * tag. The tag is what later lookups by tag rely on.
     */
    private void showDialog(DialogFragment dialog, String tag, int requestCode) {
        dialog.setTargetFragment(this, requestCode);
        dialog.show(getFragmentManager(), tag);
        onDialogShown(dialog);
    }

    /**
     * Results that arrive while not resumed are stored and shown on the next resume.
     */
    private synchronized void onClaimMojioResult(@NonNull ClaimMojioResult result, boolean isOnboarding) {
        lastResult = result;
        // Decides once whether to handle the result now or later. For example, if the claim
        // finishes while the app is in the background, the result is stored here, nothing is
        // shown, and onResume replays it.
        pendingResult = isResumed() ? null : result;
        if (isResumed()) {
            // A result without a response, or with an exception, is shown as a generic error. The
            // second argument is true only for a SocketTimeoutException.
            if (!result.hasResponse() || result.exception != null) {
                getDialogHelper().showError(true, result.exception instanceof SocketTimeoutException);
            } else if (result.getResponse().isSuccessful()) {
                onClaimMojioSuccess(result.getResponse().body(), false);
            } else if (result.getResponse().code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 gets a modal error whose message ErrorUtils picks from the response.
                // R.string.error_unknown is the fallback.
                getDialogHelper().showModalError(R.string.dialog_title_network_error, ErrorUtils.getErrorResId(App.getGson(), result.getResponse(), R.string.error_unknown), true);
            } else if (result.getResponse().code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Only a 400 carries a claim-specific reason. The error body is read here to
                // choose among claimed by this user, claimed by another user and not provisioned.
                // Any other value gets the generic error.
                ClaimMojioError errorResponse = ClaimMojioError.fromResponseBody(result.getResponse().errorBody());
                switch (errorResponse) {
                    case CLAIMED_BY_USER:
                        onAlreadyClaimedBySelf(result.getImei(), isOnboarding);
                        break;
                    case CLAIMED_BY_OTHER_USER:
                        onAlreadyClaimedByOther(result.getImei(), isOnboarding);
                        break;
                    case IMEI_NOT_PROVISIONED:
                        onImeiNotProvisioned(result.getImei(), isOnboarding);
                        break;
                    default:
                        getDialogHelper().showError(true, false);
                        break;
                }
            } else {
                // Any other status, for example a 500, gets the same generic error as an unknown
                // 400 reason.
                getDialogHelper().showError(true, false);
            }
        }
    }

    /**
     * Determines what action to take in response to a successful claim of a Mojio.
     * By default, dismiss the progress dialog and notify the onboarding activity.
     *
     * @param mojio                the claimed Mojio
     * @param mojioAlreadyClaimed  whether the Mojio was already claimed by the current user
     */
    protected void onClaimMojioSuccess(Mojio mojio, boolean mojioAlreadyClaimed) {
        getDialogHelper().dismissProgress();
        getOnboardingActivity().onMojioClaimed(mojio.getId(), mojioAlreadyClaimed);
    }

    /**
     * The progress dialog stays up while the user's devices are fetched. The list is capped at
     * R.integer.mojios_to_sync entries, so only those devices are searched for the IMEI.
     */
    protected void onAlreadyClaimedBySelf(String imei, boolean isOnboarding) {
        Callback<ListResponse<Mojio>> callback = DataPersistingCallback.wrap(new GetMojiosCallback(this, imei, isOnboarding)).withDelete(Mojio.class);
        Query query = new Query().top(getResources().getInteger(R.integer.mojios_to_sync));
        App.getMojioClient().rest().getMojios(query).enqueue(callback);
    }

    /**
     * Used both for a direct claimed-by-other reply and for a self-claimed device that the lookup
     * could not find.
     */
    protected void onAlreadyClaimedByOther(String imei, boolean isOnboarding) {
        getDialogHelper().dismissProgress();
        String title = getString(R.string.onboarding_already_claimed_dialog_header);
        String message = getString(R.string.onboarding_already_claimed_dialog_message);
        OnboardingAlreadyClaimedDialogFragment dialog = OnboardingAlreadyClaimedDialogFragment.newInstance(imei, isOnboarding, title, message);
        showDialog(dialog, TAG_DIALOG_CLAIMED_BY_OTHER, REQUEST_CODE_DIALOG_ALREADY_CLAIMED);
    }

    /**
     * Reuses the already-claimed dialog class with a different title and message and its own tag
     * and request code. The user can still e-mail support from it.
     */
    protected void onImeiNotProvisioned(String imei, boolean isOnboarding) {
        getDialogHelper().dismissProgress();
        String title = getString(R.string.dialog_title_network_error);
        String message = getString(R.string.onboarding_unprovisioned_dialog_message);
        OnboardingAlreadyClaimedDialogFragment dialog = OnboardingAlreadyClaimedDialogFragment.newInstance(imei, isOnboarding, title, message);
        showDialog(dialog, TAG_DIALOG_IMEI_NOT_PROVISIONED, REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED);
    }

    private static class ClaimMojioCallback implements Callback<Mojio> {

        /**
         * A weak reference lets the fragment be garbage-collected while the request is running. In
         * that case onResult drops the result silently.
         */
        private WeakReference<OnboardingClaimFragment> parentRef;
        private String imei;
        private boolean isOnboarding;

        ClaimMojioCallback(OnboardingClaimFragment parent, String imei, boolean isOnboarding) {
            this.parentRef = new WeakReference<>(parent);
            this.imei = imei;
            this.isOnboarding = isOnboarding;
        }

        @Override
        public void onResponse(Call<Mojio> call, Response<Mojio> response) {
            onResult(ClaimMojioResult.fromResponse(call, response, imei, isOnboarding));
        }

        @Override
        public void onFailure(Call<Mojio> call, Throwable t) {
            onResult(ClaimMojioResult.fromFailure(call, t, imei, isOnboarding));
        }

        private void onResult(ClaimMojioResult result) {
            OnboardingClaimFragment parent = parentRef.get();
            if (parent != null) {
                parent.onClaimMojioResult(result, isOnboarding);
            }
        }

    }

    private static class GetMojiosCallback implements Callback<ListResponse<Mojio>> {

        private WeakReference<OnboardingClaimFragment> parentRef;
        private String imei;
        private boolean isOnboarding;

        GetMojiosCallback(OnboardingClaimFragment parent, String imei, boolean isOnboarding) {
            this.parentRef = new WeakReference<>(parent);
            this.imei = imei;
            this.isOnboarding = isOnboarding;
        }

        @Override
        public void onResponse(Call<ListResponse<Mojio>> call, Response<ListResponse<Mojio>> response) {
            OnboardingClaimFragment parent = parentRef.get();
            // A lookup that finishes while paused is thrown away and only flagged. onResume then
            // starts it again, because the UI can't be updated now.
            if (parent != null && !parent.isResumed()) {
                // Fetch the devices again on resume.
                parent.pendingSelfClaimLookup = true;
                return;
            }
            if (parent != null) {
                if (response.isSuccessful()) {
                    List<Mojio> mojios = response.body().getData();
                    for (Mojio mojio : mojios) {
                        // Matches the claimed IMEI against each listed device. The first match
                        // counts as success with mojioAlreadyClaimed true.
                        if (mojio.getIMEI().equals(imei)) {
                            parent.onClaimMojioSuccess(mojio, true);
                            return;
                        }
                    }

                    Log.w(TAG, "Couldn't claim Mojio but apparently this user doesn't own it");
                }

                // Reached when the list has no matching IMEI or the request itself was
                // unsuccessful. Either way the device is treated as claimed by another user.
                parent.onAlreadyClaimedByOther(imei, isOnboarding);
            }
        }

        @Override
        public void onFailure(Call<ListResponse<Mojio>> call, Throwable t) {
            OnboardingClaimFragment parent = parentRef.get();
            if (parent != null) {
                // A failure of the device-list request shows the default error dialog. Unlike
                // onResponse, it does not check whether the fragment is resumed.
                parent.getDialogHelper().showError();
            }
        }

    }

}

/*
 * Runs the device-connection flow inside one content container and also handles discarding the
 * activation. On first creation it reads the intent extras and shows either the started fragment
 * or the step-1 or step-2 failure fragment. When the user confirms the discard dialog, a
 * background task reads the vehicle id from the locally stored Mojio record. The vehicle is then
 * deleted through the REST client, the Mojio is unclaimed unless it was already claimed,
 * ConnectionService is notified and the home screen opens. The nested callbacks and the task hold
 * the activity only weakly, so results that arrive after it has been collected are dropped.
 */
package io.moj.mobile.android.motion.ui.connection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.callback.DataDeletionCallback;
import io.moj.mobile.android.motion.data.helper.RequestHelper;
import io.moj.mobile.android.motion.event.LocalEvent;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.service.connection.state.ConnectionState;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DialogHelper;
import io.moj.mobile.android.motion.ui.shared.NetworkStateBroadcastReceiver;
import io.moj.mobile.android.motion.util.DeviceUtils;
import io.moj.mobile.android.motion.util.IntentUtils;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionActivity extends AuthenticatedActivity
    implements DialogInterface.OnClickListener, DialogHelper.Listener, RequestHelper.Listener {

    private static final String TAG = ConnectionActivity.class.getSimpleName();

    private static final String EXTRA_MOJIO_ID = "EXTRA_MOJIO_ID";
    private static final String EXTRA_CONNECTION_STATUS = "EXTRA_CONNECTION_STATUS";
    private static final String EXTRA_IS_MOJIO_CLAIM_SESSION = "EXTRA_IS_MOJIO_CLAIM_SESSION";
    private static final String EXTRA_IS_ONBOARDING = "EXTRA_IS_ONBOARDING";
    private static final String EXTRA_MOJIO_ALREADY_CLAIMED = "EXTRA_MOJIO_ALREADY_CLAIMED";

    private static final int CONTENT_RES_ID = R.id.container_content;
    private static final String TAG_DISCARD_ACTIVATION_DIALOG = "TAG_DISCARD_ACTIVATION_DIALOG";

    /**
     * When true, leaving the flow with the back key sends a cancellation intent to
     * ConnectionService.
     */
    private boolean isMojioClaimSession;
    private String mojioId;
    private boolean isOnboarding;
    /**
     * When true, deleteMojio skips the server unclaim and goes straight to the success path.
     */
    private boolean mojioAlreadyClaimed;
    private RequestHelper requestHelper;
    private DialogHelper dialogHelper;
    private NetworkStateBroadcastReceiver networkStateBroadcastReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container_window);

        Log.d(TAG, "onCreate()");

        requestHelper = new RequestHelper();
        requestHelper.setListener(this);

        dialogHelper = new DialogHelper(this, findViewById(R.id.coordinator), getSupportFragmentManager());
        networkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();

        mojioId = getIntent().getStringExtra(EXTRA_MOJIO_ID);
        // A missing extra defaults to onboarding mode.
        isOnboarding = getIntent().getBooleanExtra(EXTRA_IS_ONBOARDING, true);
        mojioAlreadyClaimed = getIntent().getBooleanExtra(EXTRA_MOJIO_ALREADY_CLAIMED, false);
        isMojioClaimSession = getIntent().getBooleanExtra(EXTRA_IS_MOJIO_CLAIM_SESSION, false);

        // On recreation the fragment manager restores the fragment that is already shown, so a
        // fragment is only added on first creation.
        if (savedInstanceState == null) {
            // Intents built by newIntentForConnectionStarted carry a null status, which leads to
            // the else branch below.
            ConnectionState status = (ConnectionState) getIntent().getSerializableExtra(EXTRA_CONNECTION_STATUS);

            if (status != null) {
                switch (status) {
                    case FAILURE_STEP1:
                        onConnectionFailed(true);
                        break;
                    case FAILURE_STEP2:
                        onConnectionFailed(false);
                        break;
                    default:
                        isMojioClaimSession = getIntent().getBooleanExtra(EXTRA_IS_MOJIO_CLAIM_SESSION, false);
                        onConnectionStarted(isMojioClaimSession);
                        break;
                }
            } else {
                isMojioClaimSession = getIntent().getBooleanExtra(EXTRA_IS_MOJIO_CLAIM_SESSION, false);
                onConnectionStarted(isMojioClaimSession);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogHelper.onResume();

        // The receiver is registered here and unregistered in onPause, so it only listens while
        // the activity is in the foreground.
        networkStateBroadcastReceiver.register(dialogHelper, this,
            LocalEvent.INTERNET_AVAILABLE, LocalEvent.INTERNET_UNAVAILABLE);

        // An offline device is reported at once on resume, without waiting for a connectivity
        // broadcast.
        if (!DeviceUtils.hasInternetConnection(this)) {
            dialogHelper.showError(false, 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialogHelper.onPause();
        networkStateBroadcastReceiver.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        ConnectionFragment fragment = getFragment();

        // The fragment handles the back key first. ConnectionFailedFragment always consumes it by
        // opening the exit dialog. Only an unhandled back finishes the activity and, in a claim
        // session, tells the service the connection was cancelled, with no vehicle id.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
            if (isMojioClaimSession) {
                startService(ConnectionService.newIntentForConnectionCancelled(this, mojioId, null));
            }
        }
    }

    @Override
    public ConnectionFragment getFragment() {
        // The cast assumes the container only ever holds ConnectionFragment subclasses, which
        // holds for both fragments added here.
        return (ConnectionFragment) getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the discard dialog, labelled with R.string.confirm, starts
        // the discard chain; any other button does nothing here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (mojioId != null) {
                    new GetVehicleIdTask(this, mojioId).execute();
                } else {
                    dialogHelper.showProgress(getString(R.string.onboarding_menu_discarding_activation));
                    onUnclaimSuccess(mojioId, null);
                }
                break;
        }
    }

    /**
     * The claim-session flag is passed through to the started fragment together with the ids and
     * modes read from the intent.
     */
    public void onConnectionStarted(boolean isMojioClaimSession) {
        ConnectionStartedFragment fragment = ConnectionStartedFragment.newInstance(mojioId, isOnboarding,
            mojioAlreadyClaimed, isMojioClaimSession);
        addFragment(R.id.container_content, fragment, false, false);
    }

    public void onConnectionSuccess() {
        // The back stack is cleared so that going back from the success screen cannot return to
        // this flow.
        startActivity(IntentUtils.addClearBackstackFlags(ConnectionSuccessActivity.newIntent(this, isOnboarding)));
    }

    /**
     * failedStep1 selects the step-1 (device) or step-2 (vehicle) copy in the failure fragment.
     */
    public void onConnectionFailed(boolean failedStep1) {
        ConnectionFailedFragment fragment = ConnectionFailedFragment.newInstance(mojioId, isOnboarding, failedStep1);
        addFragment(R.id.container_content, fragment, false, true);
    }

    /**
     * Retrying re-enters the started state with the claim-session flag taken from the intent.
     */
    public void onRetryConnection() {
        onConnectionStarted(isMojioClaimSession);
    }

    public void onContinue() {
        if (isOnboarding) {
            startActivity(HomeActivity.newSelectorStateIntent(this));
        } else {
            startActivity(HomeActivity.newNormalStateIntent(this, null));
        }
    }

    public void onExit() {
        // The dialog is not cancelable, so it can only be closed through its buttons. This
        // activity is its click listener, so the choice arrives in onClick.
        AlertDialogFragment dialog = new AlertDialogFragment.Builder(this)
            .title(R.string.onboarding_add_car_abort_title)
            .message(R.string.onboarding_add_car_abort_body)
            .negativeButton(R.string.onboarding_add_car_abort_discard_button)
            .positiveButton(R.string.confirm)
            .cancelable(false)
            .build();
        dialog.setOnClickListener(this);
        dialog.show(getSupportFragmentManager(), TAG_DISCARD_ACTIVATION_DIALOG);
    }

    /**
     * Discard chain, step two. A known vehicle is deleted first, and DeleteVehicleCallback then
     * continues through onVehicleDeleted into deleteMojio. A null id skips straight to
     * deleteMojio.
     */
    public void onVehicleIdRetrieved(String vehicleId) {
        if (vehicleId != null) {
            Request<MessageResponse> request = new Request<>(App.getMojioClient().rest().deleteVehicle(vehicleId))
                .withCallback(new DeleteVehicleCallback(this, vehicleId))
                .withMessage(getString(R.string.onboarding_menu_discarding_activation));
            requestHelper.enqueue(request);
        } else {
            deleteMojio(null);
        }
    }

    public void onVehicleDeleted(String deletedVehicleId) {
        deleteMojio(deletedVehicleId);
    }

    public void deleteMojio(String deletedVehicleId) {
        // For a Mojio that was already claimed, the unclaim request is skipped and the same ids go
        // straight to onUnclaimSuccess.
        if (!mojioAlreadyClaimed) {
            Request<Mojio> request = new Request<>(App.getMojioClient().rest().unclaimMojio(mojioId))
                .withCallback(new DataDeletionCallback<>(new UnclaimMojioCallback(this, mojioId, deletedVehicleId),
                    Mojio.class, mojioId))
                .withMessage(getString(R.string.onboarding_menu_discarding_activation));
            requestHelper.enqueue(request);
        } else {
            onUnclaimSuccess(mojioId, deletedVehicleId);
        }
    }

    /**
     * The mojioId parameter shadows the field. The service is notified only when the id is
     * non-null, and the progress shown for the requests is dismissed before going home.
     */
    public void onUnclaimSuccess(String mojioId, String vehicleId) {
        if (mojioId != null) {
            startService(ConnectionService.newIntentForConnectionCancelled(this, mojioId, vehicleId));
        }
        dialogHelper.dismissProgress();
        startActivity(isOnboarding
            ? HomeActivity.newSelectorStateIntent(this)
            : HomeActivity.newUnknownStateIntent(this));
    }

    public void onUnclaimFailure(Throwable t) {
        // The second argument is true only when the request failed with a socket timeout.
        dialogHelper.showError(true, (t instanceof SocketTimeoutException));
    }

    @Override
    public void onRequestEnqueued(Request request) {
        // Progress is shown only for requests that carry a message. Both requests built here set
        // one.
        if (!TextUtils.isEmpty(request.getMessage())) {
            dialogHelper.showProgress(request.getMessage());
        }
    }

    @Override
    public void onRetryRequest() {
        // Retry is driven from the error dialog, and RequestHelper re-runs its request.
        requestHelper.retry();
    }

    @Override
    public void onCancelRequest() {

    }

    public static Intent newIntentForConnectionStarted(Context context, String mojioId, boolean isOnboarding,
        boolean isMojioClaimSession, boolean mojioAlreadyClaimed) {
        // A null status makes onCreate show the started fragment.
        return newIntent(context, mojioId, null, isOnboarding, isMojioClaimSession, mojioAlreadyClaimed);
    }

    public static Intent newIntentForConnectionFailure(Context context, String mojioId, boolean isOnboarding,
        boolean mojioAlreadyClaimed, boolean failedStep1) {
        // Failure intents always set the claim-session flag to false.
        return newIntent(context, mojioId, failedStep1
            ? ConnectionState.FAILURE_STEP1 : ConnectionState.FAILURE_STEP2, isOnboarding, false, mojioAlreadyClaimed);
    }

    /**
     * Every extra read in onCreate is written here, and the status may be null.
     */
    private static Intent newIntent(Context context, String mojioId, ConnectionState status, boolean isOnboarding,
        boolean isMojioClaimSession, boolean mojioAlreadyClaimed) {
        Intent result = new Intent(context, ConnectionActivity.class);
        result.putExtra(EXTRA_MOJIO_ID, mojioId);
        result.putExtra(EXTRA_CONNECTION_STATUS, status);
        result.putExtra(EXTRA_IS_ONBOARDING, isOnboarding);
        result.putExtra(EXTRA_IS_MOJIO_CLAIM_SESSION, isMojioClaimSession);
        result.putExtra(EXTRA_MOJIO_ALREADY_CLAIMED, mojioAlreadyClaimed);
        return result;
    }

    /**
     * Finishes the unclaim step and reports the outcome to the activity, if it still exists.
     */
    private static class UnclaimMojioCallback implements Callback<Mojio> {

        private WeakReference<ConnectionActivity> parentRef;
        private String mojioId;
        private String vehicleId;

        UnclaimMojioCallback(ConnectionActivity parent, String mojioId, String vehicleId) {
            this.parentRef = new WeakReference<>(parent);
            this.mojioId = mojioId;
            this.vehicleId = vehicleId;
        }

        @Override
        public void onResponse(Call<Mojio> call, Response<Mojio> response) {
            // HTTP 403 counts as success along with any 2xx code. Every other response is turned
            // into an exception and sent through onFailure, so both paths share the error display.
            if (response != null && (response.isSuccessful() || response.code() == HttpURLConnection.HTTP_FORBIDDEN)) {
                ConnectionActivity parent = parentRef.get();
                if (parent != null) {
                    parent.onUnclaimSuccess(mojioId, vehicleId);
                }
            } else {
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<Mojio> call, Throwable t) {
            ConnectionActivity parent = parentRef.get();
            if (parent != null) {
                parent.onUnclaimFailure(t);
            }
        }
    }

    /**
     * Finishes the vehicle deletion and moves the chain on to the Mojio unclaim.
     */
    private static class DeleteVehicleCallback implements Callback<MessageResponse> {

        private WeakReference<ConnectionActivity> parentRef;
        private String vehicleId;

        DeleteVehicleCallback(ConnectionActivity parent, String vehicleId) {
            this.parentRef = new WeakReference<>(parent);
            this.vehicleId = vehicleId;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            ConnectionActivity parent = parentRef.get();
            if (parent != null) {
                // HTTP 404 counts as success, so a vehicle that is already gone does not block the
                // unclaim. The response is only checked while the activity still exists.
                if (!response.isSuccessful() && response.code() != HttpURLConnection.HTTP_NOT_FOUND) {
                    onFailure(call, UnexpectedServerErrorException.fromResponse(response));
                } else {
                    parent.onVehicleDeleted(vehicleId);
                }
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            ConnectionActivity parent = parentRef.get();
            if (parent != null) {
                parent.onUnclaimFailure(t);
            }
        }
    }

    /**
     * Reads the vehicle id off the locally stored Mojio record away from the main thread.
     */
    private static class GetVehicleIdTask extends AsyncTask<Void, Void, String> {

        private WeakReference<ConnectionActivity> parentRef;
        private String mojioId;

        GetVehicleIdTask(ConnectionActivity context, String mojioId) {
            this.parentRef = new WeakReference<>(context);
            this.mojioId = mojioId;
        }

        @Override
        protected String doInBackground(Void... param) {
            String vehicleId = null;
            ConnectionActivity context = parentRef.get();

            // Returns null when the activity has been collected, the id is null or no record
            // matches. onVehicleIdRetrieved treats null as "no vehicle to delete".
            if (context != null && mojioId != null) {
                Mojio mojio = App.getDataManager().withContext(context)
                    .query(ContentUri.forEntity(Mojio.class), Mojio.class)
                    .withSelection(Selection.equals("Id"), mojioId)
                    .get();

                if (mojio != null) {
                    vehicleId = mojio.getVehicleId();
                }
            }
            return vehicleId;
        }

        @Override
        protected void onPostExecute(String vehicleId) {
            // Runs on the main thread and is skipped if the activity has been collected in the
            // meantime.
            ConnectionActivity context = parentRef.get();

            if (context != null) {
                context.onVehicleIdRetrieved(vehicleId);
            }
        }
    }
}

/*
 * Hosts the steps for adding a device, one fragment at a time in a single container. A static
 * factory picks the first step, and the fragments call public methods such as onMojioClaimed or
 * onMojioPluggedIn to push the next step or hand over to the connection screen. The device id,
 * already-claimed flag and claim-session flag survive recreation. Leaving through the discard
 * dialog unclaims the device through RequestHelper when needed, then cancels the connection
 * service and returns home, while RequestHelper and DialogHelper report progress, errors and
 * retries back through the listener methods.
 */
package io.moj.mobile.android.motion.ui.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import io.moj.java.sdk.model.Mojio;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataDeletionCallback;
import io.moj.mobile.android.motion.data.helper.RequestHelper;
import io.moj.mobile.android.motion.service.connection.ConnectionService;
import io.moj.mobile.android.motion.ui.AuthenticatedActivity;
import io.moj.mobile.android.motion.ui.connection.ConnectionActivity;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DialogHelper;
import io.moj.mobile.android.motion.util.UnexpectedServerErrorException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardingActivity extends AuthenticatedActivity implements DialogInterface.OnClickListener,
        RequestHelper.Listener, DialogHelper.Listener {

    private static final int CONTENT_RES_ID = R.id.container_content;
    private static final String ARG_FRAGMENT_NAME = "ARG_FRAGMENT_NAME";
    private static final String ARG_DATA_BUNDLE = "ARG_DATA_BUNDLE";
    private static final String ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING";
    private static final String ARG_MOJIO_ID = "ARG_MOJIO_ID";
    private static final String TAG_DISCARD_ACTIVATION_DIALOG = "TAG_DISCARD_ACTIVATION_DIALOG";
    private static final String STATE_MOJIO_ALREADY_CLAIMED = "STATE_MOJIO_ALREADY_CLAIMED";
    private static final String STATE_IS_MOJIO_CLAIM_SESSION = "STATE_IS_MOJIO_CLAIM_SESSION";

    private RequestHelper requestHelper;
    private DialogHelper dialogHelper;
    private String mojioId;
    private boolean isOnboarding;
    /**
     * True when the device was already claimed before this claim session; such a device is left
     * claimed when the user discards.
     */
    private boolean mojioAlreadyClaimed;
    /**
     * Set once a claim happens in this activity; it is passed on to the connection screen and
     * saved across recreation.
     */
    private boolean isMojioClaimSession = false;

    /**
     * Without a device id the flow starts at barcode scanning when the device has a camera, or at
     * manual IMEI entry otherwise. With an id it skips claiming and starts at the SIM step when
     * isZTEDevice is true, or at the plug-in step otherwise.
     */
    public static Intent newIntentForOnboarding(Context context, @Nullable String mojioId, boolean isOnboarding) {
        Intent intent;
        if (mojioId == null) {
            boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            intent = hasCamera ? newIntentForBarCode(context, isOnboarding) : newIntentForManualEntry(context, isOnboarding);
        } else {
            final String fragmentName;
            if (App.getFlavourManager().isZTEDevice()) {
                fragmentName = OnboardingInsertSIMFragment.class.getName();
            } else {
                fragmentName = OnboardingPlugInFragment.class.getName();
            }

            // The flavour check is repeated here and must agree with fragmentName above, or the
            // arguments would not fit the fragment being created.
            intent = newIntent(context, fragmentName, App.getFlavourManager().isZTEDevice() ?
                    OnboardingInsertSIMFragment.newArguments(isOnboarding) :
                    OnboardingPlugInFragment.newArguments(mojioId, isOnboarding), mojioId, isOnboarding);
        }
        return intent;
    }

    private static Intent newIntentForBarCode(Context context, boolean isOnboarding){
        final String fragmentName = OnboardingBarcodeFragment.class.getName();
        final Bundle bundle = OnboardingBarcodeFragment.newArguments(isOnboarding);
        return newIntent(context, fragmentName, bundle, null, isOnboarding);
    }

    private static Intent newIntentForManualEntry(Context context, boolean isOnboarding){
        final String fragmentName = OnboardingManualEntryFragment.class.getName();
        final Bundle bundle = OnboardingManualEntryFragment.newArguments(isOnboarding);
        return newIntent(context, fragmentName, bundle, null, isOnboarding);
    }

    /**
     * The device id may be null; onCreate then reads a null mojioId, which the discard path treats
     * as nothing to unclaim.
     */
    private static Intent newIntent(Context context, String fragmentName, Bundle dataBundle, @Nullable String deviceId, boolean isOnboarding){
        final Intent intent = new Intent(context, OnboardingActivity.class);
        intent.putExtra(ARG_FRAGMENT_NAME, fragmentName);
        intent.putExtra(ARG_DATA_BUNDLE, dataBundle);
        intent.putExtra(ARG_IS_ONBOARDING, isOnboarding);
        intent.putExtra(ARG_MOJIO_ID, deviceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_window);

        requestHelper = new RequestHelper();
        requestHelper.setListener(this);

        dialogHelper = new DialogHelper(this,
                findViewById(R.id.coordinator),
                getSupportFragmentManager());

        // Defaults to onboarding when the extra is missing. On recreation the intent's device id
        // is overwritten by the saved one, since a claim during the session can change it.
        isOnboarding = getIntent().getBooleanExtra(ARG_IS_ONBOARDING, true);
        mojioId = getIntent().getStringExtra(ARG_MOJIO_ID);
        if (savedInstanceState != null) {
            mojioId = savedInstanceState.getString(ARG_MOJIO_ID);
            mojioAlreadyClaimed = savedInstanceState.getBoolean(STATE_MOJIO_ALREADY_CLAIMED);
            isMojioClaimSession = savedInstanceState.getBoolean(STATE_IS_MOJIO_CLAIM_SESSION);
        }

        // Only the first creation adds the starting fragment; after recreation the fragment
        // manager restores the existing fragments, and adding one again would stack a second copy.
        if (savedInstanceState == null) {
            final String fragmentName = getIntent().getStringExtra(ARG_FRAGMENT_NAME);
            final Bundle args = getIntent().getBundleExtra(ARG_DATA_BUNDLE);
            final OnboardingFragment fragment = (OnboardingFragment) Fragment.instantiate(this, fragmentName, args);
            addFragment(CONTENT_RES_ID, fragment, false, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dialogHelper.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_MOJIO_ID, mojioId);
        outState.putBoolean(STATE_MOJIO_ALREADY_CLAIMED, mojioAlreadyClaimed);
        outState.putBoolean(STATE_IS_MOJIO_CLAIM_SESSION, isMojioClaimSession);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                    break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Handles the positive button of the discard dialog. A device claimed in this flow
            // that was not already the user's is unclaimed on the server first; otherwise the same
            // progress message is shown and the success path runs at once, so both routes end in
            // onUnclaimSuccess.
            if(mojioId != null && !mojioAlreadyClaimed) {
                final Request<Mojio> request = new Request<>(App.getMojioClient().rest().unclaimMojio(mojioId))
                        .withCallback(new DataDeletionCallback<>(new UnclaimMojioCallback(this), Mojio.class, mojioId))
                        .withMessage(getString(R.string.onboarding_menu_discarding_activation));
                requestHelper.enqueue(request);
            } else {
                dialogHelper.showProgress(getString(R.string.onboarding_menu_discarding_activation));
                onUnclaimSuccess();
            }
        }
    }

    @Override
    public void onRequestEnqueued(Request request) {
        // Progress is shown only for requests that carry a message; the unclaim request sets one,
        // so the user sees it while the call runs.
        if(!TextUtils.isEmpty(request.getMessage())) {
            dialogHelper.showProgress(request.getMessage());
        }
    }

    @Override
    public void onRetryRequest() {
        requestHelper.retry();
    }

    @Override
    public void onCancelRequest() {
    }

    public void onFindIMEI() {
        addFragment(R.id.container_content, OnboardingFindIMEIFragment.newInstance(isOnboarding), true, true);
    }

    public void onManualEntry() {
        addFragment(R.id.container_content, OnboardingManualEntryFragment.newInstance(isOnboarding), true, true);
    }

    public void onLocateObd() {
        addFragment(R.id.container_content, OnboardingLocateObdFragment.newInstance(isOnboarding), true, true);
    }

    /**
     * Records the claim before pushing the next step, so that a later discard knows whether to
     * unclaim and the connection screen gets both flags; the next step follows the same flavour
     * rule as newIntentForOnboarding.
     */
    public void onMojioClaimed(String mojioId, boolean mojioAlreadyClaimed) {
        this.mojioId = mojioId;
        isMojioClaimSession = true;
        this.mojioAlreadyClaimed = mojioAlreadyClaimed;
        addFragment(R.id.container_content, App.getFlavourManager().isZTEDevice() ?
                OnboardingInsertSIMFragment.newInstance(isOnboarding) :
                OnboardingPlugInFragment.newInstance(mojioId, isOnboarding), true, true);
    }

    /**
     * Follows the SIM step with the plug-in step, using the device id stored by onMojioClaimed or
     * taken from the intent.
     */
    public void onSIMCardInserted() {
        addFragment(R.id.container_content, OnboardingPlugInFragment.newInstance(mojioId, isOnboarding), true, true);
    }

    public void onMojioPluggedIn(String mojioId) {
        this.mojioId = mojioId;
        // Hands over to the connection screen together with the claim flags; this method does not
        // finish the activity.
        startActivity(ConnectionActivity.newIntentForConnectionStarted(this, mojioId, isOnboarding, isMojioClaimSession, mojioAlreadyClaimed));
    }

    /**
     * onClick acts only on the positive button, so any other choice leaves the flow where it is.
     */
    public void onExit() {
        final AlertDialogFragment dialog = new AlertDialogFragment.Builder(this)
                .title(R.string.onboarding_add_car_abort_title)
                .message(R.string.onboarding_add_car_abort_body)
                .negativeButton(R.string.onboarding_add_car_abort_discard_button)
                .positiveButton(R.string.confirm)
                .cancelable(false)
                .build();
        dialog.setOnClickListener(this);
        dialog.show(getSupportFragmentManager(), TAG_DISCARD_ACTIVATION_DIALOG);
    }

    public void onUnclaimSuccess() {
        // The connection service is told to cancel only when a device id is known; for example, it
        // is not told when the user discards before any claim.
        if(mojioId != null) {
            startService(ConnectionService.newIntentForConnectionCancelled(this, mojioId, null));
        }
        dialogHelper.dismissProgress();
        startActivity(isOnboarding ? HomeActivity.newSelectorStateIntent(this) : HomeActivity.newUnknownStateIntent(this));
    }

    public void onUnclaimFailure(Throwable t) {
        // A socket timeout is passed as a separate flag, so the error display can tell it apart
        // from other failures.
        dialogHelper.showError(true, t instanceof SocketTimeoutException);
    }

    // Callback

    private static class UnclaimMojioCallback implements Callback<Mojio> {

        /**
         * Held weakly so that a pending network call does not keep a finished activity in memory;
         * results that arrive after it is collected are dropped.
         */
        private WeakReference<OnboardingActivity> parentRef;

        UnclaimMojioCallback(OnboardingActivity parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<Mojio> call, Response<Mojio> response) {
            // A successful response and a 403 both count as unclaimed and take the success path;
            // any other response, or a null one, is turned into an exception and sent through
            // onFailure.
            if (response != null && (response.isSuccessful() || response.code() == 403)) {
                final OnboardingActivity parent = parentRef.get();
                if (parent != null) {
                    parent.onUnclaimSuccess();
                }
            } else {
                onFailure(call, UnexpectedServerErrorException.fromResponse(response));
            }
        }

        @Override
        public void onFailure(Call<Mojio> call, Throwable t) {
            final OnboardingActivity parent = parentRef.get();
            if (parent != null) {
                parent.onUnclaimFailure(t);
            }
        }
    }
}

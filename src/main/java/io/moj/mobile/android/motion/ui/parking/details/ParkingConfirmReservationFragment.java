/*
 * Shows a confirmation screen for one parking pop, with its map, distance, cost note, an optional
 * vehicle icon and the chosen payment method, and on confirmation either books a new reservation
 * or extends an existing one through the app's API client. onCreateView unpacks the arguments and
 * builds the presenters. onActivityCreated then starts a local payment-method loader and a server
 * fetch, and both report into one DataSyncStateMachine; the Next button is enabled only once that
 * machine reports full sync and a method is selected. A booking result goes through
 * CreateReservationCallback to onPaymentSuccess, which either opens the reservation screen or
 * first deletes an old reservation that moved to another location.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.Query;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Request;
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback;
import io.moj.mobile.android.motion.data.callback.EmptyCallback;
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader;
import io.moj.mobile.android.motion.data.loader.ListLoader;
import io.moj.mobile.android.motion.data.model.DecoratedVehicle;
import io.moj.mobile.android.motion.data.model.parking.ParkingExtendReservationRequest;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservationRequest;
import io.moj.mobile.android.motion.data.model.parking.UpcomingParkingReservation;
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod;
import io.moj.mobile.android.motion.ui.parking.reservation.ParkingReservationActivity;
import io.moj.mobile.android.motion.ui.parking.reservation.ParkingReservationInfoPresenter;
import io.moj.mobile.android.motion.ui.payment.add_update.PaymentAddUpdateActivity;
import io.moj.mobile.android.motion.ui.payment.payment_list.PaymentActivity;
import io.moj.mobile.android.motion.ui.shared.DataSyncStateMachine;
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.SanityUtils;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.List;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the Next button's click listener and as the payment presenter's listener for the add
 * and change payment-method actions.
 */
public class ParkingConfirmReservationFragment extends ParkingDetailBaseFragment implements View.OnClickListener,
        ParkingConfirmReservationPaymentPresenter.OnClickListener {
    /**
     * Not an argument key: it names the result-intent extra that carries the new reservation id
     * after an old reservation has been cancelled in onCancelReservationSuccess.
     */
    private static final String BUNDLE_KEY_RESERVATION_ID = "BUNDLE_KEY_RESERVATION_ID";
    private static final String BUNDLE_KEY_PIN_LOCATION = "BUNDLE_KEY_PIN_LOCATION";
    private static final String BUNDLE_KEY_VEHICLE_ID = "BUNDLE_KEY_VEHICLE_ID";
    private static final String BUNDLE_KEY_LICENSE_PLATE = "BUNDLE_KEY_LICENSE_PLATE";
    private static final String BUNDLE_KEY_OLD_RESERVATION = "BUNDLE_KEY_OLD_RESERVATION";
    private static final String BUNDLE_KEY_EXTEND_RESERVATION = "BUNDLE_KEY_EXTEND_RESERVATION";
    /**
     * Request codes let onActivityResult tell the add-payment screen apart from the select-payment
     * screen; loader ids below reuse the same numbers in the separate loader namespace.
     */
    private static final int REQUEST_CODE_ADD_PAYMENT_METHOD = 0;
    private static final int REQUEST_CODE_SELECT_PAYMENT_METHOD = 1;
    private static final int LOADER_ID_PAYMENT_METHODS = 0;
    private static final int LOADER_ID_VEHICLE_DECORATION = 1;
    private ParkingPop parkingPopModel;
    /**
     * Null for a fresh booking; set when the screen changes or extends an existing reservation,
     * and its id is then used for the extend or delete call.
     */
    private ParkingReservation oldParkingReservation;
    private boolean extendReservation = false;
    private String vehicleId;
    private String licensePlate;
    private PaymentMethod paymentMethod;
    /**
     * Id returned by the add or select payment screen; onPaymentMethodsLoaded prefers the entry
     * with this id over the default, and it stays set for every later load.
     */
    private String addedPaymentMethodId;

    private ParkingConfirmReservationMapPresenter parkingConfirmReservationMapPresenter;
    private ParkingConfirmReservationPaymentPresenter confirmReservationPaymentPresenter;

    /**
     * Receives both the local-database result and the server result for payment methods, and gates
     * refreshPaymentMethods until it reports full sync.
     */
    private DataSyncStateMachine paymentMethodsDataSyncStateMachine = new DataSyncStateMachine();

    private ImageView decoratedVehicleImageView;
    private View nextButton;

    /**
     * Arguments for changing or extending a reservation: vehicle id and license plate are left
     * null, so no vehicle-icon loader starts and the plate set on a new-reservation request is
     * null.
     */
    public static Bundle newArguments(@NonNull ParkingPop parkingPopModel, ParkingReservation oldParkingReservation, boolean extendReservation) {
        Bundle args = newArguments(parkingPopModel, null, null);
        args.putParcelable(BUNDLE_KEY_OLD_RESERVATION, Parcels.wrap(oldParkingReservation));
        args.putBoolean(BUNDLE_KEY_EXTEND_RESERVATION, extendReservation);
        return args;
    }

    /**
     * Base arguments for a fresh booking; the old-reservation and extend keys are absent, so
     * onCreateView reads them as null and false.
     */
    public static Bundle newArguments(@NonNull ParkingPop parkingPopModel, String vehicleId, String licensePlate) {
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_KEY_PIN_LOCATION, Parcels.wrap(parkingPopModel));
        args.putString(BUNDLE_KEY_VEHICLE_ID, vehicleId);
        args.putString(BUNDLE_KEY_LICENSE_PLATE, licensePlate);
        return args;
    }

    /**
     * Uses only the base overload, so an instance built here never extends or replaces a
     * reservation.
     */
    public static ParkingConfirmReservationFragment newInstance(@NonNull ParkingPop parkingPopModel, String vehicleId, String licensePlate) {
        ParkingConfirmReservationFragment fragment = new ParkingConfirmReservationFragment();
        fragment.setArguments(newArguments(parkingPopModel, vehicleId, licensePlate));
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_parking_confirm_reservation, container, false);
        // Arguments are read here rather than in onCreate, so every field below is valid only
        // after the view has been created.
        this.parkingPopModel = Parcels.unwrap(getArguments().getParcelable(BUNDLE_KEY_PIN_LOCATION));
        this.oldParkingReservation = Parcels.unwrap(getArguments().getParcelable(BUNDLE_KEY_OLD_RESERVATION));
        // Bundle.getBoolean returns false when the key is missing, which is the fresh-booking
        // case.
        this.extendReservation = getArguments().getBoolean(BUNDLE_KEY_EXTEND_RESERVATION);
        this.licensePlate = getArguments().getString(BUNDLE_KEY_LICENSE_PLATE);
        this.vehicleId = getArguments().getString(BUNDLE_KEY_VEHICLE_ID);

        this.parkingConfirmReservationMapPresenter = new ParkingConfirmReservationMapPresenter(getFragmentManager(),
                (View) root.findViewById(R.id.container_map),
                this.parkingPopModel);

        // The last known location can be null, for example before any fix; the null is passed on
        // to ParkingUtils for the distance text.
        Location lastUserLocation = App.getGoogleApiClientHelper().getLastUserLocation();
        LatLng userLocation = lastUserLocation == null ?
                null :
                new LatLng(lastUserLocation.getLatitude(), lastUserLocation.getLongitude());

        ParkingReservationInfoPresenter parkingReservationInfoPresenter = new ParkingReservationInfoPresenter(root.findViewById(R.id.confirm_reservation_info_view));
        parkingReservationInfoPresenter.setParkingPop(this.parkingPopModel);
        parkingReservationInfoPresenter.setDistance(ParkingUtils.getParkingDistanceString(getContext(),
                                                                                          this.parkingPopModel,
                                                                                          userLocation));
        // Extending takes precedence over changing; a plain new booking leaves the presenter's own
        // cost description untouched.
        if (extendReservation) {
            parkingReservationInfoPresenter.setCostDescription(R.string.reservation_extend_reservation_additional_fee_body);
        } else if (this.oldParkingReservation != null) {
            parkingReservationInfoPresenter.setCostDescription(R.string.reservation_change_reservation_refund_body);
        }

        this.confirmReservationPaymentPresenter = new ParkingConfirmReservationPaymentPresenter(root.findViewById(R.id.confirm_reservation_payment_view));
        this.confirmReservationPaymentPresenter.setListener(this);
        // The payment section is hidden in the cases that go down the extend path in onClick,
        // because the extend request carries only timestamps and no payment method.
        this.confirmReservationPaymentPresenter.setVisibility(isNotAbleToSetPaymentMethods() ? View.GONE : View.VISIBLE);

        this.decoratedVehicleImageView = (ImageView) root.findViewById(R.id.img_car_icon);

        this.nextButton = root.findViewById(R.id.btn_next);
        return root;
    }

    /**
     * True when extending, or when an old reservation with a pop exists at the same location id as
     * this pop. Example: old at L1 and new pop at L1 gives true, so onClick extends; new pop at L2
     * gives false, so a new booking is made and the old one is deleted in onPaymentSuccess.
     */
    private boolean isNotAbleToSetPaymentMethods() {
        return extendReservation || (oldParkingReservation != null && oldParkingReservation.getParkingPop() != null
                && oldParkingReservation.getParkingLocationId().equals(this.parkingPopModel.getLocationId()));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ParkingDetailActivity parkingActivity = getParkingDetailActivity();
        if (parkingActivity != null) {
            parkingActivity.setScreenTitle(getString(R.string.confirm_reservation_title));
        }

        // Until the payment data is synced, the section shows a retrieving state and Next stays
        // disabled; refreshPaymentMethods is the only place that re-enables it.
        this.confirmReservationPaymentPresenter.setRetrievingPaymentMethod();
        nextButton.setEnabled(false);

        // initLoader reuses an existing loader with this id across configuration changes instead
        // of starting a new query.
        getLoaderManager().initLoader(LOADER_ID_PAYMENT_METHODS, null, paymentMethodLoaderCallbacks);

        // The vehicle icon is loaded only when a vehicle id was passed; otherwise the image view
        // keeps its layout default.
        if (this.vehicleId != null) {
            getLoaderManager().initLoader(LOADER_ID_VEHICLE_DECORATION, null, vehicleLoaderCallbacks);
        }

        // Server fetch runs in parallel with the local loader; GetPaymentMethodsCallback reports
        // its outcome to the state machine, and the wrapper is told to handle deletion for
        // PaymentMethod.
        App.getMojioClient().payment().getPaymentMethods().enqueue(DataPersistingCallback
                                                                           .wrap(new GetPaymentMethodsCallback(this))
                                                                           .withDelete(PaymentMethod.class));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Progress is shown before either branch, so every exit must dismiss or replace
                // it: the early return dismisses it, and the callbacks dismiss it or show an
                // error.
                getDialogHelper().showProgress(R.string.confirm_reservation_processing_payment);
                if (isNotAbleToSetPaymentMethods()) {
                    //extending the current reservation
                    ParkingExtendReservationRequest parkingExtendReservationRequest = new ParkingExtendReservationRequest();
                    // The pop's timestamps are sent as they are, without the millisecond
                    // conversion used for new bookings, and the old reservation's id selects what
                    // to extend.
                    parkingExtendReservationRequest.setStartTimestamp(this.parkingPopModel.getAvailabilityDetails().getStartTime());
                    parkingExtendReservationRequest.setEndTimestamp(this.parkingPopModel.getAvailabilityDetails().getEndTime());
                    App.getMojioClient().parking().extendReservation(this.oldParkingReservation.getId(),
                                                                     parkingExtendReservationRequest)
                       .enqueue(DataPersistingCallback.wrap(new CreateReservationCallback(this)));
                } else {
                    long startTime = TimeUtils.convertTimestampToMillis(this.parkingPopModel.getAvailabilityDetails()
                                                                                            .getStartTime());
                    long endTime = TimeUtils.convertTimestampToMillis(this.parkingPopModel.getAvailabilityDetails()
                                                                                          .getEndTime());
                    // The start is passed through ParkingUtils.getSafeStartTime before the
                    // comparison, so the check below applies to the adjusted start, not the pop's
                    // raw one.
                    startTime = ParkingUtils.getSafeStartTime(getContext(), startTime);
                    // A window whose adjusted start is at or after its end, for example start
                    // 10:30 and end 10:30, is rejected locally with a snackbar and no request is
                    // sent.
                    if (endTime <= startTime) {
                        ThemedSnackbar.DEFAULT.make(v, R.string.confirm_reservation_end_time_lapsed_error, Snackbar.LENGTH_LONG).show();
                        getDialogHelper().dismissProgress();
                        return;
                    }
                    ParkingReservationRequest parkingReservationRequest = new ParkingReservationRequest();
                    parkingReservationRequest.setPopId(parkingPopModel.getLocationId());
                    parkingReservationRequest.setStartTimestamp(startTime);
                    parkingReservationRequest.setEndTimestamp(endTime);
                    // Relies on paymentMethod being non-null; Next is enabled only when
                    // refreshPaymentMethods has seen a selected method.
                    parkingReservationRequest.setCountryCode(paymentMethod.getCountryCode());
                    parkingReservationRequest.setPaymentMethodId(paymentMethod.getId());
                    parkingReservationRequest.setLicensePlate(licensePlate);

                    // Both branches share CreateReservationCallback, so success for a booking and
                    // for an extension ends in onPaymentSuccess.
                    App.getMojioClient().parking().makeReservation(parkingReservationRequest)
                       .enqueue(DataPersistingCallback.wrap(new CreateReservationCallback(this)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Screen getScreen() {
        return null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The map presenter does not watch the lifecycle itself, so resume is forwarded here.
        this.parkingConfirmReservationMapPresenter.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After either payment screen returns OK, the id it chose is stored, the loader is
        // restarted so the list is re-read, and the server list is fetched again so the selection
        // reflects the change.
        switch (requestCode) {
            case REQUEST_CODE_ADD_PAYMENT_METHOD:
                if (resultCode == Activity.RESULT_OK) {
                    addedPaymentMethodId = PaymentAddUpdateActivity.getPaymentMethodFromResult(data);
                    getLoaderManager().restartLoader(LOADER_ID_PAYMENT_METHODS, null, paymentMethodLoaderCallbacks);
                    App.getMojioClient().payment().getPaymentMethods().enqueue(DataPersistingCallback
                                                                                       .wrap(new GetPaymentMethodsCallback(this))
                                                                                       .withDelete(PaymentMethod.class));
                }
                break;
            case REQUEST_CODE_SELECT_PAYMENT_METHOD:
                if (resultCode == Activity.RESULT_OK) {
                    addedPaymentMethodId = PaymentActivity.getPaymentIdFromResultData(data);
                    getLoaderManager().restartLoader(LOADER_ID_PAYMENT_METHODS, null, paymentMethodLoaderCallbacks);
                    App.getMojioClient().payment().getPaymentMethods().enqueue(DataPersistingCallback
                                                                                       .wrap(new GetPaymentMethodsCallback(this))
                                                                                       .withDelete(PaymentMethod.class));
                }
                break;
            default:
                // Request codes not owned here go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAddPaymentMethodsClicked() {
        // The result comes back to onActivityResult under REQUEST_CODE_ADD_PAYMENT_METHOD.
        startActivityForResult(PaymentAddUpdateActivity.newIntentForAddPaymentMethod(getContext()), REQUEST_CODE_ADD_PAYMENT_METHOD);
    }

    @Override
    public void onChangePaymentMethod() {
        // The result comes back to onActivityResult under REQUEST_CODE_SELECT_PAYMENT_METHOD.
        startActivityForResult(PaymentActivity.newIntent(getContext(), true), REQUEST_CODE_SELECT_PAYMENT_METHOD);
    }

    /**
     * Created only when vehicleId is non-null; the loader is built for that id and its result
     * drives the vehicle icon.
     */
    private LoaderManager.LoaderCallbacks<DecoratedVehicle> vehicleLoaderCallbacks = new LoaderManager.LoaderCallbacks<DecoratedVehicle>() {
        @Override
        public Loader<DecoratedVehicle> onCreateLoader(int id, Bundle args) {
            return new DecoratedVehicleLoader(getContext(), vehicleId);
        }

        @Override
        public void onLoadFinished(Loader<DecoratedVehicle> loader, DecoratedVehicle data) {
            // A null result hides the icon in showDecoratedVehicleIcon.
            showDecoratedVehicleIcon(data);
        }

        @Override
        public void onLoaderReset(Loader<DecoratedVehicle> loader) {

        }
    };

    /**
     * Loads the locally stored payment methods; each delivery, including after restartLoader,
     * reselects the method.
     */
    private LoaderManager.LoaderCallbacks<List<PaymentMethod>> paymentMethodLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PaymentMethod>>() {
        @Override
        public Loader<List<PaymentMethod>> onCreateLoader(int id, Bundle args) {
            return new ListLoader<>(getContext(),
                                    PaymentMethod.class);
        }

        @Override
        public void onLoadFinished(Loader<List<PaymentMethod>> loader, List<PaymentMethod> paymentMethods) {
            // The database stage is reported as having data only for a non-null, non-empty list,
            // before the selection is recomputed.
            paymentMethodsDataSyncStateMachine.loadedFromDatabase(paymentMethods != null && !paymentMethods.isEmpty());
            onPaymentMethodsLoaded(paymentMethods);
        }

        @Override
        public void onLoaderReset(Loader<List<PaymentMethod>> loader) {

        }
    };

    /**
     * Tints a circle background with the decoration's color and overlays the model's icon; a
     * vehicle without decoration hides the view.
     */
    private void showDecoratedVehicleIcon(DecoratedVehicle decoratedVehicle) {
        if (decoratedVehicle != null && decoratedVehicle.getDecoration() != null) {
            Context context = getContext();
            int color = ContextCompat.getColor(context, decoratedVehicle.getDecoration().getColor().getColorId(context));
            int icon = decoratedVehicle.getDecoration().getModel().getOnlineIconId();

            Drawable background = ContextCompat.getDrawable(context, R.drawable.shape_circle_solid_black)
                                              .mutate();
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            decoratedVehicleImageView.setBackground(background);
            decoratedVehicleImageView.setImageResource(icon);
            decoratedVehicleImageView.setVisibility(View.VISIBLE);
        } else {
            decoratedVehicleImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the method shown and used for booking, then lets refreshPaymentMethods decide whether
     * Next can be used.
     */
    private void onPaymentMethodsLoaded(List<PaymentMethod> paymentMethods) {
        if (!SanityUtils.isEmpty(paymentMethods)) {
            // Starts from the first entry so a list with no default and no matching id still
            // yields a selection.
            this.paymentMethod = paymentMethods.get(0);
            // The entry matching the id just added or selected wins; otherwise the default does.
            // Example: [A, B(default), C(added)] picks C, and B when nothing was added. With no
            // match at all, the first entry (A) is kept.
            for (PaymentMethod pm : paymentMethods) {
                if (this.addedPaymentMethodId != null
                        && TextUtils.equals(pm.getId(), this.addedPaymentMethodId)) {
                    this.paymentMethod = pm;
                    break;
                }
                if (pm.isDefault()) {
                    this.paymentMethod = pm;
                    if (this.addedPaymentMethodId == null) {
                        break;
                    }
                }
            }
            // The click listener is attached only once a non-empty list arrives; whether Next is
            // enabled is still left to refreshPaymentMethods.
            nextButton.setOnClickListener(this);
        } else {
            // An empty or null list clears the selection, so Next ends up disabled once the data
            // is synced.
            this.paymentMethod = null;
        }
        refreshPaymentMethods();
    }

    /**
     * The callback has already told the state machine the server outcome before this runs, so the
     * refresh sees the updated sync state.
     */
    private void onGetPaymentMethodsSuccess() {
        refreshPaymentMethods();
    }

    /**
     * Handled like success: the state machine has already been given an empty server result, so
     * the local list can still be used.
     */
    private void onGetPaymentMethodsFailure() {
        refreshPaymentMethods();
    }

    /**
     * Does nothing until the state machine reports full sync; after that, Next is activated and
     * enabled exactly when a method is selected, and the presenter shows it, null included.
     */
    private void refreshPaymentMethods() {
        if (paymentMethodsDataSyncStateMachine.isDataFullySynced()) {
            nextButton.setActivated(paymentMethod != null);
            nextButton.setEnabled(paymentMethod != null);
            confirmReservationPaymentPresenter.setPaymentMethod(paymentMethod);
        }
    }

    /**
     * Entry point for a successful book or extend: it dismisses the progress and then either
     * cancels a replaced reservation or opens the new one.
     */
    private void onPaymentSuccess(ParkingReservation parkingReservation) {
        getDialogHelper().dismissProgress();
        // Deletion happens only when changing, not extending, to a different location. Example:
        // old at L1 and new at L2 deletes the old one first; new at L1 went down the extend path
        // and skips the delete.
        if (!extendReservation && oldParkingReservation != null && !oldParkingReservation.getParkingLocationId().equals(
                parkingReservation.getParkingLocationId())) {

            // Progress is shown again for the delete call; DeleteParkingReservationCallback
            // dismisses it on success or shows an error.
            getDialogHelper().showProgress(R.string.reservation_cancelling_old_reservation);

            App.getMojioClient().parking()
               .deleteReservation(this.oldParkingReservation.getId())
               .enqueue(new DeleteParkingReservationCallback(this, parkingReservation.getId()));

        } else {
            // The times for the reservation screen come from the pop, converted to milliseconds,
            // not from the server response.
            long startTime = TimeUtils.convertTimestampToMillis(this.parkingPopModel.getAvailabilityDetails()
                                                                                    .getStartTime());
            long endTime = TimeUtils.convertTimestampToMillis(this.parkingPopModel.getAvailabilityDetails()
                                                                                  .getEndTime());
            startActivity(ParkingReservationActivity.newIntentForReservation(getContext(), parkingReservation.getId(),
                                                                             startTime, endTime));
            // Refreshes the locally held upcoming-reservations list so other screens see the new
            // booking.
            refreshUpcomingReservations();

            // getActivity() can be null if the fragment was detached while the request ran, so the
            // result and finish are skipped then.
            Activity activity = getActivity();
            if (activity != null) {
                Intent resultData = new Intent();
                // This result carries no reservation id; only the cancel path adds
                // BUNDLE_KEY_RESERVATION_ID.
                activity.setResult(Activity.RESULT_OK, resultData);
                activity.finish();
            }
        }
    }

    /**
     * Runs only after the new reservation is booked and the old one deleted, so the caller
     * receives the new id.
     */
    private void onCancelReservationSuccess(String newReservationId) {
        //the old reservation has been cancelled, new reservation has already been booked
        refreshUpcomingReservations();
        Activity activity = getActivity();
        if (activity != null) {
            Intent resultData = new Intent();
            resultData.putExtra(BUNDLE_KEY_RESERVATION_ID, newReservationId);
            activity.setResult(Activity.RESULT_OK, resultData);
            activity.finish();
        }
    }

    private void refreshUpcomingReservations() {
        // Requests every upcoming reservation by setting top to Integer.MAX_VALUE; EmptyCallback
        // ignores the result, leaving any handling to the DataPersistingCallback wrapper with
        // deletion for UpcomingParkingReservation.
        Request<DataResponse<UpcomingParkingReservation>> requestUpcoming = new Request<>(
                App.getMojioClient().parking().getUpcomingParkingReservations(
                        new Query().top(Integer.MAX_VALUE)))
                .withCallback(DataPersistingCallback
                                      .wrap(
                                              new EmptyCallback<DataResponse<UpcomingParkingReservation>>())
                                      .withDelete(UpcomingParkingReservation.class));

        // Sent through the base class's request helper instead of a direct enqueue.
        getRequestHelper().enqueue(requestUpcoming);
    }

    /**
     * Static with a weak reference, so a pending delete call does not keep the fragment alive; if
     * it has been collected, the response is ignored.
     */
    private static class DeleteParkingReservationCallback implements Callback<Void> {
        private WeakReference<ParkingConfirmReservationFragment> parentRef;
        private String newReservationId;

        DeleteParkingReservationCallback(ParkingConfirmReservationFragment parent, String newReservationId) {
            this.parentRef = new WeakReference<>(parent);
            this.newReservationId = newReservationId;
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                // On success the progress is dismissed before finishing; on an error status the
                // progress is replaced by an error built from the HTTP code.
                if (response.isSuccessful()) {
                    fragment.getDialogHelper().dismissProgress();
                    fragment.onCancelReservationSuccess(this.newReservationId);
                } else {
                    fragment.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                // The boolean tells the dialog helper whether the failure was a socket timeout.
                fragment.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }

    /**
     * Reports the server half of the payment sync; like the other callbacks it holds the fragment
     * weakly and ignores results once it is gone.
     */
    private static class GetPaymentMethodsCallback implements Callback<DataResponse<PaymentMethod>> {
        private WeakReference<ParkingConfirmReservationFragment> parentRef;

        GetPaymentMethodsCallback(ParkingConfirmReservationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<DataResponse<PaymentMethod>> call, Response<DataResponse<PaymentMethod>> response) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                if (response.isSuccessful()) {
                    // The server stage counts as having data only when the body's list is non-null
                    // and non-empty.
                    fragment.paymentMethodsDataSyncStateMachine.loadedFromServer(
                            response.body().getData() != null && !response.body().getData().isEmpty());
                    fragment.onGetPaymentMethodsSuccess();
                } else {
                    // An error status is still reported as a finished server load with no data, so
                    // the state machine receives an outcome for this stage.
                    fragment.paymentMethodsDataSyncStateMachine.loadedFromServer(false);
                    fragment.onGetPaymentMethodsFailure();
                }
            }
        }

        @Override
        public void onFailure(Call<DataResponse<PaymentMethod>> call, Throwable t) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                fragment.paymentMethodsDataSyncStateMachine.loadedFromServer(false);
                // Calls refreshPaymentMethods directly, which is the same step
                // onGetPaymentMethodsFailure takes.
                fragment.refreshPaymentMethods();
            }
        }
    }

    /**
     * Handles both the make and the extend reservation calls; the response body is passed on as
     * the ParkingReservation for onPaymentSuccess.
     */
    private static class CreateReservationCallback implements Callback<UpcomingParkingReservation> {
        private WeakReference<ParkingConfirmReservationFragment> parentRef;

        CreateReservationCallback(ParkingConfirmReservationFragment parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void onResponse(Call<UpcomingParkingReservation> call, Response<UpcomingParkingReservation> response) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                if (response.isSuccessful()) {
                    fragment.onPaymentSuccess(response.body());
                } else {
                    // An error status leaves the user on this screen with an error built from the
                    // HTTP code in place of the progress.
                    fragment.getDialogHelper().showError(false, response.code());
                }
            }
        }

        @Override
        public void onFailure(Call<UpcomingParkingReservation> call, Throwable t) {
            ParkingConfirmReservationFragment fragment = parentRef.get();
            if (fragment != null) {
                // As in the delete callback, the flag marks a socket timeout so the dialog helper
                // can show a matching error.
                fragment.getDialogHelper().showError(false, t instanceof SocketTimeoutException);
            }
        }
    }
}

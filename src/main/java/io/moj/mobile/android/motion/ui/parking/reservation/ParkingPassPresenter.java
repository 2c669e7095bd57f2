/*
 * Binds one parking reservation's pass details into an existing view tree and routes taps to a
 * listener. The constructor looks up every child view and registers itself as the click listener
 * for the actionable ones. setParkingReservation hides all pass widgets and then reveals one way
 * in, by priority: confirmation code with QR image, confirmation code alone, open-gate button,
 * then view-pass button. It also shows the provider logo and an extra-time note measured against
 * the original window given to the constructor. It then sets the extend and change/cancel options
 * from the current time. Taps are ignored until both a reservation and a listener are set.
 */
package io.moj.mobile.android.motion.ui.parking.reservation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation;
import io.moj.mobile.android.motion.util.ParkingUtils;
import io.moj.mobile.android.motion.util.TimeUtils;

class ParkingPassPresenter implements View.OnClickListener {

    private static final String TAG = ParkingPassPresenter.class.getSimpleName();

    /**
     * Callbacks for each action the pass view offers; the presenter forwards taps and performs
     * none of them.
     */
    interface OnClickListener {

        void onOpenGateClicked(String gateCode);

        void onViewParkingPassClicked(String parkingPass);

        void onExtendReservationClicked();

        void onChangeReservationClicked();

        void onCancelReservationClicked();
    }

    private View root;

    private TextView confirmationOnlyInstructionsTextView;
    private TextView confirmationOnlyTextView;
    private TextView confirmationQrInstructionsTextView;
    private TextView confirmationQrTextView;
    private ImageView qrCodeImageView;
    private Button openGateButton;
    private Button seeParkingPassButton;
    private ImageView providerLogoImageView;
    private View containerReservationOptionsTitle;
    private View containerExtendReservation;
    private View containerChangeCancelReservation;
    private View extendReservationButton;
    private View changeReservationButton;
    private View cancelReservationButton;
    private TextView extraTimeTextView;

    /**
     * The window passed in at construction is the baseline for the extra-time note; a span of zero
     * or less turns the note off.
     */
    private long originalStartTimestamp;
    private long originalEndTimestamp;

    /**
     * Stays null until setParkingReservation receives a non-null value; onClick and
     * refreshChangeCancelButtons read it.
     */
    private ParkingReservation parkingReservation;

    private ParkingPassPresenter.OnClickListener listener;

    /**
     * The container must hold each of these ids, because the listener registrations below use
     * every lookup except the instruction texts, provider logo, option containers and extra-time
     * text.
     */
    ParkingPassPresenter(View container, long originalStartTimestamp, long originalEndTimestamp) {
        root = container;

        confirmationOnlyInstructionsTextView =
                (TextView) container.findViewById(R.id.txt_confirmation_code_only_instructions);
        confirmationOnlyTextView = (TextView) container.findViewById(R.id.txt_confirmation_code_only);
        confirmationQrInstructionsTextView =
                (TextView) container.findViewById(R.id.txt_confirmation_code_with_qr_instructions);
        confirmationQrTextView = (TextView) container.findViewById(R.id.txt_confirmation_code_with_qr);
        qrCodeImageView = (ImageView) container.findViewById(R.id.img_qr_code);
        openGateButton = (Button) container.findViewById(R.id.btn_open_gate);
        seeParkingPassButton = (Button) container.findViewById(R.id.btn_view_pass);
        providerLogoImageView = (ImageView) container.findViewById(R.id.img_provider_logo);

        containerReservationOptionsTitle = container.findViewById(R.id.container_reservation_options_title);
        containerExtendReservation = container.findViewById(R.id.container_extend_reservation);
        containerChangeCancelReservation = container.findViewById(R.id.container_change_cancel_reservation);
        extendReservationButton = container.findViewById(R.id.button_extend_reservation);
        changeReservationButton = container.findViewById(R.id.button_change_reservation);
        cancelReservationButton = container.findViewById(R.id.button_cancel_reservation);

        extraTimeTextView = (TextView) container.findViewById(R.id.txt_extra_time);

        this.originalStartTimestamp = originalStartTimestamp;
        this.originalEndTimestamp = originalEndTimestamp;

        // One listener serves all these views; onClick tells them apart by view id.
        confirmationOnlyTextView.setOnClickListener(this);
        confirmationQrTextView.setOnClickListener(this);
        qrCodeImageView.setOnClickListener(this);
        openGateButton.setOnClickListener(this);
        seeParkingPassButton.setOnClickListener(this);
        extendReservationButton.setOnClickListener(this);
        changeReservationButton.setOnClickListener(this);
        cancelReservationButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && parkingReservation != null) {
            switch (v.getId()) {
                case R.id.txt_confirmation_code_only:
                case R.id.txt_confirmation_code_with_qr:
                case R.id.img_qr_code:
                case R.id.btn_view_pass:
                    // The code texts, QR image and pass button all open the pass, but only when
                    // the pass string is non-null.
                    if (parkingReservation.getParkingPass() != null) {
                        listener.onViewParkingPassClicked(parkingReservation.getParkingPass());
                    }
                    break;
                case R.id.btn_open_gate:
                    // The gate button is only made visible when a gate code is present, so the
                    // code is forwarded without another check.
                    listener.onOpenGateClicked(parkingReservation.getGateCode());
                    break;
                case R.id.button_extend_reservation:
                    listener.onExtendReservationClicked();
                    break;
                case R.id.button_change_reservation:
                    listener.onChangeReservationClicked();
                    break;
                case R.id.button_cancel_reservation:
                    listener.onCancelReservationClicked();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * A null reservation is ignored and the previous binding stays on screen.
     */
    void setParkingReservation(ParkingReservation parkingReservation) {
        if (parkingReservation != null) {
            this.parkingReservation = parkingReservation;

            // Every pass widget is hidden first, so rebinding after a different reservation leaves
            // none of the old widgets showing.
            confirmationOnlyInstructionsTextView.setVisibility(View.GONE);
            confirmationOnlyTextView.setVisibility(View.GONE);
            confirmationQrInstructionsTextView.setVisibility(View.GONE);
            confirmationQrTextView.setVisibility(View.GONE);
            qrCodeImageView.setVisibility(View.GONE);
            openGateButton.setVisibility(View.GONE);
            seeParkingPassButton.setVisibility(View.GONE);
            providerLogoImageView.setVisibility(View.GONE);

            // Runs after the field is assigned, since it reads the stored reservation without a
            // null check.
            refreshChangeCancelButtons();

            // Only the first matching branch is shown. For example, a reservation with a
            // confirmation code and a gate code but no QR shows the code alone and keeps the gate
            // button hidden.
            if (!TextUtils.isEmpty(parkingReservation.getConfirmationCode()) &&
                    !TextUtils.isEmpty(parkingReservation.getQrCode())) {
                confirmationQrInstructionsTextView.setVisibility(View.VISIBLE);
                confirmationQrTextView.setVisibility(View.VISIBLE);
                qrCodeImageView.setVisibility(View.VISIBLE);

                confirmationQrTextView.setText(parkingReservation.getConfirmationCode());

                try {
                    // Base64.decode throws IllegalArgumentException on malformed input, which is
                    // caught below; the image view stays visible either way.
                    byte[] decodedString =
                            Base64.decode(getByteString(parkingReservation.getQrCode()), Base64.DEFAULT);

                    // decodeByteArray returns null for bytes that are not an image, which leaves
                    // the view with no bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    qrCodeImageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "Error decoding QR code image", e);
                }

            } else if (!TextUtils.isEmpty(parkingReservation.getConfirmationCode())) {
                confirmationOnlyInstructionsTextView.setVisibility(View.VISIBLE);
                confirmationOnlyTextView.setVisibility(View.VISIBLE);

                confirmationOnlyTextView.setText(parkingReservation.getConfirmationCode());
            } else if (!TextUtils.isEmpty(parkingReservation.getGateCode())) {
                openGateButton.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(parkingReservation.getParkingPass())) {
                seeParkingPassButton.setVisibility(View.VISIBLE);
            } else {
                Log.w(TAG, "No parking pass information is available");
            }

            // The logo is shown independently of which access method was chosen.
            if (!TextUtils.isEmpty(parkingReservation.getProviderLogo())) {
                providerLogoImageView.setVisibility(View.VISIBLE);
                try {
                    byte[] decodedString =
                            Base64.decode(getByteString(parkingReservation.getProviderLogo()), Base64.DEFAULT);

                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    providerLogoImageView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e(TAG, "Error decoding provider logo image", e);
                }
            }

            // For example, an original window of 7,200,000 ms (two hours) against a new one of
            // 9,000,000 ms gives 1,800,000 ms additional, above the threshold, so the note is
            // shown. An additional 240,000 ms would keep it hidden.
            if (originalEndTimestamp - originalStartTimestamp > 0) {
                long iniDuration = originalEndTimestamp - originalStartTimestamp;
                long newDuration = parkingReservation.getEndTimestamp() - parkingReservation.getStartTimestamp();
                long additionalDuration = newDuration - iniDuration;
                // Only show extra time when it exceeds five minutes
                if (additionalDuration > 300000L) {
                    Context context = extraTimeTextView.getContext();
                    // Formats the additional time as a duration running from 0 to that amount.
                    String extraTimeStr = ParkingUtils.getParkingDurationString(context, 0, additionalDuration);
                    extraTimeTextView.setText(context.getString(R.string.parking_more_time, extraTimeStr));
                    extraTimeTextView.setVisibility(View.VISIBLE);
                } else {
                    extraTimeTextView.setVisibility(View.GONE);
                }
            } else {
                extraTimeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Extend shows only while the current time lies strictly between start and end and no other
     * reservation has extended this one. Change/cancel shows only while the start is still ahead,
     * and the shared title shows when either does. For example, a reservation starting in an hour
     * offers change/cancel but not extend. Must only run after a reservation is set.
     */
    void refreshChangeCancelButtons() {
        boolean containerExtendVisibility = parkingReservation.getStartTimestamp() <
                TimeUtils.getCurrentLocalTime(root.getContext()) &&
                parkingReservation.getEndTimestamp() > TimeUtils.getCurrentLocalTime(root.getContext()) &&
                TextUtils.isEmpty(parkingReservation.getParkingExtendedByReservationId());
        boolean containerChangeCancelVisibility =
                parkingReservation.getStartTimestamp() > TimeUtils.getCurrentLocalTime(root.getContext());

        containerReservationOptionsTitle.setVisibility(containerExtendVisibility ||
                containerChangeCancelVisibility ? View.VISIBLE : View.GONE);

        containerExtendReservation.setVisibility(containerExtendVisibility ? View.VISIBLE : View.GONE);
        containerChangeCancelReservation.setVisibility(containerChangeCancelVisibility ?
                View.VISIBLE : View.GONE);
    }

    public void setListener(ParkingPassPresenter.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the part after the first ", " separator and returns the whole string when there is
     * none. For example, "head, body" gives "body", and "a, b, c" gives "b".
     */
    private String getByteString(String encodedImage) {
        String[] split = encodedImage.split(", ");
        return split.length > 1 ? split[1] : encodedImage;
    }
}

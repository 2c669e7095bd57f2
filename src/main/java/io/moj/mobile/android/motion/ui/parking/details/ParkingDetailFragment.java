/*
 * Shows the details of one parking spot passed in through its arguments. The screen has a summary
 * card, an availability time card, an optional facility photo, an amenity grid, an about section
 * and a reserve button whose label carries the full price. newArguments wraps the spot with
 * Parceler into the argument bundle, onCreate unwraps it, and onCreateView and onActivityCreated
 * then read it, so onCreate must run before either of them. The reserve button hands the spot to
 * the hosting detail activity, which also receives the spot's address as the screen title.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.moj.java.sdk.utils.TimeUtils;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.model.parking.ParkingAmenity;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.ui.parking.shared.ParkingDetailsSummaryPresenter;
import io.moj.mobile.android.motion.ui.parking.shared.ParkingMapTimeCardPresenter;
import io.moj.mobile.android.motion.util.ParkingUtils;

import org.parceler.Parcels;

public class ParkingDetailFragment extends ParkingDetailBaseFragment {

    /**
     * Bundle key under which newArguments stores the wrapped spot and from which onCreate reads it
     * back.
     */
    private static final String ARG_PARKING_POP = "ARG_PARKING_POP";

    /**
     * Wraps the spot with Parcels.wrap so the model can travel in a Bundle without implementing
     * Parcelable itself; callers can use this to build arguments without creating the fragment.
     */
    public static Bundle newArguments(ParkingPop parkingPop) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARKING_POP, Parcels.wrap(parkingPop));
        return args;
    }

    /**
     * Attaches the arguments that onCreate relies on, since onCreate reads getArguments() without
     * a null check.
     */
    public static ParkingDetailFragment newInstance(@NonNull ParkingPop parkingPop) {
        ParkingDetailFragment f = new ParkingDetailFragment();
        Bundle args = newArguments(parkingPop);
        f.setArguments(args);
        return f;
    }

    /**
     * Set once in onCreate and then shared by the view setup, the reserve click handler and the
     * title update.
     */
    private ParkingPop parkingPop;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with arguments
        // from newArguments or newInstance.
        parkingPop = Parcels.unwrap(getArguments().getParcelable(ARG_PARKING_POP));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_parking_pop_details, container, false);

        ParkingDetailsSummaryPresenter summaryPresenter = new ParkingDetailsSummaryPresenter(root.findViewById(R.id.container_parking_summary));
        summaryPresenter.setParkingPop(parkingPop);

        View timeCard = root.findViewById(R.id.container_time_picker);
        // Hides the drop-down icon inside the reused time card layout.
        timeCard.findViewById(R.id.img_drop_down_icon).setVisibility(View.GONE);
        ParkingMapTimeCardPresenter timeCardPresenter = new ParkingMapTimeCardPresenter(timeCard);

        // Both ends of the availability window are converted to boxed millis; if either conversion
        // returns null, the whole time card is hidden rather than showing a partial range.
        Long startTimestampMillis = TimeUtils.convertTimestampToMillis(parkingPop.getAvailabilityDetails().getStartTime());
        Long endTimestampMillis = TimeUtils.convertTimestampToMillis(parkingPop.getAvailabilityDetails().getEndTime());
        if (startTimestampMillis == null || endTimestampMillis == null) {
            timeCardPresenter.setVisibility(View.GONE);
        } else {
            timeCardPresenter.setVisibility(View.VISIBLE);
            // Duration is end minus start, so a window whose ends are 2.5 hours apart gives
            // 9,000,000 ms; the card gets the start and this duration, not the end time.
            long durationMillis = endTimestampMillis - startTimestampMillis;
            timeCardPresenter.setTime(true, false, startTimestampMillis, durationMillis);
        }

        // The photo view keeps its layout visibility unless the spot has a non-empty photo URL,
        // which Picasso then loads into it.
        if(!TextUtils.isEmpty(parkingPop.getFacilityPhoto())){
            ImageView facilityImageView = (ImageView) root.findViewById(R.id.img_parking_image);
            facilityImageView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(parkingPop.getFacilityPhoto()).into(facilityImageView);
        }

        if (parkingPop.getAmenities() != null && parkingPop.getAmenities().length > 0) {
            root.findViewById(R.id.container_amenities).setVisibility(View.VISIBLE);
            LinearLayout amenitiesContainer = (LinearLayout) root.findViewById(R.id.container_parking_amenities);
            // Clears any rows already in the container before new ones are added.
            amenitiesContainer.removeAllViews();
            int itemCount = parkingPop.getAmenities().length;
            // Amenities go two per row, so the row count rounds up: 5 amenities give ceil(2.5) = 3
            // rows, and the last row fills only its first slot and leaves the second text
            // untouched.
            int pairCount = (int) Math.ceil(itemCount / 2f);
            for (int i = 0; i < pairCount; i++) {
                // Inflated without a parent; the row is attached by addView at the end of the
                // loop.
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_amenities_row, null, false);

                if (i * 2 < itemCount) {
                    // Row i uses amenity indices 2i and 2i+1; a key that fromKey does not map to a
                    // ParkingAmenity sets null text, which leaves that slot blank.
                    ParkingAmenity amenity = ParkingAmenity.fromKey(parkingPop.getAmenities()[i * 2]);
                    String s = amenity == null ? null : getString(amenity.getStringResId());
                    ((TextView) linearLayout.findViewById(R.id.txt_first)).setText(s);
                }
                if (i * 2 + 1 < itemCount) {
                    ParkingAmenity amenity = ParkingAmenity.fromKey(parkingPop.getAmenities()[i * 2 + 1]);
                    String s = amenity == null ? null : getString(amenity.getStringResId());
                    ((TextView) linearLayout.findViewById(R.id.txt_second)).setText(s);
                }

                amenitiesContainer.addView(linearLayout);
            }
        }

        // The about section appears only when the spot has non-empty details text.
        if (!TextUtils.isEmpty(parkingPop.getDetails())) {
            root.findViewById(R.id.container_about).setVisibility(View.VISIBLE);
            ((TextView) root.findViewById(R.id.txt_about_parking)).setText(parkingPop.getDetails());
        }

        TextView actionButton = (TextView) root.findViewById(R.id.btn_next);
        // Formats the reserve string with the spot's full price text from ParkingUtils.
        actionButton.setText(getString(R.string.parking_detail_reserve_button,
                ParkingUtils.getFullParkingPriceString(getContext(), parkingPop)));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this same spot on to the host activity's car list step.
                getParkingDetailActivity().onCarList(parkingPop);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity may be null here, in which case the title is left unchanged.
        ParkingDetailActivity parkingActivity = getParkingDetailActivity();
        if (parkingActivity != null) {
            parkingActivity.setScreenTitle(parkingPop.getAddress());
        }
    }

    @Override
    public Screen getScreen() {
        return null;
    }
}

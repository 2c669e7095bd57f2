package io.moj.mobile.android.motion.ui.settings.trip_export;

import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.MeasurementUnit;
import io.moj.mobile.android.motion.util.TimeUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.util.List;
import java.util.Set;

/**
 * Binds the trip export settings screen. It keeps the chosen start date, end date and unit, and
 * forwards every row click and toggle to the Listener.
 */
class SettingsExportTripPresenter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private SwitchCompat mFullHistorySwitch;
    private View mRootView;

    private TextView mStartDateTitleTextView;
    private TextView mEndDateTitleTextView;
    private TextView mStartDateTextView;
    private TextView mEndDateTextView;

    private TextView mCarsTextView;
    private TextView mUnitsTextView;

    private Listener mListener;

    private long mStartDate, mEndDate;
    private View mCarsContainer;
    private View mCarsDivider;
    private MeasurementUnit mUnit;

    /**
     * @param rootView the view to customize with this presenter
     */
    SettingsExportTripPresenter(View rootView) {
        mRootView = rootView;

        // Both section headers reuse the same row layout, so their titles are found through the
        // shared txt_title id inside each container.
        TextView exportTxtHeader = mRootView.findViewById(R.id.container_export_header).findViewById(R.id.txt_title);
        exportTxtHeader.setText(R.string.settings_export_header_range);

        TextView formatTxtHeader = mRootView.findViewById(R.id.container_format_header).findViewById(R.id.txt_title);
        formatTxtHeader.setText(R.string.settings_export_header_format);

        View historyContainer = mRootView.findViewById(R.id.container_history);
        TextView txtTitle = historyContainer.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.settings_export_full_history);
        historyContainer.setClickable(false);//disable clicks since we use the switch only
        mFullHistorySwitch = historyContainer.findViewById(R.id.switch_value);
        if (mFullHistorySwitch != null) {
            mFullHistorySwitch.setOnCheckedChangeListener(this);
        }

        View startDateContainer = mRootView.findViewById(R.id.container_start_date);
        startDateContainer.setOnClickListener(this);
        mStartDateTitleTextView = startDateContainer.findViewById(R.id.txt_title);
        mStartDateTitleTextView.setText(R.string.settings_export_start_date);
        mStartDateTextView = startDateContainer.findViewById(R.id.txt_subtitle);

        View endDateContainer = mRootView.findViewById(R.id.container_end_date);
        endDateContainer.setOnClickListener(this);
        mEndDateTitleTextView = endDateContainer.findViewById(R.id.txt_title);
        mEndDateTitleTextView.setText(R.string.settings_export_end_date);
        mEndDateTextView = endDateContainer.findViewById(R.id.txt_subtitle);

        mCarsContainer = mRootView.findViewById(R.id.container_cars);
        mCarsContainer.setOnClickListener(this);
        txtTitle = mCarsContainer.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.settings_export_cars);
        mCarsDivider = mRootView.findViewById(R.id.divider_cars);
        mCarsTextView = mCarsContainer.findViewById(R.id.txt_subtitle);

        View unitsContainer = mRootView.findViewById(R.id.container_units);
        unitsContainer.setOnClickListener(this);
        txtTitle = unitsContainer.findViewById(R.id.txt_title);
        txtTitle.setText(R.string.settings_export_units);
        mUnitsTextView = unitsContainer.findViewById(R.id.txt_subtitle);

        TypedValue typedValue = new TypedValue();
        // resolve the attribute
        rootView.getContext().getTheme().resolveAttribute(R.attr.accentOneColor, typedValue, true);
        @ColorInt int color = ContextCompat.getColor(rootView.getContext(), typedValue.resourceId);

        View csvContainer = rootView.findViewById(R.id.container_csv);
        csvContainer.setOnClickListener(this);
        initSetting(csvContainer, R.string.settings_export_send_csv, R.drawable.ic_send_black_24dp, color);

        View pdfContainer = rootView.findViewById(R.id.container_pdf);
        pdfContainer.setOnClickListener(this);
        initSetting(pdfContainer, R.string.settings_export_send_pdf, R.drawable.ic_send_black_24dp, color);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks are dropped and no state changes.
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.container_start_date:
                    // Date pickers are only requested while full history is off, since the dates
                    // are ignored then.
                    if (!mFullHistorySwitch.isChecked()) {
                        mListener.onStartDateClicked(mStartDate);
                    }
                    break;
                case R.id.container_end_date:
                    if (!mFullHistorySwitch.isChecked()) {
                        mListener.onEndDateClicked(mEndDate);
                    }
                    break;
                case R.id.container_cars:
                    mListener.onCarsClicked();
                    break;
                case R.id.container_units:
                    mListener.onUnitsClicked(mUnit);
                    break;
                case R.id.container_csv:
                case R.id.container_pdf:
                    // With full history on, both bounds go out as 0 instead of real timestamps, so
                    // the listener must read 0 as "no range". Otherwise the start is the stored
                    // start date and the end is the stored end date.
                    long startDate = mFullHistorySwitch.isChecked() ? 0 : mStartDate;
                    long endDate = mFullHistorySwitch.isChecked() ? 0 : mEndDate;
                    if (view.getId() == R.id.container_csv) {
                        mListener.onSendAsCsvClicked(startDate, endDate, mUnit);
                    } else {
                        mListener.onSendAsPdfClicked(startDate, endDate, mUnit);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Greys out the date rows to show they no longer apply while full history is on.
        // Unchecking restores the colours saved in each view's tag.
        if (checked) {
            setTextViewColor(mStartDateTitleTextView, R.color.pinkish_grey);
            setTextViewColor(mEndDateTitleTextView, R.color.pinkish_grey);
            setTextViewColor(mStartDateTextView, R.color.pinkish_grey);
            setTextViewColor(mEndDateTextView, R.color.pinkish_grey);
        } else {
            restoreTextViewColor(mStartDateTitleTextView);
            restoreTextViewColor(mEndDateTitleTextView);
            restoreTextViewColor(mStartDateTextView);
            restoreTextViewColor(mEndDateTextView);
        }

        // The listener is told after the colours are updated, and only if one is set.
        if (mListener != null) {
            mListener.onFullHistoryToggled(checked);
        }
    }

    /**
     * Set the start date of export
     *
     * @param startDate time in mills since epoch
     */
    void setStartDate(long startDate) {
        // The raw value is kept for the listener callbacks, and only the formatted text is shown.
        mStartDate = startDate;
        setSubTitleText(mStartDateTextView, TimeUtils.formatServerTimestampMedium(mRootView.getContext(), startDate));
    }

    /**
     * Set the end date of export
     *
     * @param endDate time in mills since epoch
     */
    void setEndDate(long endDate) {
        mEndDate = endDate;
        setSubTitleText(mEndDateTextView, TimeUtils.formatServerTimestampMedium(mRootView.getContext(), endDate));
    }

    void setVehicleList(List<Vehicle> vehicleList, Set<String> selectedVehicleIdSet) {
        // The cars row and its divider only show when there is more than one vehicle and both
        // arguments are non-null. Otherwise both are hidden.
        if (vehicleList != null && selectedVehicleIdSet != null && vehicleList.size() > 1) {
            // With exactly one selection, the matching vehicle's name is shown. If no vehicle has
            // that id, the subtitle keeps its previous text.
            if (selectedVehicleIdSet.size() == 1) {
                for (Vehicle vehicle : vehicleList) {
                    if (selectedVehicleIdSet.contains(vehicle.getId())) {
                        setSubTitleText(mCarsTextView, VehicleUtils.normalizeVehicleName(mRootView.getContext(), vehicle));
                        break;
                    }
                }
            } else {
                // This compares counts, not members: every vehicle counts as selected when the set
                // is as large as the list. For example, 3 vehicles with 2 selected show the count
                // string with the plural form for 2. An empty set shows a count of 0.
                if (vehicleList.size() == selectedVehicleIdSet.size()) {
                    setSubTitleText(mCarsTextView, R.string.settings_export_all_cars);
                } else {
                    setSubTitleText(mCarsTextView, mRootView.getContext().getString(R.string.settings_export_number_cars,
                            selectedVehicleIdSet.size(), mRootView.getContext().getResources().getQuantityText(R.plurals.cars, selectedVehicleIdSet.size())));
                }
            }
            mCarsContainer.setVisibility(View.VISIBLE);//only show cars if there are more than one
            mCarsDivider.setVisibility(View.VISIBLE);//only show cars if there are more than one

        } else {
            mCarsContainer.setVisibility(View.GONE);
            mCarsDivider.setVisibility(View.GONE);
        }
    }

    public void setUnit(MeasurementUnit unit) {
        mUnit = unit;

        // 0 stands for "no resource", so a null unit hides the units subtitle rather than showing
        // stale text.
        int unitStringRes = 0;
        if (unit != null) {
            unitStringRes = unit.getResId();
        }

        setSubTitleText(mUnitsTextView, unitStringRes);
    }

    /**
     * Set a listener for this Presenter to notify the interaction
     *
     * @param listener the listener to notify
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets up an action row: a tinted icon plus a title.
     */
    private void initSetting(View view, @StringRes int title, @DrawableRes int icon, @ColorInt int iconColor) {
        ImageView imageView = view.findViewById(R.id.img_setting_item_icon);
        imageView.setImageResource(icon);
        imageView.setColorFilter(iconColor);

        TextView txtTitle = view.findViewById(R.id.txt_title);
        txtTitle.setText(title);
    }

    private void setSubTitleText(TextView textView, @StringRes int text) {
        // 0 is never a valid resource id, so it is used to mean "hide".
        if (text == 0) {//no subtitle to show
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void setSubTitleText(TextView textView, String text) {
        if (text == null) {//no subtitle to show
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void setTextViewColor(TextView textView, @ColorRes int color) {
        // The tag keeps the colour from before greying, and each call overwrites it. Greying and
        // restoring must therefore alternate: greying twice would store the grey itself and lose
        // the original colour.
        @ColorInt int initialColor = textView.getCurrentTextColor();
        textView.setTag(initialColor);//save tag for the initial color
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), color));
    }

    private void restoreTextViewColor(TextView textView) {
        Object tag = textView.getTag();
        // A view with no Integer tag was never greyed, so it is left as is. Because the view tag
        // is reused here, any other code putting an Integer tag on these views would be read as a
        // colour.
        if (tag != null && tag instanceof Integer) {
            @ColorInt int initialColor = (int) tag;
            textView.setTextColor(initialColor);
        }
    }

    public interface Listener {

        /**
         * Fired when start date view is clicked
         *
         * @param startDate time in mills since epoch
         */
        void onStartDateClicked(long startDate);

        /**
         * Fired when end date view is clicked
         *
         * @param endDate time in mills since epoch
         */
        void onEndDateClicked(long endDate);

        /**
         * Fired when cars view is clicked
         */
        void onCarsClicked();

        /**
         * Fired when units view is clicked
         *
         * @param measurementUnit currently selected {@link MeasurementUnit}
         */
        void onUnitsClicked(MeasurementUnit measurementUnit);

        /**
         * Fired when full history switch is toggled
         *
         * @param isEnabled whether or not full history is switched on
         */
        void onFullHistoryToggled(boolean isEnabled);

        /**
         * Fired when CSV container view is clicked
         *
         * @param startDateMillisSinceEpoch the millisSinceEpoch of start date
         * @param endDateMillisSinceEpoch   the millisSinceEpoch of end date
         * @param measurementUnit           currently selected {@link MeasurementUnit}
         */
        void onSendAsCsvClicked(long startDateMillisSinceEpoch, long endDateMillisSinceEpoch, MeasurementUnit measurementUnit);

        /**
         * Fired when PDF container view is clicked
         *
         * @param startDateMillisSinceEpoch the millisSinceEpoch of start date
         * @param endDateMillisSinceEpoch   the millisSinceEpoch of end date
         * @param measurementUnit           currently selected {@link MeasurementUnit}
         */
        void onSendAsPdfClicked(long startDateMillisSinceEpoch, long endDateMillisSinceEpoch, MeasurementUnit measurementUnit);
    }
}

/*
 * Drives the geofence editing screen: rows for name, alert switch, notification sound and cars, a
 * radius slider, an address line, and a map run by SettingsGeofenceMapPresenter. The slider's
 * integer position maps piecewise-linearly to meters through resource minimum, middle and maximum
 * radii. Slider drags and camera moves write the radius and center straight into the held Geofence
 * and resize a circle view drawn over the map. Row taps, alert changes, settled slider values and
 * center changes are reported through OnSettingsChangedListener. The map starts locked and is
 * unlocked the first time its camera settles. Each settle also starts a reverse-geocode lookup
 * that fills in the address line.
 */
package io.moj.mobile.android.motion.ui.settings.geofence;

import android.content.Context;
import android.location.Geocoder;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.enums.DistanceUnit;
import io.moj.java.sdk.model.values.Distance;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.UnitConversionManager;
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask;
import io.moj.mobile.android.motion.ui.shared.NotificationSound;
import io.moj.mobile.android.motion.ui.widget.Slider;
import io.moj.mobile.android.motion.ui.widget.TouchPassthroughScrollView;
import io.moj.mobile.android.motion.util.ContentUtils;
import io.moj.mobile.android.motion.util.GeofenceUtils;
import io.moj.mobile.android.motion.util.LocationUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.SwitchUtils;
import io.moj.mobile.android.motion.util.VehicleUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SettingsEditGeofencePresenter implements View.OnClickListener,
        Slider.ValueDescriptionProvider, Slider.OnPositionChangeListener, SettingsGeofenceMapPresenter.OnCameraChangeListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = SettingsEditGeofencePresenter.class.getSimpleName();
    /**
     * Value stored on the alert switch under the R.id.tag_switch key.
     */
    private static final int ALERT_TOGGLE = 0;

    // views
    private SwitchCompat alertSwitch;
    private TextView geofenceSoundName;
    private TextView carNamesView;
    private View carPickerContainer;
    private TextView geofenceNameView;
    private Slider radiusSlider;
    private View addressContainer;
    private TextView addressTextView;

    private SettingsGeofenceMapPresenter mapPresenter;

    /**
     * Map center recorded at the last camera settle. It stays null until the first settle unlocks
     * the map, and later settles compare against it to decide whether the center really moved.
     */
    private LatLng fenceCenter;

    /**
     * Geofence edited in place: slider drags and camera moves overwrite its radius and center.
     */
    private Geofence geofence;
    private String geofenceNameStr;
    /**
     * Stays null when no geocoder is present; the address row is then hidden and no lookups run.
     */
    private Geocoder geocoder;
    private TouchPassthroughScrollView scrollView;
    private View geofenceCircleView;
    private View mapContainer;

    private UnitConversionManager unitManager;
    private View root;

    private OnSettingsChangedListener listener;

    SettingsEditGeofencePresenter(View root, UnitConversionManager unitManager,
                                  final FragmentManager fragmentManager) {
        this.root = root;
        this.unitManager = unitManager;

        // geofence name
        final View nameContainer = root.findViewById(R.id.container_geofence_name);
        geofenceNameView = initText(nameContainer, R.string.settings_geofences_name_title,
                R.string.settings_geofences_name_subtitle);
        nameContainer.setOnClickListener(this);

        // enter alert switch state
        final View enterAlertContainer = root.findViewById(R.id.container_alert);
        enterAlertContainer.setOnClickListener(this);
        // Passing 0 as the subtitle hides the subtitle view for this row.
        initText(root.findViewById(R.id.container_alert), R.string.settings_geofences_enable_alert, 0);
        alertSwitch = (SwitchCompat) enterAlertContainer.findViewById(R.id.switch_value);
        alertSwitch.setOnCheckedChangeListener(this);
        alertSwitch.setTag(R.id.tag_switch, ALERT_TOGGLE);

        // notification sound selector
        final View geofenceSoundContainer = root.findViewById(R.id.container_geofence_sound_selector);
        initText(geofenceSoundContainer, R.string.settings_geofences_notification_sound, 0);
        geofenceSoundContainer.setOnClickListener(this);
        geofenceSoundName = (TextView) geofenceSoundContainer.findViewById(R.id.txt_subtitle);

        // car picker selector
        carPickerContainer = root.findViewById(R.id.container_geofence_car_selector);
        // initText returns the subtitle view, which later shows the selected car names in place of
        // the default text.
        carNamesView = initText(carPickerContainer, R.string.settings_cars_title,
                R.string.cars_0);
        carPickerContainer.setOnClickListener(this);
        // Stays hidden until setSelectedVehicleNames is called.
        carPickerContainer.setVisibility(View.GONE);

        // radius
        radiusSlider = (Slider) root.findViewById(R.id.slider_radius);
        radiusSlider.setValueDescriptionProvider(this);
        radiusSlider.setOnPositionChangeListener(this);
        final TextView radiusTitle = (TextView) root.findViewById(R.id.container_header_radius).findViewById(R.id.txt_title);
        radiusTitle.setText(R.string.settings_geofences_radius);

        // address
        addressContainer = root.findViewById(R.id.container_address);
        addressTextView = (TextView) addressContainer.findViewById(R.id.txt_address);

        if (Geocoder.isPresent()) {
            // The geocoder uses the locale from the current resource configuration.
            geocoder = new Geocoder(getContext(), getContext().getResources().getConfiguration().locale);
        } else {
            addressContainer.setVisibility(View.GONE);
        }

        //shared
        mapContainer = root.findViewById(R.id.container_map);

        // map presenter
        mapPresenter = new SettingsGeofenceMapPresenter(fragmentManager, mapContainer);
        // Camera move and idle events come back to onCameraMove and onCameraMoveEnded.
        mapPresenter.setCameraChangeListener(this);

        geofenceCircleView = root.findViewById(R.id.view_geofence_circle);

        scrollView = (TouchPassthroughScrollView) root.findViewById(R.id.scrollview);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_geofence_name:
                if (listener != null) {
                    // Hands over the current name, which is null until setGeofenceName has been
                    // called.
                    listener.onNameChanged(geofenceNameStr);
                }
                break;
            case R.id.container_alert:
                // Tapping the row toggles the switch, which fires onCheckedChanged as a direct
                // switch tap would.
                alertSwitch.performClick();
                break;
            case R.id.container_geofence_sound_selector:
                if (listener != null) {
                    listener.onGeofenceSoundClicked();
                }
                break;
            case R.id.container_geofence_car_selector:
                if (listener != null) {
                    listener.onCarsClicked();
                }
                break;
        }
    }

    @Override
    public String getDescription(int input) {
        // Converts the slider position to meters, then chooses the display unit. With kilometers
        // set and 500 meters, the text is "500.0" labelled in meters. Otherwise the meters are
        // converted to the user's unit and rounded through roundForSignificance.
        float meters = getValueFromSlider(getContext(), input);

        String value;
        DistanceUnit unit = unitManager.getDistanceUnit();
        if (unitManager.getDistanceUnit() == DistanceUnit.KILOMETERS && meters < 1000) {
            value = String.valueOf(meters);
            unit = DistanceUnit.METERS;
        } else {
            float convertedValue = unitManager.getConverter(DistanceUnit.METERS).convert(meters);
            value = String.valueOf(ContentUtils.roundForSignificance(convertedValue, 2, 2));
        }
        String unitLabel = ContentUtils.getLabel(getContext(), unit);
        return getContext().getString(R.string.settings_geofences_radius_slider_format, value, unitLabel);
    }

    @Override
    public void onPositionChanged(Slider view, boolean fromUser, float oldPos,
                                  float newPos, int oldValue, int newValue) {
        // The slider is brought to the front so it draws above sibling views while it is moving.
        view.bringToFront();

        // Before setGeofence provides a geofence with a radius, slider movement changes nothing.
        if (geofence == null
                || geofence.getRegion() == null || geofence.getRegion().getRadius() == null) {
            // shouldn't happen
            return;
        }

        // Only user drags write the geofence. Programmatic positioning in setRadius detaches this
        // listener first.
        if (fromUser) {
            float meters = getValueFromSlider(getContext(), newValue);
            GeofenceUtils.setRadius(geofence, meters);
            updateCircleSize(meters);
        }
    }

    @Override
    public void onPositionSettled(Slider view, int newValue) {
        Log.d(TAG, "onPositionSettled(" + newValue + ")");
        // Reports the slider position, not meters; the meter radius was already written into the
        // geofence during the drag.
        if (listener != null) {
            listener.onRadiusChanged(newValue);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores checked changes that arrive before the switch is laid out, such as the initial
        // state applied in setGeofence.
        if (listener != null && ViewCompat.isLaidOut(buttonView)) {
            listener.onAlertChanged(isChecked);
        }
    }

    @Override
    public void onCameraMove(GoogleMap map, CameraPosition cameraPosition) {
        // Runs on each camera frame. Because the circle view's pixel size depends on how many
        // meters the map shows, zooming needs a new size even when the radius stays the same.
        float meters = getValueFromSlider(getContext(), radiusSlider.getValue());
        GeofenceUtils.setCenter(geofence, mapPresenter.getCenter());
        GeofenceUtils.setRadius(geofence, meters);

        updateCircleSize(meters);
    }

    @Override
    public void onCameraMoveEnded(GoogleMap map, CameraPosition cameraPosition) {
        // Camera work needs a geofence with a region and a valid target.
        if (geofence != null && geofence.getRegion() != null &&
                LocationUtils.isValid(cameraPosition.target)) {
            // The first settle while locked is the camera arriving at the geofence bounds. The map
            // is unlocked, allowed to take touches inside the scroll view, and its center is
            // recorded without reporting a change.
            if (mapPresenter.isLocked()) {
                // let the map receive touches inside the scroll view
                scrollView.addTouchableChild(mapContainer);
                mapPresenter.setLocked(false);

                // update radius
                float meters = getValueFromSlider(getContext(), radiusSlider.getValue());
                updateCircleSize(meters);

                // store center
                fenceCenter = new LatLng(mapPresenter.getCenter().latitude, mapPresenter.getCenter().longitude);
            } else {
                // After unlocking, onCenterChanged fires only when the settled center differs from
                // the recorded one.
                if (fenceCenter != null && !fenceCenter.equals(mapPresenter.getCenter())) {
                    fenceCenter = new LatLng(mapPresenter.getCenter().latitude, mapPresenter.getCenter().longitude);
                    if (listener != null) {
                        listener.onCenterChanged();
                    }
                }
            }
        }

        // Every settle starts a lookup for the new target. The result is shown later through the
        // task's weak reference.
        if (geocoder != null) {
            ReverseGeocodeTask task = new ReverseGeocodeTask(this, geocoder, cameraPosition.target);
            task.execute();
        }
    }

    void setGeofenceName(String name) {
        geofenceNameStr = name;
        // An empty or null name shows the placeholder subtitle instead.
        if (TextUtils.isEmpty(geofenceNameStr)) {
            geofenceNameView.setText(R.string.settings_geofences_name_subtitle);
        } else {
            geofenceNameView.setText(geofenceNameStr);
        }
    }

    void setSelectedVehicleNames(List<String> selectedVehicleIds, List<Vehicle> vehicleList) {
        // The first call makes the car row visible.
        carPickerContainer.setVisibility(View.VISIBLE);
        carNamesView.setText(VehicleUtils.getFormattedVehicleNameString(getContext(), selectedVehicleIds, vehicleList));
    }

    boolean hasGeofenceName() {
        return !TextUtils.isEmpty(geofenceNameStr);
    }

    // "public" setters

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
        mapPresenter.setGeofence(geofence);
        // The alert switch is on unless the notification setting is NEVER. This presenter is
        // passed to SwitchUtils along with the switch.
        SwitchUtils.setState(alertSwitch, geofence.getNotificationSetting() != Geofence.State.NEVER, this);

        Distance radius = GeofenceUtils.getRadius(geofence);

        if( !SanityUtils.isNull(radius) ) {
            DistanceUnit unit = SanityUtils.getUnit(radius);
            // The radius is converted to meters and truncated to an int before it positions the
            // slider.
            int meters = (int) unit.convertTo(DistanceUnit.METERS).convert(SanityUtils.getValue(radius));

            setRadius(meters);
            updateCircleSize(meters);
        }
    }

    public void setSound(NotificationSound geofenceSound) {
        geofenceSoundName.setText(geofenceSound.getNameResId());
        geofenceSoundName.setVisibility(View.VISIBLE);
    }

    // "private" helpers

    /**
     * slider -> radius
     */
    private int getValueFromSlider(final Context context, final int input) {
        // Each half of the slider covers one interpolation segment. For example, with a scale of
        // 100, input 25 gives ratio 0.25 and ratio2 0.5, which lands halfway between the minimum
        // and middle radius; input 75 lands halfway between the middle and maximum. The result is
        // truncated to int.
        float range = context.getResources().getInteger(R.integer.geofence_radius_scale);
        float ratio = (float) input / range;

        float radius = 0;
        float size = 0;
        float ratio2 = 0;
        if (ratio <= 0.5f) {
            radius = context.getResources().getInteger(R.integer.geofence_min_radius_meters);
            size = context.getResources().getInteger(R.integer.geofence_mid_radius_meters);
            ratio2 = ratio * 2;
        } else {
            radius = context.getResources().getInteger(R.integer.geofence_mid_radius_meters);
            size = context.getResources().getInteger(R.integer.geofence_max_radius_meters);
            ratio2 = (ratio - 0.5f) * 2;
        }
        return (int) (radius + (size - radius) * ratio2);
    }

    /**
     * radius -> slider
     */
    private int getValueToSlider(final Context context, int meters) {
        // Inverse of getValueFromSlider. Values below the minimum map to 0, values above the
        // maximum map to the full scale, and the middle radius maps to scale/2. Integer truncation
        // here and in getValueFromSlider means a round trip can come back one position off.
        int val = context.getResources().getInteger(R.integer.geofence_radius_scale);

        int min = context.getResources().getInteger(R.integer.geofence_min_radius_meters);
        int mid = context.getResources().getInteger(R.integer.geofence_mid_radius_meters);
        int max = context.getResources().getInteger(R.integer.geofence_max_radius_meters);

        if (meters < min) {
            meters = 0;
        } else if (meters > max) {
            // clamp to the end of the slider
            meters = val;
        } else if (meters <= mid) {
            meters = (int) (((float) meters - min) / ((float) mid - min) * ((float) val) / 2);
        } else {
            meters = (int) (((float) meters - mid) / ((float) max - mid) * ((float) val) / 2) + val / 2;
        }
        return meters;
    }

    private void setRadius(int meters) {
        int sliderValue = getValueToSlider(getContext(), meters);

        // Detaching the listener keeps this programmatic set from dispatching onPositionChanged.
        radiusSlider.setOnPositionChangeListener(null);
        radiusSlider.setValue(sliderValue, false);
        radiusSlider.setOnPositionChangeListener(this);
    }

    public void setOnSettingsChangedListener(OnSettingsChangedListener listener) {
        this.listener = listener;
    }

    private void updateCircleSize(float radiusInMeters) {
        final GoogleMap googleMap = mapPresenter.getGoogleMap();
        // Until the map is ready, the circle keeps its previous size.
        if( googleMap == null ) {
            return;
        }

        // width of map in meters
        float mapHorizDistanceMeters = MapUtils.getDisplayedWidthInMeters(googleMap);

        // width of map in pixels.
        // NOTE: NOT USING MAP. - draw circle outside of map!
        float mapHorizDistancePx =
                (mapPresenter.getMapFragment() != null && mapPresenter.getMapFragment().getView() != null)
                ? mapPresenter.getMapFragment().getView().getWidth() : 0;
        // Diameter in pixels is 2·radius·widthPx/widthMeters. For example, a map 1000 m wide shown
        // across 500 px with a 100 m radius gives a 100 px circle. If the fragment has no view,
        // the width is 0 and so is the circle.
        float circleViewWidth = (2 * radiusInMeters * mapHorizDistancePx) / mapHorizDistanceMeters;

        final ViewGroup.LayoutParams params = geofenceCircleView.getLayoutParams();
        params.width = (int) circleViewWidth;
        params.height = (int) circleViewWidth;

        geofenceCircleView.setLayoutParams(params);
    }

    public void onResume() {
        mapPresenter.onResume();
    }

    public void onPause() {
        mapPresenter.onPause();
    }

    // helpers

    private TextView initText(View container, int titleResId, int subTitleResId) {
        final TextView titleTextView = (TextView) container.findViewById(R.id.txt_title);
        titleTextView.setText(titleResId);

        final TextView subtitleTextView = (TextView) container.findViewById(R.id.txt_subtitle);
        // A subtitle id of 0 hides the subtitle. The subtitle view is returned either way.
        if (subTitleResId != 0) {
            subtitleTextView.setText(subTitleResId);
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }

        return subtitleTextView;
    }

    private Context getContext() {
        return root.getContext();
    }

    private static class ReverseGeocodeTask extends ReverseGeocoderAsyncTask {
        /**
         * A weak reference lets the presenter be collected while a lookup is pending; the result
         * is then dropped.
         */
        private final WeakReference<SettingsEditGeofencePresenter> parentRef;

        ReverseGeocodeTask(SettingsEditGeofencePresenter parent, Geocoder geocoder, LatLng position) {
            super(geocoder, position);

            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only a non-empty result reveals the address row, so a failed lookup leaves any
            // earlier address showing.
            if (!TextUtils.isEmpty(result)) {
                SettingsEditGeofencePresenter parent = parentRef.get();
                if (parent != null && !TextUtils.isEmpty(result)) {
                    parent.addressContainer.setVisibility(View.VISIBLE);
                    parent.addressTextView.setText(result);
                }
            }
        }
    }

    /**
     * onRadiusChanged receives the slider position, and onNameChanged receives the current name,
     * which may be null.
     */
    public interface OnSettingsChangedListener {
        void onNameChanged(final String geofenceName);

        void onAlertChanged(boolean enabled);

        void onGeofenceSoundClicked();

        void onCarsClicked();

        void onRadiusChanged(final int radius);

        void onCenterChanged();
    }
}

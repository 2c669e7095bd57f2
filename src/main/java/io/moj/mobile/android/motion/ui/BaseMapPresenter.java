package io.moj.mobile.android.motion.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.MapUtils;

/**
 * Base of the small map presenters. The map counts as ready once it is handed over and its view
 * is laid out; then the UI settings are applied and the presenter redraws. Camera animations
 * started with this presenter as callback restore the UI settings when they end.
 */
public abstract class BaseMapPresenter implements OnMapReadyCallback, MapUtils.MapLayoutListener,
        GoogleMap.CancelableCallback {

    private final View mapContainer;
    private boolean isMapLayoutResolved;

    protected GoogleMap map;
    /**
     * Colour resource ids of the geofence circle, taken from the theme like in MapPresenter.
     */
    protected final int geofenceStrokeColor;
    protected final int geofenceFillColor;

    public BaseMapPresenter(View mapContainer) {
        this.mapContainer = mapContainer;

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        geofenceStrokeColor = typedValue.resourceId;
        getContext().getTheme().resolveAttribute(R.attr.primaryBackgroundColorDark20, typedValue, true);
        geofenceFillColor = typedValue.resourceId;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        updateUiSettings();
        invalidate();
    }

    @Override
    public void onMapLayout(View mapView) {
        isMapLayoutResolved = true;
        updateUiSettings();
        invalidate();
    }

    @Override
    public void onFinish() {
        updateUiSettings();
    }

    @Override
    public void onCancel() {
        updateUiSettings();
    }

    protected boolean isMapReady() {
        return map != null && isMapLayoutResolved;
    }

    protected Context getContext() {
        return mapContainer.getContext();
    }

    protected abstract void updateUiSettings();

    /**
     * Redraws the presenter's content; called once the map is ready.
     */
    protected abstract void invalidate();
}

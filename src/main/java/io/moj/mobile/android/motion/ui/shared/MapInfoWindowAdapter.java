/*
 * Gives GoogleMap a single inflated info window view, which is filled for each marker from the
 * Data held in that marker's MarkerTagObject tag. Because getInfoWindow returns that view for
 * every marker, the map draws it as the whole window, and getInfoContents is not consulted.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import io.moj.mobile.android.motion.R;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private View infoWindow;

    @SuppressLint("InflateParams")
    public MapInfoWindowAdapter(@NonNull Context context) {
        // Inflated once with no parent, which is why the lint check is suppressed; every marker
        // reuses this one view instance.
        infoWindow = LayoutInflater.from(context).inflate(R.layout.view_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        //Fill in with data from the marker tag
        MapPresenter.MarkerTagObject markerTagObject = marker.getTag() != null ? (MapPresenter.MarkerTagObject) marker.getTag() : null;
        Data infoWindowData = markerTagObject != null ? markerTagObject.getInfoWindowData() : null;
        // When the tag or its data is null, the text and street view visibility stay as the
        // previously shown marker left them.
        if (infoWindowData != null) {
            ((TextView) infoWindow.findViewById(R.id.txt_address)).setText(infoWindowData.getInfoText());
            infoWindow.findViewById(R.id.container_street_view).setVisibility(infoWindowData.isStreetViewAvailable() ? View.VISIBLE : View.GONE);
        }
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    public static class Data {
        private String infoText;
        private boolean streetViewAvailable;

        public Data(String infoText, boolean streetViewAvailable) {
            this.infoText = infoText;
            this.streetViewAvailable = streetViewAvailable;
        }

        public String getInfoText() {
            return infoText;
        }

        public boolean isStreetViewAvailable() {
            return streetViewAvailable;
        }
    }
}

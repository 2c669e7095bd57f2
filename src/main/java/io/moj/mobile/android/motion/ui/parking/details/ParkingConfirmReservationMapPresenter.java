/*
 * Shows the parking spot as a fixed, non-interactive map preview with a price pin. The constructor
 * works out the spot's coordinates from the ParkingPop, creates a map fragment already aimed at
 * them, and swaps that fragment into the given container view. Each onResume asks the fragment for
 * its map asynchronously. When the map arrives in onMapReady, setupMap locks it down, zooms in on
 * the stored coordinates and adds the marker. parkingLatLng is computed once and is shared by the
 * initial camera, the later camera move and the marker.
 */
package io.moj.mobile.android.motion.ui.parking.details;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.parking.ParkingPop;
import io.moj.mobile.android.motion.ui.shared.TouchableMapFragment;
import io.moj.mobile.android.motion.util.ColorUtils;
import io.moj.mobile.android.motion.util.MapUtils;
import io.moj.mobile.android.motion.util.ParkingUtils;

class ParkingConfirmReservationMapPresenter implements OnMapReadyCallback {

    /**
     * Applied in setupMap. The initial camera built in the constructor sets only a target, not
     * this zoom.
     */
    private static final float DEFAULT_CAMERA_ZOOM = 16.0F;

    /**
     * Anchors the pin at the middle of its icon, so the image is centred on the coordinates rather
     * than sitting above them.
     */
    private static final float ANCHOR_CIRCLE_X = 0.5F;
    private static final float ANCHOR_CIRCLE_Y = 0.5F;

    private TouchableMapFragment mapFragment;
    private ParkingPop parkingPop;
    private LatLng parkingLatLng;

    ParkingConfirmReservationMapPresenter(FragmentManager fragmentManager, View root, ParkingPop parkingPop) {
        this.parkingPop = parkingPop;

        parkingLatLng = new LatLng(parkingPop.getGeolocation().getLatitude(), parkingPop.getGeolocation().getLongitude());

        CameraPosition camera = new CameraPosition.Builder().target(parkingLatLng).build();

        mapFragment = TouchableMapFragment.newInstance(new GoogleMapOptions().camera(camera));

        // replace removes whatever fragment the root container held. commit schedules the
        // transaction rather than running it at once.
        fragmentManager
                .beginTransaction()
                .replace(root.getId(), mapFragment)
                .commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        setupMap(googleMap);
    }

    public void onResume() {
        mapFragment.getMapAsync(this);
    }

    private void setupMap(GoogleMap googleMap) {
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // With gestures off, the preview cannot be panned or zoomed away from the spot.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(parkingLatLng, DEFAULT_CAMERA_ZOOM));
        setupParkingMarker(googleMap);
    }

    private void setupParkingMarker(GoogleMap googleMap) {
        int pinBackgroundColor = ColorUtils.resolveAttributeToColor(mapFragment.getContext(), R.attr.primaryBackgroundColor);
        String parkingPrice = ParkingUtils.getParkingPriceString(mapFragment.getContext(), parkingPop);
        BitmapDescriptor startMarkerOverlay = MapUtils.buildPricePinMarker(mapFragment.getContext(), pinBackgroundColor, parkingPrice);
        googleMap.addMarker(new MarkerOptions()
                .icon(startMarkerOverlay)
                .position(parkingLatLng)
                .anchor(ANCHOR_CIRCLE_X, ANCHOR_CIRCLE_Y));
    }
}

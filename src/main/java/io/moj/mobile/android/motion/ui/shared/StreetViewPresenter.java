/*
 * Embeds a Street View panorama fragment in a container and tells a listener whether imagery
 * exists at the current position. The constructor adds the fragment, onResume requests the
 * panorama asynchronously, and the ready callback subscribes to location changes. Each change then
 * drives the listener.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPresenter implements OnStreetViewPanoramaReadyCallback, StreetViewPanorama.OnStreetViewPanoramaChangeListener {
    private SupportStreetViewPanoramaFragment streetViewFragment;
    private OnStreetViewAvailableListener listener;

    private StreetViewPanorama streetViewPanorama;

    public StreetViewPresenter(FragmentManager fragmentManager, View mapContainer) {
        streetViewFragment = SupportStreetViewPanoramaFragment.newInstance();
        // The container view needs an id; replace removes any fragment already shown there.
        fragmentManager.beginTransaction().replace(mapContainer.getId(), streetViewFragment).commit();
    }

    public void onResume() {
        // Runs on every resume, so the ready callback can fire again and re-register the change
        // listener on the panorama.
        streetViewFragment.getStreetViewPanoramaAsync(this);
    }

    public void onPause() {

    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        this.streetViewPanorama = panorama;
        this.streetViewPanorama.setOnStreetViewPanoramaChangeListener(this);
    }

    @Override
    public void onStreetViewPanoramaChange(StreetViewPanoramaLocation streetViewPanoramaLocation) {
        if (listener != null) {
            // A null location means no panorama was found for the position; imagery counts as
            // available only when the location also has navigation links.
            listener.onStreetViewAvailable(streetViewPanoramaLocation != null && streetViewPanoramaLocation.links != null);
        }
    }

    public void setLocation(LatLng position, float cameraBearing) {
        // Calls made before the panorama is ready are dropped, not queued.
        if (streetViewPanorama != null) {
            StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                    .bearing(cameraBearing)
                    .build();

            streetViewPanorama.animateTo(camera, 0); // instantly update view
            streetViewPanorama.setPosition(position);
        }
    }

    public void setListener(OnStreetViewAvailableListener listener) {
        this.listener = listener;
    }

    public interface OnStreetViewAvailableListener {
        void onStreetViewAvailable(boolean isAvailable);
    }
}

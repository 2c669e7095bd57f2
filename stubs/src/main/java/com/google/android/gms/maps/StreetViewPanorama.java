// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * No imagery is served here: every position change reports a null location (no panorama).
 */
public final class StreetViewPanorama {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnStreetViewPanoramaChangeListener listener;
    private StreetViewPanoramaCamera camera;
    private LatLng position;

    StreetViewPanorama() {
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.listener = listener;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStreetViewPanoramaChange(null);
                }
            }
        });
    }

    public interface OnStreetViewPanoramaChangeListener {

        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }
}

// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws no tiles: it keeps its camera, markers, circles, polylines, settings and
 * listeners. Camera changes call the move and idle listeners; a drag or pinch on the map view moves
 * or zooms the camera (unless those gestures are off), a tap clicks the closest marker within
 * reach, else the map; an info window is the adapter's view shown over the
 * map view at its marker.
 */
public final class GoogleMap {
    private static final int TAP_RADIUS_DP = 24;

    private final FrameLayout mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition;
    private boolean indoorEnabled = true;
    private int nextId;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(FrameLayout mapView, CameraPosition camera) {
        this.mapView = mapView;
        this.cameraPosition = camera != null ? camera : new CameraPosition.Builder().build();
        mapView.setOnTouchListener(new View.OnTouchListener() {
            private PointF last;
            private double span;
            private boolean moved;

            /** A drag moves the map with the finger, a pinch zooms by the change of spread, a tap clicks. */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only one-finger drags and two-finger pinches are handled; the real map's
                // double-tap zoom, fling, rotation and tilt gestures do nothing here. A pinch adds
                // log2 of the spread ratio to the zoom, so fingers going from 200 px to 400 px
                // apart add 1.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        moved = false;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        span = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (last == null || event.getPointerCount() == 1 && event.getX() == last.x && event.getY() == last.y) {
                            break;
                        }
                        moved = true;
                        if (event.getPointerCount() > 1 && uiSettings.isZoomGesturesEnabled()) {
                            double spread = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                            moveBy(new CameraPosition(cameraPosition.target, cameraPosition.zoom + (float) (Math.log(spread / span) / Math.log(2))));
                            span = spread;
                        } else if (event.getPointerCount() == 1 && uiSettings.isScrollGesturesEnabled()) {
                            Point center = new Point(mapView.getWidth() / 2 + Math.round(last.x - event.getX()),
                                    mapView.getHeight() / 2 + Math.round(last.y - event.getY()));
                            moveBy(new CameraPosition(getProjection().fromScreenLocation(center), cameraPosition.zoom));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            onCameraChanged(null);
                        } else {
                            onTap(new Point((int) event.getX(), (int) event.getY()));
                        }
                        break;
                    default:
                }
                last = new PointF(event.getX(), event.getY());
                return true;
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only the flag is stored; nothing reads it, as no indoor floor plans are drawn.
     */
    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, getProjection());
        onCameraChanged(null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // The camera jumps at once with no animation; onFinish comes on the next main-loop pass
        // and onCancel is never called.
        cameraPosition = update.apply(cameraPosition, getProjection());
        onCameraChanged(callback);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options) {
            @Override
            public void showInfoWindow() {
                super.showInfoWindow();
                showInfoWindowOf(this);
            }

            @Override
            public void hideInfoWindow() {
                super.hideInfoWindow();
                if (infoWindowMarker == this) {
                    removeInfoWindow();
                }
            }

            @Override
            public void remove() {
                hideInfoWindow();
                markers.remove(this);
            }
        };
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options) {
            @Override
            public void remove() {
                circles.remove(this);
            }
        };
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options) {
            @Override
            public void remove() {
                polylines.remove(this);
            }
        };
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * The map has nothing to load: the callback runs once the main thread is free.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** A camera step during a gesture: the move listener hears it; the idle one hears the gesture's end. */
    private void moveBy(CameraPosition position) {
        cameraPosition = position;
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    private void onCameraChanged(final CancelableCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
                placeInfoWindow();
            }
        });
    }

    private void onTap(Point point) {
        // A marker is hit when its position lies within 24 dp of the tap, e.g. 72 px at density 3,
        // whatever its icon's size, whereas the real map tests the icon's drawn area; on equal
        // z-index the later-added marker wins.
        float reach = TAP_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        Projection projection = getProjection();
        Marker tapped = null;
        for (Marker marker : markers) {
            Point p = marker.isVisible() && marker.getPosition() != null ? projection.toScreenLocation(marker.getPosition()) : null;
            if (p != null && Math.hypot(p.x - point.x, p.y - point.y) <= reach
                    && (tapped == null || marker.getZIndex() >= tapped.getZIndex())) {
                tapped = marker;
            }
        }
        if (tapped != null) {
            // The default here only shows the info window; the real map also moves the camera to
            // the marker.
            if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(tapped)) {
                tapped.showInfoWindow();
            }
        } else {
            if (infoWindowMarker != null) {
                infoWindowMarker.hideInfoWindow();
            }
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(projection.fromScreenLocation(point));
            }
        }
    }

    private void showInfoWindowOf(final Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        removeInfoWindow();
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowMarker = marker;
        // When the adapter is missing or returns null from both methods, no window appears though
        // infoWindowMarker is still set; the real map then draws its default window with title and
        // snippet.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // The adapter's view stays live inside the map view, whereas the real map draws the
            // info window as a still image.
            mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindow = view;
            placeInfoWindow();
        }
    }

    private void removeInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
        infoWindowMarker = null;
    }

    private void placeInfoWindow() {
        if (infoWindow != null && infoWindowMarker.getPosition() != null) {
            Point p = getProjection().toScreenLocation(infoWindowMarker.getPosition());
            infoWindow.setTranslationX(p.x - infoWindow.getWidth() / 2f);
            infoWindow.setTranslationY(p.y - infoWindow.getHeight());
        }
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }
}

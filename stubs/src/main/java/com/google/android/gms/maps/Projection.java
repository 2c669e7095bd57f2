// Stand-in for the Google Maps Android API (served only as androidx builds): only the members this app and android-maps-utils call.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator math between the map view's pixels and the camera: the world is 256 dp wide at zoom
 * 0 and doubles with each zoom level; north is up.
 */
public final class Projection {
    private static final float MAX_ZOOM = 21f;
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize(camera.zoom);
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        dx -= Math.round(dx);
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(view.getWidth() / 2.0 + dx * size),
                (int) Math.round(view.getHeight() / 2.0 + dy * size));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - view.getWidth() / 2.0) / size;
        double y = worldY(camera.target.latitude) + (point.y - view.getHeight() / 2.0) / size;
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, view.getHeight()));
        LatLng northeast = fromScreenLocation(new Point(view.getWidth(), 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * The zoom at which the bounds fill the view less the padding, or NaN while the view has no
     * size.
     */
    float zoomToFit(LatLngBounds bounds, int padding) {
        double width = view.getWidth() - 2 * padding;
        double height = view.getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            return Float.NaN;
        }
        double fx = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
        if (fx < 0) {
            fx += 1;
        }
        double fy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double base = worldSize(0);
        double zx = fx > 0 ? log2(width / (fx * base)) : MAX_ZOOM;
        double zy = fy > 0 ? log2(height / (fy * base)) : MAX_ZOOM;
        return (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zx, zy)));
    }

    private double worldSize(float zoom) {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

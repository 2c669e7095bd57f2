/*
 * Turns drawable resources into Google Maps marker bitmaps, builds map and share intents, and does
 * the geometry for bounds, offsets and search radii. Many marker builders go through buildMarker
 * or buildLayeredMarker, which rasterize a background with getBitmapFromDrawable, tint it, and
 * place an icon by a MarkerType or MarkerLayer rule before wrapping the bitmap in a
 * BitmapDescriptor. The intent helpers format coordinates with Locale.US into geo or
 * maps.google.com URIs, and the view intents pass through one private method that pins the Maps
 * package. The route helpers decode an encoded polyline and orient its ends against a trip's
 * start. initializeMapLayout registers a one-shot layout listener that holds the view and the
 * callback weakly.
 */
package io.moj.mobile.android.motion.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.Heading;
import io.moj.java.sdk.model.values.Location;
import io.moj.mobile.android.motion.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * A utility class to assist with Google Maps in the Motion app
 */
public class MapUtils {
    private static final String TAG = MapUtils.class.getSimpleName();

    private static final float EARTH_RADIUS = 6371009f; //mean volumetric earth's radius, in meters
    /**
     * Upper limits, in degrees, that canDisplay compares the latitude and longitude spans against;
     * both checks are strict, so a span equal to a limit fails.
     */
    private static final double MAX_LAT_DIFFERENCE_SUPPORTED = 100;
    private static final double MAX_LNG_DIFFERENCE_SUPPORTED = 120;

    /**
     * Package set by the private newGoogleMapsIntent(Uri), so the view intents built through it
     * open only in that app.
     */
    private static final String PACKAGE_GOOGLE_MAPS = "com.google.android.apps.maps";

    /**
     * Fixed size, in dp, of the price pin; buildPricePinMarker converts it to pixels and measures
     * the inflated layout to exactly this square.
     */
    private static final int TEXT_PIN_WIDTH_DP = 50;
    private static final int TEXT_PIN_HEIGHT_DP = 50;

    /**
     * Callback for initializeMapLayout; onMapLayout runs once, on the first global layout pass
     * that still finds both the view and this listener reachable.
     */
    public interface MapLayoutListener {
        void onMapLayout(View mapView);
    }

    /**
     * Builds a map point marker with a specific icon and color
     */
    public static BitmapDescriptor buildPointMarker(Context context, int iconResId, int colorCode) {
        return buildPointMarker(context, iconResId, colorCode, Color.WHITE);
    }

    /**
     * Builds a map point marker with a specific icon, color and icon-color
     */
    public static BitmapDescriptor buildPointMarker(Context context, int iconResId, int colorCode, int iconColor) {
        // POINT centers the icon at half the width and half the height with a 0.25 fill ratio,
        // drawn over the untinted background because it is an overlay type.
        final int backgroundResId = R.drawable.map_point;
        return buildMarker(context, backgroundResId, iconResId, colorCode, iconColor, MarkerType.POINT);
    }

    /**
     * Builds a map circle marker with a specific icon and color
     */
    public static BitmapDescriptor buildCircleMarker(Context context, int iconResId, int colorCode) {
        return buildCircleMarker(context, iconResId, colorCode, Color.WHITE);
    }

    /**
     * Builds a map circle marker with a specific icon, color and icon-color
     */
    public static BitmapDescriptor buildCircleMarker(Context context, int iconResId, int colorCode, int iconColor) {
        // CIRCLE is not an overlay type, so buildMarker starts from a blank bitmap; with a
        // colorCode of 0 the result is the icon alone.
        final int backgroundResId = R.drawable.map_circle;
        return buildMarker(context, backgroundResId, iconResId, colorCode, iconColor, MarkerType.CIRCLE);
    }

    /**
     * Builds a dot marker of a specific color
     */
    public static BitmapDescriptor buildDotMarker(Context context, int colorCode) {
        // Only the first layer's drawable is used as the base, and Color.BLACK is passed as its
        // tint; its color and placement values are not read. The second layer, tinted with
        // colorCode, is scaled to 75% and clamped into the canvas by MarkerLayer.buildDrawable, so
        // its zero center ends up flush with the top and left edges.
        return buildLayeredMarker(context,
                new MarkerLayer(R.drawable.mk_circle_black_bg, Color.TRANSPARENT, 0.5f, 0.5f, 1.0f),
                new MarkerLayer(R.drawable.mk_circle_black, colorCode, 0, 0, 0.75f)
        );
    }

    /**
     * Builds a map pin marker with a specific icon and color
     */
    public static BitmapDescriptor buildPinMarker(Context context, int iconResId, int colorCode) {
        return buildPinMarker(context, iconResId, colorCode, Color.WHITE);
    }

    /**
     * Builds a map pin marker with a specific icon, color and icon-color
     */
    public static BitmapDescriptor buildPinMarker(Context context, int iconResId, int colorCode, int iconColor) {
        // PIN centers the icon horizontally at 30% of the height with a 0.46 fill ratio, over the
        // untinted pin background.
        final int backgroundResId = R.drawable.map_pin;
        return buildMarker(context, backgroundResId, iconResId, colorCode, iconColor, MarkerType.PIN);
    }

    /**
     * Builds a map pin marker with a specific color for parking search
     */
    public static BitmapDescriptor buildSearchPinMarker(Context context, int colorCode) {
        // The icon here is a solid circle shape tinted with a resolved color resource, and
        // SEARCH_PIN gives it a 0.3 fill ratio, smaller than PIN's.
        return buildMarker(context, R.drawable.mk_parking_search, R.drawable.shape_circle_solid_black,
                colorCode, ContextCompat.getColor(context, R.color.greyish_brown_50), MarkerType.SEARCH_PIN);
    }

    /**
     * Builds a map pin marker with a specific color and price text
     */
    public static BitmapDescriptor buildPricePinMarker(Context context, int colorCode, String price) {
        // The dp values become pixels, so the bitmap has the same physical size across screen
        // densities.
        final float width = ViewUtils.dpToPx(context.getResources(), TEXT_PIN_WIDTH_DP);
        final float height = ViewUtils.dpToPx(context.getResources(), TEXT_PIN_HEIGHT_DP);

        // Wrapping lets DrawableCompat tint the pin; a colorCode of 0 leaves the drawable's own
        // colors.
        final Drawable markerIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.mk_pin));
        if (colorCode != 0)
            DrawableCompat.setTint(markerIcon, colorCode);

        // Inflated with no parent, the layout is never attached, so it has to be measured and laid
        // out by hand below before it can draw.
        FrameLayout markerLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.view_map_marker_text, null);
        TextView info = (TextView) markerLayout.findViewById(R.id.txt_info);
        info.setText(price);
        ImageView icon = (ImageView) markerLayout.findViewById(R.id.img_background);
        icon.setImageDrawable(markerIcon);
        // EXACTLY forces the 50dp square whatever the length of the text; without measure and
        // layout the measured size would be zero and createBitmap would throw.
        markerLayout.measure(
                View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) height, View.MeasureSpec.EXACTLY));
        int w = markerLayout.getMeasuredWidth();
        int h = markerLayout.getMeasuredHeight();
        markerLayout.layout(0, 0, w, h);
        // ARGB_8888 keeps an alpha channel, so the area around the pin stays transparent on the
        // map.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        markerLayout.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bmp);
    }

    /**
     * Builds a large chat bubble marker with a specific color and icon
     */
    public static BitmapDescriptor buildLargeBubbleMarker(Context context, int iconResId, int colorCode, int iconColor) {
        // BUBBLE_LARGE and BUBBLE_SMALL share the same placement values, so the two bubbles differ
        // only by their background drawable.
        return buildMarker(context, R.drawable.mk_bubble_large, iconResId, colorCode, iconColor, MarkerType.BUBBLE_LARGE);
    }

    /**
     * Builds a grey large chat bubble marker with an icon and a ring of a specific color
     */
    public static BitmapDescriptor buildDisconnectedBubbleMarker(Context context, int iconResId, int colorCode, int iconColor) {
        final int backgroundResId = R.drawable.mk_bubble_large;

        // The bubble background is always grey here; colorCode tints only the ring drawn later.
        Bitmap marker = getBitmapFromDrawable(context, backgroundResId, ContextCompat.getColor(context, R.color.warm_grey));
        // Passing true to copy gives a mutable bitmap, which a Canvas needs; the source may be the
        // drawable's own bitmap, so it is not drawn into directly.
        marker = marker.copy(marker.getConfig(), true);
        Canvas canvas = new Canvas(marker);

        final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconResId));
        if (iconColor != Color.TRANSPARENT) DrawableCompat.setTint(icon, iconColor);
        // The icon is sized and placed by the same BUBBLE_LARGE rule as in buildLargeBubbleMarker,
        // then drawn over the grey background.
        MarkerType.BUBBLE_LARGE.apply(canvas, icon);
        icon.draw(canvas);

        final Drawable overlay = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.shape_circle_stroke_black_1dp));
        if (colorCode != 0)
            DrawableCompat.setTint(overlay, colorCode);
        // The ring uses the canvas width for both sides, so it is a square at the top of the
        // bubble; any height beyond the width is left uncovered.
        overlay.setBounds(0, 0, canvas.getWidth() , canvas.getWidth());
        overlay.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(marker);
    }

    /**
     * Builds a small chat bubble marker with a specific color and icon
     */
    public static BitmapDescriptor buildSmallBubbleMarker(Context context, int iconResId, int colorCode, int iconColor) {
        final int backgroundResId = R.drawable.mk_bubble_small;
        return buildMarker(context, backgroundResId, iconResId, colorCode, iconColor, MarkerType.BUBBLE_SMALL);
    }

    /**
     * Builds a map marker with a drawable background of a specific color
     */
    public static BitmapDescriptor buildDrawableMarker(Context context, int drawableRes, int colorCode) {
        // Unlike in buildMarker, colorCode here tints the whole drawable, and Color.TRANSPARENT,
        // which is 0, keeps it untinted.
        Bitmap marker = getBitmapFromDrawable(context, drawableRes, colorCode);
        return BitmapDescriptorFactory.fromBitmap(marker);
    }

    /**
     * Builds a small map car marker (top down style) with a specific color
     */
    public static BitmapDescriptor buildSmallDrivingCarMarker(Context context, int colorCode) {
        final int carIconRes = R.drawable.mk_car_topdown_black_small;
        final int overlayIconRes = R.drawable.mk_car_topdown_overlay_small;
        // The small and large variants differ only in the car and overlay resources passed here.
        return buildDrivingCarMarker(context, colorCode, carIconRes, overlayIconRes);
    }

    /**
     * Builds a large map car marker (top down style) with a specific color
     */
    public static BitmapDescriptor buildLargeDrivingCarMarker(Context context, int colorCode) {
        final int carIconRes = R.drawable.mk_car_topdown_black;
        final int overlayIconRes = R.drawable.mk_car_topdown_overlay;
        return buildDrivingCarMarker(context, colorCode, carIconRes, overlayIconRes);
    }

    /**
     * Builds a layered marker
     */
    private static BitmapDescriptor buildLayeredMarker(Context context, MarkerLayer... layers) {
        // Stays null when no layers are given, so callers then get null instead of a descriptor.
        BitmapDescriptor bitmapDescriptor = null;

        if (layers != null && layers.length != 0) {
            MarkerLayer baseLayer = layers[0];

            // The base layer sets the bitmap size; every later layer is scaled and positioned
            // relative to that canvas.
            Bitmap marker = getBitmapFromDrawable(context, baseLayer.drawableId, Color.BLACK);
            // Copied as mutable so that the later layers can be drawn into it through a Canvas.
            marker = marker.copy(marker.getConfig(), true);
            Canvas canvas = new Canvas(marker);

            if (layers.length > 1) {
                // Layers are drawn in array order, each one over those before it.
                for (int i = 1; i < layers.length; i++) {
                    MarkerLayer layer = layers[i];
                    Drawable drawable = layer.buildDrawable(context, canvas);
                    drawable.draw(canvas);
                }
            }

            bitmapDescriptor =  BitmapDescriptorFactory.fromBitmap(marker);
        }

        return bitmapDescriptor;
    }

    /**
     * Builds a map marker with a specific background,
     *  icon and colors
     */
    private static BitmapDescriptor buildMarker(
            Context context, int backgroundResId, int iconResId, int colorCode, int iconColor, MarkerType type) {

        // Requested with no tint; the color comes from the color filter below, and the raw
        // background is kept for the overlay copy.
        Bitmap marker = getBitmapFromDrawable(context, backgroundResId, Color.TRANSPARENT);

        Bitmap bitmap;
        Paint paint;
        Canvas canvas;

        // Overlay types keep the untinted background underneath the tinted copy. Other types start
        // from an empty bitmap of the same size.
        if (type.overlay) {
            bitmap = marker.copy(marker.getConfig(), true);
        } else {
            bitmap = Bitmap.createBitmap(marker.getWidth(), marker.getHeight(), marker.getConfig());
        }

        paint = new Paint();
        canvas = new Canvas(bitmap);
        // A colorCode of 0 skips drawing the background. For non-overlay types the marker is then
        // just the icon on a transparent bitmap.
        if (colorCode != 0) {
            // SRC_ATOP recolors only the background's opaque pixels, keeping its outline and alpha.
            paint.setColorFilter(new PorterDuffColorFilter(colorCode, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(marker, 0.0f, 0.0f, paint);
        }

        // An iconResId of 0 leaves only the background drawn above.
        if (iconResId != 0) {
            final Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconResId));
            if (iconColor != Color.TRANSPARENT) DrawableCompat.setTint(icon, iconColor);
            // apply only sets the icon's bounds, and draw uses those bounds, so apply must come
            // first.
            type.apply(canvas, icon);
            icon.draw(canvas);
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Rasterizes a drawable resource at its intrinsic size, tinted with colorCode unless it is
     * Color.TRANSPARENT. A BitmapDrawable hands back its own bitmap, so callers that draw on the
     * result copy it first. Other drawables need a positive intrinsic width and height, because
     * createBitmap rejects zero or negative sizes.
     */
    private static Bitmap getBitmapFromDrawable(Context context, int drawableRes, int colorCode) {
        Bitmap bitmap;
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes));
        if (colorCode != Color.TRANSPARENT) {
            DrawableCompat.setTint(drawable, colorCode);
        }
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Before Lollipop the wrapped drawable is mutated so that its tint and bounds are kept
            // apart from other drawables loaded from the same resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate();
            }

            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds have to be set before draw; they span the whole bitmap so the drawable fills
            // it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Builds a map car marker (top down style) with a specific color
     * @param colorCode color resource id of the car
     */
    private static BitmapDescriptor buildDrivingCarMarker(Context context, int colorCode, int carIconRes, int overlayIconRes) {
        // Here colorCode is a color resource id resolved through ContextCompat, unlike the other
        // builders, which take a color value.
        Bitmap marker = getBitmapFromDrawable(context, carIconRes, ContextCompat.getColor(context, colorCode));
        marker = marker.copy(marker.getConfig(), true);
        Canvas canvas = new Canvas(marker);

        final Drawable overlay = DrawableCompat.wrap(ContextCompat.getDrawable(context, overlayIconRes));
        // CENTER_FILL centers the overlay and stretches its longer side over the whole matching
        // canvas side, keeping its aspect ratio.
        MarkerType.CENTER_FILL.apply(canvas, overlay);
        overlay.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(marker);
    }

    /**
     * Decodes an encoded route polyline into a list of coordinates
     */
    public static List<LatLng> decodeRoutePolyline(String encodedRoutePolyline) {
        // Returns null for null input and when PolyUtil throws; the error is logged and not
        // rethrown, so callers must handle null.
        List<LatLng> routePolyline = null;

        if (encodedRoutePolyline != null) {
            try {
                routePolyline = PolyUtil.decode(encodedRoutePolyline);
            } catch (Exception e) {
                Log.e(TAG, "Error decoding polyline", e);
            }
        }

        return routePolyline;
    }

    /**
     * Builds a route polyline with the given color and z-index
     * @param route the points of the route
     */
    public static PolylineOptions buildRoutePolyline(List<LatLng> route, int color, int zIndex) {
        // Points are added in list order, so the line follows the route as decoded.
        PolylineOptions polylineOptions =  new PolylineOptions()
                .color(color)
                                .zIndex(zIndex)
                .addAll(route);

        return polylineOptions;
    }

    /**
     * The listener goes on the view's tree observer and fires after the next global layout, when
     * the view has been laid out.
     */
    public static void initializeMapLayout(View mapView, MapLayoutListener parent) {
        MapViewLayoutListener globalListener = new MapViewLayoutListener(mapView, parent);
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(globalListener);
    }

    public static Intent newGoogleMapShareIntent(Context context, Vehicle vehicle) {
        // The vehicle must have a location with non-null lat and lng, because they are unboxed
        // with no check; the normalized vehicle name becomes the label.
        Location location = vehicle.getLocation();
        String searchQuery = VehicleUtils.normalizeVehicleName(context, vehicle);

        return newGoogleMapShareIntent(context, searchQuery,
                location.getLat().floatValue(), location.getLng().floatValue());
    }

    public static Intent newGoogleMapShareIntent(Context context, String searchQuery, float lat, float lng) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale. For lat 45.5,
        // lng -73.6 and the label Car, the query is 45.500000,-73.600000 (Car), which Uri.Builder
        // encodes as the q parameter.
        String query = String.format(Locale.US,"%1$.6f,%2$.6f (%3$s)",
                lat, lng, searchQuery);
        String uri = new Uri.Builder()
                .scheme("http")
                .authority("maps.google.com")
                .appendPath("maps")
                .appendQueryParameter("q", query)
                .toString();

        // The plain-text send intent carries the maps link to any app that accepts shared text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, uri);

        Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.share_location));
        // EXTRA_INITIAL_INTENTS adds the Maps view intent to the chooser as an extra choice next
        // to the apps that accept the send intent.
        Intent mapIntent = newGoogleMapsIntent(searchQuery, lat, lng);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { mapIntent });

        return chooser;
    }

    public static Intent newGoogleMapsIntent(String searchQuery, float lat, float lng) {
        // Both coordinates are reused through positional indexes, so 45.5, -73.6 and Car give
        // geo:45.500000,-73.600000?q=45.500000,-73.600000 (Car); the string is parsed as it is,
        // without encoding.
        String query = String.format(Locale.US,"geo:%1$.6f,%2$.6f?q=%1$.6f,%2$.6f (%3$s)",
                lat, lng, searchQuery);

        return newGoogleMapsIntent(Uri.parse(query));
    }

    /**
     * Takes the same kinds of parameters as the overload above in a different order; here the
     * query text replaces the coordinates in q, so Maps searches that text around lat and lng.
     */
    public static Intent newGoogleMapsIntent(float lat, float lng, String searchQuery) {
        String query = String.format(Locale.US,"geo:%1$.6f,%2$.6f?q=%3$s",
                lat, lng, searchQuery);

        return newGoogleMapsIntent(Uri.parse(query));
    }

    /**
     * Centers the search on the user's location when one is given, else on the vehicle's location,
     * else on 0,0.
     */
    public static Intent newGoogleMapsIntent(
            android.location.Location userLocation, Vehicle vehicle, String query) {

        float lat = 0;
        float lng = 0;

        if (userLocation != null) {
            lat = (float) userLocation.getLatitude();
            lng = (float) userLocation.getLongitude();
        } else if (vehicle != null && !SanityUtils.isNull(vehicle.getLocation())) {
            lat = vehicle.getLocation().getLat();
            lng = vehicle.getLocation().getLng();
        }

        return newGoogleMapsIntent(lat, lng, query);
    }

    /**
     * Constructs an intent to open Google Maps with directions between two places.
     */
    public static Intent newGoogleMapsNavigationIntent(
            double startLatitude, double startLongitude, String startPlaceTitle,
            double destinationLatitude, double destinationLongitude, String destinationPlaceTitle) {
        // %f prints six decimals, as in the other formats, and Locale.US keeps dots as separators;
        // the titles go into the string unencoded before Uri.parse.
        String geo = String.format(Locale.US,"http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)",
                startLatitude, startLongitude,
                startPlaceTitle,
                destinationLatitude, destinationLongitude,
                destinationPlaceTitle);

        Uri gmmIntentUri = Uri.parse(geo);
        return newGoogleMapsIntent(gmmIntentUri);
    }

    /**
     * setPackage restricts the intent to the Maps app, so starting it throws
     * ActivityNotFoundException on a device without that app.
     */
    private static Intent newGoogleMapsIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(PACKAGE_GOOGLE_MAPS);

        return intent;
    }

    /**
     * Creates a circular bounds based on a center and a radius
     * @param center the center location
     * @param radius The radius of the circle to bound in meters
     * @return A bounds object matching a rectangle that surrounds the circle
     */
    public static LatLngBounds getBoundsForCircle(LatLng center, double radius) {
        // Offsets the center north, east, south and west by radius and lets the builder span those
        // four points. For a radius of 1000 at the equator each offset is about 0.008993 degrees,
        // giving a box about 2 km across.
        return new LatLngBounds.Builder()
                .include(computeOffset(center, radius, 0))
                .include(computeOffset(center, radius, 90))
                .include(computeOffset(center, radius, 180))
                .include(computeOffset(center, radius, 270))
                .build();
    }

    /**
     * Calculates whether the distance between the NE and SW coordinates is smaller than the supported lat/lng differences
     * @param bounds The bounds to evaluate
     * @return Returns true if coordinates lay within the supported lat/lng differences,
     *  otherwise returns false
     */
    public static boolean canDisplay(LatLngBounds bounds) {
        // Longitudes are ordered by value, not by their east or west role. Taking the shorter way
        // round handles the antimeridian: 170 and -170 give 340, then min(340, 20) leaves 20
        // degrees.
        double longitudeDelta = Math.max(bounds.northeast.longitude, bounds.southwest.longitude)
                - Math.min(bounds.northeast.longitude, bounds.southwest.longitude);
        longitudeDelta = Math.min(longitudeDelta, 360 - longitudeDelta);
        double latDelta = Math.max(bounds.northeast.latitude, bounds.southwest.latitude)
                - Math.min(bounds.northeast.latitude, bounds.southwest.latitude);
        return longitudeDelta < MAX_LNG_DIFFERENCE_SUPPORTED && latDelta < MAX_LAT_DIFFERENCE_SUPPORTED;
    }

    /**
     * Computes the approximate displayed width of the map in meters
     * @param map the map to evaluate
     * @return the size of the display map width
     */
    public static float getDisplayedWidthInMeters(@NonNull GoogleMap map) {
        LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;  // NE & SW points

        // Approximate width measured along the mean latitude of the visible region.
        float middleLat = (float) (visibleRegion.northeast.latitude + visibleRegion.southwest.latitude) / 2;
        return (float) LocationUtils.distanceBetween(middleLat, visibleRegion.northeast.longitude,
                middleLat, visibleRegion.southwest.longitude);
    }

    /**
     * Calculates an offset given a location in lat and lng,
     *  given a radius in meters and a certain bearing factor from 0 to 360 degrees
     * @param location the location of the center/start
     * @param radius The radius of the circle to bound in meters
     * @param bearingFactor the direction 0 = N, 90 = E, 180 = S, 270 = W
     */
    private static LatLng computeOffset(LatLng location, double radius, double bearingFactor) {
        // Spherical destination-point formula: delta is the arc angle, and lat2 and lng2 are where
        // a move of delta along bearing theta ends. For 1000 m, delta = 1000 / 6371009, about
        // 0.000157 rad or 0.008993 degrees; from the equator at bearing 0 the result is latitude
        // 0.008993 with the longitude unchanged.
        double theta = Math.toRadians(bearingFactor);
        double delta = radius / EARTH_RADIUS;    // angular distance
        double lat1 = Math.toRadians(location.latitude);
        double lng1 = Math.toRadians(location.longitude);


        double cosDelta = Math.cos(delta),  sinDelta = Math.sin(delta);
        double sinLat1 = Math.sin(lat1), cosLat1 = Math.cos(lat1);

        double sinLat2 = cosDelta* sinLat1 + sinDelta* cosLat1 * Math.cos(theta);
        double bearingY = sinDelta* cosLat1 * Math.sin(theta);


        double lng2 = lng1 + Math.atan2(bearingY, cosDelta- sinLat1* sinLat2);
        double lat2 = Math.asin(sinLat2);

        lat2 = Math.toDegrees(lat2);
        lng2 = Math.toDegrees(lng2);

        return new LatLng(lat2, lng2);
    }

    /**
     * A null heading or a null value yields 0, so callers always get a number.
     */
    public static float getBearing(Heading heading) {
        Float value = SanityUtils.getValue(heading);
        float bearing = 0;
        if (value != null) {
            bearing = value;
        }
        return bearing;
    }

    /**
     * Returns null when the polyline is null, cannot be decoded or has fewer than two points, so a
     * single point never yields a zero-size bounds.
     */
    public static LatLngBounds getBounds(String directionsPolyline) {
        LatLngBounds bounds = null;
        List<LatLng> route = (directionsPolyline == null)? null : decodeRoutePolyline(directionsPolyline);
        if (route != null && route.size() >= 2) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : route) {
                builder.include(point);
            }
            bounds = builder.build();
        }
        return bounds;
    }

    public static LatLng getStartLocation(Trip trip, List<LatLng> directionsPolyline) {
        return getRouteLocation(trip, directionsPolyline, true);
    }

    public static LatLng getEndLocation(Trip trip, List<LatLng> directionsPolyline) {
        return getRouteLocation(trip, directionsPolyline, false);
    }

    /**
     * Each zoom level below 20 doubles the radius from a 31.25 m base, and ceil rounds fractional
     * levels up: zoom 15 gives 2^5 * 31.25 = 1000 m, zoom 14.5 gives 2000 m, and any zoom of 20 or
     * more gives 31.25 m. The fallback acts as a lower bound.
     */
    public static double getSearchRadiusInMetersByZoomLevel(float zoomLevel, float searchRadiusFallback) {
        zoomLevel = Math.min(zoomLevel, 20);
        double exponent = Math.ceil(20 - zoomLevel);
        double searchRadius = 1000 * 0.03125f * Math.pow(2, exponent);
        return Math.max(searchRadius, searchRadiusFallback);
    }

    /**
     * Picks the start or end point of a route. A single point is both. Without a trip the list
     * order decides. With a trip, whichever end of the route lies nearer the trip's start location
     * counts as the start, ties keep the list order, and a missing start location or coordinate
     * counts as 0.
     */
    private static LatLng getRouteLocation(Trip trip, List<LatLng> route, boolean isStart) {
        LatLng location = null;
        if (route != null && !route.isEmpty()) {
            if (route.size() == 1) {
                location = route.get(0);
            } else if (trip == null) {
                location = isStart ? route.get(0) : route.get(route.size() - 1);
            } else {
                LatLng first = route.get(0);
                LatLng last = route.get(route.size() - 1);
                LatLng startLocation = route.get(0);
                LatLng endLocation = route.get(route.size() - 1);
                float tripStartLatitude = 0;
                float tripStartLongitude = 0;
                if (trip.getStartLocation() != null) {
                    tripStartLatitude = (trip.getStartLocation().getLat() != null) ? trip.getStartLocation().getLat() : 0;
                    tripStartLongitude = (trip.getStartLocation().getLng() != null) ? trip.getStartLocation().getLng() : 0;
                }
                android.location.Location tripStartLocation = new android.location.Location("");
                tripStartLocation.setLatitude(tripStartLatitude);
                tripStartLocation.setLongitude(tripStartLongitude);
                android.location.Location startLatLng = new android.location.Location("");
                startLatLng.setLatitude(startLocation.latitude);
                startLatLng.setLongitude(startLocation.longitude);
                android.location.Location endLatLng = new android.location.Location("");
                endLatLng.setLatitude(endLocation.latitude);
                endLatLng.setLongitude(endLocation.longitude);

                // the route may be stored reversed; orient it by the trip's start location
                double startDistance = tripStartLocation.distanceTo(startLatLng);
                double endDistance = tripStartLocation.distanceTo(endLatLng);
                // For a trip that starts 50 m from the last point and 4 km from the first, the
                // route is taken as reversed, so a start request returns the last point.
                if (startDistance <= endDistance) {
                    location = (isStart) ? first : last;
                } else {
                    location = (isStart) ? last : first;
                }
            }
        }
        return location;
    }

    /**
     * Holds the view and the callback weakly, so a listener still on the view tree does not keep
     * them from being garbage-collected.
     */
    private static class MapViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final WeakReference<View> mapViewRef;
        private final WeakReference<MapLayoutListener> parentRef;

        private MapViewLayoutListener(View mapView, MapLayoutListener parent) {
            mapViewRef = new WeakReference<>(mapView);
            parentRef = new WeakReference<>(parent);
        }

        /**
         * Removes itself before calling back, so later layout passes, including any that the
         * callback causes, do not call onMapLayout again. If either reference has been cleared it
         * does nothing and stays registered. removeOnGlobalLayoutListener needs JELLY_BEAN;
         * earlier versions use the deprecated name.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {
            MapLayoutListener parent = parentRef.get();
            View mapView = mapViewRef.get();
            if (mapView != null && parent != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                parent.onMapLayout(mapView);
            }
        }
    }

    /**
     * centerX and centerY place the icon center as fractions of the canvas. fillRatio is the share
     * of the chosen canvas side the icon's longer side covers. overlay keeps the untinted
     * background under the tint.
     */
    private enum MarkerType {
        PIN(0.5f, 0.3f, 0.46f, true),
        SEARCH_PIN(0.5f, 0.3f, 0.3f, true),
        CIRCLE(0.5f,0.45f,0.5f, false),
        POINT(0.5f, 0.5f, 0.25f, true),
        BUBBLE_LARGE(0.5f, 0.4f, 0.7f, true),
        BUBBLE_SMALL(0.5f, 0.4f, 0.7f, true),
        DRAWABLE(0.5f, 0.5f, 0.5f, false),
        CENTER_FILL(0.5f, 0.5f, 1.0f, false)
        ;

        private final float centerX;
        private final float centerY;
        private final float fillRatio;
        private final boolean overlay;

        MarkerType(float centerX, float centerY, float fillRatio, boolean overlay) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.fillRatio = fillRatio;
            this.overlay = overlay;
        }

        /**
         * Only sets the icon's bounds; the caller draws. The icon keeps its aspect ratio: its
         * longer side gets fillRatio of the canvas side chosen, and square icons use the height.
         * For a 100x200 canvas, a 24x48 icon and PIN: the ratios are 0.5 and 1, side is 200, dx
         * 23, dy 46, the center (50, 60), and the bounds (27, 14, 73, 106).
         */
        public void apply(Canvas canvas, Drawable icon) {
            int centerX = (int) (canvas.getWidth() * this.centerX);
            int centerY = (int) (canvas.getHeight() * this.centerY);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            int intrinsicWidth = icon.getIntrinsicWidth();
            int intrinsicHeight = icon.getIntrinsicHeight();
            float ratioWidth = (intrinsicWidth > intrinsicHeight)? 1 : (float) intrinsicWidth / (float)intrinsicHeight;
            float ratioHeight = (intrinsicWidth < intrinsicHeight)? 1 : (float) intrinsicHeight / (float)intrinsicWidth;

            int side = (ratioWidth > ratioHeight)? width : height;
            // The int cast truncates the product before the integer halving, so odd sizes lose up
            // to a pixel while the bounds stay centered.
            int dx = (int) (side * fillRatio * ratioWidth) / 2;
            int dy = (int) (side * fillRatio * ratioHeight) / 2;

            icon.setBounds(centerX - dx, centerY - dy, centerX + dx, centerY + dy);
        }
    }

    /**
     * One layer for buildLayeredMarker: a drawable, its tint color (Color.TRANSPARENT for none)
     * and placement values read the same way as MarkerType's.
     */
    private static class MarkerLayer {
        private int drawableId;
        private int colorId;

        private float centerX;
        private float centerY;
        private float fillRatio;

        MarkerLayer(int drawableId, int colorId, float centerX, float centerY, float fillRatio) {
            this.drawableId = drawableId;
            this.colorId = colorId;
            this.centerX = centerX;
            this.centerY = centerY;
            this.fillRatio = fillRatio;
        }

        /**
         * Tints, sizes and places the drawable on the canvas by the same aspect-ratio rule as
         * MarkerType.apply, then shifts the center so that the bounds stay on the canvas.
         */
        Drawable buildDrawable(Context context, Canvas canvas) {
            Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId));
            if (colorId != Color.TRANSPARENT) DrawableCompat.setTint(drawable, colorId);

            int centerX = (int) (canvas.getWidth() * this.centerX);
            int centerY = (int) (canvas.getHeight() * this.centerY);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            float ratioWidth = (intrinsicWidth > intrinsicHeight)? 1 : (float) intrinsicWidth / (float)intrinsicHeight;
            float ratioHeight = (intrinsicWidth < intrinsicHeight)? 1 : (float) intrinsicHeight / (float)intrinsicWidth;

            int side = (ratioWidth > ratioHeight)? width : height;
            int dx = (int) (side * fillRatio * ratioWidth) / 2;
            int dy = (int) (side * fillRatio * ratioHeight) / 2;

            // keep the layer inside the canvas
            int x1 = centerX;
            // Example: on a 40-wide canvas with dx 15, a centerX of 0 moves to 15, giving
            // horizontal bounds 0 to 30.
            if (x1 - dx < 0) {
                x1 = dx;
            } else if (x1 + dx > width) {
                x1 = width - dx;
            }

            int y1 = centerY;
            if (y1 - dy < 0) {
                y1 = dy;
            } else if (y1 + dy > height) {
                y1 = height - dy;
            }

            drawable.setBounds(
                    x1 - dx, y1 - dy, x1 + dx, y1 + dy);

            return drawable;
        }
    }
}

package io.moj.mobile.android.motion.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Map;

public class BitmapUtils {

    private BitmapUtils() {
        // static utility class, not instantiable
    }

    /**
     * Recolors the image shown by the view: each pixel whose opaque color is a key of the map gets
     * the mapped color, keeping its own alpha. Views without a sized drawable are left as they are.
     */
    public static void applyColorMap(ImageView imageView, Map<Integer, Integer> colorMap) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            Integer mapped = colorMap.get(pixels[i] | 0xFF000000);
            if (mapped != null) {
                pixels[i] = (pixels[i] & 0xFF000000) | (mapped & 0x00FFFFFF);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        imageView.setImageBitmap(bitmap);
    }
}

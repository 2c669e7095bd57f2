/*
 * Loads the Tahoma typeface from the app's assets once, in the constructor, and hands out the
 * cached instance through getTypeface, keyed by the Font enum whose constants carry each asset
 * path.
 */
package io.moj.mobile.android.motion.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    private final Map<Font, Typeface> fontCache;

    public FontManager(Context context) {
        fontCache = new HashMap<Font, Typeface>();

        fontCache.put(Font.TAHOMA, Typeface.createFromAsset(context.getAssets(), Font.TAHOMA.getPath()));
    }

    public Typeface getTypeface(Font font) {
        // Returns null for any Font the constructor did not put in the cache.
        return fontCache.get(font);
    }

    public enum Font {
        TAHOMA("fonts/Tahoma.ttf");

        private String path;

        Font(String path) {
            this.path = path;
        }

        public String getPath() {
            return this.path;
        }
    }
}

package com.evrirex.musicplayernew.MusicPlayer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces from assets/fonts/NAME.ttf, loaded once and cached by name.
 */
public class FontUtils {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Null (the default typeface) when the font cannot be loaded.
     */
    public static Typeface getTypeface(Context context, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
                } catch (RuntimeException e) {
                    Log.e("FontUtils", "Could not load font " + name, e);
                }
                cache.put(name, typeface);
            }
            return cache.get(name);
        }
    }
}

package com.lge.fmradio.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads asset fonts once and keeps them, so every widget text view shares one Typeface per path.
 */
public class TypefaceUtil {
    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    private TypefaceUtil() {
    }

    public static synchronized Typeface get(Context context, String assetPath) {
        Typeface typeface = sCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            sCache.put(assetPath, typeface);
        }
        return typeface;
    }
}

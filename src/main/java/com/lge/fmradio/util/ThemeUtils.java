/*
 * Reads a colour attribute from the current theme and a boolean framework resource; each returns a
 * default when the context is null.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Looks the attribute up in the current theme and returns 0 when the context is null or the
     * attribute holds no colour.
     */
    public static int getColor(Context context, int id) {
        if (context != null) {
            int[] attrs = new int[] { id };
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            return ta.getColor(0, 0);
        }

        return 0;
    }

    /**
     * The boolean resource is looked up by a fixed numeric id.
     */
    public static boolean isAdditionalTheme(Context context) {
        if (context != null) {
            // Boolean resource from the platform framework package
            return context.getResources().getBoolean(33947667);
        }

        return false;
    }
}

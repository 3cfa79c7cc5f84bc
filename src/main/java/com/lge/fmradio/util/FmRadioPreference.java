/*
 * Keeps one boolean "active" flag in a private shared preferences file, written by
 * setActivePreferences and read by getActivePreferences.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference manager for RadioPlayer
 */

public class FmRadioPreference {
    private static final String T = "FmRadioPreference";
    private static final String FMRADIO_PREF = "fmradio_pref";

    public static void setActivePreferences(Context context, boolean isActive) {

        FMLog.i(T, "set Active Preference" );
        SharedPreferences.Editor pref = context.getSharedPreferences(FMRADIO_PREF, Context.MODE_PRIVATE).edit();
        pref.putBoolean("active", isActive);
        // commit writes synchronously, so a read right after this sees the new value.
        pref.commit();

    }

    public static boolean getActivePreferences(Context context) {
        // Returns false when the flag was never written.
        boolean isActive = context.getSharedPreferences(FMRADIO_PREF, Context.MODE_PRIVATE).getBoolean("active", false);
        FMLog.i(T, "get Active preference : " + isActive);
        return isActive;
    }

}

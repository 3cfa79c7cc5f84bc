/*
 * Picks a white or black theme at runtime from the text color the launcher reports for the
 * wallpaper. updateAdaptiveTheme reads that color as a hex string from the launcher's
 * sharingContents table through a content-resolver query. updateAdaptiveThemeForCoverHome instead
 * gets the color as an int by calling a method on the cover wallpaper provider. Each method stores
 * its choice in its own static field. A color matching opaque white or this app's w_theme_color
 * counts as white, and anything else counts as black. Both methods return false when an additional
 * system theme is applied, and they also return false when no color could be obtained.
 */
package com.lge.fmradio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lge.fmradio.R;

/** 
 * To select the applicable theme in runtime
 * according to the adaptive text color of the wallpaper.
 * */

public class AdaptiveTheme {
    public static final String TAG = "AdaptiveTheme";

    public static final int ADAPTIVETHEME_WHITE         = 0;
    public static final int ADAPTIVETHEME_BLACK         = 1;

    /**
     * Each holds ADAPTIVETHEME_WHITE or ADAPTIVETHEME_BLACK and starts at 0, which is white. Only
     * the update methods change them, and those methods return early without writing when no color
     * is found, so the fields keep the last decision.
     */
    public static int sAdaptiveTheme;
    public static int sAdaptiveThemeForCoverHome;

    private static final String METHOD_GET_ADAPTIVETEXT_COLOR = "getAdaptiveTextColor";

    private static final String URI_COVER_WALL_PAPER =
            "content://com.lge.secondlauncher.coverwallpaper";

    public static final String TABLE_NAME = "sharingContents";

    /** Use to recieve the background color in the LG Launcher. **/
    public static final String AUTHORITY = "com.lge.launcher3.settings".intern();
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + TABLE_NAME);

    public static final String _ID = "_id";

    public static final String TEXT_COMMON_COLOR = "adaptiveTextColor";

    /**
     * Queries the row with _id 0 and returns this column's value from the last row the cursor
     * yields. It returns null when the query gives no cursor, gives no rows, or throws before a
     * row is read. The cursor is closed in every case.
     */
    private static String getValueAtSharingContentTableInDatabase(final Context context,
            final String column) {
        Cursor c = null;
        String value = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] columns = new String[] {
                _ID, column
        };
        try {
            String selection = _ID + " = 0";
            c = contentResolver.query(CONTENT_URI, columns, selection, null, null);
            if (c == null) {
                return null;
            }
            final int columnIdx = c.getColumnIndex(column);
            while (c.moveToNext()) {
                value = c.getString(columnIdx);
            }
        } catch (Exception e) {
            FMLog.i(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return value;
    }

    /**
     * To update Adaptive Theme
     *
     * @param context
     * @return false if the color is unavailable or an additional theme is applied
     */

    public static boolean updateAdaptiveTheme(Context context) {
        String color = getValueAtSharingContentTableInDatabase(context, TEXT_COMMON_COLOR);
        if (color == null) {
            return false;
        }

        FMLog.i(TAG, "AdaptiveTheme - Color value = " + color);
        int fmRadioWhiteColor = context.getColor(R.color.w_theme_color);
        // Integer.toHexString gives lowercase hex without leading zeros, so an opaque color such
        // as 0xFFFAFAFA becomes fffafafa and can be compared directly with the provider's string.
        String fmRadioWhiteColor_ = Integer.toHexString(fmRadioWhiteColor);

        FMLog.i(TAG, "AdaptiveTheme - FmRadio white Color = " + fmRadioWhiteColor_);
        // These are exact, case-sensitive matches, so an uppercase value or one with a leading #
        // falls into the dark branch.
        if (color.compareTo("ffffffff") == 0 || color.compareTo(fmRadioWhiteColor_) == 0
                || color.compareTo("fffafafa") == 0 || color.compareTo("fffafafa") == 0) {
            // white wallpaper
            sAdaptiveTheme = ADAPTIVETHEME_WHITE;
            FMLog.i(TAG, "AdaptiveTheme - ADAPTIVETHEME_WHITE");
        } else {
            // dark wallpaper
            sAdaptiveTheme = ADAPTIVETHEME_BLACK;
            FMLog.i(TAG, "AdaptiveTheme - ADAPTIVETHEME_BLACK");
        }
        // The theme field is already set at this point, so it is updated even when false is
        // returned.
        return !isAdditionalTheme(context);
    }

    /**
     * Looks up the boolean resource config_theme_is_additional by name in the com.lge package. If
     * the resource is missing, getIdentifier yields 0 and getBoolean throws NotFoundException,
     * which is read as no additional theme.
     */
    public static boolean isAdditionalTheme(Context mContext) {
        boolean applied_additional_theme = false;
        int resourceId = mContext.getResources().getIdentifier(
                "config_theme_is_additional", "bool", "com.lge");
        try {
            applied_additional_theme = mContext.getResources().getBoolean(resourceId);
            FMLog.d(TAG, "applied_additional_theme : " + applied_additional_theme);
        } catch (Resources.NotFoundException e) {
            FMLog.d(TAG, "Resources.NotFoundException config_theme_is_additional");
            applied_additional_theme = false;
        }
        return applied_additional_theme;
    }

    public static boolean updateAdaptiveThemeForCoverHome(Context context) {
        // A null Bundle or any provider error lands in the catch block and returns false without
        // touching sAdaptiveThemeForCoverHome.
        final Uri URI_COVER_WALL_PAPER_THEME = Uri.parse(URI_COVER_WALL_PAPER);
        int adaptiveTextColor = 0;
        try {
            Bundle result = context.getContentResolver().call(URI_COVER_WALL_PAPER_THEME,
                    METHOD_GET_ADAPTIVETEXT_COLOR, null, null);
            adaptiveTextColor = result.getInt(METHOD_GET_ADAPTIVETEXT_COLOR);
        } catch (Exception e) {
            FMLog.d(TAG, "getAdaptiveColor Exception" + e.toString());
            return false;
        }
        // If the key is absent from the Bundle, getInt yields 0, whose hex string is 0, so the
        // wallpaper is treated as dark.
        String adaptiveColorValue = Integer.toHexString(adaptiveTextColor);
        FMLog.d(TAG, "CoverDisplay adaptiveColorValue = " + adaptiveColorValue);
        int fmRadioWhiteColor = context.getColor(R.color.w_theme_color);
        String fmRadioWhiteColor_ = Integer.toHexString(fmRadioWhiteColor);
        FMLog.i(TAG, "AdaptiveThemeForCoverHome - FmRadio white Color = " + fmRadioWhiteColor_);

        // Unlike the main-screen check, fffafafa does not count as white here.
        if (adaptiveColorValue.compareTo("ffffffff") == 0
                || adaptiveColorValue.compareTo(fmRadioWhiteColor_) == 0) {
            // white wallpaper
            FMLog.i(TAG, "AdaptiveThemeForCoverHome - ADAPTIVETHEME_WHITE");
            sAdaptiveThemeForCoverHome = ADAPTIVETHEME_WHITE;
        } else {
            // dark wallpaper
            FMLog.i(TAG, "AdaptiveThemeForCoverHome - ADAPTIVETHEME_BLACK");
            sAdaptiveThemeForCoverHome = ADAPTIVETHEME_BLACK;
        }
        return !isAdditionalTheme(context);
    }
}

/*
 * Checks a launcher content provider for an app listed in its favorites rows of one container, by
 * matching text inside each row's stored intent.
 */
package com.lge.fmradio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.net.URISyntaxException;

public class SettingCheckUtil {
    public static boolean isAppEnabledInGuestMode(Context context, String appString) {
        boolean ret = false;

        Cursor c = null;
        Uri uri = Uri.parse("content://" + "com.lge.launcher2.settings" + "/"
                + "favorites" + "?" + "notify" + "=true");
        ContentResolver cr = context.getContentResolver();

        try {
            // Rows are limited to container -103 and scanned until the first intent whose toString
            // contains appString; any intent text that includes the given string counts as a
            // match.
            c = cr.query(uri, null, "container=" + "-103", null, null);

            final int intentIndex = c.getColumnIndexOrThrow("intent");
            while (c.moveToNext()) {
                String intent_string = c.getString(intentIndex);
                Intent intent = null;
                try {
                    intent = Intent.parseUri(intent_string, 0);
                    if (intent.toString().contains(appString)) {
                        ret = true;
                        FMLog.d("T", appString + " is enabled");
                        break;
                    }
                } catch (URISyntaxException e) {
                    // Skip entries whose intent cannot be parsed
                }
            }
        } catch (Exception e) {
            // Any failure, including a null cursor or a missing intent column, is logged and
            // leaves the result false.
            FMLog.d("T", e.toString());
        } finally {
            // The cursor is closed on every path, including after the early break on a match.
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }
}

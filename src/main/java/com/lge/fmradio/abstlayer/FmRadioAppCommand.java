/*
 * Enumerates application commands that travel in Android Message objects by ordinal, and renders
 * such a message as a readable log string.
 */
package com.lge.fmradio.abstlayer;

import android.os.Message;

public enum FmRadioAppCommand {
    NO_OP, STATION_CHANGED, ALERT_DIALOG_DISMISS, FAVORITE_REGIST, FAVORITE_UNREGIST,
    SLEEP_TIMER, STATION_AREA_SET, APP_FG_BG_NOTIFY, TOAST_DISPLAY;

    /**
     * Maps an ordinal back to its constant; an ordinal outside 0..8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static FmRadioAppCommand getFmRadioAppCommand(final int ordinal) {
        return FmRadioAppCommand.values()[ordinal];
    }

    /**
     * Zero arg1 and arg2 and a missing cause are left out; with what=1, arg2=3, arg1=0 and no
     * cause the result is "Message: STATION_CHANGED/3".
     */
    public static String toStringFromMessage(final Message msg) {
        final FmRadioAppCommand fmRadioAppCommand = getFmRadioAppCommand(msg.what);
        final String cause = msg.getData().getString("cause");
        return "Message: " + fmRadioAppCommand
                + (msg.arg2 == 0 ? "" : "/" + msg.arg2)
                + (cause != null ? "/" + cause : "")
                + (msg.arg1 == 0 ? "" : "(" + msg.arg1 + ")");
    }
}

package com.lge.fmradio.util;

import android.os.Message;

import com.lge.internal.hardware.fmradio.FMRadioCommand;

import java.util.Locale;

public class Conveniences {

    /**
     * @return if ar/fa language is set.
     */
    public static boolean isR2LLanguage() {
        // Requires a language code of at least two characters, since substring throws otherwise.
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        return ("ar".equals(language) || "fa".equals(language));
    }

    /**
     * @return if iw/ku language is set.
     */
    public static boolean isEnglishDigitRTLLanguage() {
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        return ("iw".equals(language) || "ku".equals(language));
    }

    /**
     * This should be used when we assume that language settings are totally R2L or LTR.
     * For dialog, that is.
     *
     * @return if current language is R2L support.
     */
    public static boolean isR2LSupport() {
        // True for either right-to-left group, whether or not it uses English digits.
        return (isR2LLanguage() || isEnglishDigitRTLLanguage());
    }

    public static String toStringFromMessage(Message msg) {

        final FMRadioCommand fmCmd = FMRadioCommand.getFMRadioCommand(msg.what);
        final String cause = msg.getData().getString("cause");

        // Zero values of arg1 and arg2 and a null cause are left out. For example, arg2=3, cause
        // "x" and arg1=5 give "Message: <cmd>/3/x(5)".
        return "Message: " + fmCmd + (msg.arg2 != 0 ? "/" + msg.arg2 : "")
                + ((cause != null) ? "/" + cause : "") + (msg.arg1 != 0 ? "(" + msg.arg1 + ")" : "");
    }

}

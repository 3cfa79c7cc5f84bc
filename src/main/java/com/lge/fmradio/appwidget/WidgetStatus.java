/*
 * Lists widget power and recording states, convertible from an ordinal; an ordinal out of range
 * throws.
 */
package com.lge.fmradio.appwidget;

public enum WidgetStatus {
    POWER_OFF, POWER_PAUSE, POWER_ON, RECORDING,RECORDING_PAUSE, ON_SWITCHING, OFF_SWITCHING, FAIL;

    public static WidgetStatus getWidgetStatus(final int ord) {
        return WidgetStatus.values()[ord];
    }
}

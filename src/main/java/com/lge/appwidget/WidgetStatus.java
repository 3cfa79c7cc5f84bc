/*
 * Widget states; getWidgetStatus maps an int by ordinal, so constant order matters.
 */
package com.lge.appwidget;

public enum WidgetStatus {

    POWER_OFF,
    POWER_PAUSE,
    POWER_ON,
    RECORDING,
    RECORDING_PAUSE;

    public static WidgetStatus getWidgetStatus(int i) {
        return WidgetStatus.values()[i];
    }

}

package com.lge.hardware;

/*
 * Stand-in for the device framework's FM internal-antenna switch, for running the app on a host
 * (Robolectric). It is not the real one: there is no antenna here, so it does nothing.
 */
public class FmrIntenna {

    /**
     * No-op stand-in for switching the internal antenna (1 on, 0 off).
     */
    public static void setIntennaNative(int on) {
    }
}

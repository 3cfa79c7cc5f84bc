/*
 * Holds the name of the READ_DB custom permission as a constant.
 */
package com.lge.fmradio;

public final class Manifest {

    public static final class permission {
        public static final String READ_DB = "com.lge.fmradio"
                + ".permission.READ_DB";
    }
}

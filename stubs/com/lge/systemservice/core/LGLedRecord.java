package com.lge.systemservice.core;

/**
 * Stand-in for the device maker's LED pattern description, so the app runs on a host; not the
 * real one.
 */
public class LGLedRecord {
    public int priority;
    public int patternId;
    public int flags;
    public int whichLedPlay;
}

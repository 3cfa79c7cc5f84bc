package com.lge.fmradio.audio.impl;

import com.lge.fmradio.util.FMLog;

public class FmAudioManagerFactory {
    private static final String T = FmAudioManagerFactory.class.getSimpleName();

    /**
     * With isMockImpl true, the caller gets a MockAudioManager. It shows toasts for state changes
     * and inherits the real playback methods.
     */
    public static FmAudioManager createAudioManager(boolean isMockImpl) {
        if (isMockImpl) {
            FMLog.d(T, "Initializing MockAudioManager");
            return new MockAudioManager();
        } else {
            FMLog.d(T, "Initializing FmAudioManager");
            return new FmAudioManager();
        }
    }

    /**
     * Determines whether or not a volume change command is needed to set the
     * correct volume level for FM radio.
     *
     * @return Whether a volume change command is necessary to set the correct
     *         volume level for FM radio; always false here.
     */
    public static boolean isVolumeCommandRequired() {
        FMLog.d(T, "Volume command is required for 2X/X3");
        return false;
    }
}

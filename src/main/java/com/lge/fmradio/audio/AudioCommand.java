/*
 * Audio state events, which are sent to observers as ordinals, and the bounds of the radio volume.
 */
package com.lge.fmradio.audio;

public enum AudioCommand {

    ACTIVATED,
    DEACTIVATED,
    MUTED,
    UNMUTED,
    TIME_MACHINE_FILE_PLAY_STARTED,
    TIME_MACHINE_FILE_PLAY_STOPED
    ;

    /**
     * An ordinal outside 0 to 5 throws an array index exception.
     */
    public static AudioCommand getAudioCommand(int ordinal) {
        return AudioCommand.values()[ordinal];
    }

    public static final int VOLUME_MINIMUM = 0;

    public static final int VOLUME_MAXIMUM = 15;
}

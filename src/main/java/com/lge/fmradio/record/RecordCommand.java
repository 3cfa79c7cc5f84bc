/*
 * Lists record requests and their result events. Each constant's ordinal serves as its
 * Message.what code, so reordering or inserting constants changes every code.
 */
package com.lge.fmradio.record;

public enum RecordCommand {
    MUSIC_DETECT,
    RECORD_CANCEL,
    RECORD_SUCCESS,
    RECORD_START,
    RECORD_START_FINISHED,
    RECORD_START_FAIL,
    RECORD_RESUME,
    RECORD_RESUME_FINISHED,
    RECORD_RESUME_FAIL,
    RECORD_STOP,
    RECORD_STOP_FINISHED,
    RECORD_STOP_FAIL,
    RECORD_PAUSE,
    RECORD_PAUSE_FINISHED,
    RECORD_PAUSE_FAIL,
    TIME_MACHINE_START,
    TIME_MACHINE_START_FINISHED,
    TIME_MACHINE_START_FAIL,
    TIME_MACHINE_STOP,
    TIME_MACHINE_STOP_FINISHED,
    TIME_MACHINE_STOP_FAIL,
    RECORD_MODE_CHANGED;

    /**
     * Maps a Message.what back to its constant; a negative or too-large code throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RecordCommand getRecordCommand(int ordinal) {
        return values()[ordinal];
    }

    public interface RecordStatus {
        int NONE = 0;
        int NORMAL_RECORD = 1;
        int MUSIC_RECORD = 2;
        int TIME_MACHINE_RECORD = 3;
    }
}

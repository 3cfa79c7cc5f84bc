package com.lge.internal.hardware.fmradio;

import android.os.Message;

/*
 * Stand-in for the device framework's FM tuner command set, for running the app on a host
 * (Robolectric). It is not the real one: it holds only the constants and members the app uses.
 * Messages carry what = ordinal().
 */
public enum FMRadioCommand {
    // Commands sent to the tuner.
    RADIO_ON, RADIO_OFF, RADIO_PAUSE, RADIO_RESUME, RADIO_PAUSE_ANNOUNCE,
    TUNE, SEEK_FORWARD, SEEK_BACKWARD, SCAN, SCAN_STOP,
    SET_SPEAKER_MODE, SET_EARJACK_MODE, SET_MUTE, SET_UNMUTE, SET_VOLUME,
    RDS_ON, RDS_OFF, RSSI_REQUEST,

    // Passed to the pre-execute listeners before a command runs.
    RADIO_ON_REQUESTED, RADIO_OFF_REQUESTED, RADIO_PAUSE_REQUESTED,
    TUNE_REQUESTED, SEEK_REQUESTED, SCAN_REQUESTED,

    // Results sent back by the tuner.
    RADIO_ON_STARTED, RADIO_ON_FINISHED, RADIO_ON_FAIL, RADIO_ON_IGNORED,
    RADIO_OFF_STARTED, RADIO_OFF_FINISHED, RADIO_OFF_FAIL, RADIO_OFF_IGNORED,
    RADIO_PAUSE_STARTED, RADIO_PAUSE_FINISHED, RADIO_PAUSE_FAIL, RADIO_PAUSE_IGNORED,
    RADIO_PAUSE_ANNOUNCED,
    RADIO_RESUME_STARTED, RADIO_RESUME_FINISHED, RADIO_RESUME_FAIL, RADIO_RESUME_IGNORED,
    RADIO_RESUME_ANNOUNCED,
    TUNE_FINISHED, TUNE_IGNORED, TUNE_AFTER_SCAN_FINISHED,
    SEEK_FINISHED, SEEK_FAIL,
    SCAN_STARTED, SCAN_ONGOING, SCAN_FINISHED, SCAN_FAIL,
    SET_SPEAKER_MODE_FINISHED, SET_EARJACK_MODE_FINISHED,
    RDS_PS, RDS_RT, RDS_PT,
    TERMINATE_FINISHED;

    /**
     * Inverse of ordinal(); an out-of-range value throws.
     */
    public static FMRadioCommand getFMRadioCommand(int ordinal) {
        return values()[ordinal];
    }

    /**
     * Called with the command's X_REQUESTED constant (or the command itself when it has none)
     * and the command message before the tuner runs it. Returning false vetoes the command.
     */
    public interface OnPreExecuteListener {
        boolean onPreExecute(FMRadioCommand command, Message message);
    }
}

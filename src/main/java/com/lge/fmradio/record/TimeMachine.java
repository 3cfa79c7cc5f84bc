/*
 * Runs the time-machine buffer: start resets the file index and records into the first buffer file
 * through the Record API with this class's own listeners, and stop ends that recording and deletes
 * both buffer files. Playback of the buffer goes through FmAudio, with a completion listener that
 * continues playback. Observers get TIME_MACHINE_START_FINISHED or TIME_MACHINE_START_FAIL from
 * start, and TIME_MACHINE_STOP_FINISHED from stop or from playContinue. currentFileIndex is
 * static, so every instance shares one index, which cycles between the two entries of
 * TimeMachineInfo.FILE_NAME.
 */
package com.lge.fmradio.record;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.lge.fmradio.audio.FmAudio;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;

import java.util.Observable;

public class TimeMachine extends Observable {

    private static final String T = TimeMachine.class.getSimpleName();

    /**
     * Static, so it is shared by all instances; initMode puts it back at the first file.
     */
    private static int currentFileIndex = TimeMachineInfo.FIRST_FILE_INDEX;

    FmAudio mFmaudio = null;
    Record mFmrecord = null;

    /**
     * True after a start that succeeded, false after stop or a failed start.
     */
    boolean mIsEnable = false;

    MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playContinue();
        }
    };

    /**
     * Hitting the duration or size cap, or an unknown error, runs the full stop, so the buffer
     * files are deleted and observers hear stop finished.
     */
    MediaRecorder.OnInfoListener mediaInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {

            FMLog.v(T, "MediaRecorder onInfo. what=" + what + ". extra=" + extra);

            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    stop();
                    break;

                case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                default:
                    break;
            }
        }
    };

    MediaRecorder.OnErrorListener mediaErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder recorder, int what, int extra) {
            FMLog.v(T, "MediaRecorder error. what=" + what + ". extra=" + extra);
            if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                stop();
            }
        }
    };

    public TimeMachine(FmAudio fmaudio, Record fmrecord) {

        mFmaudio = fmaudio;
        mFmrecord = fmrecord;
    }

    public String getCurrentFilePath() {
        return TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[currentFileIndex];
    }

    public String getNextFilePath() {
        return TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[getNextFileIndex()];
    }

    public int getCurrentFileIndex() {
        return currentFileIndex;
    }

    public void setCurrentFileIndex(int index) {
        currentFileIndex = index;
    }

    /**
     * Wraps past the second index: 0 goes to 1, and 1 goes back to 0.
     */
    public void setNextFileIndex() {
        currentFileIndex++;
        if( currentFileIndex > TimeMachineInfo.SECOND_FILE_INDEX ) {
            currentFileIndex = TimeMachineInfo.FIRST_FILE_INDEX;
        }
    }

    /**
     * Same wrap as setNextFileIndex, without changing the shared index.
     */
    public int getNextFileIndex() {
        int nextFileIndex = currentFileIndex + 1;
        if( nextFileIndex > TimeMachineInfo.SECOND_FILE_INDEX ) {
            nextFileIndex = TimeMachineInfo.FIRST_FILE_INDEX;
        }
        return nextFileIndex;
    }

    public void initMode() {
        currentFileIndex = TimeMachineInfo.FIRST_FILE_INDEX;
    }

    /**
     * Creates both buffer files by their fixed names.
     */
    private void initFiles() {
        StorageUtil.createNewFile(TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[TimeMachineInfo.FIRST_FILE_INDEX]);
        StorageUtil.createNewFile(TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[TimeMachineInfo.SECOND_FILE_INDEX]);
    }

    public void releaseMode() {
        releaseFiles();
    }

    private void releaseFiles() {
        StorageUtil.deleteFile(TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[TimeMachineInfo.FIRST_FILE_INDEX]);
        StorageUtil.deleteFile(TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[TimeMachineInfo.SECOND_FILE_INDEX]);
    }

    /**
     * Reports the duration of the current file only, as measured by FmAudio.
     */
    public int getRecordedFilesDurationTime(FmAudio fmaudio) {
        return fmaudio.getRecordedFileDurationTime(getCurrentFilePath());
    }

    /**
     * Positions above RECORD_MAX_TIME are reduced by it once: 300000 ms starts the current file at
     * 60000 ms, while 200000 ms is used as is.
     */
    public boolean playStart(int startPosition) {
        if( startPosition > TimeMachineInfo.RECORD_MAX_TIME ) {
            return mFmaudio.playStartRecordedFile(getCurrentFilePath(), (startPosition-TimeMachineInfo.RECORD_MAX_TIME), mOnCompletionListener);
        } else {
            return mFmaudio.playStartRecordedFile(getCurrentFilePath(), startPosition, mOnCompletionListener);
        }
    }

    private void playContinue() {
        // Observers hear stop finished only when playContinueRecordedFile returns true.
        if (mFmaudio.playContinueRecordedFile()) {
            setChanged();
            notifyObservers(RecordCommand.TIME_MACHINE_STOP_FINISHED);
        }
    }

    public void playStop() {
        mFmaudio.playStopRecordedFile();
    }

    public void start() {
        FMLog.i(T, "start()");
        initMode();
        mIsEnable = mFmrecord.getRecordAPI().timeMachineStart(TimeMachineInfo.DIR_PATH + TimeMachineInfo.FILE_NAME[TimeMachineInfo.FIRST_FILE_INDEX], mediaInfoListener, mediaErrorListener);
        // setChanged must precede notifyObservers, or Observable skips the notification.
        setChanged();
        notifyObservers((mIsEnable ? RecordCommand.TIME_MACHINE_START_FINISHED: RecordCommand.TIME_MACHINE_START_FAIL));
    }

    public void stop() {
        FMLog.i(T, "stop");
        mFmrecord.getRecordAPI().timeMachineStop();
        mIsEnable = false;
        releaseMode();
        setChanged();
        notifyObservers(RecordCommand.TIME_MACHINE_STOP_FINISHED);
    }

    public boolean isEnable() {
        return mIsEnable;
    }

}

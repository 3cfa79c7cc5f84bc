/*
 * Turns record requests into RecordInterface calls chosen by music or normal mode and reports each
 * outcome as a RecordCommand event. RecordInterface reports through recordCallback: a detected
 * song sets MUSIC_DETECT, a finished song is renamed, scanned and counted, and a cancelled song's
 * file is deleted. mMusicDetectStatus holds the latest of these, and recordStop resets it to
 * RECORD_CANCEL. Scanned files get album and artist set to the frequency passed to recordStart,
 * and the stop toast depends on the mode and the song count.
 */
package com.lge.fmradio.record;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.lge.fmradio.R;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.io.File;

/**
 * Drives the record interface in normal or music mode. It reports results as RecordCommand events
 * through the notifier, which stays null until updateObserver is called.
 */
public class RecordAPI extends RecordUiUpdate {
    private static final String T = RecordAPI.class.getSimpleName();
    /**
     * Delay in milliseconds after a success before a RECORD_CANCEL event goes out;
     * mMusicDetectStatus itself stays RECORD_SUCCESS.
     */
    private static final int RECORD_STATUS_RESET_TIME = 3000;
    private Context mContext;

    private RecordInterface mRecordInterface;
    RecordCallback recordCallback;
    /**
     * Set only by a fresh recordStart and read when a scan completes, so a scan tags files with
     * whatever frequency is current then, or null before any start.
     */
    String mCurrentFreq = null;
    MultiDispatcher notifier = null;

    /**
     * Scans skip this path, and handleMusicPref deletes it when music mode is turned off.
     */
    private final String dummyFilePath = StorageUtil.INTERNAL_DIR_PATH + "/recordDummyFile";
    private int mRecordedSongsNumber = 0;
    RecordCommand mMusicDetectStatus = RecordCommand.RECORD_CANCEL;

    public RecordAPI(Context context) {
        mContext = context;
        recordCallback = new RecordCallback() {
            @Override
            public void recordSuccess() {
                FMLog.i(T, "recordSuccess");
                String recentFilePath = mRecordInterface.getRecentFilePath();
                if (recentFilePath != null) {
                    // Drops the first '.' in the whole path, so /r/.song.m4a becomes /r/song.m4a;
                    // a path with no '.' makes substring throw StringIndexOutOfBoundsException.
                    String targetPath = new StringBuilder(recentFilePath.substring(0, recentFilePath.indexOf('.')))
                        .append(recentFilePath.substring(recentFilePath.indexOf('.') + 1, recentFilePath.length()))
                        .toString();
                    StorageUtil.returnRecordedFile(recentFilePath, targetPath);
                    scanMediaDB(targetPath);
                }
                // Music recording restarts at once so that the next song is captured.
                if (mRecordInterface.isMusicRecording()) {
                    mRecordInterface.startMusicRecording();
                }
                addCountRecSongs();
                // This Handler binds to the calling thread's looper; three seconds later observers
                // get RECORD_CANCEL.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendEventMessage(RecordCommand.RECORD_CANCEL);
                    }
                }, RECORD_STATUS_RESET_TIME);
                mMusicDetectStatus = RecordCommand.RECORD_SUCCESS;
                sendEventMessage(mMusicDetectStatus);
            }

            @Override
            public void recordCancel() {
                FMLog.i(T, "recordCancel");
                if (mRecordInterface.isMusicRecording()) {
                    // The unfinished file is deleted before a new music recording begins.
                    StorageUtil.deleteFile(mRecordInterface.getRecentFilePath());
                    mRecordInterface.startMusicRecording();
                }
                mMusicDetectStatus = RecordCommand.RECORD_CANCEL;
                sendEventMessage(mMusicDetectStatus);
            }

            @Override
            public void musicDetected() {
                FMLog.i(T, "musicDetected");
                mMusicDetectStatus = RecordCommand.MUSIC_DETECT;
                sendEventMessage(mMusicDetectStatus);
            }
        };

        mRecordInterface = new RecordInterface(mContext, recordCallback);
    }

    public void sendEventMessage(RecordCommand command) {
        // Events sent before updateObserver are dropped.
        if (notifier != null) {
            notifier.sendEmptyMessage(command.ordinal());
        }
    }

    public RecordCommand getMusicDetectStatus() {
        return mMusicDetectStatus;
    }

    public void setMusicDetectStatus(RecordCommand status) {
        mMusicDetectStatus = status;
    }

    public void updateObserver(MultiDispatcher notifier) {
        this.notifier = notifier;
    }

    public boolean isRecordOn() {
        return mRecordInterface.isRecording();
    }

    // Time Machine
    public boolean isTimeMachineRecordOn() {
        return mRecordInterface.isTimeMachineRecording();
    }

    public synchronized void recordStart(String frequency) {
        FMLog.i(T, "recordStart");
        // Refused while a recording or a time machine recording is active. Listeners read
        // START_FAIL as nothing recording, so a recording that goes on is reported as started.
        if (isRecordOn() || isTimeMachineRecordOn()) {
            sendEventMessage(isRecordOn() ? RecordCommand.RECORD_START_FINISHED
                    : RecordCommand.RECORD_START_FAIL);
        } else {
            // Music mode starts detection and then music recording; normal mode records directly.
            if (isMusicRec()) {
                mRecordInterface.startDetectingMusic();
                mRecordInterface.startMusicRecording();
            } else {
                mRecordInterface.startNormalRecording();
            }

            // Success is judged by isRecordOn after the start call, not by any return value.
            sendEventMessage(isRecordOn() ? RecordCommand.RECORD_START_FINISHED
                    : RecordCommand.RECORD_START_FAIL);
            // Stored after the event is sent, and only on this path.
            mCurrentFreq = frequency;
        }
    }

    public synchronized void recordStop(int code) {
        FMLog.i(T, "recordStop");
        if (isRecordOn()) {
            if (isMusicRec()) {
                // Music mode stops music recording, resets the file count and then stops the
                // recorder.
                mRecordInterface.stopMusicRecording();
                StorageUtil.resetFileCount(mContext);
                mRecordInterface.stopRecording();
            } else {
                // The path is read before stopRecording, and the permanent path is scanned only if
                // a recent file existed.
                String recentFilePath = mRecordInterface.getRecentFilePath();
                mRecordInterface.stopRecording();
                if (recentFilePath != null) {
                    scanMediaDB(mRecordInterface.getPermanentFilePath());
                }
            }
            mMusicDetectStatus = RecordCommand.RECORD_CANCEL;
            sendEventMessage(RecordCommand.RECORD_STOP_FINISHED);
            // Code -1 stops silently; any other code, such as 0, shows the toast for the current
            // mode.
            if (code != -1) {
                recordToast();
            }
        } else {
            // With nothing recording, no toast is shown and mMusicDetectStatus is left unchanged.
            sendEventMessage(RecordCommand.RECORD_STOP_FAIL);
        }
    }

    public synchronized boolean recordPause() {
        FMLog.i(T, "recordPause");
        return mRecordInterface.pauseRecording();
    }

    public synchronized boolean recordResume() {
        FMLog.i(T, "recordResume");
        return mRecordInterface.resumeRecording();
    }

    public synchronized void recordReset() {
        FMLog.i(T, "recordReset");

        if (isMusicRec()) {
            mRecordInterface.resetTarsWriting();
        }
    }

    // Time Machine
    public boolean timeMachineStart(String path, MediaRecorder.OnInfoListener listener,
            MediaRecorder.OnErrorListener errorListener) {
        FMLog.i(T, "timeMachineStart()");
        return mRecordInterface.startTimeMachineRecording(path, listener, errorListener);
    }

    public void timeMachineStop() {
        FMLog.i(T, "timeMachineStop");
        // Uses the same stopRecording as a normal stop.
        mRecordInterface.stopRecording();
    }

    private void scanMediaDB(String filePath) {
        FMLog.i(T, "filepath = " + filePath + "dummFilePath = " + dummyFilePath);
        FMLog.i(T, "currentFrequency() = " + currentFrequency());
        // Null paths and the dummy file are never scanned.
        if (filePath != null && !filePath.equals(dummyFilePath)) {
            File file = new File(filePath);
            MediaScannerConnection.scanFile(mContext, new String[] { file.getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            FMLog.i(T, "onScanCompleted()");
                            // A failed scan reports no Uri, and there is nothing to tag.
                            if (uri == null) {
                                return;
                            }
                            ContentValues values = new ContentValues();
                            // The frequency is read when the scan completes, not when it is
                            // requested.
                            values.put("album", currentFrequency());
                            values.put("artist", currentFrequency());
                            mContext.getContentResolver().update(uri, values, null, null);
                        }
                    });
        }
    }

    private String currentFrequency() {
        return mCurrentFreq;
    }

    public int getCountRecSongs() {
        return mRecordedSongsNumber;
    }

    public void addCountRecSongs() {
        mRecordedSongsNumber++;
    }

    public void setCountRecSongs(int num) {
        mRecordedSongsNumber = num;
    }

    public void handleMusicPref() {
        FMLog.i(T, "handleMusicPref");
        // Turning music mode on starts detection only; turning it off stops any recording and
        // deletes the dummy file.
        if (isMusicRec()) {
            mRecordInterface.startDetectingMusic();
        } else {
            mRecordInterface.stopRecording();
            StorageUtil.deleteFile(this.dummyFilePath);
        }
    }

    public void recordToast() {
        if (isMusicRec()) {
            // After three saved songs, 3 is passed to the n-songs string; with none, the no-songs
            // text is shown.
            if (getCountRecSongs() == 0) {
                showToastBox(mContext.getString(R.string.record_no_songs_toast));
            } else {
                showToastBox(mContext.getString(R.string.record_n_songs_toast, getCountRecSongs()));
            }
        } else {
            showToastBox(mContext.getString(R.string.recorded_message));
        }
    }

    private void showToastBox(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}

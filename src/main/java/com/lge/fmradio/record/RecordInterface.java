/*
 * Drives FM radio recording through two recorders: a MediaRecorderEx for normal recordings and
 * time-machine buffering, and a MediaCodecRecorder for music detection, which writes to a dummy
 * file until startMusicRecording points it at a real file. Each start method builds its recorder
 * with prepareRecording or prepareMediaCodecRecording, then calls prepare and start, and sets
 * mRecordStatus only after both succeed. Any failure goes through exceptionHandle, which releases
 * both recorders and reports recordCancel to the RecordCallback. stopRecording releases whatever
 * is open and renames the finished file by dropping the first dot from its path.
 */
package com.lge.fmradio.record;

import android.content.Context;
import android.media.MediaRecorder;

import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.media.MediaRecorderEx;
import com.lge.music.collector.MediaCodecRecorder;

import java.io.IOException;

public class RecordInterface {

    private static final String T = RecordInterface.class.getSimpleName();
    private static final int ENCODING_RATE = 128000;
    private static final int SAMPLING_RATE = 48000;
    private static final int AUDIO_CHANNELS = 2;

    /**
     * Compared with the what code in the MediaCodecRecorder onInfo callback; a match forwards
     * extra to callBackMusicState.
     */
    public final int MEDIA_CODEC_RECORDER_TARS_STATE_INFO = 999;
    /**
     * Passed as the output format by startDetectingMusic.
     */
    public final int OUTPUTFORMAT_AAC_TARS = 99;
    /**
     * Initial output of the music-detection recorder; stopMusicRecording deletes it.
     */
    public final String dummyFilePath = StorageUtil.INTERNAL_DIR_PATH + "/recordDummyFile";
    public final int CMD_STOP_TARS_WRITING = 11;
    public final int CMD_RESET_TARS = 12;

    // 0: none, 1: normal recording, 2: detecting music, 3: time machine recording
    private int mRecordStatus = RecordCommand.RecordStatus.NONE;
    private Context mContext;
    /**
     * Shared by normal and time-machine recording; pause, resume and releaseRecording act on it,
     * and it is null whenever no such recording is open.
     */
    private MediaRecorderEx mRecorder = null;
    /**
     * Set only by startDetectingMusic; startMusicRecording, stopMusicRecording and
     * resetTarsWriting work on this instance until a release nulls it.
     */
    private MediaCodecRecorder mMediaCodecRecorder = null;

    protected RecordCallback mRecordCallback = null;
    private String mRecentFilePath = null;
    /**
     * Renamed path of the last file stopRecording handed back; it is not cleared afterwards, so it
     * outlives the recording.
     */
    private String permanentFilePath = null;

    /**
     * Installed only for normal recording. On a duration or size limit it closes the recorder but
     * leaves mRecordStatus and mRecentFilePath as they are, so a later stopRecording skips the
     * release and still renames the file.
     */
    MediaRecorder.OnInfoListener mediaInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {

            FMLog.v(T, "MediaRecorder onInfo. what=" + what + ". extra=" + extra);

            switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    releaseRecording();
                    break;

                case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                default:
                    break;
            }
        }
    };

    /**
     * Only the unknown error code leads to stop and rename; other codes are just logged.
     */
    MediaRecorder.OnErrorListener mediaErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder recorder, int what, int extra) {
            FMLog.v(T, "MediaRecorder error. what=" + what + ". extra=" + extra);
            if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                stopRecording();
            }
        }
    };

    /**
     * Listens to the music-detection recorder; onError lives in this same listener object, since
     * startDetectingMusic sets no separate error listener.
     */
    MediaCodecRecorder.OnInfoListener mediaCodecRecorderInfoListener = new MediaCodecRecorder.OnInfoListener() {
        public void onInfo(MediaCodecRecorder recorder, int what, int extra) {
            FMLog.v(T, "MediaCodecRecorder onInfo. what=" + what + ". extra=" + extra);

            if (what == MEDIA_CODEC_RECORDER_TARS_STATE_INFO) {
                callBackMusicState(extra);
            }
        }

        public void onError(MediaCodecRecorder recorder, int what, int extra) {
            FMLog.v(T, "MediaCodecRecorder error. what=" + what + ". extra=" + extra);
            if (what == 998) {
                stopRecording();
            }
        }
    };

    public RecordInterface(Context context, RecordCallback callback) {
        mRecordCallback = callback;
        mContext = context;
    }

    /**
     * Dispatches only while the status is normal or music recording, so callbacks arriving after
     * stopRecording or stopMusicRecording have reset the status are dropped. Extra values 1, 2 and
     * 3 map to musicDetected, recordSuccess and recordCancel; any other value is ignored.
     */
    protected void callBackMusicState(int state) {
        if (isRecording() && mRecordCallback != null) {
            switch (state) {
                case 1:
                    mRecordCallback.musicDetected();
                    break;

                case 2:
                    mRecordCallback.recordSuccess();
                    break;

                case 3:
                    mRecordCallback.recordCancel();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Records into a new file from StorageUtil.getNewFilePath with false, as MPEG-4 with a size
     * cap equal to the free storage at start. The status becomes NORMAL_RECORD only if prepare and
     * start both return; on failure exceptionHandle has already released the recorder and reported
     * recordCancel.
     */
    public void startNormalRecording() {
        FMLog.v(T, "startNomalRecording()");

        mRecorder = prepareRecording(MediaRecorder.OutputFormat.MPEG_4, false);
        if (mRecorder == null) {
            FMLog.v(T, "mRecorder is null");
            return;
        }

        mRecentFilePath = StorageUtil.getNewFilePath(mContext, false);
        mRecorder.setOutputFile(mRecentFilePath);
        mRecorder.setOnInfoListener(mediaInfoListener);
        mRecorder.setOnErrorListener(mediaErrorListener);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            exceptionHandle();
            FMLog.e(T, "startRecording IO error");
            return;
        } catch (RuntimeException e) {
            exceptionHandle();
            FMLog.e(T, "startRecording start error");
            return;
        }
        mRecordStatus = RecordCommand.RecordStatus.NORMAL_RECORD;
    }

    /**
     * Starts the MediaCodecRecorder writing to dummyFilePath, so detection runs before any user
     * file exists; startMusicRecording later switches the output. The status becomes MUSIC_RECORD
     * only on success.
     */
    public void startDetectingMusic() {
        FMLog.v(T, "startDetectingMusic()");

        mMediaCodecRecorder = prepareMediaCodecRecording(OUTPUTFORMAT_AAC_TARS, false);
        if (mMediaCodecRecorder == null) {
            FMLog.v(T, "mMediaCodecRecorder is null");
            return;
        }

        mMediaCodecRecorder.setOutputFile(dummyFilePath);
        mMediaCodecRecorder.setOnInfoListener(mediaCodecRecorderInfoListener);

        try {
            mMediaCodecRecorder.prepare();
            mMediaCodecRecorder.start();
        } catch (IOException e) {
            exceptionHandle();
            FMLog.e(T, "startDetectingMusic IO error");
            return;
        } catch (RuntimeException e) {
            exceptionHandle();
            FMLog.e(T, "startDetectingMusic start error");
            return;
        }
        mRecordStatus = RecordCommand.RecordStatus.MUSIC_RECORD;
    }

    /**
     * The caller owns the output path and the info and error listeners. Returns false on any
     * failure, after recordCancel has been reported.
     */
    public boolean startTimeMachineRecording(String filePath, MediaRecorder.OnInfoListener listener,
            MediaRecorder.OnErrorListener errorListener) {
        FMLog.v(T, "startTimeMachineRecording()");
        // ADTS AAC with a duration cap of RECORD_MAX_TIME instead of a storage-based size cap.
        // TIME_MACHINE_RECORD is not counted by isRecording, so callBackMusicState stays silent in
        // this mode.
        mRecorder = prepareRecording(MediaRecorder.OutputFormat.AAC_ADTS, true);
        if (mRecorder == null) {
            FMLog.v(T, "mRecorder is null");
            return false;
        }

        mRecorder.setOutputFile(filePath);
        mRecorder.setOnInfoListener(listener);
        mRecorder.setOnErrorListener(errorListener);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            exceptionHandle();
            FMLog.e(T, "startTimeMachineRecording IO error");
            return false;
        } catch (RuntimeException e) {
            exceptionHandle();
            FMLog.e(T, "startTimeMachineRecording start error");
            return false;
        }
        mRecordStatus = RecordCommand.RecordStatus.TIME_MACHINE_RECORD;

        return true;
    }

    /**
     * Returns a configured but unprepared recorder, or null. A failure while setting the limit
     * releases the new recorder without reporting anything, while a failure in the audio settings
     * also runs exceptionHandle, which releases whatever recorders the fields still hold and
     * reports recordCancel.
     */
    private MediaRecorderEx prepareRecording(int format, boolean isTimeMachine) {
        FMLog.v(T, "prepareRecording()");
        MediaRecorderEx mediaRecorderEx = new MediaRecorderEx();
        if (mediaRecorderEx == null) {
            FMLog.v(T, "mRecorder is null");
            return null;
        }

        try {
            if(isTimeMachine) {
                mediaRecorderEx.setMaxDuration(TimeMachineInfo.RECORD_MAX_TIME);
            } else {
                mediaRecorderEx.setMaxFileSize(StorageUtil.getAvailableStorageMemory(mContext));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mediaRecorderEx.release();
            return null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            mediaRecorderEx.release();
            return null;
        }

        try {
            // Audio source comes before output format, and format before encoder, as MediaRecorder
            // requires for these setters.
            mediaRecorderEx.setAudioSource(1998);
            mediaRecorderEx.setOutputFormat(format);
            mediaRecorderEx.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC stereo at 48000 Hz and 128000 bit/s, the same for every mode.
            mediaRecorderEx.setAudioSamplingRate(SAMPLING_RATE);
            mediaRecorderEx.setAudioEncodingBitRate(ENCODING_RATE);
            mediaRecorderEx.setAudioChannels(AUDIO_CHANNELS);
            return mediaRecorderEx;
        } catch (RuntimeException e) {
            mediaRecorderEx.release();
            exceptionHandle();
            FMLog.e(T, "prepareRecording() setting error");
            return null;
        }
    }

    /**
     * Mirrors prepareRecording for the MediaCodecRecorder; its one caller, startDetectingMusic,
     * passes false, so the size-cap branch is the one taken.
     */
    private MediaCodecRecorder prepareMediaCodecRecording(int format, boolean isTimeMachine) {
        FMLog.v(T, "prepareMediaCodecRecording()");
        MediaCodecRecorder mediaCodecRecorder = new MediaCodecRecorder();
        if (mediaCodecRecorder == null) {
            FMLog.v(T, "mMediaCodecRecorder is null");
            return null;
        }

        try {
            if(isTimeMachine) {
                mediaCodecRecorder.setMaxDuration(TimeMachineInfo.RECORD_MAX_TIME);
            } else {
                mediaCodecRecorder.setMaxFileSize(StorageUtil.getAvailableStorageMemory(mContext));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mediaCodecRecorder.release();
            return null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            mediaCodecRecorder.release();
            return null;
        }

        try {
            mediaCodecRecorder.setAudioSource(1998);
            mediaCodecRecorder.setOutputFormat(format);
            mediaCodecRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaCodecRecorder.setAudioSamplingRate(SAMPLING_RATE);
            mediaCodecRecorder.setAudioEncodingBitRate(ENCODING_RATE);
            mediaCodecRecorder.setAudioChannels(AUDIO_CHANNELS);
            return mediaCodecRecorder;
        } catch (RuntimeException e) {
            mediaCodecRecorder.release();
            exceptionHandle();
            FMLog.e(T, "prepareRecording() setting error");
            return null;
        }
    }

    /**
     * Switches the running detection recorder from the dummy file to a new user file, passing the
     * free storage as its size cap, and returns at once if detection was never started.
     * mRecentFilePath is set before the switch, so stopRecording renames this file later; any
     * exception from the switch goes to exceptionHandle, which tears down both recorders and
     * reports recordCancel.
     */
    public void startMusicRecording() {
        FMLog.v(T, "setNextOutputFile");
        if (mMediaCodecRecorder == null) {
            return;
        }
        mRecentFilePath = StorageUtil.getNewFilePath(mContext, true);
        try {
            mMediaCodecRecorder.TarsSetOutputFile(mRecentFilePath, StorageUtil
                .getAvailableStorageMemory(mContext));
        } catch (IllegalStateException e) {
            exceptionHandle();
            FMLog.e(T, "startMusicRecording state error");
            return;
        } catch (IOException e) {
            exceptionHandle();
            FMLog.e(T, "startMusicRecording io error");
            return;
        } catch (IllegalArgumentException e) {
            exceptionHandle();
            FMLog.e(T, "startMusicRecording io error");
            return;
        }
    }

    /**
     * Requires mMediaCodecRecorder to be set. Both files are deleted first, and the path dropped
     * so stopRecording moves nothing; the recorder is kept, and the status drops to 0.
     */
    public void stopMusicRecording() {
        FMLog.v(T, "stopTarsWriting");
        StorageUtil.deleteFile(mRecentFilePath);
        mRecentFilePath = null;
        StorageUtil.deleteFile(dummyFilePath);
        mMediaCodecRecorder.stopTarsWriting();
        mRecordStatus = RecordCommand.RecordStatus.NONE;
    }

    /**
     * No-op without a detection recorder.
     */
    public void resetTarsWriting() {
        FMLog.v(T, "resetTarsWriting");
        if (mMediaCodecRecorder == null) {
            return;
        }
        mMediaCodecRecorder.resetTarsWriting();
    }

    /**
     * Acts only on mRecorder, so it covers normal and time-machine recording but not music
     * detection; any exception yields false, and mRecordStatus is never changed here.
     */
    public boolean pauseRecording() {
        FMLog.v(T, "pauseRecording");
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.pause();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same contract as pauseRecording: false when there is no recorder or resume throws.
     */
    public boolean resumeRecording() {
        FMLog.v(T, "resumeRecording");
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.resume();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void stopRecording() {
        FMLog.v(T, "stopRecording()");

        // Status is cleared first, so MediaCodecRecorder info callbacks delivered during or after
        // the release below no longer reach the RecordCallback.
        mRecordStatus = RecordCommand.RecordStatus.NONE;

        releaseRecording();
        releaseMediaCodecRecording();

        if (mRecentFilePath != null) {
            // The kept name drops the first dot in the path and keeps the rest, e.g. rec/.a.m4a
            // becomes rec/a.m4a; returnRecordedFile receives the old and new paths, and the recent
            // path is then cleared so a second stop moves nothing.
            permanentFilePath = mRecentFilePath.substring(0, mRecentFilePath.indexOf('.'))
                    + mRecentFilePath.substring(mRecentFilePath.indexOf('.') + 1,
                            mRecentFilePath.length());
            StorageUtil.returnRecordedFile(mRecentFilePath, permanentFilePath);
            mRecentFilePath = null;
        }
    }

    /**
     * Releases only mRecorder and leaves mRecordStatus at TIME_MACHINE_RECORD, so
     * isTimeMachineRecording keeps returning true afterwards.
     */
    public void stopTimeMachineRecording() {
        releaseRecording();
    }

    /**
     * Order is stop, reset, release. A stop that throws (as right after start) still leads to
     * reset and release.
     */
    private void releaseRecording() {
        if (mRecorder == null)
            return;

        try {
            mRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Same stop, reset, release order as releaseRecording, applied to the detection recorder.
     */
    private void releaseMediaCodecRecording() {
        if (mMediaCodecRecorder == null)
            return;

        try {
            mMediaCodecRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMediaCodecRecorder.reset();
        mMediaCodecRecorder.release();
        mMediaCodecRecorder = null;
    }

    /**
     * Counts normal recording and music detection only; time-machine recording is reported by
     * isTimeMachineRecording alone.
     */
    synchronized public boolean isRecording() {
        return isNormalRecording() || isMusicRecording();
    }

    synchronized public boolean isNormalRecording() {
        return mRecordStatus == RecordCommand.RecordStatus.NORMAL_RECORD;
    }

    synchronized public boolean isMusicRecording() {
        return mRecordStatus == RecordCommand.RecordStatus.MUSIC_RECORD;
    }

    synchronized public boolean isTimeMachineRecording() {
        return mRecordStatus == RecordCommand.RecordStatus.TIME_MACHINE_RECORD;
    }

    /**
     * Null before any recording, after stopRecording and after stopMusicRecording.
     */
    public String getRecentFilePath() {
        return mRecentFilePath;
    }

    public String getPermanentFilePath() {
        return permanentFilePath;
    }

    /**
     * Resets and releases without calling stop, nulls both fields so later releases skip them, and
     * reports recordCancel; mRecordStatus is not touched here, which is why the start methods set
     * it only after success.
     */
    protected void exceptionHandle() {
        FMLog.v(T, "Occur Exception in Media Recorder");
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        if (mMediaCodecRecorder != null) {
            mMediaCodecRecorder.reset();
            mMediaCodecRecorder.release();
            mMediaCodecRecorder = null;
        }

        mRecordCallback.recordCancel();
    }

}

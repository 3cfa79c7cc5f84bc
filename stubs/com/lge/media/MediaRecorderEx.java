package com.lge.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device maker's extended media recorder, so the app runs on a host; not the
 * real one. There is no FM audio here: between start and stop it writes silence of its own
 * making to the output file, as AAC frames with ADTS headers whatever output format was asked
 * for, about once a second. It keeps the duration and file size limits and reports reaching them
 * through the info listener, as MediaRecorder does. The audio source, format, encoder and bit
 * rate are accepted and not used.
 */
public class MediaRecorderEx extends MediaRecorder {
    private static final String TAG = "MediaRecorderEx";

    private static final int TICK_MS = 1000;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int ADTS_HEADER_SIZE = 7;
    /** ADTS sampling frequency index is the position in this table. */
    private static final int[] SAMPLING_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };
    /** One silent raw data block: a single channel element with no spectral data, then END. */
    private static final byte[] SILENT_MONO = {0x00, 0x00, 0x00, 0x07};
    /** One silent raw data block: a channel pair element with no spectral data, then END. */
    private static final byte[] SILENT_STEREO = {0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0E};

    private static final int STATE_INITIAL = 0;
    private static final int STATE_PREPARED = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSED = 3;
    /** Writing ended by a limit or a write error; only stop, reset and release remain. */
    private static final int STATE_ENDED = 4;
    private static final int STATE_RELEASED = 5;

    private final Handler mHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            writeElapsed();
            if (mState == STATE_RECORDING) {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    private int mState = STATE_INITIAL;
    private String mPath;
    private int mSamplingRate = 8000;
    private int mChannels = 1;
    private int mMaxDurationMs;
    private long mMaxFileSize;
    private OnInfoListener mInfoListener;
    private boolean mFailStop;

    private FileOutputStream mOut;
    private byte[] mFrame;
    private long mRecordedMs;
    private long mLastTickMs;
    private long mFramesWritten;
    private long mBytesWritten;

    public MediaRecorderEx() {
        super();
    }

    @Override
    public void setAudioSource(int audioSource) {
        checkState(STATE_INITIAL, "setAudioSource");
    }

    @Override
    public void setOutputFormat(int outputFormat) {
        checkState(STATE_INITIAL, "setOutputFormat");
    }

    @Override
    public void setAudioEncoder(int audioEncoder) {
        checkState(STATE_INITIAL, "setAudioEncoder");
    }

    @Override
    public void setAudioEncodingBitRate(int bitRate) {
        if (bitRate <= 0) {
            throw new IllegalArgumentException("Audio encoding bit rate is not positive");
        }
    }

    @Override
    public void setAudioSamplingRate(int samplingRate) {
        if (samplingIndex(samplingRate) < 0) {
            throw new IllegalArgumentException("Unsupported audio sampling rate " + samplingRate);
        }
        mSamplingRate = samplingRate;
    }

    @Override
    public void setAudioChannels(int numChannels) {
        if (numChannels != 1 && numChannels != 2) {
            throw new IllegalArgumentException("Unsupported number of audio channels " + numChannels);
        }
        mChannels = numChannels;
    }

    /** Zero or negative means no limit. */
    @Override
    public void setMaxDuration(int maxDurationMs) {
        mMaxDurationMs = maxDurationMs;
    }

    /** Zero or negative means no limit. */
    @Override
    public void setMaxFileSize(long maxFileSize) {
        mMaxFileSize = maxFileSize;
    }

    @Override
    public void setOutputFile(String path) {
        checkState(STATE_INITIAL, "setOutputFile");
        mPath = path;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    /** Opens (and empties) the output file. */
    @Override
    public void prepare() throws IOException {
        checkState(STATE_INITIAL, "prepare");
        if (mPath == null) {
            throw new IllegalStateException("No output file set");
        }
        mOut = new FileOutputStream(mPath);
        mFrame = buildFrame();
        mState = STATE_PREPARED;
    }

    @Override
    public void start() {
        checkState(STATE_PREPARED, "start");
        mRecordedMs = 0;
        mFramesWritten = 0;
        mBytesWritten = 0;
        mLastTickMs = SystemClock.uptimeMillis();
        mState = STATE_RECORDING;
        mHandler.postDelayed(mTick, TICK_MS);
    }

    @Override
    public void pause() {
        checkState(STATE_RECORDING, "pause");
        writeElapsed();
        mHandler.removeCallbacks(mTick);
        if (mState == STATE_RECORDING) {
            mState = STATE_PAUSED;
        }
    }

    @Override
    public void resume() {
        checkState(STATE_PAUSED, "resume");
        mLastTickMs = SystemClock.uptimeMillis();
        mState = STATE_RECORDING;
        mHandler.postDelayed(mTick, TICK_MS);
    }

    /** Makes the next stop throw, as the device's does when stopped with nothing recorded. */
    public void failNextStop() {
        mFailStop = true;
    }

    @Override
    public void stop() {
        if (mFailStop) {
            mFailStop = false;
            throw new RuntimeException("stop failed");
        }
        if (mState != STATE_RECORDING && mState != STATE_PAUSED && mState != STATE_ENDED) {
            throw new IllegalStateException("stop called in state " + mState);
        }
        if (mState == STATE_RECORDING) {
            writeElapsed();
        }
        closeOutput();
        mState = STATE_INITIAL;
    }

    @Override
    public void reset() {
        closeOutput();
        mPath = null;
        mSamplingRate = 8000;
        mChannels = 1;
        mMaxDurationMs = 0;
        mMaxFileSize = 0;
        mInfoListener = null;
        mState = STATE_INITIAL;
    }

    @Override
    public void release() {
        closeOutput();
        mInfoListener = null;
        mState = STATE_RELEASED;
    }

    private void checkState(int expected, String call) {
        if (mState != expected) {
            throw new IllegalStateException(call + " called in state " + mState);
        }
    }

    /** Appends the silent frames for the time recorded since the last tick, within the limits. */
    private void writeElapsed() {
        long now = SystemClock.uptimeMillis();
        mRecordedMs += now - mLastTickMs;
        mLastTickMs = now;

        int reached = 0;
        long recordedMs = mRecordedMs;
        if (mMaxDurationMs > 0 && recordedMs >= mMaxDurationMs) {
            recordedMs = mMaxDurationMs;
            reached = MEDIA_RECORDER_INFO_MAX_DURATION_REACHED;
        }
        long frames = recordedMs * mSamplingRate / 1000 / SAMPLES_PER_FRAME - mFramesWritten;
        if (mMaxFileSize > 0 && mBytesWritten + frames * mFrame.length >= mMaxFileSize) {
            frames = (mMaxFileSize - mBytesWritten) / mFrame.length;
            reached = MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED;
        }
        try {
            for (long i = 0; i < frames; i++) {
                mOut.write(mFrame);
            }
            mOut.flush();
        } catch (IOException e) {
            Log.e(TAG, "writing " + mPath + " failed", e);
            endWriting();
            return;
        }
        mFramesWritten += frames;
        mBytesWritten += frames * mFrame.length;

        if (reached != 0) {
            endWriting();
            postInfo(reached);
        }
    }

    /** Like MediaRecorder, events reach the listener later, on the looper. */
    private void postInfo(final int what) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInfoListener != null) {
                    mInfoListener.onInfo(MediaRecorderEx.this, what, 0);
                }
            }
        });
    }

    private void endWriting() {
        closeOutput();
        mState = STATE_ENDED;
    }

    /** Also drops the events not yet delivered, so none arrive after stop, reset or release. */
    private void closeOutput() {
        mHandler.removeCallbacksAndMessages(null);
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException e) {
                Log.e(TAG, "closing " + mPath + " failed", e);
            }
            mOut = null;
        }
    }

    /** One ADTS frame (MPEG-4 AAC LC, no CRC) holding 1024 samples of silence. */
    private byte[] buildFrame() {
        byte[] block = mChannels == 2 ? SILENT_STEREO : SILENT_MONO;
        int length = ADTS_HEADER_SIZE + block.length;
        int profile = 1; // AAC LC, object type 2 minus one
        int rateIndex = samplingIndex(mSamplingRate);
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1; // sync, MPEG-4, layer 0, no CRC
        frame[2] = (byte) ((profile << 6) | (rateIndex << 2) | (mChannels >> 2));
        frame[3] = (byte) (((mChannels & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F); // buffer fullness 0x7FF: variable rate
        frame[6] = (byte) 0xFC;
        System.arraycopy(block, 0, frame, ADTS_HEADER_SIZE, block.length);
        return frame;
    }

    private static int samplingIndex(int samplingRate) {
        for (int i = 0; i < SAMPLING_RATES.length; i++) {
            if (SAMPLING_RATES[i] == samplingRate) {
                return i;
            }
        }
        return -1;
    }
}

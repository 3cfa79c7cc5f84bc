package com.lge.music.collector;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.lge.media.MediaRecorderEx;

import java.io.IOException;

/**
 * Stand-in for the device maker's music-collecting recorder, so the app runs on a host; not the
 * real one. Its output is what a MediaRecorderEx writes (silence of its own making, no FM audio
 * exists here): first to the file set by setOutputFile, then to the file given to
 * TarsSetOutputFile. Telling songs apart is the device's work: here the music events (info 999
 * with extra 1 detected, 2 song saved, 3 cancelled; error 998) come only from fireInfo and
 * fireError. The audio source, format, encoder and bit rate are accepted and not used.
 */
public class MediaCodecRecorder {

    public interface OnInfoListener {
        void onInfo(MediaCodecRecorder recorder, int what, int extra);

        void onError(MediaCodecRecorder recorder, int what, int extra);
    }

    private final Handler mHandler = new Handler(
            Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    private OnInfoListener mListener;
    private String mPath;
    private int mSamplingRate = 8000;
    private int mChannels = 1;
    private int mMaxDurationMs;
    private long mMaxFileSize;
    private boolean mPrepared;
    private boolean mStarted;

    /** Writes the current output; null while nothing is written. */
    private MediaRecorderEx mWriter;
    private String mWriterPath;
    private long mWriterMaxFileSize;

    private final MediaRecorder.OnInfoListener mWriterInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder recorder, int what, int extra) {
            if (recorder == mWriter && mListener != null) {
                mListener.onInfo(MediaCodecRecorder.this, what, extra);
            }
        }
    };

    public MediaCodecRecorder() {
    }

    public void setAudioSource(int audioSource) {
    }

    public void setOutputFormat(int outputFormat) {
    }

    public void setAudioEncoder(int audioEncoder) {
    }

    public void setAudioEncodingBitRate(int bitRate) {
    }

    public void setAudioSamplingRate(int samplingRate) {
        mSamplingRate = samplingRate;
    }

    public void setAudioChannels(int numChannels) {
        mChannels = numChannels;
    }

    public void setMaxDuration(int maxDurationMs) {
        mMaxDurationMs = maxDurationMs;
    }

    public void setMaxFileSize(long maxFileSize) {
        mMaxFileSize = maxFileSize;
    }

    public void setOutputFile(String path) {
        mPath = path;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mListener = listener;
    }

    /** Opens (and empties) the output file. */
    public void prepare() throws IOException {
        if (mPrepared || mStarted) {
            throw new IllegalStateException("prepare called twice");
        }
        if (mPath == null) {
            throw new IllegalStateException("No output file set");
        }
        mWriter = newWriter(mPath, mMaxFileSize, mMaxDurationMs);
        mPrepared = true;
    }

    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("start called before prepare");
        }
        mWriter.start();
        mPrepared = false;
        mStarted = true;
    }

    /** Ends the current output file and goes on writing into path, capped at maxFileSize. */
    public void TarsSetOutputFile(String path, long maxFileSize) throws IOException {
        if (!mStarted) {
            throw new IllegalStateException("TarsSetOutputFile called while not recording");
        }
        if (path == null) {
            throw new IllegalArgumentException("No output file");
        }
        stopWriter();
        mWriter = newWriter(path, maxFileSize, 0);
        mWriter.start();
    }

    /** Ends the current output file; nothing is written until the next TarsSetOutputFile. */
    public void stopTarsWriting() {
        stopWriter();
    }

    /** Empties the current output file and writes it again from the start. */
    public void resetTarsWriting() {
        if (mWriter == null) {
            return;
        }
        String path = mWriterPath;
        long maxFileSize = mWriterMaxFileSize;
        stopWriter();
        try {
            mWriter = newWriter(path, maxFileSize, 0);
            mWriter.start();
        } catch (IOException e) {
            fireError(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        }
    }

    public void stop() {
        if (!mStarted) {
            throw new IllegalStateException("stop called while not recording");
        }
        stopWriter();
        mStarted = false;
    }

    public void reset() {
        stopWriter();
        mListener = null;
        mPath = null;
        mSamplingRate = 8000;
        mChannels = 1;
        mMaxDurationMs = 0;
        mMaxFileSize = 0;
        mPrepared = false;
        mStarted = false;
    }

    public void release() {
        reset();
    }

    /**
     * The device's role: it reports music states (info 999 with extra 1 detected, 2 song saved,
     * 3 cancelled). Here the host or a test calls this; the event reaches the listener on the
     * looper this recorder was made on.
     */
    public void fireInfo(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onInfo(MediaCodecRecorder.this, what, extra);
                }
            }
        });
    }

    /**
     * The device's role: it reports its failures (998). Here the host or a test calls this; the
     * event reaches the listener on the looper this recorder was made on.
     */
    public void fireError(final int what, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(MediaCodecRecorder.this, what, extra);
                }
            }
        });
    }

    private MediaRecorderEx newWriter(String path, long maxFileSize, int maxDurationMs)
            throws IOException {
        MediaRecorderEx writer = new MediaRecorderEx();
        writer.setAudioSamplingRate(mSamplingRate);
        writer.setAudioChannels(mChannels);
        writer.setMaxFileSize(maxFileSize);
        writer.setMaxDuration(maxDurationMs);
        writer.setOutputFile(path);
        writer.setOnInfoListener(mWriterInfoListener);
        try {
            writer.prepare();
        } catch (IOException e) {
            writer.release();
            throw e;
        }
        mWriterPath = path;
        mWriterMaxFileSize = maxFileSize;
        return writer;
    }

    private void stopWriter() {
        if (mWriter == null) {
            return;
        }
        MediaRecorderEx writer = mWriter;
        mWriter = null;
        try {
            writer.stop();
        } catch (IllegalStateException e) {
            // not started yet: nothing was written
        }
        writer.release();
    }
}

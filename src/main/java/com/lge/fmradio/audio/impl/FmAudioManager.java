/*
 * Keeps the wanted FM audio state (active, speaker) and plays recorded files through one shared
 * MediaPlayer. activate and deactivate set a field and also save the flag through
 * FmRadioPreference, while isActive and isSpeakerphoneOn read only the fields; isMute asks the
 * system AudioManager about the music stream. playRecordedFile and getRecordedFileDurationTime
 * each release the current player and build a new one, so calling either stops any playback in
 * progress. playContinueRecordedFile reuses that player with the remembered path, and
 * releasePlayRecordedFile stops it and clears everything remembered.
 */
package com.lge.fmradio.audio.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.FmRadioPreference;

import java.io.FileInputStream;
import java.io.IOException;

public class FmAudioManager {
    private static final String T = FmAudioManager.class.getSimpleName();
    private MediaPlayer mMediaPlayer = null;
    private OnCompletionListener mOnCompletionListener = null;

    /**
     * Set by playFile to the duration in milliseconds of the last file it prepared, reset to 0 by
     * releasePlayRecordedFile; playContinueRecordedFile uses it as its seek position.
     */
    private int mPrevDurationTime = 0;
    /**
     * Null means nothing can be continued: it is null before the first playRecordedFile and after
     * releasePlayRecordedFile.
     */
    private String mPrevPlayFilePath = null;

    /**
     * These flags live only in memory; setSpeakerphoneOn records the wish and changes no system
     * audio routing.
     */
    private boolean mShouldBeActive = false;
    private boolean mShouldTurnSpeakerOn = false;

    public AudioManager getAudioManager(final Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void activate(final Context context) {
        FMLog.i(T, "activate()");
        mShouldBeActive = true;
        FmRadioPreference.setActivePreferences(context, true);
    }

    public void deactivate(final Context context) {
        FMLog.i(T, "deactivate()");
        mShouldBeActive = false;
        FmRadioPreference.setActivePreferences(context, false);
    }

    /**
     * The context is ignored and the field is returned, not the saved preference, so a new
     * instance reports false even when the preference was left true.
     */
    public boolean isActive(Context context) {
        return mShouldBeActive;
    }

    public void setSpeakerphoneOn(final Context context, boolean speakerOn) {
        FMLog.i(T, "setSpeakerOnForMedia(" + speakerOn + ")");
        mShouldTurnSpeakerOn = speakerOn;
    }

    public boolean isSpeakerphoneOn(final Context context) {
        return mShouldTurnSpeakerOn;
    }

    public boolean isMute(Context context) {
        AudioManager am = getAudioManager(context);
        return am.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    /**
     * Releases any earlier player before building a new one, so only one recording plays at a
     * time. seekTime is in seconds: seekTime 5 seeks to 5000 ms.
     */
    public boolean playRecordedFile(final String recordedFile, final int seekTime, final OnCompletionListener listener) {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();

        mPrevPlayFilePath = recordedFile;

        mOnCompletionListener = listener;
        // Converts seconds to milliseconds in int arithmetic, so seekTime 5 becomes 5000; values
        // above about 2147483 seconds overflow.
        return playFile(recordedFile, seekTime * 1000);
    }

    /**
     * Works only after a playRecordedFile that has not since been released; reset returns the
     * player to the idle state, which lets playFile set a new data source on it.
     */
    public boolean playContinueRecordedFile() {
        if(mMediaPlayer != null && mPrevPlayFilePath != null) {
            mMediaPlayer.reset();
            return playFile(mPrevPlayFilePath, mPrevDurationTime);
        }
        return false;
    }

    /**
     * The steps follow the MediaPlayer states: the data source, stream type and listener are set
     * before prepare, and seekTo runs only after prepare. The result is true only when start is
     * reached. Any IO, argument or state error is logged and gives false, and the input stream is
     * closed in every case.
     */
    private boolean playFile(String recordedFile, int seekTimeMs) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(recordedFile);
            mMediaPlayer.setDataSource(fis.getFD());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.prepare();
            mMediaPlayer.seekTo(seekTimeMs);
            // getDuration returns milliseconds, so a 65-second file stores 65000.
            mPrevDurationTime = mMediaPlayer.getDuration();
            mMediaPlayer.start();
            return true;
        } catch (IOException e) {
            FMLog.e(T, "playRecordedFile : " + e);
        } catch (IllegalArgumentException e) {
            FMLog.e(T, "playRecordedFile : " + e);
        } catch (IllegalStateException e) {
            FMLog.e(T, "playRecordedFile : " + e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns whole seconds, truncated: 65400 ms gives 65. Any failure gives 0. The prepared
     * player stays in mMediaPlayer without being started, and the remembered path and listener are
     * left as they were.
     */
    public int getRecordedFileDurationTime(final String recordedFile) {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();

        int durationTime = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(recordedFile);
            mMediaPlayer.setDataSource(fis.getFD());
            mMediaPlayer.prepare();
            durationTime = mMediaPlayer.getDuration()/1000;
        } catch (IOException e) {
            FMLog.e(T, "getRecordedFileDurationTime : " + e);
        } catch (IllegalArgumentException e) {
            FMLog.e(T, "getRecordedFileDurationTime : " + e);
        } catch (IllegalStateException e) {
            FMLog.e(T, "getRecordedFileDurationTime : " + e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return durationTime;
    }

    /**
     * Clears the remembered path, listener and duration so that playContinueRecordedFile() returns
     * false until the next playRecordedFile().
     */
    public void releasePlayRecordedFile() {
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                // A player that never prepared cannot stop; it is released all the same.
                FMLog.e(T, "releasePlayRecordedFile : " + e);
            }
            // Release runs whether or not stop succeeded, and the field is cleared so later calls
            // see no player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrevPlayFilePath = null;
        mOnCompletionListener = null;
        mPrevDurationTime = 0;
    }

}

/*
 * A test double that keeps the active and speaker flags in its own fields and shows a short toast
 * for each change, saving no preference. Only the four flag methods are overridden, so mute
 * queries and recorded-file playback still run the FmAudioManager code.
 */
package com.lge.fmradio.audio.impl;

import android.content.Context;
import android.widget.Toast;

public class MockAudioManager extends FmAudioManager {
    /**
     * These shadow the parent's private fields; since super is never called, the parent's copies
     * keep their defaults.
     */
    private boolean shouldBeActive = false;
    private boolean shouldTurnSpeakerOn = false;

    @Override
    public void activate(Context context) {
        shouldBeActive = true;
        Toast.makeText(context, "Mock : AUDIO_ACTIVATE", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deactivate(Context context) {
        shouldBeActive = false;
        Toast.makeText(context, "Mock : AUDIO_DEACTIVATE", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isActive(Context context) {
        return shouldBeActive;
    }

    @Override
    public void setSpeakerphoneOn(Context context, boolean speakerOn) {
        shouldTurnSpeakerOn = speakerOn;
        Toast.makeText(context, "Mock : " + (shouldTurnSpeakerOn ? "SPEAKER_ON" : "SPEAKER_OFF"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isSpeakerphoneOn(Context context) {
        return shouldTurnSpeakerOn;
    }
}

package android.media;

import android.content.Context;

/**
 * Stand-in for the device maker's extended audio manager, so the app runs on a host; not the
 * real one. Parameters are handed on to the platform AudioManager.
 */
public class AudioManagerEx {
    private final AudioManager mAudioManager;

    public AudioManagerEx(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The pairs are ';'-separated; a missing final ';' is added, which the platform accepts either
     * way and the host's audio manager requires.
     */
    public void setParameters(String keyValuePairs) {
        if (!keyValuePairs.endsWith(";")) {
            keyValuePairs = keyValuePairs + ";";
        }
        mAudioManager.setParameters(keyValuePairs);
    }
}

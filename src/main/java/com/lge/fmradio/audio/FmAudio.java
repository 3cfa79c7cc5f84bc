/*
 * Controls FM radio audio routing, muting and volume across the radio's lifecycle. The constructor
 * registers this handler on the radio, which then sends radio state messages to handleMessage and
 * passes commands to onPreExecute before they run. The class answers by sending commands back to
 * the radio through sendToInterface and by broadcasting AudioCommand ordinals to its own
 * observers. Muting and fading are counted by reason ids in two sets, so the radio is unmuted, or
 * its volume restored, only when the last reason is released. lastSpeakerphone carries the speaker
 * choice across pause and resume, and a nested receiver turns system music volume changes into
 * radio volume commands.
 */
package com.lge.fmradio.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.lge.fmradio.audio.impl.FmAudioManager;
import com.lge.fmradio.audio.impl.FmAudioManagerFactory;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.hardware.FmrIntenna;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FmAudio extends Handler implements FMRadioCommand.OnPreExecuteListener {

    private static final String T = FmAudio.class.getSimpleName();

    public interface MuteId {

        int FOR_AUDIOFOCUS = 0;
        int FOR_SCAN = 1;
        int FOR_EARJACK_EXTRACTION = 2;
        int FOR_CALL_MODE = 3;
        int RADIO_OFF = 4;
        int FOR_RECORDED_FILE_PLAY = 5;
    }

    public interface FadeInId {
        int FOR_AUDIOFOCUS = 0;
    }

    private FmAudioManager audio;

    private FmRadio fmradio;
    private Context context;
    /**
     * Stream volume used while a fade is held; a fade applies only when the current volume is
     * above this.
     */
    private final int FADE_IN_VOLUME = 3;

    /**
     * Music stream volume saved when a fade starts, restored when the last fade id is released.
     */
    private int fadeOutVolume = 0;
    /**
     * Ids of the reasons currently muting the radio; the radio is unmuted only when this becomes
     * empty.
     */
    private Set<Integer> muteSet = Collections.synchronizedSet(new HashSet<Integer>());
    private Set<Integer> fadeInSet = Collections.synchronizedSet(new HashSet<Integer>());
    private MultiDispatcher notifier = new MultiDispatcher("audio notifier");
    private VolumeReceiver volumeReceiver;

    public FmAudio(FmRadio fmradio, Context context) {
        this.context = context;
        this.fmradio = fmradio;
        this.audio = FmAudioManagerFactory.createAudioManager(fmradio.isMock());

        // The receiver is registered here only if audio is already active; otherwise activate()
        // registers it later.
        if (FmAudioManagerFactory.isVolumeCommandRequired()) {
            volumeReceiver = new VolumeReceiver(fmradio);
            if (isActive()) {
                volumeReceiver.register(context);
            }
        }

        // Registers this object twice over: as the Messenger target whose messages reach
        // handleMessage, and as the listener consulted before each command.
        fmradio.addObserver(this.getClass().getSimpleName(), new Messenger(this), this);
        if (fmradio.isOn()) activate();
    }

    public void addObserver(String name, Messenger target) {
        notifier.addObserver(name, target);
    }

    public void removeObserver(Messenger target) {
        notifier.removeObserver(target);
    }

    public void sendEventMessage(AudioCommand event) {
        notifier.sendEmptyMessage(event.ordinal());
    }

    /**
     * Clearing both sets first means mute or fade reasons left over from an earlier session cannot
     * keep the new session muted. The method then restores the saved speaker choice and tells the
     * radio to unmute.
     */
    public synchronized void activate() {
        if (isActive())
            return;

        muteSet.clear();
        fadeInSet.clear();
        audio.activate(context);
        setMuteMethod(false);
        audio.setSpeakerphoneOn(context, lastSpeakerphone);
        sendEventMessage(AudioCommand.ACTIVATED);
        sendToInterface(FMRadioCommand.SET_UNMUTE);

        if (volumeReceiver != null) {
            volumeReceiver.register(context);
        }
    }

    /**
     * Mutes the radio and resets the output mode before the DEACTIVATED event, then stops volume
     * key tracking.
     */
    public synchronized void deactivate() {
        if (!isActive())
            return;

        audio.deactivate(context);
        setMuteMethod(true);
        sendToInterface(FMRadioCommand.SET_MUTE);
        sendEventMessage(AudioCommand.DEACTIVATED);
        audio.setSpeakerphoneOn(context, lastSpeakerphone);
        setIntennaNative(0);

        if (volumeReceiver != null) {
            volumeReceiver.unregister(context);
        }
    }

    /**
     * On mute it falls back to earjack mode, except during a scan; on unmute it picks speaker or
     * earjack from the current speakerphone state.
     */
    private void setMuteMethod(boolean isMute) {
        FMLog.d(T, "setMuteMethod isMute = " + isMute);
        if (isMute) {
            // While scanning, the audio mode is left unchanged
            if (!fmradio.isScanning()) {
                sendToInterface(FMRadioCommand.SET_EARJACK_MODE);
            }
        } else {
            if (isSpeakerphoneOn()) {
                sendToInterface(FMRadioCommand.SET_SPEAKER_MODE);
            } else {
                sendToInterface(FMRadioCommand.SET_EARJACK_MODE);
            }
        }

    }

    /**
     * Unlike deactivate(), this runs even when audio is not active, and it does not change the
     * output mode or the speakerphone.
     */
    public synchronized void forceDeactivate() {
        audio.deactivate(context);
        sendToInterface(FMRadioCommand.SET_MUTE);
        sendEventMessage(AudioCommand.DEACTIVATED);
        setIntennaNative(0);
        if (volumeReceiver != null) {
            volumeReceiver.unregister(context);
        }
    }

    public synchronized boolean isActive() {
        return audio.isActive(context);
    }

    public synchronized void setSpeakerphoneOn(boolean on) {
        // The Intenna call runs even when the speaker state is already as requested and the method
        // returns early.
        setIntennaNative(on ? 1 : 0);

        if (isSpeakerphoneOn() == on)
            return;

        if (on) {
            sendToInterface(FMRadioCommand.SET_SPEAKER_MODE);
        } else {
            sendToInterface(FMRadioCommand.SET_EARJACK_MODE);
        }

        audio.setSpeakerphoneOn(context, on);
        notifyWidget("speaker");
    }

    private void notifyWidget(String action) {
        Intent intent = new Intent("com.lge.fmradio.action.fmradioservice");
        intent.putExtra("action", action);
        context.sendBroadcast(intent);
    }

    public synchronized boolean isSpeakerphoneOn() {
        return audio.isSpeakerphoneOn(context);
    }

    private boolean lastSpeakerphone = false;

    /**
     * Mute is reference counted by id. For example, a scan mutes with id 1, which sends SET_MUTE,
     * and then radio off adds id 4 without sending anything. Releasing 1 leaves the radio muted,
     * and releasing 4 empties the set and unmutes. Muting with an id that is already held adds no
     * second entry, so one release clears it. Releasing an id that is not held does nothing.
     */
    public final synchronized void setMute(final int muteId, final boolean isMute) {
        if (isMute) {
            if (muteSet.isEmpty()) {
                setMuteMethod(true);
                sendEventMessage(AudioCommand.MUTED);
                sendToInterface(FMRadioCommand.SET_MUTE);
            }
            muteSet.add(muteId);
        } else if (!muteSet.isEmpty()) {
            if (muteSet.remove(muteId) && muteSet.isEmpty()) {
                setMuteMethod(false);
                sendEventMessage(AudioCommand.UNMUTED);
                sendToInterface(FMRadioCommand.SET_UNMUTE);
            }
        }
    }

    private void sendToInterface(FMRadioCommand commandId) {
        Message command = Message.obtain(null, commandId.ordinal(), 0, 0);
        if( commandId == FMRadioCommand.SET_UNMUTE ) {
            // For unmute, arg1 tells the radio the output path: 2 for speaker, 1 otherwise.
            command.arg1 = isSpeakerphoneOn() ? 2 : 1;
        }
        command.getData().putString("cause" , "audio_manager");
        fmradio.sendMessage(command);
    }

    public boolean isMute() {
        return audio.isMute(context);
    }

    public boolean playStartRecordedFile(String path, int seekTime, MediaPlayer.OnCompletionListener completionListener) {
        // The radio stays muted under this id until playStopRecordedFile runs or a continue
        // attempt fails.
        setMute(MuteId.FOR_RECORDED_FILE_PLAY, true);
        return audio.playRecordedFile(path, seekTime, completionListener);
    }

    public boolean playContinueRecordedFile() {
        if(!audio.playContinueRecordedFile()) {
            setMute(MuteId.FOR_RECORDED_FILE_PLAY, false);
            return false;
        }
        return true;
    }

    public void playStopRecordedFile() {
        audio.releasePlayRecordedFile();
        setMute(MuteId.FOR_RECORDED_FILE_PLAY, false);
    }

    public int getRecordedFileDurationTime(String path) {
        return audio.getRecordedFileDurationTime(path);
    }

    public void playClickSound() {
        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        manager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * Only one fade can be held at a time, and no fade starts while any mute is held. For example,
     * at volume 10 a fade sets the volume to 3 and saves 10, and its release restores 10. At
     * volume 2 nothing changes and the id is not added, so its later release has no effect.
     */
    public final synchronized void setVolumeFade(int fadeInId, boolean isFadeIn) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if(isFadeIn) {
            if (!muteSet.isEmpty() || !fadeInSet.isEmpty()) {
                return;
            }

            fadeOutVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(fadeOutVolume == 0 || fadeOutVolume <= FADE_IN_VOLUME) {
                return;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, FADE_IN_VOLUME, 0);
            fadeInSet.add(fadeInId);
        } else {
            if (!fadeInSet.isEmpty()) {
                if (fadeInSet.remove(fadeInId) && fadeInSet.isEmpty()) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fadeOutVolume, 0);
                }
            }
        }

    }

    /**
     * Runs before the radio executes a command. It always returns true.
     */
    public boolean onPreExecute(FMRadioCommand command, Message message) {
        FMLog.d(T, "FmAudio received " + command + " by " + Conveniences.toStringFromMessage(message));
        switch (command) {
            case RADIO_PAUSE_REQUESTED:
                // Saves the speaker choice so that a later resume can restore it, then shares the
                // off handling below.
                lastSpeakerphone = isSpeakerphoneOn();
                // fall through
            case RADIO_OFF_REQUESTED:
                audio.releasePlayRecordedFile();
                // An off or pause caused by the end key leaves the mute state unchanged.
                if( !"end_key".equals(message.getData().getString("cause")) ) {
                    setMute(MuteId.RADIO_OFF, true);
                }
                break;
            case SCAN_REQUESTED:
                setMute(MuteId.FOR_SCAN, true);
                break;
        }
        return true;
    }

    @Override
    public void handleMessage(Message message)  {
        FMLog.d(T, "FmAudio received " + Conveniences.toStringFromMessage(message));
        switch (FMRadioCommand.getFMRadioCommand(message.what)) {
            case TUNE_FINISHED:
            case TUNE_IGNORED:
                // The scan mute is released only when the tune follows a scan.
                if (fmradio != null && fmradio.isTuneAfterScan() ) {
                    setMute(MuteId.FOR_SCAN, false);
                }

                break;
            case RADIO_ON_FINISHED:
                // Falls through, so radio on also runs the resume handling after choosing the
                // speaker mode.
                initSpeakerMode();
            case RADIO_RESUME_FINISHED : //RESUME는 RADIO_ON_FINISHED 보다 뒤에 와야함.
                resumeFinishedCase();
                break;
            case RADIO_OFF_FINISHED:
                // Clearing the saved choice makes the next activation start without speakerphone.
                lastSpeakerphone = false;
                deactivate();
                break;
            case RADIO_PAUSE_FINISHED:
                // While the radio is in pause status, the saved speaker choice is kept so that
                // resume can restore it.
                if( !fmradio.isPauseStatus() ) {
                    lastSpeakerphone = false;
                }
                deactivate();
                break;
        }
    }

    private void resumeFinishedCase() {
        // The speaker mode is chosen again only when the radio is paused and not yet marked as
        // resumed.
        if (!fmradio.isResumeStatus() && fmradio.isPauseStatus()) {
            initSpeakerMode();
        }

        // Audio is activated only when the device reports ready and the radio is meant to be on.
        if (DeviceStatusCheckUtil.getDeviceStatus(context) == DeviceStatusCheckUtil.DEVICE_READY) {
            if( fmradio.isDesiredlyOn() ) {
                activate();
            }
        }
    }

    private void initSpeakerMode() {
        // With Intenna, the speaker is used whenever no wired headset is plugged in; otherwise
        // speakerphone starts off.
        if (FmRadio.isIntenna()) {
            lastSpeakerphone = !DeviceStatusCheckUtil.isWiredHeadsetOn(context);
            setIntennaNative(lastSpeakerphone ? 1 : 0);
            setSpeakerphoneOn(lastSpeakerphone);
        } else {
            lastSpeakerphone = false;
        }
    }

    public static void setIntennaNative(int on) {
        try {
            // A missing class is caught here and logged instead of failing.
            Class.forName("com.lge.hardware.FmrIntenna");
            FMLog.d(T, "setIntennaNative(" + on + ")");
            FmrIntenna.setIntennaNative(on);
        } catch (ClassNotFoundException e) {
            FMLog.w(T, "Intenna mode in not support");
        }
    }

    /**
     * Receive action for media volume key change
     */
    static class VolumeReceiver extends BroadcastReceiver {
        final FmRadio fmradio;
        /**
         * Guards against double registration and against unregistering a receiver that was never
         * registered, which Android rejects with an exception.
         */
        boolean registered = false;

        VolumeReceiver(FmRadio fmradio) {
            this.fmradio = fmradio;
        }

        synchronized void register(Context context) {
            if (registered) return;
            context.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            registered = true;
        }

        synchronized void unregister(Context context) {
            if (!registered) return;
            context.unregisterReceiver(this);
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes to streams other than music are ignored.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -99);
            if (streamType != AudioManager.STREAM_MUSIC)
                return;

            int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -99);
            int previous = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -999);
            // Broadcasts that report no change in volume are ignored.
            if (previous == volume)
                return;

            FMLog.i(T, "VolumeReceiver.onReceive(" + intent + ")");
            AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scale the system music volume to the radio's volume range
            int level = (int)(((float)volume / max) * AudioCommand.VOLUME_MAXIMUM);

            // The scaled level travels in arg1 of the SET_VOLUME command.
            Message command = Message.obtain(null, FMRadioCommand.SET_VOLUME.ordinal(), level, 0);
            command.getData().putString("cause" , "volume_receiver");
            fmradio.sendMessage(command);
        }
    }
}

/*
 * Coordinates FM radio recording on a Handler. RECORD_START, STOP, PAUSE and RESUME messages
 * arrive in handleMessage, which updates timers and the memory checker and then calls the shared
 * RecordAPI. RecordAPI's results go out through the MultiDispatcher to the observers added with
 * addObserver. Radio status messages from FmRadio reach statusMessenger, which registers a media
 * unmount receiver when the radio comes on and removes it, along with the directory observer, when
 * the radio goes off. Three watchers feed the same stop path: the unmount receiver, a FileObserver
 * on the recording directory and a ten-second storage check.
 */
package com.lge.fmradio.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.internal.hardware.fmradio.MultiDispatcher;

import java.io.File;

public class Record extends Handler implements FMRadioCommand.OnPreExecuteListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String T = Record.class.getSimpleName();
    /**
     * Sends RecordCommand events to every Messenger added with addObserver; RecordAPI is handed
     * this same dispatcher, so its events reach the same observers.
     */
    MultiDispatcher notifier = null;

    Messenger dispatcher = null;
    private Context mContext;
    private FmRadio fmradio;
    private Handler mHandler = null;
    /**
     * Static, so each new Record replaces the RecordAPI that every Record instance reads.
     */
    private static RecordAPI recordAPI;
    private PeriodicCheckMemory checkMemory = new PeriodicCheckMemory();
    /**
     * Never reassigned here, so every stop that passes it uses code 0; because that is not -1, the
     * stop toast is shown.
     */
    private int mRecordStopReason = 0;
    private FileObserver fobserver = null;

    public Record(FmRadio radio, Context context) {
        FMLog.d(T,"Record()");
        mContext = context;
        fmradio = radio;
        recordAPI = new RecordAPI(mContext);
        notifier = new MultiDispatcher("RecordResult");
        dispatcher = new Messenger(notifier);

        // Registers statusMessenger with the radio so that radio state changes reach the sdcard
        // and observer handling below; this object is passed to the radio as well.
        radio.addObserver(getClass().getSimpleName(), statusMessenger, this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        pref.registerOnSharedPreferenceChangeListener(this);
        // Clears the stored song count on each construction; commit writes synchronously before
        // music_record is read on the next line.
        pref.edit().putInt("count_songs", 0).commit();
        recordAPI.setMusicRec(pref.getBoolean("music_record", false));
    }

    public void addObserver(String name, Messenger messenger) {
        notifier.addObserver(name, messenger);
        // RecordAPI drops its events until it holds the dispatcher, so this handoff is what lets
        // them through.
        recordAPI.updateObserver(notifier);
    }

    public void removeObserver(Messenger messenger) {
        notifier.removeObserver(messenger);
        recordAPI.updateObserver(notifier);
    }

    public void sendEventMessage(RecordCommand command) {
        FMLog.d(T,"sendEventMessage" + command);
        // Observers receive only the ordinal as what, with no arguments.
        notifier.sendEmptyMessage(command.ordinal());
    }

    public RecordAPI getRecordAPI() {
        return recordAPI;
    }

    public boolean isRecording() {
        return recordAPI.isRecordOn();
    }

    public RecordCommand getRecordStatus() {
        return recordAPI.getMusicDetectStatus();
    }

    public void setRecordStatus(RecordCommand command) {
        recordAPI.setMusicDetectStatus(command);
    }

    public void showRecordStopToast() {
        recordAPI.recordToast();
    }

    public boolean onPreExecute(FMRadioCommand command, Message message) {
        FMLog.d(T,"received " + command + " by " + Conveniences.toStringFromMessage(message));
        // A fresh main-looper Handler is made on each call, and the stop is posted to run later on
        // the main thread rather than inside this listener call.
        mHandler = new Handler(Looper.getMainLooper());

        switch (command) {
        case RADIO_OFF_REQUESTED:
        case RADIO_PAUSE_REQUESTED:
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordAPI.recordStop(mRecordStopReason);
                }
            });
            break;
        default:
            break;
        }
        // Returns true for every command, including the ones this method ignores.
        return true;
    }

    /**
     *  Registers the SD card receiver only when the device status is 0.
     */
    private void registerSdcard() {
        if (DeviceStatusCheckUtil.getDeviceStatus(mContext) == DeviceStatusCheckUtil.DEVICE_READY) {
            registerSdcardReceiver();
        }
    }

    private void unregisterSdcard() {
        try {
            mContext.unregisterReceiver(sdcardReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    @Override
    public void handleMessage(Message message) {
        // The message code is an enum ordinal; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        RecordCommand command = RecordCommand.getRecordCommand(message.what);
        FMLog.d(T,"recordMessenger received " + command + ", arg1 = " + message.arg1);
        switch (command) {
        case RECORD_START:
               // recStart resets the pause flag, song count and time and starts the storage check
               // before the recorder starts; message.obj must be the frequency String, which later
               // tags scanned files.
               recStart();
               recordAPI.recordStart((String) message.obj);
               // The directory observer is registered even when RecordAPI refuses the start.
               registerRecordFileObserver();
               MLTLog.sendMLTLog(mContext, "FMRadio_Recording_Start");
            break;
        case RECORD_STOP:
            unregisterRecordFileObserver();
            // arg1 is the stop code; the directory observer sends -1, which suppresses the toast
            // in RecordAPI.recordStop.
            recStop(message.arg1);
            MLTLog.sendMLTLog(mContext, "FMRadio_Stop");
            break;
        case RECORD_RESUME:
            recResume();
            break;
        case RECORD_PAUSE:
            recPause();
            MLTLog.sendMLTLog(mContext, "FMRadio_Pause");
            break;
        default:
            break;
        }
    }

    private void registerRecordFileObserver() {
        String path = StorageUtil.getDirectoryPath(mContext);
        FMLog.d(T,"File path : "+path);

        // Only one observer exists at a time, so a repeated start keeps the first observer and the
        // path it was given.
        if (fobserver == null) {

            FMLog.d(T," registered FileObserver for FM Radio directory");
            fobserver = new FileObserver(path) {
                @Override
                public void onEvent(int event, String eventPath) {
                    File file = new File(path);
                    if (!file.exists()) {
                        FMLog.d(T," FM Radio directory deleted");
                        // Goes through this Handler so that the stop runs on its looper; arg1 of
                        // -1 stops without a toast.
                        sendMessage(Message.obtain(null, RecordCommand.RECORD_STOP.ordinal(), -1, 0));
                    }
                }
            };
            fobserver.startWatching();
        }
    }

    private void unregisterRecordFileObserver() {
        if (fobserver != null) {
            FMLog.d(T," unregistered FileObserver for FM Radio directory");
            fobserver.stopWatching();
            // Cleared so that the next start creates a new observer for the current directory
            // path.
            fobserver = null;
        }
    }

    private void recResume() {
        recordAPI.setIsPause(false);
        // Music mode does not use the elapsed-time timer, so only normal recordings restart it.
        if (!recordAPI.isMusicRec()) {
            recordAPI.setRecordRestartTime();
            recordAPI.startTimer();
        }
        checkMemory.start();

        // Observers get RESUME_FINISHED or RESUME_FAIL from the recorder's boolean result.
        sendEventMessage(recordAPI.recordResume() ? RecordCommand.RECORD_RESUME_FINISHED : RecordCommand.RECORD_RESUME_FAIL);
    }

    private void recPause() {
        // The storage check is not stopped on pause and keeps polling.
        recordAPI.setIsPause(true);
        if (!recordAPI.isMusicRec()) {
            recordAPI.setRecordPauseTime();
            recordAPI.stopTimer();
        }
        sendEventMessage(recordAPI.recordPause() ? RecordCommand.RECORD_PAUSE_FINISHED : RecordCommand.RECORD_PAUSE_FAIL);
    }

    private void recStop(int code) {
        recordAPI.initialRecordTimeText();
        if (!recordAPI.isMusicRec()) {
            recordAPI.stopTimer();
            recordAPI.resetRecordTime();
        }
        // Removing the pending check before the recorder stops keeps it from posting another
        // RECORD_STOP afterwards.
        checkMemory.stop();

        recordAPI.recordStop(code);
    }

    private void recStart() {
        // Music mode restarts from the RECORD_CANCEL detect status, and no event is sent for this.
        if (recordAPI.isMusicRec()) {
            setRecordStatus(RecordCommand.RECORD_CANCEL);
        }
        recordAPI.setIsPause(false);
        recordAPI.setCountRecSongs(0);
        recordAPI.initialRecordTime();
        checkMemory.start();
    }

    /**
     * sdcard action receiver
     */
    BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMLog.i(T,"onReceive(" + intent + ")");
            // Stops only when recording to non-internal storage; if nothing is recording,
            // RecordAPI reports RECORD_STOP_FAIL instead.
            if (!StorageUtil.isInternal(context)) {
                recordAPI.recordStop(mRecordStopReason);
            }
        }
    };

    private void registerSdcardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: data Uri, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        mContext.registerReceiver(sdcardReceiver, filter);
    }

    /**
     * Handles the radio status messages registered in the constructor, on the looper of the thread
     * that builds this Record.
     */
    Messenger statusMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message message) {
            FMLog.d(T,"statusHandler received " + Conveniences.toStringFromMessage(message));
            FMRadioCommand command = FMRadioCommand.getFMRadioCommand(message.what);
            switch (command) {
            case RADIO_ON_FINISHED:
            case RADIO_RESUME_ANNOUNCED:
                registerSdcard();

                break;
            case RADIO_RESUME_FINISHED:
                // Registers again only when the radio reports pause status and not resume status.
                if (!fmradio.isResumeStatus() && fmradio.isPauseStatus()) {
                    registerSdcard();
                }
                break;
            case RADIO_PAUSE_ANNOUNCED:
                // During a call the recording is stopped, and the case then falls through to
                // RADIO_OFF_FINISHED, which also removes the receiver and the directory observer.
                if (DeviceStatusCheckUtil.isCallMode(mContext)) {
                    recordAPI.recordStop(mRecordStopReason);
                }
            case RADIO_OFF_FINISHED:
                unregisterSdcard();
                unregisterRecordFileObserver();
                break;
            case RADIO_PAUSE_FINISHED:
                // The receiver is removed only when the radio no longer reports pause status.
                if (!fmradio.isPauseStatus()) {
                    unregisterSdcard();
                }
                break;
            default:
                break;
            }
        }
    });

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change made while the radio is off is not applied here; the key is matched ignoring
        // case.
        if (key.equalsIgnoreCase("music_record") && fmradio.isOn() && recordAPI != null) {
            boolean isMusicRec = sharedPreferences.getBoolean("music_record", false);
            recordAPI.setMusicRec(isMusicRec);
            // The new mode takes effect at the next recordStart or recordStop, both of which read
            // it.
            sendEventMessage(RecordCommand.RECORD_MODE_CHANGED);
            if (isMusicRec) {
                MLTLog.sendMLTLog(mContext, "FMRadio_RecordMusic", MLTLog.FMRADIO_ON_INTEGER_KEY);
            } else {
                MLTLog.sendMLTLog(mContext, "FMRadio_RecordMusic", MLTLog.FMRADIO_OFF_INTEGER_KEY);
            }
        }
    }

    /**
     * Polls storage every 10 seconds on the looper of the thread that builds it, and stops
     * recording through a RECORD_STOP message with code 0, so the toast is shown.
     */
    public class PeriodicCheckMemory {
        private final int INTERVAL = 1000 * 10;
        private Runnable delegate;
        private Handler handler;
        private boolean isChecking;

        public PeriodicCheckMemory() {
            isChecking = false;
            handler = new Handler();
            setDelegate();
        }

        public void setDelegate() {
            delegate = new Runnable() {
                @Override
                public void run() {
                    // When nothing is recording or storage is not low, the check reschedules
                    // itself, so it keeps polling until stop is called.
                    if (mContext != null && isRecording() && isLowStorageMemory()) {
                        sendFmRecordCommand(RecordCommand.RECORD_STOP);
                        // Clearing isChecking here lets a later start schedule the check again.
                        PeriodicCheckMemory.this.stop();
                    } else {
                        handler.postDelayed(delegate, INTERVAL);
                    }
                }
            };
        }

        public void start() {
            // isChecking guards against posting the runnable twice, which would double the checks
            // per interval.
            if (isChecking) return;

            handler.postDelayed(delegate, INTERVAL);
            isChecking = true;
        }

        public void stop() {
            handler.removeCallbacks(delegate);
            isChecking = false;
        }

        public boolean getIsChecking() {
            return isChecking;
        }
    }

    private void sendFmRecordCommand(RecordCommand command) {
        // arg1 of 0 makes the stop show its toast.
        sendMessage(Message.obtain(null, command.ordinal(), 0, 0));
    }

    private boolean isLowStorageMemory() {
        return StorageUtil.isLowStorageMemory(mContext);
    }

    public void checkMemoryStop(){
        if (checkMemory != null) {
            checkMemory.stop();
        }
    }
}

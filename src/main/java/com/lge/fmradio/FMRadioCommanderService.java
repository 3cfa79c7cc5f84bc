/*
 * Runs the FM radio as a long-lived Android service. It turns system broadcasts, widget and
 * notification requests, audio-focus changes and bound-client messages into FMRadioCommand
 * messages, and it shows the radio's progress back to the user. Every command goes through
 * sendToInwardGate into InwardHandler, which fills in defaults, takes a wake lock and forwards a
 * copy to the FmRadio model. The model's replies come back to OutwardHandler, which updates the
 * foreground notification, the sticky status broadcasts, the widget updater service and the
 * audio-enhancement settings. A sleep-timer alarm and a delayed pause task feed the same gate.
 * RecordResultHandler and FmRadioAppObserverHandler turn recorder and app events into notification
 * updates through the helpers they share in GateHandler.
 */
package com.lge.fmradio;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.abstlayer.TimeMachineInterface;
import com.lge.fmradio.audio.AudioCommand;
import com.lge.fmradio.audio.FmAudio;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.record.Record;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.FmRadioPreference;
import com.lge.fmradio.util.LGDtsHifiObserver;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.SettingCheckUtil;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;
import com.lge.os.Build;
import com.lge.systemservice.core.LEDManager;
import com.lge.systemservice.core.LGContext;
import com.lge.systemservice.core.LGLedRecord;

import java.util.List;
import java.util.Set;

public class FMRadioCommanderService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "FMRadioCommanderService";
    /**
     * Log tag used by every FMLog call in this service and its inner handlers.
     */
    private static String T = FMRadioCommanderService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1;

    private static final int UI_VERSION_9dot3 = 93;
    private static final int UI_VERSION = Build.LGUI_VERSION.RELEASE;
    private NotificationManager mNotificationManager;
    /**
     * Rebuilt from scratch on every getNotification or getPauseNotification call, so it only ever
     * holds the builder of the latest notification.
     */
    private Notification.Builder mNotificationBuilder = null;
    /**
     * Partial wake lock held from the moment InwardHandler forwards a command until OutwardHandler
     * sees a matching _FINISHED, _FAIL or _IGNORED reply. It also carries a 30 second timeout.
     */
    private PowerManager.WakeLock allLock;
    /**
     * Short wake lock that covers only the hop from sendToInwardGate to
     * InwardHandler.handleMessage, so the device stays awake until the queued command is picked
     * up.
     */
    private PowerManager.WakeLock selfLock;
    private FmRemoteViewNotification mNotifyRemoteView;
    private Record mRecord;
    private FmRadio fmradio;
    private FmAudio fmaudio;
    /**
     * Static, so the test-mode flag survives a re-created service instance in the same process. It
     * is switched on only through the testmode extra on a RADIO_ON start intent, and cleared when
     * an off or pause starts.
     */
    private static boolean testmode = false;
    /**
     * Static for the same reason as testmode. It blocks onStartCommand from rescheduling the RSSI
     * loop while the loop is already posting itself.
     */
    private static boolean isRSSITaskStarted = false; // true while task is running
    /**
     * Period of the test-mode RSSI polling loop. onStartCommand can overwrite it with a value
     * between 100 and 1000 ms.
     */
    private static long PERIODIC_RSSI_FETCH_DURATION = 500L; // Delay time in
                                                             // millis
    private PendingIntent sleepTimerOffPendingIntent;

    /**
     * Receives the FmRadio model's progress replies and its onPreExecute veto calls. It is
     * registered together with fmradioMessenger in onCreate and removed in onDestroy.
     */
    private OutwardHandler fmradioHandler = new OutwardHandler();
    private Messenger fmradioMessenger = new Messenger(fmradioHandler);
    /**
     * Single entry point for every command. It is fed by sendToInwardGate and is also handed to
     * bound clients through onBind.
     */
    private Handler inwardGateHandler = new InwardHandler();

    /**
     * Registered with the recorder in onCreate so that record state changes update the
     * notification and the status broadcasts.
     */
    private RecordResultHandler mRecordHandler = new RecordResultHandler();
    private Messenger fmrecordMessenger = new Messenger(mRecordHandler);


    /**
     * Listens to the application's station observable for sleep-timer and foreground/background
     * notices.
     */
    private Messenger fmradioAppMessenger = new Messenger(
            new FmRadioAppObserverHandler());

    /**
     * Last intent sent by sendNonduplicatedBroadcast. clearAlreadySentIntentRunnable clears it 5
     * seconds after the most recent send.
     */
    private Intent alreadySentIntent;
    /**
     * Frequency the radio was on when a seek or RADIO_ON was gated. SEEK_FINISHED compares it with
     * the landing frequency to detect that no new station was found.
     */
    private int beforeSeekFreq;
    /**
     * First positive frequency seen during SCAN_ONGOING. It is only written while it is still zero
     * or negative.
     */
    private int firstScannedFrequency;
    /**
     * Runs the delayed tasks: the radio-off popup, the RSSI loop, the focus-loss pause and the
     * clearing of the duplicate-broadcast intent.
     */
    private Handler handler = new Handler();
    /**
     * Set by ACTION_AUDIO_BECOMING_NOISY and by headset unplug. isWiredHeadsetConnected combines
     * it with mIsHeadsetConnected.
     */
    private boolean mIsBecomingNoisy = false;
    private boolean mIsHeadsetConnected = false;
    Toast mToast;
    /**
     * Tracks whether setLedEffect last started the LED pattern, so repeated requests for the same
     * state return early.
     */
    private boolean mIsLedMode = false;

    /**
     * Delay before a transient focus loss turns the muted radio into a real RADIO_PAUSE: 60,000
     * ms, that is one minute.
     */
    private static final long TIME_TO_PAUSE_FROM_MUTE = 60000L;
    /**
     * Set to false when the system restarts the sticky service with a null intent, and back to
     * true by any real start intent. While it is false, regaining audio focus does not
     * auto-resume.
     */
    private boolean mIsServiceIntentValid = true;
    /**
     * Remembers that focus was lost only temporarily. Both a focus gain and a granted re-request
     * in onStartCommand use it to decide whether to resume.
     */
    private boolean mIsAudiofocusLossTransient = false;
    /**
     * Set from APP_FG_BG_NOTIFY while recording and cleared when recording stops. It selects the
     * recording icon and the extra flag in getNotification.
     */
    private boolean statusBarRedColor = false;
    /**
     * Hardware capabilities are read once when the service object is built and drive the
     * HiFi/DTS/EarPlusH handling on RADIO_ON_FINISHED.
     */
    private boolean isSupportHifiUsb = DeviceStatusCheckUtil
            .isSupportHifiUsbDac();
    private boolean isSupportQuadDAC = DeviceStatusCheckUtil.isSupportQuadDAC();
    private boolean isSupportLGAI = DeviceStatusCheckUtil.isSupportEarPlusH();
    /**
     * Created lazily by registerDtsHifiObservers after the radio turns on, and torn down when the
     * radio goes off or stops pausing.
     */
    private LGDtsHifiObserver mLGDtsHifiObserver = null;
    /**
     * One receiver handles both the system events and the app's own command broadcast. Branches
     * that end in return skip the closing toast check; the others fall through to it.
     */
    BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMLog.i(T, "onReceive(" + intent + ")");
            String action = intent.getAction();

            // Stays DEVICE_READY unless a branch detects a blocking condition. Only the noisy,
            // airplane, Bluetooth and battery branches change it, and that enables the toast at
            // the end.
            int deviceStatus = DeviceStatusCheckUtil.DEVICE_READY;

                // Audio is about to move to the speaker: mute first, then power off unless
                // FmRadio.isIntenna() reports that the radio can play without the wired headset.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                    mIsBecomingNoisy = true;
                    mIsHeadsetConnected = false;
                    fmaudio.setMute(FmAudio.MuteId.FOR_EARJACK_EXTRACTION, true);
                    if (!FmRadio.isIntenna()) {
                        deviceStatus = DeviceStatusCheckUtil.HEADSET_DISCONNECT;
                        sendToInwardGate(FMRadioCommand.RADIO_OFF, DeviceStatusCheckUtil
                                .getStatusString(deviceStatus));
                    }
                } else if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
                    sendToInwardGate(FMRadioCommand.RADIO_OFF, DeviceStatusCheckUtil
                            .getStatusString(DeviceStatusCheckUtil.USER_SWITCHED));
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                    // Both flags are recomputed from the current wired-headset state instead of
                    // from the plug intent's extras.
                    if (DeviceStatusCheckUtil.isWiredHeadsetConnected(context)) {
                        mIsHeadsetConnected = true;
                    } else {
                        mIsHeadsetConnected = false;
                    }
                    // An unplug leaves the noisy flag set, so isWiredHeadsetConnected reports
                    // false until a headset is plugged back in.
                    mIsBecomingNoisy = !mIsHeadsetConnected;
                    // When FmRadio.isIntenna() is true the radio keeps playing, so audio is routed
                    // to the speaker on unplug and back to the earjack on plug, and the mute added
                    // by the noisy branch is lifted.
                    if (fmradio.isOn() && FmRadio.isIntenna()) {
                        fmaudio.setSpeakerphoneOn(!mIsHeadsetConnected);
                        fmaudio.setMute(FmAudio.MuteId.FOR_EARJACK_EXTRACTION, false);
                    }

                    if (!mIsHeadsetConnected && !FmRadio.isIntenna()) {
                        sendToInwardGate(FMRadioCommand.RADIO_OFF, DeviceStatusCheckUtil
                                .getStatusString(DeviceStatusCheckUtil.HEADSET_DISCONNECT));
                    }
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    // The airplane-mode broadcast carries the new state in the state extra. Only
                    // switching it on stops the radio.
                    boolean extraState = intent.getBooleanExtra("state", false);
                    FMLog.d(T, "extra(state=" + extraState + ")");
                    if (extraState) {
                        deviceStatus = DeviceStatusCheckUtil.AIRPLANE_MODE;
                        sendToInwardGate(FMRadioCommand.RADIO_OFF,
                                DeviceStatusCheckUtil.getStatusString(deviceStatus));
                    }

                } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
                        .equals(action)
                        || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                                .equals(action)) {
                    // Both the headset and the A2DP profile report through EXTRA_STATE. A missing
                    // extra counts as disconnected, which only clears the Bluetooth flag.
                    int extraState = intent.getIntExtra(
                            BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    FMLog.i(T, "onReceive BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED status= " + extraState);
                    // Connecting a Bluetooth audio device powers the radio off and records the
                    // Bluetooth state for DeviceStatusCheckUtil's later checks.
                    if (extraState == BluetoothProfile.STATE_CONNECTED) {
                        FMLog.d(T, "extra(STATE=STATE_CONNECTED)");
                        DeviceStatusCheckUtil.setBluetoothStatus(true);
                        deviceStatus = DeviceStatusCheckUtil.BLUETOOTH_MODE;
                        sendToInwardGate(FMRadioCommand.RADIO_OFF, DeviceStatusCheckUtil
                                .getStatusString(deviceStatus));
                    } else if (extraState == BluetoothProfile.STATE_DISCONNECTED) {
                        DeviceStatusCheckUtil.setBluetoothStatus(false);
                    }
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // A missing level defaults to 6, which is then compared against
                    // DeviceStatusCheckUtil.REQUIRED_BATTERY_LEVEL like a real reading.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 6);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Stops only a radio that is on and not charging. For example, level 3 while
                    // discharging powers off whenever 3 is at or below the required level.
                    if (fmradio.isOn() && level <= DeviceStatusCheckUtil.REQUIRED_BATTERY_LEVEL
                            && status != BatteryManager.BATTERY_STATUS_CHARGING) {
                        FMLog.d(T, "extra(LEVEL=" + level
                                + ",STATUS!=BATTERY_STATUS_CHARGING)");
                        deviceStatus = DeviceStatusCheckUtil.LOW_BATTERY;
                        sendToInwardGate(FMRadioCommand.RADIO_OFF, DeviceStatusCheckUtil
                                .getStatusString(deviceStatus));
                    }
                } else if (Intent.ACTION_SHUTDOWN.equals(action)
                        || Intent.ACTION_REBOOT.equals(action)) {
                    sendToInwardGate(FMRadioCommand.RADIO_OFF, "system_shutdown");

                } else if ("com.lge.lockscreen.intent.action.START_KIDSHOME"
                        .equals(action)) {
                    // When the kids-home lock screen starts and this package is not allowed in
                    // guest mode, the radio is turned off and the final toast check is skipped.
                    if (!SettingCheckUtil
                            .isAppEnabledInGuestMode(getApplicationContext(),
                                    "com.lge.fmradio")) {
                        sendToInwardGate(FMRadioCommand.RADIO_OFF, "guest_mode");
                        return;
                    }

                } else if ("com.lge.android.intent.action.STOP_FMRADIO"
                        .equals(action)) {
                    // Finds the package of the top task. A stop request is ignored while this
                    // app's own activity is in front, and otherwise the popup is only shown if the
                    // radio is on.
                    ActivityManager activityManager = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    String currentTopPackage = null;
                    List<ActivityManager.RunningTaskInfo> task = activityManager
                            .getRunningTasks(1);
                    if (task != null && !task.isEmpty()) {
                        currentTopPackage = task.get(0).topActivity
                                .getPackageName();
                    }
                    FMLog.i(T, "-- getTopPackageName() -" + currentTopPackage);
                    if (currentTopPackage != null
                            && currentTopPackage.equals(context.getPackageName())) {
                        FMLog.i("currentTopPackage : ", " " + currentTopPackage);
                    } else if (fmradio.isOn()) {

                        showRadioOffPopup();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // The recording LED pattern is shown only while the screen is off. Turning the
                    // screen on always stops it.
                    setLedEffect(false);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (mRecord.isRecording()) {
                        setLedEffect(true);
                    }
                } else if ("com.lge.fmradio.command.fmradioservice"
                        .equals(action)) {
                    // The app's command broadcast, from widgets, notification buttons or the
                    // sleep-timer alarm, carries a request and an optional cause.
                    String request = intent.getStringExtra("request");
                    FMLog.d(T, "extra(request=" + request + ")");
                    String cause = intent.getStringExtra("cause");
                    FMLog.d(T, "extra(cause=" + cause + ")");
                    // power_off is honoured before the isEnableExecuteFmRadioCommand check, so the
                    // sleep timer and the end key can stop the radio even when other commands are
                    // refused.
                    if ("power_off".equals(request)) {
                        if ("sleep_timer".equals(cause)) {
                            sendToInwardGate(FMRadioCommand.RADIO_OFF, "sleep_timer");
                        } else if ("end_key".equals(cause)) {
                            sendToInwardGate(FMRadioCommand.RADIO_OFF, "end_key");
                        } else {
                            sendToInwardGate(FMRadioCommand.RADIO_OFF, "external_broadcast");
                        }
                        return;
                    }

                    // Every request below power_off is dropped while the model refuses commands.
                    if (!fmradio.isEnableExecuteFmRadioCommand()) {
                        FMLog.d(T, "deviceReceiver : Can't excute FM Radio command");
                        return;
                    }

                    // Seeking is ignored while recording, while recording is paused or while
                    // scanning. An ignored seek falls through the remaining checks without
                    // matching and ends with no effect.
                    if ("seek_forward".equals(request)) {
                        if (mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.RECORDING &&
                                (mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.RECORDING_PAUSE) &&
                                (mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.SCANNING)) {
                            sendToInwardGate(FMRadioCommand.SEEK_FORWARD, "external_broadcast");
                            return;
                        }
                    }

                    if ("seek_backward".equals(request)) {
                        if ((mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.RECORDING) &&
                                (mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.RECORDING_PAUSE) &&
                                (mNotifyRemoteView.getNotifyWidgetStatus() != FmRemoteViewNotification.NotifyWidgetStatus.SCANNING)) {
                            sendToInwardGate(FMRadioCommand.SEEK_BACKWARD, "external_broadcast");
                            return;
                        }
                    }

                    // A missing frequency extra becomes 0 and is passed through getValidFreq
                    // before tuning.
                    if ("tune".equals(request)) {
                        int validFreq = ((FreqInterface) getApplicationContext())
                                .getValidFreq(intent.getIntExtra("frequency", 0));

                        sendToInwardGate(FMRadioCommand.TUNE, validFreq, "external_broadcast");
                        return;
                    }

                    // Favorite changes go to the station observers as FmRadioAppCommand messages
                    // and are not sent to the radio gate.
                    if ("favorie_regist".equals(request)) {

                        Message msg = Message.obtain(null,
                                FmRadioAppCommand.FAVORITE_REGIST.ordinal(),
                                0, 0);
                        ((StationObservable) getApplicationContext())
                                .notifyObservers(msg);
                        return;
                    }

                    if ("favorie_unregist".equals(request)) {

                        Message msg = Message.obtain(null,
                                FmRadioAppCommand.FAVORITE_UNREGIST.ordinal(),
                                0, 0);
                        ((StationObservable) getApplicationContext())
                                .notifyObservers(msg);
                        return;
                    }

                    // A start request while a recording exists but is paused resumes that
                    // recording instead of starting a new one.
                    if ("record_start".equals(request)) {
                        if (mRecord.isRecording()
                                && mNotifyRemoteView.isRecordPause()) {

                            mNotifyRemoteView
                                    .sendRecordEventCommand(RecordCommand.RECORD_RESUME);
                        } else {

                            mNotifyRemoteView
                                    .sendRecordEventCommand(RecordCommand.RECORD_START);
                        }
                        return;
                    }

                    if ("record_pause".equals(request)) {

                        mNotifyRemoteView
                                .sendRecordEventCommand(RecordCommand.RECORD_PAUSE);
                        return;
                    }

                    if ("record_stop".equals(request)) {
                        mNotifyRemoteView
                                .sendRecordEventCommand(RecordCommand.RECORD_STOP);
                        return;
                    }

                    // speaker_on toggles the output, and the command sent depends on the state
                    // read back after the toggle: speaker mode if the speaker is now on, earjack
                    // mode otherwise.
                    if ("speaker_on".equals(request)) {
                        boolean isSpeakerMode = !fmaudio.isSpeakerphoneOn();
                        fmaudio.setSpeakerphoneOn(isSpeakerMode);
                        if (fmaudio.isSpeakerphoneOn()) {
                            sendToInwardGate(
                                    FMRadioCommand.SET_SPEAKER_MODE,
                                    "widget_ui");
                            MLTLog.sendMLTLog(getApplicationContext(),
                                    "FMRadio_Listen",
                                    "Speaker");
                        } else {
                            sendToInwardGate(
                                    FMRadioCommand.SET_EARJACK_MODE,
                                    "widget_ui");
                            MLTLog.sendMLTLog(getApplicationContext(),
                                    "FMRadio_Listen",
                                    "Headset");
                        }
                        return;
                    }

                }


            // sendToInwardGate only queues the RADIO_OFF, so isOn() here still shows the state
            // before it. The toast appears only when no activity is counted as visible, that is
            // when the user sees just the widget or notification.
            if (deviceStatus != DeviceStatusCheckUtil.DEVICE_READY) {
                if (fmradio.isOn()) {
                    if (DeviceStatusCheckUtil.sActivityCount == 0) {
                        showToastBoxForAppWidget(deviceStatus);
                    }
                }
            }
        }
    };

    /**
     * Launches RadioOffPopUp in a new task, because a service has no activity task of its own. A
     * missing activity is only logged.
     */
    private Runnable radioOffPopUp = new Runnable() {
        public void run() {
            Intent radioOffPopUpIntent = new Intent(
                    FMRadioCommanderService.this.getApplicationContext(),
                    RadioOffPopUp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(radioOffPopUpIntent);
            } catch (ActivityNotFoundException anfe) {
                FMLog.e(T, "Activity not found");
            }
        }
    };

    /**
     * The popup is posted 100 ms later instead of started inside onReceive.
     */
    private void showRadioOffPopup() {
        handler.postDelayed(radioOffPopUp, 100);
    }

    /**
     * Registered with every requestAudioFocus call and abandoned when the radio turns off, fails
     * or the service is destroyed.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    FMLog.d(T, "AudioFocus: received AUDIOFOCUS_GAIN");
                    handleAudioFocusGain();
                    mIsAudiofocusLossTransient = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    FMLog.d(T, "AudioFocus: received AUDIOFOCUS_LOSS");
                    // On a permanent loss, audio is deactivated at once. The notification is then
                    // refreshed without the recording styling while the service is still
                    // foreground, and the gate is told to power off.
                    fmaudio.deactivate();
                    if (fmradio.isOn()) {
                        startForeground(NOTIFICATION_ID,
                                getNotification(getCurrentStation(), false));
                    }
                    sendToInwardGate(FMRadioCommand.RADIO_OFF, "audiofocus");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    FMLog.d(T, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                    // A transient loss first mutes and releases the time-machine mode, but keeps
                    // the radio on.
                    mIsAudiofocusLossTransient = true;
                    fmaudio.setMute(FmAudio.MuteId.FOR_AUDIOFOCUS, true);
                    TimeMachineInterface ti = (TimeMachineInterface)getApplicationContext();
                    ti.getTimeMachine().releaseMode();
                    // If the loss is caused by a call, any running scan is stopped, open alert
                    // dialogs are dismissed, and widget-only users get the call toast.
                    if (DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {

                        sendToInwardGate(FMRadioCommand.SCAN_STOP, "audiofocus_call_mode");
                        Message msg = Message.obtain(null, FmRadioAppCommand.ALERT_DIALOG_DISMISS.ordinal(), 0, 0);
                        ((StationObservable) getApplicationContext()).notifyObservers(msg);
                        if (fmradio.isOn() && (DeviceStatusCheckUtil.sActivityCount == 0))
                            showToastBoxForAppWidget(DeviceStatusCheckUtil.CALL_MODE);
                    }
                    // The mute becomes a real RADIO_PAUSE after TIME_TO_PAUSE_FROM_MUTE unless
                    // handleAudioFocusGain cancels it first.
                    schedulePause();
                    // The UI switches to the paused state at once. The model's observers and the
                    // gate then get RADIO_PAUSE_ANNOUNCE, which InwardHandler turns into
                    // setPauseStatus(true).
                    fmradioHandler.radioTurnedPause(false);
                    FMRadioCommanderService.this.fmradio.sendToObservers(Message.obtain(
                            null, FMRadioCommand.RADIO_PAUSE_ANNOUNCE.ordinal(), 0, 0));
                    sendToInwardGate(FMRadioCommand.RADIO_PAUSE_ANNOUNCE, "audiofocus");

                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    FMLog.d(T,
                            "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    // Ducking only fades the volume. The matching fade-in is cleared on the next
                    // AUDIOFOCUS_GAIN.
                    fmaudio.setVolumeFade(FmAudio.FadeInId.FOR_AUDIOFOCUS, true);
                    break;
                default:
                    FMLog.e(T, "Unknown audio focus change code");
                    break;
            }
        }
    };

    /**
     * Runs on AUDIOFOCUS_GAIN and on a granted re-request after a transient loss. It undoes the
     * mute, the fade and the scheduled pause, and then resumes only if every condition holds.
     */
    private void handleAudioFocusGain() {
        TelephonyManager tm = (TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Cancel the pending pause first, so that a gain within 60 seconds keeps the radio from
        // being paused.
        unschedulePause();
        fmaudio.setMute(FmAudio.MuteId.FOR_AUDIOFOCUS, false);
        fmaudio.setVolumeFade(FmAudio.FadeInId.FOR_AUDIOFOCUS, false);

        // An active or ringing call blocks the resume. Otherwise radioOffUnlessDeviceReady is
        // checked first and, as a side effect, sends RADIO_OFF when the device is not ready, so
        // the later conditions are never reached in that case.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            FMLog.e(T, "Call state is not IDLE before audiofocus gain");
        } else if (!radioOffUnlessDeviceReady() && isWiredHeadsetConnected()
                && (fmradio.isPause() || mIsAudiofocusLossTransient)
                && mIsServiceIntentValid) {
            // The resume also sends a sticky resume status broadcast, sets the notification to
            // POWER_ON and puts the service back into the foreground with the current station.
            sendToInwardGate(FMRadioCommand.RADIO_RESUME, "audiofocus");
            sendNonduplicatedBroadcast(getStatusIntent("resume"));
            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_ON);
            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }
    }

    /**
     * Test-mode RSSI polling loop: it requests RSSI, then reposts itself after
     * PERIODIC_RSSI_FETCH_DURATION. Once testmode is false, the next run does nothing and the loop
     * ends.
     */
    private Runnable getRSSITask = new Runnable() {
        public void run() {
            if (testmode) {
                FMLog.i("testmode", "scheduled RSSI fetch for current channel = "
                        + getCurrentStation().getFrequency());
                isRSSITaskStarted = true;
                sendToInwardGate(FMRadioCommand.RSSI_REQUEST, "testmode");
                // Removing before posting keeps at most one pending copy, even if the loop was
                // also started from onStartCommand.
                handler.removeCallbacks(getRSSITask);
                handler.postDelayed(getRSSITask, PERIODIC_RSSI_FETCH_DURATION);
            }
        }
    };

    /**
     * Posted by schedulePause 60 seconds after a transient focus loss, and cancelled by
     * unschedulePause.
     */
    private Runnable pauseTask = new Runnable() {
        public void run() {
            FMLog.i(T, "scheduled RADIO_PAUSE");
            sendToInwardGate(FMRadioCommand.RADIO_PAUSE, "audiofocus_delayed");
        }
    };

    /**
     * Ends the 5-second window in which sendNonduplicatedBroadcast suppresses a repeat of the same
     * intent.
     */
    private Runnable clearAlreadySentIntentRunnable = new Runnable() {
    @Override
        public void run() {
            alreadySentIntent = null;
        }
    };

    /**
     * A null messenger is only logged. A RemoteException from a dead receiver is swallowed, so
     * callers never see send failures.
     */
    static void sendToMessenger(Message message, Messenger messenger) {
        if (messenger == null) {
            FMLog.d(T, "sendToMessenger(msg=" + message + ",messenger=null)");
            return;
        }
        try {
            messenger.send(message);
        } catch (RemoteException re) {
        }
    }

    /**
     * Shorthand for commands without a frequency: arg1 becomes 0, which InwardHandler replaces
     * with the current station for RADIO_ON, RADIO_RESUME and seeks.
     */
    void sendToInwardGate(FMRadioCommand command, String cause) {
        sendToInwardGate(command, 0, cause);
    }

    void sendToInwardGate(FMRadioCommand command, int freq, String cause) {
        // The short self wake lock is taken before queuing and released by InwardHandler when it
        // picks the message up.
        acquireSelfWakeLock();

        // what carries the command ordinal and arg1 the frequency. arg2 starts at 0 and is later
        // stamped by InwardHandler. The cause travels in the data bundle, where log checks and
        // handlers read it.
        Message message = Message.obtain(null, command.ordinal(), freq, 0);
        message.getData().putString("cause", cause);
        inwardGateHandler.sendMessage(message);
    }

    /**
     * Fetches the shared radio, audio and recorder objects from the application, which must
     * implement RadioInterface, AudioInterface and RecordingInterface, and subscribes this service
     * to each of them.
     */
    public void onCreate() {
        FMLog.v(T, "onCreate()");
        fmradio = ((RadioInterface) getApplicationContext()).getFmRadio();
        fmaudio = ((AudioInterface)getApplicationContext()).getFmAudio();
        mRecord = ((RecordingInterface)getApplicationContext()).getRecord();

        fmradio.addObserver(getClass().getSimpleName(), fmradioMessenger,
                fmradioHandler);
        ((StationObservable) getApplicationContext()).addObserver(
                getClass().getSimpleName(), fmradioAppMessenger);
        mRecord.addObserver(getClass().getSimpleName(), fmrecordMessenger);
        // Seeds the Bluetooth flag from the current connection, because the receiver only sees
        // later connection changes.
        DeviceStatusCheckUtil.setBluetoothStatus(DeviceStatusCheckUtil
                .isBtHeadsetConnected(getApplicationContext()));
        registerBroadcastReceiver();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyRemoteView = new FmRemoteViewNotification(getApplicationContext());

        // The sleep-timer intent reuses the app's command broadcast with request power_off and
        // cause sleep_timer, so it takes the same path as a widget power-off.
        Intent sleepTimerOffIntent = new Intent(
                "com.lge.fmradio.command.fmradioservice");
        sleepTimerOffIntent.putExtra("request", "power_off");
        sleepTimerOffIntent.putExtra("cause", "sleep_timer");
        sleepTimerOffPendingIntent = PendingIntent.getBroadcast(this, 0,
                sleepTimerOffIntent, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        FMLog.v(T, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // After a configuration change the foreground notification is rebuilt, so its layout and
        // strings use the new resources. This happens only while the radio is on.
        if (fmradio.isOn()) {
            Station currentStation = getCurrentStation();
            startForeground(NOTIFICATION_ID,
                    getNotification(currentStation, mRecord.isRecording()));
        }
    }

    /**
     * Actions without a branch in deviceReceiver, such as com.lge.fmradio.poweroff, STOP_MUSIC and
     * RINGER_MODE_CHANGED_ACTION, reach the final check with DEVICE_READY and do nothing.
     */
    private void registerBroadcastReceiver() {
        FMLog.v(T, "registerBroadcastReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction("com.lge.lockscreen.intent.action.START_KIDSHOME");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_REBOOT);

        // The two Bluetooth profile actions are given as literal strings. They are matched in
        // onReceive through the BluetoothHeadset and BluetoothA2dp constants.
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction("com.lge.fmradio.poweroff");

        filter.addAction("com.lge.android.intent.action.STOP_FMRADIO");
        filter.addAction("com.lge.android.intent.action.STOP_MUSIC");
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(deviceReceiver, filter);
        // The app's own command broadcast: only senders holding the app's signature permission.
        registerReceiver(deviceReceiver, new IntentFilter("com.lge.fmradio.command.fmradioservice"),
                "com.lge.fmradio.permission.COMMAND", null);
    }

    /**
     * Every start returns START_STICKY, so the system restarts the service after it is killed. It
     * then delivers a null intent, which the first branch treats as a restore that turns
     * everything off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int initialFreq;
        FMLog.i(T, "onStartCommand(" + intent + ")");
        // On a restore, a radio left marked active in the preferences is force-deactivated, an off
        // is gated, and the UI, the sleep timer and the pending pause are reset.
        if (intent == null) {
            if (FmRadioPreference.getActivePreferences(this)) {
                FMLog.i(T, "force deactivate");
                fmaudio.forceDeactivate();
            }
            sendToInwardGate(FMRadioCommand.RADIO_OFF, "restore_service");
            // Blocks automatic resume on focus gain until a real start intent sets this back to
            // true at the end of this method.
            mIsServiceIntentValid = false;
            fmradioHandler.radioTurnedOff(true);
            setRadioOffMode();
            return START_STICKY;
        }

        String powerOffCause = intent.getStringExtra("cause");
        // A start with cause self returns before mIsServiceIntentValid is set back to true.
        if ("self".equals(powerOffCause)) {
            return START_STICKY;
        }

        // A null request means a normal start: power the radio on, or retune it if it is already
        // on.
        String request = intent.getStringExtra("request");
        if (request != null && request.equals("power_off")) {
            sendToInwardGate(FMRadioCommand.RADIO_OFF, intent.getStringExtra("cause"));
        } else if (request != null && request.equals("seek_forward")) {
            sendToInwardGate(FMRadioCommand.SEEK_FORWARD, intent.getStringExtra("cause"));
        } else {
            // The requested starting frequency is normalised by the application's getValidFreq. A
            // missing extra passes 0.
            initialFreq = ((FreqInterface) getApplicationContext()).getValidFreq(intent
                    .getIntExtra("initial_frequency", 0));

            String cause = intent.getStringExtra("cause");
            FMLog.d(T, "extra(initial_frequency=" + initialFreq + ")");
            // Start requests are handled only when the device is ready. Otherwise only a
            // widget-originated start shows the reason as a toast.
            int deviceStatus = DeviceStatusCheckUtil.getDeviceStatus(this);
            if (deviceStatus == DeviceStatusCheckUtil.DEVICE_READY) {
                if (fmradio.isOn()) {
                    // Test-mode channel extras: 0 scans, 1 seeks forward, -1 seeks backward, and
                    // 87.5 to 108.0 tunes. Both extras default to 1000, which matches no branch.
                    if (testmode) {
                        float extraChnlData = intent.getFloatExtra("channel", 1000);
                        float extraRssiTimerData = intent.getFloatExtra("rssi", 1000);

                        FMLog.d("testmode", "extraChnlData= " + extraChnlData
                                + ", extraRssiTimerData= " + extraRssiTimerData);
                        if (extraChnlData == 0f) {
                            fmradio.setScanning();
                            sendToInwardGate(FMRadioCommand.SCAN, "testmode");
                        } else if (extraChnlData == 1f) {
                            sendToInwardGate(FMRadioCommand.SEEK_FORWARD, "testmode");
                        } else if (extraChnlData == -1f) {
                            sendToInwardGate(FMRadioCommand.SEEK_BACKWARD, "testmode");
                        } else if ((extraChnlData >= 87.5f) && (extraChnlData <= 108.0f)) {
                            // The float in MHz becomes the integer frequency by multiplying by 100
                            // and truncating. For example, 90.5 becomes 9050.
                            int extraChnlDataNoDeci = (int) (extraChnlData * 100);
                            sendToInwardGate(FMRadioCommand.TUNE, extraChnlDataNoDeci, "testmode");
                        } else if ((extraRssiTimerData >= 0.1) && (extraRssiTimerData <= 1.0f)) {
                            if (!isRSSITaskStarted) {
                                int RSSIRefreshTimer = (int) (extraRssiTimerData * 1000);
                                PERIODIC_RSSI_FETCH_DURATION = RSSIRefreshTimer;
                                handler.removeCallbacks(getRSSITask);
                                handler.postDelayed(getRSSITask,
                                        PERIODIC_RSSI_FETCH_DURATION);
                            }
                        }
                    } else {
                        // A start while the radio is on re-requests focus. If the request is
                        // granted after a transient loss, the resume logic runs directly.
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int result = am.requestAudioFocus(mAudioFocusListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result
                                && mIsAudiofocusLossTransient) {
                            FMLog.e(T, "audio focus result: " + result);
                            mIsAudiofocusLossTransient = false;
                            handleAudioFocusGain();
                        }
                        // Retunes only when the validated starting frequency differs from the
                        // current one.
                        if (fmradio.currentFrequency() != initialFreq) {
                            sendToInwardGate(FMRadioCommand.TUNE, initialFreq, "startService");
                        }
                    }
                } else {
                    if (!fmradio.isOn()) {
                        sendToInwardGate(FMRadioCommand.RADIO_ON, initialFreq,
                                "startService");

                        if (!testmode) {
                            // testmode is read only on the power-on path and never switched off
                            // here. Only an off or pause start clears it.
                            testmode = intent.getBooleanExtra("testmode", false);
                            if (testmode) {
                                FMLog.d("testmode", "testmode=" + testmode);
                            }
                        }
                    }
                }
            } else {
                if ("fmradio_widget".equals(cause)) {
                    showToastBoxForAppWidget(DeviceStatusCheckUtil.getDeviceStatus(this));
                }
            }
        }

        // Any real start intent that reaches this point, including power_off and seek_forward,
        // marks the service intent as valid again.
        mIsServiceIntentValid = true;
        return START_STICKY;
    }

    /**
     * delay is in seconds. Any earlier alarm is cancelled first, and 0 or less just cancels. For
     * example, 1800 fires a wake-up alarm 1,800,000 ms from now on the elapsed-realtime clock,
     * even in idle mode.
     */
    private void scheduleOff(int delay) {
        FMLog.v(T, "scheduleOff for " + delay + " seconds");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sleepTimerOffPendingIntent);
        if (delay > 0) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay * 1000L,
                    sleepTimerOffPendingIntent);
        }
    }

    private void unscheduleOff() {
        FMLog.v(T, "unscheduleOff");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sleepTimerOffPendingIntent);
    }

    /**
     * Replaces any pending pause, so repeated transient losses restart the 60-second countdown.
     */
    private void schedulePause() {
        FMLog.d(T, "schedulePause for " + TIME_TO_PAUSE_FROM_MUTE + "ms");
        handler.removeCallbacks(pauseTask);
        handler.postDelayed(pauseTask, TIME_TO_PAUSE_FROM_MUTE);
    }

    private void unschedulePause() {
        FMLog.v(T, "unschedulePause");
        handler.removeCallbacks(pauseTask);
    }

    /**
     * Creates the observer only once. unRegisterDtsHifiObservers must run before another one can
     * be created.
     */
    private void registerDtsHifiObservers() {
        if (null == mLGDtsHifiObserver) {
            mLGDtsHifiObserver = new LGDtsHifiObserver(this);
        }
    }

    private void unRegisterDtsHifiObservers() {
        if (null != mLGDtsHifiObserver) {
            mLGDtsHifiObserver.unRegisterObservers();
            mLGDtsHifiObserver = null;
        }
    }

    /**
     * Bound clients send FMRadioCommand messages straight to inwardGateHandler. Unlike
     * sendToInwardGate, this path does not take the self wake lock first.
     */
    public IBinder onBind(Intent intent) {
        FMLog.i(T, "onBind()" + intent);
        return new Messenger(inwardGateHandler).getBinder();
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        FMLog.i(T, "onUnbind()");
        return false;
    }

    @Override
    public void onDestroy() {
        FMLog.v(T, "onDestory()");
        // The UI is switched off before the RADIO_OFF is queued. The cause service_onDestroy()
        // keeps InwardHandler from taking the long wake lock for this last command.
        fmradioHandler.radioTurnedOff(true);
        unschedulePause();
        sendToInwardGate(FMRadioCommand.RADIO_OFF, "service_onDestroy()");
        fmaudio.deactivate();
        // Unsubscribes from the recorder, the station observable and the model in the reverse
        // order of onCreate, then stops the RSSI loop and gives up audio focus.
        mRecord.removeObserver(fmrecordMessenger);
        ((StationObservable) getApplicationContext())
                .removeObserver(fmradioAppMessenger);
        fmradio.removeObserver(fmradioMessenger, fmradioHandler);
        unRegisterDtsHifiObservers();
        isRSSITaskStarted = false;
        handler.removeCallbacks(getRSSITask);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);
        mIsAudiofocusLossTransient = false;
        // Unregistering the receiver once removes both of its registrations from
        // registerBroadcastReceiver.
        unregisterReceiver(deviceReceiver);
    }

    private Intent getStatusIntent(String status) {
        return getStatusIntent(status, null);
    }

    /**
     * Builds the status broadcast that the app's own components listen for. The frequency and name
     * are added only when the radio is on and a station is given.
     */
    private Intent getStatusIntent(String status, Station station) {
        Intent intent = new Intent("com.lge.fmradio.action.fmradioservice");
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so no
        // manifest receiver is started by these broadcasts.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        intent.putExtra("action", status);
        if (fmradio.isOn() && station != null) {
            intent.putExtra("frequency", station.getFrequency());
            intent.putExtra("name", station.getName());
        }
        return intent;
    }

    /**
     * Returns true and queues RADIO_OFF with the status string as its cause when the device is not
     * ready. Callers use it both as a check and as a trigger.
     */
    private boolean radioOffUnlessDeviceReady() {
        int deviceStatus = DeviceStatusCheckUtil
                .getDeviceStatus(getApplicationContext());
        if (deviceStatus != DeviceStatusCheckUtil.DEVICE_READY) {
            FMLog.d(T, "Forcing RADIO_OFF due to device status");
            sendToInwardGate(FMRadioCommand.RADIO_OFF,
                    DeviceStatusCheckUtil.getStatusString(deviceStatus));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every call restarts the 5-second timer, so a burst of identical broadcasts is suppressed
     * until 5 seconds of silence pass.
     */
    private void setAlreadySentIntent(Intent alreadySentIntent) {
        this.alreadySentIntent = alreadySentIntent;
        handler.removeCallbacks(clearAlreadySentIntentRunnable);
        handler.postDelayed(clearAlreadySentIntentRunnable, 5000);
    }

    /**
     * Skips the sticky broadcast when it deep-equals the last one. For example, two identical
     * station_changed intents 2 seconds apart send only one.
     */
    synchronized void sendNonduplicatedBroadcast(Intent intent) {
        FMLog.d(T, "sendNonduplicatedBroadcast(" + intent + ") versus "
                + alreadySentIntent);
        if (!intentDeepEquals(intent, alreadySentIntent)) {
            sendStickyBroadcast(intent);
        }
        // The intent is recorded even when it was suppressed, which extends the window for the
        // same status.
        setAlreadySentIntent(intent);
    }

    /**
     * Calling startForeground again with the same ID replaces the notification in place, so every
     * UI update goes through this method.
     */
    void notifyOutstandingly_RadioIsOn(Station station) {
        startForeground(NOTIFICATION_ID,
                getNotification(station, mRecord.isRecording()));
    }

    void notifyOutstandingly_RadioIsPause(Station station) {
        startForeground(NOTIFICATION_ID,
                getPauseNotification(station, true));
    }

    /**
     * Creates the channel once. IMPORTANCE_LOW keeps the ongoing radio notification silent. The
     * reflective setHideChannel call is attempted, and it is only logged if the method is absent.
     */
    private void createNotificationChannelIfNeeded() {
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (notificationChannel != null) {
            return;
        }

        String channelName = getApplicationContext().getString(R.string.sp_settings_general_NORMAL);
        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        try {
            NotificationChannel.class.getMethod("setHideChannel", boolean.class).invoke(notificationChannel, true);
        } catch (ReflectiveOperationException e) {
            FMLog.d(T, " " + e);
        }
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Pause variant of getNotification. It uses the same layout, action buttons and channel, but
     * never the recording styling.
     */
    private Notification getPauseNotification(Station station,
                                              boolean withIcon) {
        RemoteViews remoteView = mNotifyRemoteView.updateRemoteView(R.layout.notification,
                NOTIFICATION_ID);

        // The channel must exist before a notification that names it is posted, so it is ensured
        // on every build.
        createNotificationChannelIfNeeded();

        mNotificationBuilder = new Notification.Builder(this)
                .setCustomContentView(remoteView)
                .setContentIntent(mNotifyRemoteView.getLaunchActivityPendingIntent())
                .setContentText(station.getFrequencyStringWithUnit(getResources()))
                .setContentTitle(getText(R.string.sp_app_title_NORMAL))
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        mNotifyRemoteView.createNotiViewActionBtn(mNotificationBuilder);
        Notification notification = mNotificationBuilder.build();

        // A saved sleep timer above 0 switches the status bar icon to the timer icon.
        // setRadioOffMode resets the value to 0.
        if (StorageUtil.loadPreferenceSleepTimer(getApplicationContext()) <= 0) {
            notification.icon = R.drawable.stat_notify_fmradio;
        } else {
            notification.icon = R.drawable.stat_set_timer;
        }

        // FLAG_LOCAL_ONLY keeps the notification off bridged devices such as wearables.
        notification.flags |= Notification.FLAG_LOCAL_ONLY;

        return notification;
    }

    /**
     * The recording look is used only when a recording is running and statusBarRedColor is set.
     * Otherwise the icon reflects just the sleep timer.
     */
    private Notification getNotification(Station station,
            boolean isRecordingGoing) {

        RemoteViews remoteView = mNotifyRemoteView.updateRemoteView(R.layout.notification,
                NOTIFICATION_ID);

        createNotificationChannelIfNeeded();

        mNotificationBuilder = new Notification.Builder(this)
                .setCustomContentView(remoteView)
                .setContentIntent(mNotifyRemoteView.getLaunchActivityPendingIntent())
                .setContentText(station.getFrequencyStringWithUnit(getResources()))
                .setContentTitle(getText(R.string.sp_app_title_NORMAL))
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        mNotifyRemoteView.createNotiViewActionBtn(mNotificationBuilder);
        Notification notification = mNotificationBuilder.build();

        if (isRecordingGoing && statusBarRedColor) {

            // A paused recording falls back to the plain radio or timer icon, and only an active
            // recording gets a recording icon.
            if (mNotifyRemoteView.getNotifyWidgetStatus() == FmRemoteViewNotification.NotifyWidgetStatus.RECORDING_PAUSE) {
                if (StorageUtil.loadPreferenceSleepTimer(getApplicationContext()) <= 0) {
                    notification.icon = R.drawable.stat_notify_fmradio;
                } else {
                    notification.icon = R.drawable.stat_set_timer;
                }
            } else {
                if (StorageUtil.loadPreferenceSleepTimer(getApplicationContext()) <= 0) {
                    notification.icon = R.drawable.normal_notify_recording;
                } else {
                    notification.icon = R.drawable.sleep_mode_notify_recording;
                }
            }

            notification.flags |= 0x20000000 | Notification.FLAG_LOCAL_ONLY;
            // While recording, the same RemoteViews is also set as the expanded view.
            notification.bigContentView = remoteView;
        } else {
            if (StorageUtil.loadPreferenceSleepTimer(getApplicationContext()) <= 0) {
                notification.icon = R.drawable.stat_notify_fmradio;
            } else {
                notification.icon = R.drawable.stat_set_timer;
            }

            notification.flags |= Notification.FLAG_LOCAL_ONLY;
        }
        return notification;

    }

    void notifyOutstandingly_RadioIsOff() {
        stopForeground(true);
    }

    /**
     * Cancels the previous toast so that a quick series of messages shows only the latest one.
     */
    public void showToastBox(String string) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void showAlertDialog(String message) {
        FMLog.d(T, "showAlertDialog()");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                34210251);
        dialog.setTitle(R.string.sp_app_title_NORMAL);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, null);
        AlertDialog d = dialog.create();
        // A service has no activity window, so the dialog is given the keyguard-dialog system
        // window type before it is shown.
        d.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        d.show();
    }

    /**
     * Maps a DeviceStatusCheckUtil status to its toast text. Statuses without a case, including
     * DEVICE_READY, show nothing.
     */
    private void showToastBoxForAppWidget(int deviceStatus) {
        switch (deviceStatus) {
        case DeviceStatusCheckUtil.BLUETOOTH_MODE: // bluetooth headset connected
            showToastBox((String) getText(R.string.bluetooth_headset_connected_event));
            break;

        case DeviceStatusCheckUtil.HEADSET_DISCONNECT: // headset unplugged
            if (DeviceStatusCheckUtil.isSupportHifiUsbDac()) {
                showToastBox((String) getText(R.string.notify_plug_in_earphones_usb_gender));
            } else {
                showToastBox((String) getText(R.string.notify_plug_in_earphones));
            }
            break;
        case DeviceStatusCheckUtil.AIRPLANE_MODE: // airplane mode
            showToastBox((String) getText(R.string.sp_case_airplane_mode));
            break;
        case DeviceStatusCheckUtil.LOW_BATTERY: // low battery
            showToastBox((String) getText(R.string.sp_battery_low_NORMAL));
            break;
        case DeviceStatusCheckUtil.CALL_MODE: // in call
            showToastBox((String) getText(R.string.sp_notify_call_NORMAL));
            break;

        default:
            break;
        }
    }

    private int getMusicVolumeLevel() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int stream = AudioManager.STREAM_MUSIC;
        int max = am.getStreamMaxVolume(stream);
        float cur = am.getStreamVolume(stream);
        // The music stream volume is scaled to the radio's range using float math. For example, 7
        // of 15 gives 0.4667 × AudioCommand.VOLUME_MAXIMUM, truncated toward zero, whereas integer
        // division would give 0.
        return (int) ((cur / max) * AudioCommand.VOLUME_MAXIMUM);
    }

    /**
     * Gate for every outgoing command: it stamps an id, fills in default frequencies, updates the
     * model's pause and resume flags, takes the long wake lock and forwards a copy to the model.
     */
    class InwardHandler extends GateHandler {
        private int msgId = 0;

        /**
         * Ids run from 1 to Integer.MAX_VALUE and then wrap to 1. For example, MAX_VALUE %
         * MAX_VALUE + 1 = 1, so the id is never 0 or negative.
         */
        private int nextId() {
            msgId = msgId % Integer.MAX_VALUE + 1;
            return msgId;
        }

        @Override
        public void handleMessage(Message gate) {
            // A positive arg2 is what OutwardHandler checks before releasing the long wake lock on
            // a reply.
            gate.arg2 = nextId();
            FMLog.d(T, "InwardHandler received "
                    + Conveniences.toStringFromMessage(gate));
            FMRadioCommand command = FMRadioCommand.getFMRadioCommand(gate.what);
            // The short self lock from sendToInwardGate has done its job once the message is
            // dequeued.
            releaseSelfWakeLock();

            switch (command) {
            case RADIO_ON:
            case RADIO_RESUME:
                // A resume refreshes the UI first, with the recording view if a recording exists
                // and the POWER_ON notification otherwise, before the model is asked to resume.
                if (FMRadioCommand.RADIO_RESUME == command) {
                    if (mRecord.isRecording()) {
                        radioRecordStart();
                    } else {
                        radioTurnedOn(getCurrentStation().getFrequency());
                    }
                }

                // The current music volume goes with the power-on so the model can start at the
                // level the user already has.
                gate.getData().putInt("initial_volume", getMusicVolumeLevel());
                fmradio.setRadioSwitchingOn(true);
                fmradio.setPauseStatus(false);

                if (FMRadioCommand.RADIO_RESUME == command) {
                    fmradio.setResumeStatus(true);
                } else {
                    fmradio.setResumeStatus(false);
                }
                // A frequency of 0 or less means no target was given, so the current station's
                // frequency is used and remembered. For example, sendToInwardGate(RADIO_ON,
                // "startService") ends up with arg1 set to the current station.
                if (gate.arg1 <= 0) {
                    gate.arg1 = getCurrentStation().getFrequency();
                    beforeSeekFreq = gate.arg1;
                }

                break;
            case RADIO_OFF:
                fmradio.setPauseStatus(false);
                fmradio.setResumeStatus(false);
                break;
            case RADIO_PAUSE_ANNOUNCE:
                // The announce only marks the model as paused. RADIO_PAUSE_FINISHED later checks
                // this flag to keep the enhancement settings and timers in place.
                fmradio.setPauseStatus(true);
                fmradio.setResumeStatus(false);
                break;
            case SEEK_FORWARD:
            case SEEK_BACKWARD:
                // Seeks without a frequency start from the current station, and beforeSeekFreq
                // lets SEEK_FINISHED notice a seek that landed back on the same frequency.
                if (gate.arg1 <= 0) {
                    gate.arg1 = getCurrentStation().getFrequency();
                    beforeSeekFreq = gate.arg1;
                }
                break;
            case TUNE:
                // Only the retune that follows a completed scan, sent with cause scan_complete
                // from SCAN_FINISHED, is flagged as tune-after-scan.
                if ("scan_complete".equals(gate.getData().getString("cause"))) {
                    fmradio.setTuneAfterScan(true);
                } else {
                    fmradio.setTuneAfterScan(false);
                }
                break;
            default:
                break;
            }

            // Stop and announce commands, and the final off from onDestroy, do not take the long
            // lock, since they may get no matching finished reply.
            if (!command.name().endsWith("_STOP")
                    && !command.name().endsWith("_ANNOUNCE")
                    && !Conveniences.toStringFromMessage(gate).contains(
                                        "service_onDestroy()")) {
                FMLog.v(T, "allLock acquired for "
                        + Conveniences.toStringFromMessage(gate));
                acquireAllWakeLock();
            }

            // The seek_start status broadcast goes out before the model receives the seek.
            if (command == FMRadioCommand.SEEK_FORWARD
                    || command == FMRadioCommand.SEEK_BACKWARD) {
                radioSeekStart();
            }

            // A copy is sent because the looper recycles gate once handleMessage returns, and a
            // message that is still in use cannot be sent again.
            fmradio.sendMessage(Message.obtain(gate));
        }
    }

    /**
     * Receives the model's callbacks: onPreExecute can veto a request before it runs, and
     * handleMessage turns progress replies into UI, audio-focus and enhancement updates.
     */
    class OutwardHandler extends GateHandler implements
            FMRadioCommand.OnPreExecuteListener {
        public boolean onPreExecute(FMRadioCommand command, Message gate) {
            FMLog.d(T, "OutwardHandler received " + command + " by "
                    + Conveniences.toStringFromMessage(gate));
            switch (command) {
            case RADIO_ON_REQUESTED:
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Powering on is refused unless permanent music focus is granted, so a call or
                // another player can keep the radio from starting.
                int result = am.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
                    FMLog.e(T, "audio focus result: " + result);
                    return false;
                }
                break;
            case SEEK_REQUESTED:
                // SEEK_REQUESTED sends the seeking status and then falls through, so seeks, tunes
                // and scans are all refused while recording.
                sendNonduplicatedBroadcast(getStatusIntent("seeking"));
            case TUNE_REQUESTED:
            case SCAN_REQUESTED:
                return !mRecord.isRecording();
            default:
                break;
            }

            return true;
        }

        @Override
        public void handleMessage(Message message) {
            FMRadioCommand command = FMRadioCommand
                    .getFMRadioCommand(message.what);
            String msgString = "OutwardHandler received "
                    + Conveniences.toStringFromMessage(message);
            // Failure replies are logged at error level and everything else at debug level.
            if (command.name().endsWith("_FAIL")) {
                FMLog.e(T, msgString);
            } else {
                FMLog.d(T, msgString);
            }

            switch (command) {
            case RADIO_ON_STARTED:
            case RADIO_RESUME_STARTED:
                radioTurningOn();
                break;
            case RADIO_OFF_STARTED:
                // A sleep-timer power-off tells the user why the radio stopped before the
                // off-ongoing status goes out.
                if ("sleep_timer"
                        .equals(message.getData().getString("cause"))) {
                    showToastBox((String) getText(R.string.auto_stop_done_2));
                }

                radioTurningOff();

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Focus is released as soon as the off starts, and the transient-loss flag is
                // reset so a later gain cannot resume.
                am.abandonAudioFocus(mAudioFocusListener);

                mIsAudiofocusLossTransient = false;
                if (testmode) {
                    testmode = false;
                    isRSSITaskStarted = false;
                    handler.removeCallbacks(getRSSITask);
                    FMLog.d("testmode", "testmode=" + testmode);
                }
                break;
            case RADIO_ON_FINISHED:
            case RADIO_RESUME_FINISHED:
                // If the device stopped being ready while the radio was turning on, the radio is
                // turned off again and the reply is rewritten as RADIO_ON_FAIL. The lock release
                // below uses command, which was read before the rewrite.
                if (radioOffUnlessDeviceReady()) {
                    radioTurningFail();
                    message.what = FMRadioCommand.RADIO_ON_FAIL.ordinal();
                    break;
                }

                radioTurnedOn(message.arg1);
                fmradio.setRadioSwitchingOn(false);

                // The enhancement checks run only for a fresh power-on, not for a resume.
                if (FMRadioCommand.RADIO_ON_FINISHED == command) {
                    boolean isHiFiOn = DeviceStatusCheckUtil
                            .isHiFiOn(getApplicationContext());
                    boolean isDtsXOn = DeviceStatusCheckUtil
                            .isDtsXOn(getApplicationContext());
                    boolean isEarPlusHOn = DeviceStatusCheckUtil
                            .isEarPlusHOn(getApplicationContext());

                    // When isSupportLGAI is set, the EarPlusH setting takes the place of DTS in
                    // every check below.
                    if (isSupportLGAI) {
                        isDtsXOn = isEarPlusHOn;
                    }
                    // HiFi is turned off for the radio only on devices without HiFi USB DAC
                    // support. If DTS is also on, the next branch turns both off with a combined
                    // toast.
                    if (!isSupportHifiUsb && isHiFiOn && !isDtsXOn) {

                        DeviceStatusCheckUtil
                                .setHiFiOffDueToRadio(getApplicationContext());
                        showToastBox(getApplicationContext().getString(
                                isSupportQuadDAC ? R.string.hifi_off_if_fm_on
                                        : R.string.hifi_off_if_fm_on_32));
                    } else if ((isHiFiOn && !isSupportHifiUsb) && isDtsXOn) {

                        // HiFi and DTS (or EarPlusH) both on: both are turned off. The toast text
                        // depends on the quad-DAC support.
                        DeviceStatusCheckUtil
                                .setHiFiOffDueToRadio(getApplicationContext());
                        if (isSupportLGAI) {
                            DeviceStatusCheckUtil
                                    .setEarPlusHOffDueToRadio(getApplicationContext());
                            showToastBox(getApplicationContext()
                                    .getString(
                                            isSupportQuadDAC ? R.string.hifi_lg3dsound_off_if_fm_on
                                                    : R.string.hifi_lg3dsound_off_if_fm_on_32));
                        } else {
                            DeviceStatusCheckUtil
                                    .setDtsXOffDueToRadio(getApplicationContext());
                            showToastBox(getApplicationContext().getString(
                                    isSupportQuadDAC ? R.string.hifi_dts_off_if_fm_on
                                            : R.string.hifi_dts_off_if_fm_on_32));
                        }

                    } else if (isDtsXOn) {
                        // Reached when DTS (or EarPlusH) is on and the HiFi case did not apply,
                        // for example on HiFi USB devices. Only that effect is turned off.
                        if (isSupportLGAI) {
                            DeviceStatusCheckUtil
                                    .setEarPlusHOffDueToRadio(getApplicationContext());
                            showToastBox(getApplicationContext()
                                    .getString(R.string.lg3dsound_off_if_fm_on));
                        } else {
                            DeviceStatusCheckUtil
                                    .setDtsXOffDueToRadio(getApplicationContext());
                            showToastBox(getApplicationContext()
                                    .getString(R.string.dts_off_if_fm_on));
                        }
                    }
                    // The observer is registered after any settings have been changed for the
                    // radio, so it starts from the adjusted state.
                    registerDtsHifiObservers();
                }
                break;
            case RADIO_OFF_FAIL:
            case RADIO_ON_FAIL:
            case RADIO_PAUSE_FAIL:
            case RADIO_RESUME_FAIL:
                // Any failed on, off, pause or resume gives up focus and sends the fail status.
                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.abandonAudioFocus(mAudioFocusListener);
                mIsAudiofocusLossTransient = false;

                radioTurningFail();
                break;
            case RADIO_OFF_IGNORED:
                // The model ignored an off because the radio was already off. A sleep-timer cause
                // still gets its done toast and clears the timer state.
                if ("sleep_timer"
                        .equals(message.getData().getString("cause"))) {
                    showToastBox((String) getText(R.string.sleep_timer_done));
                    setRadioOffMode();
                    mIsAudiofocusLossTransient = false;
                }
                break;
            case RADIO_OFF_FINISHED:
                // After a real off, the HiFi, DTS and EarPlusH settings changed at power-on are
                // restored, and the timers are cleared.
                radioTurnedOff(true);
                unRegisterDtsHifiObservers();
                DeviceStatusCheckUtil.restoreHiFi(getApplicationContext());
                DeviceStatusCheckUtil.restoreDtsX(getApplicationContext());
                DeviceStatusCheckUtil.restoreEarPlusH(getApplicationContext());
                setRadioOffMode();

                // With no visible activity, the app is told to unbind from the service.
                if (DeviceStatusCheckUtil.sActivityCount == 0) {
                    Intent intent = new Intent(
                            "com.lge.fmradio.action.unbindService");
                    sendBroadcast(intent);
                }
                break;
            case RADIO_PAUSE_STARTED:

                // A pause start broadcasts off_ongoing and ends test mode just like an off.
                radioTurningOff();
                if (testmode) {
                    testmode = false;
                    isRSSITaskStarted = false;
                    handler.removeCallbacks(getRSSITask);
                    FMLog.d("testmode", "testmode=" + testmode);
                }
                break;
            case RADIO_PAUSE_FINISHED:
                radioTurnedOff(false);

                // When the pause came from a focus announce, the pause status is still set, so the
                // enhancements stay off and the timers stay armed. Any other pause is cleaned up
                // like a full off.
                if (!fmradio.isPauseStatus()) {
                    unRegisterDtsHifiObservers();
                    DeviceStatusCheckUtil.restoreHiFi(getApplicationContext());
                    DeviceStatusCheckUtil.restoreDtsX(getApplicationContext());
                    DeviceStatusCheckUtil.restoreEarPlusH(getApplicationContext());
                    setRadioOffMode();

                    if (DeviceStatusCheckUtil.sActivityCount == 0) {
                        Intent intent = new Intent(
                                "com.lge.fmradio.action.unbindService");
                        sendBroadcast(intent);
                    }
                }
                break;
            case TUNE_FINISHED:
            case SEEK_FINISHED:

                if (FMRadioCommand.SEEK_FINISHED == command) {
                    // A seek that finishes on the frequency it started from found no station. The
                    // toast is skipped during a call.
                    if ((beforeSeekFreq == message.arg1)
                            && !DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                        FMRadioCommanderService.this
                                .showToastBox(getString(R.string.station_empty_text));
                    }
                    radioSeekFinish();
                }

                // During a call, station changes do not update the notification or the status
                // broadcast.
                if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                    radioStationChanged(message.arg1, true);
                }
                break;
            // An RDS station-name update refreshes the notification and the broadcast but, unlike
            // a tune, does not reset the widget status.
            case RDS_PS:
                if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                    radioStationChanged(message.arg1, false);
                }
                break;
            case SCAN_STARTED:

                radioScanStart();
                if (testmode) {
                    showToastBox("Scan Started");
                }
                break;
            case SCAN_ONGOING:
                if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {

                    radioScanOngoing();
                    if (testmode) {
                        showToastBox("Scan Ongoing");
                    }
                }
                // The scanned frequency is recorded even during a call, but only the first
                // positive one.
                int freq = message.arg1;
                if (freq > 0 && firstScannedFrequency <= 0) {
                    firstScannedFrequency = freq;
                }
                break;
            case SCAN_FINISHED:
            case SCAN_FAIL:
                if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                    radioScanFinish();
                }

                // The result toast runs even after SCAN_FAIL. It reports no stations when the
                // application's saved list is empty, and the saved count otherwise.
                String toastMessage = null;
                int savedCount = ((StationListInterface) getApplicationContext())
                        .getSavedCount();

                if (savedCount < 1) {
                    toastMessage = getString(R.string.station_empty_text);
                } else {
                    toastMessage = getResources().getQuantityString(
                            R.plurals.station_save_toast, savedCount,
                            savedCount);
                }

                showToastBox(toastMessage);
                // The radio then retunes to the first saved frequency. The cause scan_complete
                // makes InwardHandler mark it as tune-after-scan.
                sendToInwardGate(FMRadioCommand.TUNE,
                        ((StationListInterface) getApplicationContext())
                                .getFirstSavedFrequency(), "scan_complete");
                break;
            case TERMINATE_FINISHED:
                // The model reports termination, and only then does the service stop itself.
                FMRadioCommanderService.this.stopSelf();
                break;
            default:
                break;
            }
            // Only replies with a positive arg2 that end in _FINISHED, _FAIL or _IGNORED release
            // the long lock. InwardHandler stamps every gated command with a positive arg2.
            if (message.arg2 > 0) {
                if (command.name().endsWith("_FINISHED")
                        || command.name().endsWith("_FAIL")
                        || command.name().endsWith("_IGNORED")) {
                    FMLog.d(T, "allLock released for "
                            + Conveniences.toStringFromMessage(message));
                    releaseAllWakeLock();
                }
            }

        }
    }

    /**
     * Reacts to application-level notices from the station observable, apart from the messages the
     * radio model sends.
     */
    class FmRadioAppObserverHandler extends GateHandler {
        @Override
        public void handleMessage(Message msg) {
            FmRadioAppCommand command = FmRadioAppCommand
                    .getFmRadioAppCommand(msg.what);
            FMLog.d(T, "FmRadioAppObserberHandler received " + command);

            switch (command) {
            // arg1 is the sleep-timer length in seconds. It is saved so the notification icon can
            // show it, an alarm is armed, and then the notification is refreshed.
            case SLEEP_TIMER:
                StorageUtil.savePreferenceSleepTimer(getApplicationContext(),
                        msg.arg1);
                scheduleOff(msg.arg1);
                // radioTurnedOn() with no argument rebuilds the notification for the current
                // station, which switches to the timer icon when arg1 is positive.
                radioTurnedOn();
                break;
            case APP_FG_BG_NOTIFY:
                if (mRecord.isRecording()) {
                    FMLog.d(T, "invoke notification");
                    // arg1 of 1 turns on the recording styling and any other value turns it off.
                    // This only happens while a recording is running.
                    statusBarRedColor = msg.arg1 == 1;
                    notifyOutstandingly_RadioIsOn(getCurrentStation());
                }

                break;

            default:
                break;
            }
        }
    }

    /**
     * Shared UI helpers for all four handlers: each sets the notification widget status, sends a
     * deduplicated status broadcast and refreshes the foreground notification.
     */
    abstract class GateHandler extends Handler {
        void radioTurnedOn() {
            radioTurnedOn(-1);
        }

        /**
         * While recording, the recording view wins. Otherwise a positive freq builds a fresh
         * Station, and 0 or less falls back to the current station.
         */
        void radioTurnedOn(int freq) {
            if (mRecord.isRecording()) {
                radioRecordStart();
            } else {
                Station station;
                if (freq > 0) {
                    station = Station.newStation(FMRadioCommanderService.this,
                            freq);
                } else {
                    station = getCurrentStation();
                }
                mNotifyRemoteView
                        .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_ON);
                // Broadcast, foreground notification and widget refresh happen in that order,
                // after the widget status is set.
                sendNonduplicatedBroadcast(getStatusIntent("power_on", station));
                notifyOutstandingly_RadioIsOn(station);
                startFmWidgetService();
            }
        }

        /**
         * Same choice of station as radioTurnedOn. startWidget decides whether the widget status
         * is reset to POWER_ON and the widget updater started.
         */
        void radioStationChanged(int freq, boolean startWidget) {
            if (mRecord.isRecording()) {
                radioRecordStart();
            } else {
                Station station;
                if (freq > 0) {
                    station = Station.newStation(FMRadioCommanderService.this,
                            freq);
                } else {
                    station = getCurrentStation();
                }
                sendNonduplicatedBroadcast(getStatusIntent("station_changed",
                        station));
                notifyOutstandingly_RadioIsOn(station);
                if (startWidget) {
                    mNotifyRemoteView
                            .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_ON);
                    startFmWidgetService();
                }
            }
        }

        /**
         * Keeps a paused recording shown as paused, and otherwise shows active recording and
         * clears the pause flag.
         */
        void radioRecordStart() {
            if (mNotifyRemoteView.isRecordPause()) {
                mNotifyRemoteView
                        .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.RECORDING_PAUSE);
            } else {
                mNotifyRemoteView
                        .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.RECORDING);
                mNotifyRemoteView.setRecordPause(false);
            }

            sendNonduplicatedBroadcast(getStatusIntent("record_start",
                    getCurrentStation()));
            notifyOutstandingly_RadioIsOn(getCurrentStation());

        }

        /**
         * Records the pause in the notification state so a later record_start request resumes
         * instead of starting again.
         */
        void radioRecordPause() {
            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.RECORDING_PAUSE);
            mNotifyRemoteView.setRecordPause(true);

            sendNonduplicatedBroadcast(getStatusIntent("record_pause",
                    getCurrentStation()));
            notifyOutstandingly_RadioIsOn(getCurrentStation());

        }

        void radioRecordResume() {

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.RECORDING);
            mNotifyRemoteView.setRecordPause(false);

            sendNonduplicatedBroadcast(getStatusIntent("record_resume",
                    getCurrentStation()));
            notifyOutstandingly_RadioIsOn(getCurrentStation());

        }

        /**
         * Returns the notification to the normal powered-on look and clears the recording pause
         * flag.
         */
        void radioRecordStop() {

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_ON);
            mNotifyRemoteView.setRecordPause(false);
            sendNonduplicatedBroadcast(getStatusIntent("record_stop",
                    getCurrentStation()));
            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }

        /**
         * Recorder events such as success, cancel and music detection only force the
         * active-recording view, without a status broadcast.
         */
        void radioMusicRecordNotificationUpdate() {
            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.RECORDING);
            mNotifyRemoteView.setRecordPause(false);
            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }

        /**
         * Sets POWER_OFF, broadcasts power_off without station extras, leaves the foreground,
         * refreshes the widget and stops the LED pattern.
         */
        void radioTurnedOff(boolean startWidget) {

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_OFF);
            sendNonduplicatedBroadcast(getStatusIntent("power_off"));

            notifyOutstandingly_RadioIsOff();

            startFmWidgetService();
            setLedEffect(false);
        }

        /**
         * Unlike an off, the pause keeps the service in the foreground with the pause
         * notification.
         */
        void radioTurnedPause(boolean startWidget) {
            mNotifyRemoteView.setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.POWER_PAUSE);
            sendNonduplicatedBroadcast(getStatusIntent("power_pause"));
            notifyOutstandingly_RadioIsPause(getCurrentStation());
            startFmWidgetService();

        }

        void radioTurningOn() {
            sendNonduplicatedBroadcast(getStatusIntent("on_ongoing"));
        }

        void radioTurningOff() {
            sendNonduplicatedBroadcast(getStatusIntent("off_ongoing"));
        }

        void radioTurningFail() {
            sendNonduplicatedBroadcast(getStatusIntent("fail"));
        }

        /**
         * Scan start and scan progress both set SCANNING, which makes deviceReceiver ignore
         * external seek requests until radioScanFinish.
         */
        void radioScanOngoing() {
            sendNonduplicatedBroadcast(getStatusIntent("scan_ongoing"));

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.SCANNING);
            mNotifyRemoteView.setScanning(true);

            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }

        void radioScanStart() {
            sendNonduplicatedBroadcast(getStatusIntent("scan_start"));

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.SCANNING);
            mNotifyRemoteView.setScanning(true);

            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }

        /**
         * Ends the scanning state so that widget seek requests are accepted again.
         */
        void radioScanFinish() {
            sendNonduplicatedBroadcast(getStatusIntent("scan_finish"));

            mNotifyRemoteView
                    .setNotifyWidgetStatus(FmRemoteViewNotification.NotifyWidgetStatus.SCAN_FINISH);
            mNotifyRemoteView.setScanning(false);

            notifyOutstandingly_RadioIsOn(getCurrentStation());
        }

        void radioSeekStart() {
            sendNonduplicatedBroadcast(getStatusIntent("seek_start"));
        }

        void radioSeekFinish() {
            sendNonduplicatedBroadcast(getStatusIntent("seek_finish"));
        }
    }

    /**
     * Starts the widget updater service by explicit class name inside the com.lge.fmradio package.
     */
    private void startFmWidgetService() {
        Intent fmwidgetIntent = new Intent();
        String widgetUpdaterClass = "com.lge.fmradio.appwidget.FmRadioWidgetUpdater";
        fmwidgetIntent.setClassName("com.lge.fmradio", widgetUpdaterClass);
        getApplicationContext().startService(fmwidgetIntent);
    }

    /**
     * The application must implement CurrentStationInterface. Notification and broadcast code gets
     * its station from here whenever no frequency is given.
     */
    public Station getCurrentStation() {
        return ((CurrentStationInterface) getApplicationContext())
                .currentStation();
    }

    /**
     * Does nothing when the requested state matches mIsLedMode. Any exception from the LED service
     * is printed, and the flag is left unchanged.
     */
    void setLedEffect(boolean sw) {
        if (sw == mIsLedMode) {
            return;
        }

        FMLog.v(T, "setLedEffect() : " + sw);

        // The LED service is looked up through LGContext under the name emotionled. The pattern
        // starts and stops under this package's name.
        LGContext lgContext = new LGContext(getApplicationContext());
        LEDManager ledManager = (LEDManager) lgContext.getLGSystemService("emotionled");
        LGLedRecord ledRecord = new LGLedRecord();

        ledRecord.priority = 1;
        ledRecord.patternId = 34;
        ledRecord.flags = 0x00;
        ledRecord.whichLedPlay = 0x01;

        try {
            if (sw) {
                ledManager.startPattern(getApplicationContext().getPackageName(), 0,
                        ledRecord);
                mIsLedMode = true;
            } else {
                ledManager.stopPattern(getApplicationContext().getPackageName(), 0);
                mIsLedMode = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the saved sleep timer to 0 so the icon goes back to normal, cancels the off alarm and
     * cancels any pending focus-loss pause.
     */
    private void setRadioOffMode() {
        StorageUtil.savePreferenceSleepTimer(getApplicationContext(), 0);
        unscheduleOff();
        unschedulePause();
    }

    /**
     * Only one long lock exists at a time. Commands sent while it is held share it, and the first
     * matching reply releases it.
     */
    private void acquireAllWakeLock() {
        if (allLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            allLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                            .getName() + ".all");
            // The 30-second timeout releases the lock by itself if no finishing reply ever
            // arrives.
            allLock.acquire(30000L);
        }
    }

    /**
     * isHeld is checked because releasing a lock whose timeout has already expired would throw.
     * Setting the field to null lets the next command create a new lock.
     */
    private void releaseAllWakeLock() {
        if (allLock != null && allLock.isHeld()) {
            allLock.release();
        }
        allLock = null;
    }

    private void acquireSelfWakeLock() {
        if (selfLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            selfLock = powerManager
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()
                            .getName() + ".self");
            // The 100 ms timeout bounds the lock if the handler is slow. Repeated sends before it
            // is released reuse the same lock.
            selfLock.acquire(100);
        }
    }

    private void releaseSelfWakeLock() {
        if (selfLock != null && selfLock.isHeld()) {
            selfLock.release();
        }
        selfLock = null;
    }

    /**
     * Treats intents as equal when their action, their component and every extras value match
     * through equals. Flags and data are not compared. Two null intents count as equal.
     */
    private boolean intentDeepEquals(Intent intent1, Intent intent2) {
        if (intent1 == null && intent2 == null)
            return true;

        if ((intent1 == null) != (intent2 == null))
            return false;

        if ((intent1.getAction() == null) != (intent2.getAction() == null))
            return false;

        if (intent1.getAction() != null
                && !intent1.getAction().equals(intent2.getAction()))
            return false;

        if ((intent1.getComponent() == null) != (intent2.getComponent() == null))
            return false;

        if (intent1.getComponent() != null
                && !intent1.getComponent().equals(intent2.getComponent()))
            return false;

        Bundle extra1 = intent1.getExtras();
        Bundle extra2 = intent2.getExtras();
        // Two intents with no extras count as equal once the action and component have matched.
        if (extra1 == null && extra2 == null)
            return true;

        if ((extra1 == null) != (extra2 == null))
            return false;

        Set<String> keys1 = extra1.keySet();
        Set<String> keys2 = extra2.keySet();
        if (keys1 == null && keys2 == null)
            return true;

        if ((keys1 == null) != (keys2 == null))
            return false;

        // Equal sizes plus a per-key lookup is enough: a key missing from the second bundle reads
        // as null there and causes a mismatch unless the first value is null too.
        if (keys1.size() != keys2.size())
            return false;

        for (String key : keys1) {
            if (extra1.get(key) == null && extra2.get(key) == null)
                continue;
            else {
                if ((extra1.get(key) == null) != (extra2.get(key) == null))
                    return false;

                // Extras values are compared with equals. For example, two frequency extras of
                // 9050 match, and so do two identical names.
                if (!extra1.get(key).equals(extra2.get(key)))
                    return false;
            }

        }

        return true;
    }

    /**
     * FmRadio.isIntenna() counts as connected. Otherwise a headset counts unless a noisy or unplug
     * event was seen after the last plug-in.
     */
    private boolean isWiredHeadsetConnected() {
        if (FmRadio.isIntenna()) {
            return true;
        } else {
            return !mIsBecomingNoisy || mIsHeadsetConnected;
        }
    }

    /**
     * Turns recorder completion events into notification and status updates through the
     * GateHandler helpers.
     */
    class RecordResultHandler extends GateHandler {

        RecordResultHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            RecordCommand msgCmd = RecordCommand.getRecordCommand(msg.what);
            FMLog.d(T, "RecordResultHandler received " + msgCmd);
            switch (msgCmd) {
            case RECORD_START_FINISHED:
                radioRecordStart();
                break;
            case RECORD_PAUSE_FINISHED:
                radioRecordPause();
                break;
            case RECORD_RESUME_FINISHED:
                radioRecordResume();
                break;
            case RECORD_STOP_FINISHED:
                // Stopping the recording also drops the recording styling chosen through
                // APP_FG_BG_NOTIFY.
                statusBarRedColor = false;
                radioRecordStop();
                break;
            case RECORD_SUCCESS:
            case RECORD_CANCEL:
            case MUSIC_DETECT:
                radioMusicRecordNotificationUpdate();
                break;

            default:
                break;
            }
        }
    }
}

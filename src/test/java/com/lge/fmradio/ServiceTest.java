/*
 * Robolectric tests that drive the FM radio app's commander service through ServiceRun and check
 * the radio's power state, the status broadcasts it records, toasts, the posted notification and
 * the commands the tuner receives. Each test gets a fresh ServiceRun from setUp after the station
 * list property is set, and tearDown calls AppRun.endProcess after every test. The helpers read
 * the tuned frequency from the screen, advance the main looper's clock, relaunch IntroActivity
 * with extras, fetch the app's audio focus listener, record tuner commands and fake the top
 * running task. Most tests start the app, often send it home, act, let the looper run, then
 * assert.
 */
package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Handler;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The service's start intents, command broadcast, notification and system events. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private ServiceRun run;

    @Before
    public void setUp() {
        // The property is set before ServiceRun is built, so the app sees two stations: 8750 named
        // Alpha with the text "Morning news", and 9110 named Beta. The assertions show these as
        // 87.5 and 91.1 on screen.
        System.setProperty("fmradio.stations", "8750:Alpha:Morning news,9110:Beta");
        // The ServiceRun constructor registers the status receiver and plugs the headset in, so
        // every test begins with earphones connected and an empty status list.
        run = new ServiceRun();
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, whether it passed or failed.
        AppRun.endProcess();
    }

    /** A recording region (the launcher opens the recording screen) with free storage. */
    private void recordingDevice() {
        // Both overrides must be in place before run.start(), because the launch is what reads
        // them. registerStats gives the storage path 100000 total, free and available blocks, so a
        // recording has room.
        ShadowSystemProperties.override("ro.vendor.lge.build.target_country", "CN");
        ShadowStatFs.registerStats(StorageUtil.INTERNAL_DIR_PATH, 100000, 100000, 100000);
    }

    private String digit() {
        // Reads the frequency label from the current screen's decor view as text, for example
        // "87.5" right after start.
        return ServiceRun.text(run.screen.getWindow().getDecorView(), R.id.digit);
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span. The tests use it for delayed work such as the pop-up after a stop request, the
        // five-second status window and RSSI polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void launch(Intent extras) {
        // setClass changes the given intent and returns it, so the caller's extras reach a new
        // IntroActivity, which goes through create, start and resume. deliverServiceStarts
        // follows, as in ServiceRun.startService, so that any service starts the launch makes are
        // handled before the test asserts.
        Robolectric.buildActivity(IntroActivity.class, extras.setClass(run.app, IntroActivity.class)).setup();
        run.deliverServiceStarts();
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Returns the listener from the app's last focus request. Calling it directly stands in
        // for the system reporting a focus change.
        return shadowOf((AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
    }

    /** The commands the tuner is given from now on. */
    private List<FMRadioCommand> tunerCommands() {
        // The list only fills as the observer's handler runs on the looper, so it holds only the
        // commands sent after this call, in the order they were sent.
        List<FMRadioCommand> commands = new ArrayList<FMRadioCommand>();
        ((RadioInterface) run.app).getFmRadio().addObserver("ServiceTest", new Messenger(new Handler()),
                (command, message) -> commands.add(command));
        return commands;
    }

    private void otherAppOnTop(String pkg) {
        // A single fake task whose top activity belongs to pkg. The stop-request tests set it to
        // show either another app or this app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    // Job 1
    @Test
    public void startIntentsPowerAndSeek() {
        run.start();
        // The app starts on 87.5, so a forward seek lands on the next station, 91.1.
        run.startService("seek_forward");
        assertEquals("91.1", digit());

        // Power on while on tunes to the frequency asked for (FmRadioCommandReceiver's start).
        run.broadcast(new Intent("com.lge.fmradio.command.fmradioservice.on").putExtra("initial_frequency", 8750));
        // The broadcast reaches a receiver that starts the service, so the start has to be
        // delivered before the frequency can change.
        run.deliverServiceStarts();
        assertEquals("87.5", digit());

        run.startService("power_off");
        assertFalse(run.radioOn());
        run.startService("power_on");
        assertTrue(run.radioOn());
        // The sublist starts at the first "off_ongoing" so the statuses from startup and earlier
        // steps are skipped. Power on ends with "station_changed" after "power_on".
        assertEquals(Arrays.asList("off_ongoing", "power_off", "on_ongoing", "power_on", "station_changed"),
                run.statuses.subList(run.statuses.indexOf("off_ongoing"), run.statuses.size()));
    }

    // Job 2
    @Test
    public void commandBroadcastDoesEachRequest() {
        // record_start further down needs a recording region with free storage.
        recordingDevice();
        run.start();
        assertEquals("station_changed", run.command("tune", 9110));
        assertEquals("Beta", run.lastStatus.getStringExtra("name"));
        // From 91.1 a backward seek lands on 87.5. The statuses hold seek_start and seek_finish,
        // and the last one carries frequency 8750.
        assertEquals("station_changed", run.command("seek_backward"));
        assertTrue(run.statuses.containsAll(Arrays.asList("seek_start", "seek_finish")));
        assertEquals(8750, run.lastStatus.getIntExtra("frequency", 0));
        run.command("favorie_regist");
        assertTrue(((CurrentStationInterface) run.app).currentStation().isFavorite());
        run.command("favorie_unregist");
        assertFalse(((CurrentStationInterface) run.app).currentStation().isFavorite());
        // speaker_on toggles the speaker, so the second request at the next call turns it off
        // again.
        assertEquals("speaker", run.command("speaker_on"));
        assertTrue(((AudioInterface) run.app).getFmAudio().isSpeakerphoneOn());
        run.command("speaker_on");
        assertFalse(((AudioInterface) run.app).getFmAudio().isSpeakerphoneOn());
        assertEquals("record_start", run.command("record_start"));
        assertTrue(((RecordingInterface) run.app).getRecord().isRecording());
        // A seek while recording sends no status at all, so command returns null.
        assertNull(run.command("seek_forward")); // no seek while recording
        assertEquals("record_pause", run.command("record_pause"));
        // record_start sent while paused resumes the recording and reports "record_resume" rather
        // than "record_start".
        assertEquals("record_resume", run.command("record_start"));
        assertEquals("record_stop", run.command("record_stop"));
        assertFalse(((RecordingInterface) run.app).getRecord().isRecording());
        assertEquals("power_off", run.command("power_off"));
        assertFalse(run.radioOn());
    }

    @Test
    public void commandBroadcastFromAnotherAppIsIgnored() throws Exception {
        run.start();
        // An installed package whose context sends power_off. The radio staying on shows that the
        // command broadcast from another package is not acted on.
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(run.app.getPackageManager()).installPackage(other);
        run.app.createPackageContext("com.example.other", 0).sendBroadcast(
                new Intent("com.lge.fmradio.command.fmradioservice").putExtra("request", "power_off"));
        ServiceRun.idle();
        assertTrue(run.radioOn());
    }

    // Job 3
    @Test
    public void notificationShowsStationAndItsButtonsWork() throws Exception {
        recordingDevice();
        run.start();
        assertEquals("FMRadioCommanderService", run.notification().getChannelId());
        // Each call inflates the notification's RemoteViews anew into a FrameLayout, so the view
        // must be fetched again after every change.
        View view = run.notificationView();
        assertEquals("87.5 MHz", ServiceRun.text(view, R.id.noti_freq_text));
        assertEquals("Alpha", ServiceRun.text(view, R.id.noti_line2_text));

        // Next goes from Alpha at 87.5 to Beta at 91.1, and the second text line shows the station
        // name.
        view.findViewById(R.id.noti_arrow_seek_btn_next).performClick();
        ServiceRun.idle();
        view = run.notificationView();
        assertEquals("91.1 MHz", ServiceRun.text(view, R.id.noti_freq_text));
        assertEquals("Beta", ServiceRun.text(view, R.id.noti_line2_text));
        view.findViewById(R.id.noti_arrow_seek_btn_pre).performClick();
        ServiceRun.idle();
        assertEquals("87.5 MHz", ServiceRun.text(run.notificationView(), R.id.noti_freq_text));
        // Tapping the info area starts IntroActivity, which is read from the app's queue of
        // started activities.
        view.findViewById(R.id.fmradio_info_display).performClick();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());

        // A scan shows "scanning" while it runs: the tap's click is left queued and run up to the
        // scan's start, to watch each step after.
        AppRun.press(AppRun.menuItemView(run.screen, R.id.scan_option), 0);
        StationListTest.stepUntil(() -> ((RadioInterface) run.app).getFmRadio().isScanning());
        boolean scanShown = false;
        // Runs the looper one task at a time until it is idle. Each time a new Notification object
        // is posted, its view is inflated and the scan mark checked, which catches a state that a
        // single full idle would step past.
        for (Notification shown = null; !shadowOf(Looper.getMainLooper()).isIdle(); ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (run.notification() != shown) {
                shown = run.notification();
                scanShown |= run.notificationView().findViewById(R.id.noti_scan).getVisibility() == View.VISIBLE;
            }
        }
        assertTrue(scanShown);
        // Once the scan has finished, the scan mark is hidden again.
        assertEquals(View.GONE, run.notificationView().findViewById(R.id.noti_scan).getVisibility());

        // While recording: the record mark and the pause (then record) and stop buttons.
        run.command("record_start");
        assertEquals(View.VISIBLE, run.notificationView().findViewById(R.id.noti_record).getVisibility());
        // While recording, action 0 toggles between Pause and Record and action 1 stops the
        // recording. Once stopped, the notification has no actions at all.
        run.notification().actions[0].actionIntent.send(); // Pause
        ServiceRun.idle();
        assertEquals(View.VISIBLE, run.notificationView().findViewById(R.id.noti_pause).getVisibility());
        run.notification().actions[0].actionIntent.send(); // Record
        ServiceRun.idle();
        assertEquals(View.VISIBLE, run.notificationView().findViewById(R.id.noti_record).getVisibility());
        run.notification().actions[1].actionIntent.send(); // Stop recording
        ServiceRun.idle();
        assertFalse(((RecordingInterface) run.app).getRecord().isRecording());
        assertNull(run.notification().actions);

        // The delete button turns the radio off and removes the notification.
        run.notificationView().findViewById(R.id.noti_delete_btn).performClick();
        ServiceRun.idle();
        assertFalse(run.radioOn());
        assertNull(run.notification());
    }

    // Job 4
    @Test
    public void systemEventsTurnTheRadioOffWithToast() {
        // The app is in the background before any event is sent.
        run.start().home();
        // Each row pairs an intent with the toast string it should produce, or null where the
        // radio turns off with no toast.
        Object[][] events = {
            {new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY), R.string.notify_plug_in_earphones},
            {new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true), R.string.sp_case_airplane_mode},
            {new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5),
                    R.string.sp_battery_low_NORMAL},
            {new Intent(Intent.ACTION_SHUTDOWN), null},
            {new Intent(Intent.ACTION_USER_BACKGROUND), null},
            {new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED),
                    R.string.bluetooth_headset_connected_event},
        };
        // Each round turns the radio back on and clears earlier toasts, so each assertion sees
        // only the current event's toast.
        for (Object[] event : events) {
            run.startService("power_on");
            assertTrue(run.radioOn());
            ShadowToast.reset();
            run.broadcast((Intent) event[0]);
            // The action is the failure message, so a failing round names its event.
            assertFalse(((Intent) event[0]).getAction(), run.radioOn());
            assertEquals(event[1] == null ? null : run.app.getString((Integer) event[1]),
                    ShadowToast.getTextOfLatestToast());
        }
        // The table's last row leaves a Bluetooth headset connected. This disconnect comes before
        // the wired headset and focus checks.
        run.broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));

        run.startService("power_on");
        // The headset state is changed first so that it matches the unplug broadcast that follows.
        run.plugHeadset(false);
        run.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(run.radioOn());
        // The earphones are plugged back in before the radio is powered on for the focus check.
        run.plugHeadset(true);

        run.startService("power_on");
        // A permanent loss of focus turns the radio off and removes its notification.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ServiceRun.idle();
        assertFalse(run.radioOn());
        assertNull(run.notification());
    }

    @Test
    public void unplugWithInternalAntennaKeepsPlayingOnTheSpeaker() throws Exception {
        // The app reads lge.hw.fmrintenna once, as it starts, before a test can set it.
        java.lang.reflect.Field intenna = com.lge.fmradio.model.FmRadio.class.getDeclaredField("mIsIntenna");
        // The field is static, so setBoolean takes null as its target. It is set before
        // run.start() because the existing comment says the value is read as the app starts.
        intenna.setAccessible(true);
        intenna.setBoolean(null, true);
        run.start().home();
        run.plugHeadset(false);
        // With the internal antenna, unplugging keeps the radio on and moves the sound to the
        // speaker.
        run.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(run.radioOn());
        assertTrue(((AudioInterface) run.app).getFmAudio().isSpeakerphoneOn());
    }

    // Job 5
    @Test
    public void stopRequestOpensRadioOffPopUp() {
        run.start().home();
        // Another package's activity is on top, so the app is not in front when the stop request
        // arrives.
        otherAppOnTop("com.example.player");
        run.broadcast(new Intent("com.lge.android.intent.action.STOP_FMRADIO"));
        // The pop-up is started from delayed work, so the clock is moved on 100 ms before reading
        // the started activity.
        idleFor(100);
        Intent popup = shadowOf(run.app).getNextStartedActivity();
        assertEquals(RadioOffPopUp.class.getName(), popup.getComponent().getClassName());
        // Launching the pop-up with its own intent is what turns the radio off and shows the
        // dialog titled radio_off_title.
        Robolectric.buildActivity(RadioOffPopUp.class, popup).setup();
        ServiceRun.idle();

        assertFalse(run.radioOn());
        assertEquals(run.app.getString(R.string.radio_off_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void stopRequestWithNoRunningTaskOpensRadioOffPopUp() {
        // No tasks are set here, and the stop request still opens the pop-up.
        run.start().home();
        run.broadcast(new Intent("com.lge.android.intent.action.STOP_FMRADIO"));
        idleFor(100);
        assertEquals(RadioOffPopUp.class.getName(),
                shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 6
    @Test
    public void sleepTimerAlarmTurnsTheRadioOff() {
        run.start();
        AppRun.chooseMenuItem(run.screen, R.id.sleeptimer_option);
        ServiceRun.idle();
        // The second row of the dialog's list is tapped.
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(1)); // 5 min

        AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm, the timer set above, is fired at once rather than waited for.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ServiceRun.idle();

        assertFalse(run.radioOn());
        assertEquals(run.app.getString(R.string.auto_stop_done_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testModeExtrasActOnlyInTestMode() {
        run.start();
        // A channel extra without test mode leaves the radio on 87.5.
        launch(new Intent().putExtra("channel", 91.1f)); // not in test mode: ignored
        assertEquals("87.5", digit());
        run.startService("power_off");

        List<FMRadioCommand> commands = tunerCommands();
        // Relaunching with testmode turns the powered-off radio on and puts the app in test mode
        // for the launches that follow.
        launch(new Intent().putExtra("testmode", true));
        assertTrue(run.radioOn());
        launch(new Intent().putExtra("channel", 91.1f));
        assertEquals("91.1", digit());
        launch(new Intent().putExtra("channel", 1f));
        assertEquals("87.5", digit());
        launch(new Intent().putExtra("channel", -1f));
        assertEquals("91.1", digit());
        // Channel 0 makes the app send a scan request to the tuner.
        launch(new Intent().putExtra("channel", 0f));
        assertTrue(commands.contains(FMRadioCommand.SCAN_REQUESTED));

        launch(new Intent().putExtra("rssi", 0.5f));
        // In 1600 ms of looper time the tuner gets three RSSI requests. After power_off the count
        // stays at 3 over another 1600 ms, which shows that polling ends with test mode.
        idleFor(1600);
        assertEquals(3, Collections.frequency(commands, FMRadioCommand.RSSI_REQUEST));
        run.startService("power_off"); // leaves test mode
        idleFor(1600);
        assertEquals(3, Collections.frequency(commands, FMRadioCommand.RSSI_REQUEST));
    }

    @Test
    public void statusBroadcastIsNotRepeatedWithinFiveSeconds() {
        run.start();
        run.command("tune", 9110);
        // The same status within five seconds is not sent again, so command returns null.
        assertNull(run.command("tune", 9110));
        idleFor(5000);
        assertEquals("station_changed", run.command("tune", 9110));
        // command clears the list first, so one entry means only the last tune was reported.
        assertEquals(1, run.statuses.size());
    }

    @Test
    public void commandGateHoldsWakeLockUntilTheResult() {
        run.start();
        final List<Boolean> heldAtStart = new ArrayList<Boolean>();
        run.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records whether the wake lock is held at the moment "off_ongoing" goes out,
                // while the command is still in progress.
                if ("off_ongoing".equals(intent.getStringExtra("action"))) {
                    heldAtStart.add(ShadowPowerManager.getLatestWakeLock().isHeld());
                }
            }
        }, new IntentFilter("com.lge.fmradio.action.fmradioservice"));
        run.command("power_off");
        // Exactly one start was seen, with the lock held, and the lock is released once the result
        // is in.
        assertEquals(Arrays.asList(true), heldAtStart);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An announcement has no result: it takes no lock to keep.
        run.startService("power_on");
        // A transient loss while the radio is on ends with no wake lock held.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ServiceRun.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void audioFocusDucksMutesPausesAndResumes() {
        run.start();
        AudioManager am = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // Ducking from volume 10 lowers it to 3, and regaining focus puts 10 back.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ServiceRun.idle();
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A call comes in while the sleep timer dialog is open.
        List<FMRadioCommand> commands = tunerCommands();
        AppRun.chooseMenuItem(run.screen, R.id.sleeptimer_option);
        ServiceRun.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TelephonyManager tm = (TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set before the focus loss so that the loss counts as a call: the
        // dialog closes, the tuner is muted and the notification shows "Paused".
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ServiceRun.idle();
        assertFalse(dialog.isShowing());
        assertTrue(commands.contains(FMRadioCommand.SET_MUTE));
        assertEquals("Paused", ServiceRun.text(run.notificationView(), R.id.noti_line2_text));
        // After 60 s of looper time the radio is in the paused state, not off.
        idleFor(60000);
        assertTrue(((RadioInterface) run.app).getFmRadio().isPause());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ServiceRun.idle();
        assertTrue(run.radioOn());
        // Only the commands after the last SET_MUTE are searched, so the SET_UNMUTE found must
        // have come after the mute.
        assertTrue(commands.subList(commands.lastIndexOf(FMRadioCommand.SET_MUTE), commands.size())
                .contains(FMRadioCommand.SET_UNMUTE));
        assertEquals("Alpha", ServiceRun.text(run.notificationView(), R.id.noti_line2_text));
    }

    @Test
    public void eventsAndCommandsIgnoredWhenTheyDoNotApply() {
        run.start();
        run.home();
        // Low battery while charging, level 6, airplane mode off, a Bluetooth disconnect, a
        // headset plug-in and a stop request with this app on top each leave the radio on, and no
        // activity is started.
        run.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        run.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 6));
        run.broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        run.broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        run.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        otherAppOnTop(run.app.getPackageName()); // this app on top
        run.broadcast(new Intent("com.lge.android.intent.action.STOP_FMRADIO"));
        idleFor(100);
        assertTrue(run.radioOn());
        assertNull(shadowOf(run.app).getNextStartedActivity());

        // With the radio off, seek and tune send no status and favorite registration has no
        // effect.
        run.startService("power_off");
        assertNull(run.command("seek_forward"));
        assertNull(run.command("tune", 9110));
        run.command("favorie_regist");
        assertFalse(((CurrentStationInterface) run.app).currentStation().isFavorite());

        // Power on from the widget without earphones: refused with a toast.
        run.plugHeadset(false);
        // The "fmradio_widget" cause combined with unplugged earphones makes power_on fail and
        // show a toast.
        run.app.startService(new Intent(run.app, FMRadioCommanderService.class)
                .putExtra("request", "power_on").putExtra("cause", "fmradio_widget"));
        run.deliverServiceStarts();
        assertFalse(run.radioOn());
        assertEquals(run.app.getString(R.string.notify_plug_in_earphones), ShadowToast.getTextOfLatestToast());
    }
}

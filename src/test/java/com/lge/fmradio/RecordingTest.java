/*
 * Drives recording from RecordActivity, which the app opens because each test sets the build's
 * target country to CIS. Setup lists two stations, empties the FM Radio folder under StorageUtil's
 * internal root, and registers 200 MB free there through ShadowStatFs. Tests press the screen's
 * buttons, grant the permissions it asks for, fire recorder callbacks reached by reflection and
 * change the free blocks. They then check Record's state, the record folder's files, toasts and
 * dialogs. A file being recorded has a leading dot, which is dropped when it is saved.
 */
package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.abstlayer.RecordingInterface;
import com.lge.fmradio.record.Record;
import com.lge.fmradio.record.RecordCommand;
import com.lge.fmradio.util.StorageUtil;
import com.lge.media.MediaRecorderEx;
import com.lge.music.collector.MediaCodecRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Recording on RecordActivity (shown where the build's target country is CIS), its
 * automatic stops, music mode, the settings screen and the notification's intents into the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The volume's total is twice this, so a registered volume holds 400 MB with PLENTY free.
     */
    private static final int PLENTY = 50000; // blocks of 4096 bytes: 200 MB
    /**
     * 10 * 1024 * 1024 / 4096 = 2560 blocks. The tests show that exactly this much counts as low
     * and one block more as enough.
     */
    private static final int INTERNAL_LOW = 10 * 1024 * 1024 / 4096; // 10 MB

    /**
     * The internal storage root the app records under, as StorageUtil first read it.
     */
    private File root;
    /**
     * Stays null until a test starts the app, which tells tearDown whether there is a recording to
     * stop.
     */
    private AppRun run;

    @Before
    public void setUp() {
        System.setProperty("fmradio.stations", "8750:Alpha:Morning news,9110:Beta");
        ShadowSystemProperties.override("ro.vendor.lge.build.target_country", "CIS");
        // StorageUtil keeps the storage root it read first; it may be another test's directory.
        root = new File(StorageUtil.INTERNAL_DIR_PATH);
        // Removes any record folder an earlier test left, so the file counts start from zero.
        delete(new File(root, "FM Radio"));
        root.mkdirs();
        // Each test starts with plenty of free space, and tests lower it where they need low
        // storage.
        space(root, PLENTY);
    }

    @After
    public void tearDown() {
        AppRun.endProcess();
        // Skipped when the test never started the app, since record() needs run.
        if (run != null) {
            // A stop detaches the record folder's observer, whose thread would outlive the test.
            record().sendMessage(Message.obtain(null, RecordCommand.RECORD_STOP.ordinal(), -1, 0));
            AppRun.idle();
        }
    }

    // Job 1
    @Test
    public void recordButtonRecordsPausesResumesAndSaves() {
        // started hands the launch's service starts to the service before the screen is used.
        run = started(new AppRun().plugHeadset(true).start());
        assertTrue(run.screen instanceof RecordActivity);
        // The first press asks for each permission in turn, then shows the warning dialog before
        // recording.
        click(R.id.normal_recording_pause_resume_btn);
        grantRequested(Manifest.permission.RECORD_AUDIO);
        grantRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog eula = dialog();
        assertEquals(run.app.getString(R.string.record_warning), shadowOf(eula).getTitle());
        // Truncated to the whole second, because the file name's stamp has only second precision.
        // For example, 12:00:05.700 becomes 12:00:05.000, which still formats to the stamp's
        // second.
        long before = System.currentTimeMillis() / 1000 * 1000;
        AppRun.tap(eula.getButton(DialogInterface.BUTTON_POSITIVE));
        long after = System.currentTimeMillis();
        // Accepting the warning stores showed_eula, which startWithEula sets ahead of time so that
        // later tests skip the dialog.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(run.app).getBoolean("showed_eula", false));
        assertTrue(record().isRecording());
        assertEquals(View.VISIBLE, view(R.id.v4_recording_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rec_desc).getVisibility());

        // While recording, the folder holds just the hidden file ".FMRadio_yyyyMMdd_HHmmss.m4a".
        List<String> files = names(recordDir());
        assertEquals(1, files.size());
        String name = files.get(0);
        assertTrue(name, name.matches("\\.FMRadio_\\d{8}_\\d{6}\\.m4a"));
        // ".FMRadio" is 8 characters, so characters 8 to 24 are the 16-character
        // "_yyyyMMdd_HHmmss" that isStampBetween compares.
        assertTrue(name, isStampBetween(name.substring(8, 24), before, after));
        File hidden = new File(recordDir(), name);

        String t0 = text(R.id.record_time);
        idle(2);
        String t1 = text(R.id.record_time);
        // Fixed-width HH:MM:SS strings order as times, so a string comparison shows the clock
        // advanced.
        assertTrue(t0 + " < " + t1, t1.matches("\\d\\d:\\d\\d:\\d\\d") && t1.compareTo(t0) > 0);

        click(R.id.normal_recording_pause_resume_btn); // pause
        assertEquals(View.VISIBLE, view(R.id.paused_text).getVisibility());
        // While paused, neither the file size nor the shown time may change over three seconds.
        long pausedSize = hidden.length();
        String tPaused = text(R.id.record_time);
        idle(3);
        assertEquals(pausedSize, hidden.length());
        assertEquals(tPaused, text(R.id.record_time));

        click(R.id.normal_recording_pause_resume_btn); // resume
        assertEquals(View.GONE, view(R.id.paused_text).getVisibility());
        idle(2);
        assertTrue(text(R.id.record_time).compareTo(tPaused) > 0);
        // After resuming, both the clock and the file grow again.
        assertTrue(hidden.length() > pausedSize);

        click(R.id.normal_recording_stop_btn);
        assertFalse(record().isRecording());
        // Saving renames the hidden file to the same name without its leading dot.
        File saved = new File(recordDir(), name.substring(1));
        assertEquals(Arrays.asList(saved.getName()), names(recordDir()));
        assertTrue(saved.length() > pausedSize);
        // The saved file is handed to the media scanner by its absolute path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals(run.app.getString(R.string.recorded_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.v4_recording_layout).getVisibility());
    }

    // Job 2
    @Test
    public void storageRunningLowStopsRecordingWithDialog() {
        startRecording();
        // 100 blocks is far below the 10 MB threshold.
        space(root, 100);
        // Ten simulated seconds let the periodic storage check run at least once.
        idle(10); // the periodic storage check
        assertFalse(record().isRecording());
        assertTrue(dialog().isShowing());
        assertEquals(run.app.getString(R.string.record_low_memory_title), shadowOf(dialog()).getTitle());
        assertEquals(run.app.getString(R.string.recorded_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, names(recordDir()).size());
        // The stop still saves: the only file left is the visible one.
        assertTrue(names(recordDir()).get(0).startsWith("FMRadio_"));
    }

    // Job 3
    @Test
    public void musicModeSavesDetectedSongsAndAsksBeforeStopping() throws Exception {
        run = startWithEula();
        // Music mode is switched on through the settings screen before recording starts.
        switchMusicMode();
        assertTrue(record().getRecordAPI().isMusicRec());
        click(R.id.normal_recording_pause_resume_btn);
        assertTrue(record().isRecording());
        assertEquals(View.VISIBLE, view(R.id.music_record_stop_btn).getVisibility());
        assertEquals(run.app.getString(R.string.music_waiting), text(R.id.record_state));
        idle(2);

        // The second argument selects the event: 1 is music detected, 2 is song saved and 3 is
        // cancelled, as the comments here name them.
        musicRecorder().fireInfo(999, 1); // music detected
        idle(1);
        assertEquals(run.app.getString(R.string.song_recorded), text(R.id.record_state));
        musicRecorder().fireInfo(999, 2); // song saved
        AppRun.idle();
        // Only visible .aac files count as saved songs; the hidden file being recorded is left
        // out.
        List<String> songs = saved(".aac");
        assertEquals(1, songs.size());
        assertTrue(songs.get(0), songs.get(0).matches("FMRadio_\\d{8}_\\d{6}\\.aac"));
        assertTrue(new File(recordDir(), songs.get(0)).length() > 0);
        assertEquals(run.app.getString(R.string.recording_successfull), text(R.id.record_state));
        assertEquals(run.app.getString(R.string.record_songs, 1), text(R.id.record_num_songs));
        // Three seconds after a save, the state goes back to waiting for music.
        idle(3);
        assertEquals(run.app.getString(R.string.music_waiting), text(R.id.record_state));

        musicRecorder().fireInfo(999, 1);
        idle(2);
        // hiddenFile also asserts that exactly one hidden file exists, the song under way.
        File current = hiddenFile();
        long size = current.length();
        assertTrue(size > 0);
        musicRecorder().fireInfo(999, 3); // cancelled: its file is deleted
        AppRun.idle();
        // Accepts either outcome of the cancel: the file removed, or cut back below its size.
        assertTrue(!current.exists() || current.length() < size);
        assertEquals(songs, saved(".aac"));
        assertEquals(run.app.getString(R.string.music_waiting), text(R.id.record_state));

        musicRecorder().fireInfo(999, 1);
        AppRun.idle();
        // With a song under way the stop button asks first, and recording goes on until the
        // answer.
        click(R.id.music_record_stop_btn);
        assertTrue(record().isRecording());
        AlertDialog ask = dialog();
        assertEquals(run.app.getString(R.string.is_record_stop_msg,
                run.app.getString(R.string.storage_internal)), shadowOf(ask).getMessage().toString());
        AppRun.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(record().isRecording());
        assertEquals(songs, names(recordDir()));
        // The closing toast counts the one song saved before.
        assertEquals(run.app.getString(R.string.record_n_songs_toast, 1), ShadowToast.getTextOfLatestToast());
    }

    // Job 4
    @Test
    public void settingsChooseStorageAndCloseWhenRadioGoesOff() {
        run = startWithEula();
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        // The storage preference's summary shows the current choice. It is disabled while only
        // internal storage exists.
        android.preference.Preference storage = settings.findPreference("storage");
        assertEquals(run.app.getString(R.string.storage_internal), storage.getSummary());
        assertFalse(storage.isEnabled()); // no SD card

        File sd = mountSdCard();
        // The mount broadcast lets the open settings screen enable the choice.
        run.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
        AppRun.idle();
        assertTrue(storage.isEnabled());
        // Row 0 is the storage preference; its dialog lists internal and SD, and row 1 picks SD,
        // stored as type 1.
        clickPreference(settings, 0);
        AlertDialog choice = dialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        AppRun.tap(choice.getListView().getChildAt(1));
        assertEquals(1, StorageUtil.getType(run.app));
        assertEquals(run.app.getString(R.string.storage_sdcard), storage.getSummary());
        AppRun.navigateUp(settings);
        assertTrue(settings.isFinishing());
        // The finished settings screen is taken through the rest of its lifecycle by hand, since
        // Robolectric does not do that itself.
        controller.pause().stop().destroy();

        // A recording made now goes to the SD card's FM Radio folder, and no internal folder is
        // created.
        click(R.id.normal_recording_pause_resume_btn);
        click(R.id.normal_recording_stop_btn);
        List<String> onSd = names(new File(sd, "FM Radio"));
        assertEquals(1, onSd.size());
        assertTrue(onSd.get(0).startsWith("FMRadio_"));
        assertFalse(recordDirOf(root).exists());

        controller = openSettings();
        // Unplugging turns the radio off, and the open settings screen finishes along with it.
        run.plugHeadset(false);
        run.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppRun.idle();
        assertFalse(((RadioInterface) run.app).getFmRadio().isOn());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    // Job 5
    @Test
    public void notificationIntentsReachTheRecordScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // deliverNotificationAction relies on this launch mode, handing the intent to the open
        // screen instead of starting a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, RecordActivity.class), 0).launchMode);

        startRecording();
        space(root, 100);
        // Pausing with low space makes the notification offer a record action. Sending it arrives
        // as REC_STOP_DUE_LOWMEMORY and stops the recording with the low-memory dialog.
        click(R.id.normal_recording_pause_resume_btn); // pause: the notification offers "record"
        deliverNotificationAction(R.string.sp_record_btn, "com.lge.fmradio.REC_STOP_DUE_LOWMEMORY");
        assertFalse(record().isRecording());
        assertEquals(run.app.getString(R.string.record_low_memory_title), shadowOf(dialog()).getTitle());
        // The dialog is dismissed so the later dialog() call returns the music stop's question.
        dialog().dismiss();
        AppRun.idle();

        space(root, PLENTY);
        switchMusicMode();
        click(R.id.normal_recording_pause_resume_btn);
        musicRecorder().fireInfo(999, 1);
        AppRun.idle();
        // The notification's stop during a music recording asks before stopping, like the
        // on-screen button.
        deliverNotificationAction(R.string.record_stop_btn, "com.lge.fmradio.MUSIC_REC_STOP_SUCCESS");
        assertTrue(record().isRecording());
        AppRun.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(record().isRecording());
        // No song was saved, so the toast is the no-songs one.
        assertEquals(run.app.getString(R.string.record_no_songs_toast), ShadowToast.getTextOfLatestToast());
    }

    // Rules: the radio going off or pausing stops a recording; none starts while it is off.
    @Test
    @Config(qualifiers = "w360dp-h720dp") // tall enough to show the power button
    public void radioOffOrPauseStopsRecording() {
        startRecording();
        // The radio is turned off through the power button; the recording stops and is saved.
        power();
        assertFalse(((RadioInterface) run.app).getFmRadio().isOn());
        assertFalse(record().isRecording());
        assertEquals(1, saved(".m4a").size());
        assertEquals(run.app.getString(R.string.recorded_message), ShadowToast.getTextOfLatestToast());
        // A record press while the radio is off starts nothing, so no hidden file appears.
        click(R.id.normal_recording_pause_resume_btn);
        assertFalse(record().isRecording());
        assertTrue(hiddenFiles().isEmpty());

        power();
        assertTrue(((RadioInterface) run.app).getFmRadio().isOn());
        click(R.id.normal_recording_pause_resume_btn);
        assertTrue(record().isRecording());
        AudioManager am = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
        // Plays the platform's part: the last audio-focus request's listener is told of a
        // transient loss.
        shadowOf(am).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(61); // the service pauses the radio a minute after a transient focus loss
        assertTrue(((RadioInterface) run.app).getFmRadio().isPauseStatus());
        assertFalse(record().isRecording());
        // The stop saves the file, so no hidden file is left.
        assertTrue(hiddenFiles().isEmpty()); // saved (under a name of the same second, maybe)
    }

    // Rules: removing the record folder stops the recording, without the "recorded" toast.
    @Test
    public void removingRecordFolderStopsRecording() throws Exception {
        startRecording();
        ShadowToast.reset();
        File dir = recordDir();
        File moved = new File(root, "moved-away");
        assertTrue(dir.renameTo(moved)); // the folder is gone; the watch on it stays
        for (File f : moved.listFiles()) {
            f.delete(); // a change inside the watched folder wakes the observer
        }
        moved.delete();
        // Waits at most 100 × 50 ms, five seconds of real time, idling the looper after each sleep
        // to run what the observer posted.
        for (int i = 0; i < 100 && record().isRecording(); i++) {
            Thread.sleep(50); // the file observer reports on its own thread
            AppRun.idle();
        }
        assertFalse(record().isRecording());
        assertEquals(View.GONE, view(R.id.v4_recording_layout).getVisibility());
        // Unlike the other stops, this one shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // Rules: no start without a headset; the free-space threshold at start and on resume.
    @Test
    public void startAndResumeNeedHeadsetAndSpaceAboveThreshold() {
        run = startWithEula();
        // Only the shadow's device list changes and no plug broadcast is sent, so the press itself
        // must notice that no headset is present.
        run.plugHeadset(false);
        click(R.id.normal_recording_pause_resume_btn);
        assertFalse(record().isRecording());
        run.plugHeadset(true);

        space(root, INTERNAL_LOW); // exactly 10 MB free is too little
        click(R.id.normal_recording_pause_resume_btn);
        assertFalse(record().isRecording());
        assertEquals(run.app.getString(R.string.record_low_memory_title), shadowOf(dialog()).getTitle());
        // The refused start leaves no file behind.
        assertTrue(names(recordDirOf(root)).isEmpty());
        dialog().dismiss();

        // One block more than the threshold is enough to start.
        space(root, INTERNAL_LOW + 1);
        click(R.id.normal_recording_pause_resume_btn);
        assertTrue(record().isRecording());
        click(R.id.normal_recording_pause_resume_btn); // pause
        space(root, INTERNAL_LOW);
        click(R.id.normal_recording_pause_resume_btn); // resume on low space stops instead
        assertFalse(record().isRecording());
        assertTrue(dialog().isShowing());
        assertEquals(1, saved(".m4a").size());

        // A second volume is mounted, and setPref selects it as the storage.
        File sd = mountSdCard(); // the SD card's threshold is 20 MB
        StorageUtil.setPref(run.app, 1);
        // 2 × 2560 = 5120 blocks, exactly 20 MB, counts as low; 5121 does not.
        space(sd, 2 * INTERNAL_LOW);
        assertTrue(StorageUtil.isLowStorageMemory(run.app));
        space(sd, 2 * INTERNAL_LOW + 1);
        assertFalse(StorageUtil.isLowStorageMemory(run.app));
    }

    // Rules: the stop button stops a recording while free space is low.
    @Test
    public void stopButtonStopsRecordingWhileStorageIsLow() {
        startRecording();
        space(root, 100);
        // The stop still saves while space is low, leaving one visible .m4a.
        click(R.id.normal_recording_stop_btn);
        assertFalse(record().isRecording());
        assertEquals(1, saved(".m4a").size());
    }

    // Rules: a start asked for while recording leaves the recording under way alone.
    @Test
    public void startRequestWhileRecordingKeepsTheRecordingUnderWay() {
        startRecording();
        File hidden = hiddenFile();
        // The service command broadcast asks for a start. The same single hidden file must remain,
        // so no second recording was begun.
        run.app.sendBroadcast(new Intent("com.lge.fmradio.command.fmradioservice").putExtra("request", "record_start"));
        AppRun.idle();
        assertTrue(record().isRecording());
        assertEquals(Arrays.asList(hidden.getName()), hiddenFiles());
    }

    // Rules: music mode's cancelled start of a song needs no asking; the recorder's error stops.
    @Test
    public void musicRecordingStopsWithoutAskingWhenNoSongIsUnderWay() throws Exception {
        run = startWithEula();
        switchMusicMode();
        click(R.id.normal_recording_pause_resume_btn);
        // A song detected and then cancelled leaves no song under way.
        musicRecorder().fireInfo(999, 1);
        musicRecorder().fireInfo(999, 3);
        AppRun.idle();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.music_record_stop_btn);
        assertFalse(record().isRecording());
        // No new dialog appeared, so the stop happened without asking.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(names(recordDir()).isEmpty());
        // recordDummyFile in the storage root exists only while a music recording runs, as the
        // restart below shows.
        assertFalse(new File(root, "recordDummyFile").exists());
        assertEquals(run.app.getString(R.string.record_no_songs_toast), ShadowToast.getTextOfLatestToast());

        // With recording stopped, the same button starts a new music recording.
        click(R.id.music_record_stop_btn); // starts again
        assertTrue(record().isRecording());
        assertTrue(new File(root, "recordDummyFile").exists());
        // An error from the music recorder ends the recording.
        musicRecorder().fireError(998, 0);
        AppRun.idle();
        assertFalse(record().isRecording());
    }

    // Rules: the recorder's error stops a normal recording, which is saved.
    @Test
    public void recorderErrorStopsNormalRecording() throws Exception {
        startRecording();
        MediaRecorder recorder = recorder();
        // The recording registered an error listener on its MediaRecorder, and the test calls it
        // as the platform would.
        MediaRecorder.OnErrorListener listener = shadowOf(recorder).getErrorListener();
        assertNotNull(listener);
        listener.onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        AppRun.idle();
        assertFalse(record().isRecording());
        assertEquals(1, saved(".m4a").size());
    }

    // Rules: a recorder whose stop fails is released all the same.
    @Test
    public void recorderIsReleasedWhenItsStopFails() throws Exception {
        startRecording();
        ((MediaRecorderEx) recorder()).failNextStop();
        // The stop still completes and the recorder field is cleared, even though the recorder's
        // stop throws.
        click(R.id.normal_recording_stop_btn);
        assertFalse(record().isRecording());
        assertNull(recorder());
    }

    /**
     * Grants both permissions and marks the warning as shown, so the first record press records
     * straight away.
     */
    private AppRun startWithEula() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showed_eula", true).commit();
        return started(new AppRun().plugHeadset(true).start());
    }

    /**
     * Hands the service the starts it was given during launch before a test touches the screen.
     */
    private static AppRun started(AppRun run) {
        run.deliverServiceStarts();
        return run;
    }

    private void startRecording() {
        run = startWithEula();
        click(R.id.normal_recording_pause_resume_btn);
        assertTrue(record().isRecording());
        // Two seconds of recording so the file and the clock have content to compare against.
        idle(2);
    }

    /** The power button: the screen starts the service and sends it the command once bound. */
    private void power() {
        assertTrue(view(R.id.fmradio_btn_power).isShown());
        // Counting the started services first lets the stepping below stop as soon as the press
        // adds one.
        int starts = shadowOf(run.app).getAllStartedServices().size();
        AppRun.press(view(R.id.fmradio_btn_power), 0);
        // The tap's click is queued: run it up to its service start, which comes before the bind.
        StationListTest.stepUntil(() -> shadowOf(run.app).getAllStartedServices().size() > starts);
        // The service receives the power command, and two seconds let its consequences settle.
        run.deliverServiceStarts();
        idle(2);
    }

    private void grantRequested(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(run.screen).getLastRequestedPermission();
        // Each request must ask for exactly this one permission.
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        shadowOf(run.app).grantPermissions(permission);
        // 0 is PackageManager.PERMISSION_GRANTED.
        run.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {0});
        AppRun.idle();
    }

    private ActivityController<SettingsActivity> openSettings() {
        // Choosing the menu item only records the intent, so the settings screen is built from it
        // here.
        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.record_settings));
        Intent intent = shadowOf(run.app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        AppRun.idle();
        return controller;
    }

    private void switchMusicMode() {
        ActivityController<SettingsActivity> settings = openSettings();
        // Row 1 is the preference whose click turns music recording on, as the music tests confirm
        // with isMusicRec.
        clickPreference(settings.get(), 1);
        settings.pause().stop().destroy();
        AppRun.idle();
    }

    private static void clickPreference(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        assertTrue(list.getAdapter().isEnabled(position));
        AppRun.tap(list.getChildAt(position));
    }

    private File mountSdCard() {
        // A fresh temporary directory stands for the card's mount point, with plenty of free space
        // registered.
        File sd = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        space(sd, PLENTY);
        StorageManager sm = (StorageManager) run.app.getSystemService(Context.STORAGE_SERVICE);
        // Non-primary, removable and mounted, so the app sees it as an SD card.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card",
                android.os.Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).build());
        return sd;
    }

    /** Fires the notification's action of that title, and hands its intent to the top screen. */
    private void deliverNotificationAction(int title, String action) throws Exception {
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action found = null;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Notifications without actions are skipped. If several actions share the title, the
            // last one found is used.
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (run.app.getString(title).contentEquals(a.title)) {
                    found = a;
                }
            }
        }
        assertNotNull(found);
        // Sending the PendingIntent lets Robolectric record the activity start, which is read back
        // below.
        found.actionIntent.send();
        Intent intent = shadowOf(run.app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        // RecordActivity is singleTop and on top: the platform hands it the intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(run.screen, intent);
        AppRun.idle();
    }

    private MediaCodecRecorder musicRecorder() throws Exception {
        // Reaches the recorders through two private fields by reflection; a renamed field fails
        // the lookup.
        return (MediaCodecRecorder) field(field(record().getRecordAPI(), "mRecordInterface"),
                "mMediaCodecRecorder");
    }

    private MediaRecorder recorder() throws Exception {
        return (MediaRecorder) field(field(record().getRecordAPI(), "mRecordInterface"), "mRecorder");
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Record record() {
        return ((RecordingInterface) run.app).getRecord();
    }

    private void click(int id) {
        View v = view(id);
        // Fails early with the view's resource name if the view is hidden, rather than tapping
        // something the user cannot see.
        assertTrue("not shown: " + run.app.getResources().getResourceEntryName(id), v.isShown());
        AppRun.tap(v);
    }

    private View view(int id) {
        return run.screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Advances the simulated clock by whole seconds and runs everything that falls due.
     */
    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static void space(File storage, int freeBlocks) {
        // Total blocks stay 2 × PLENTY, while free and available blocks are both set to
        // freeBlocks.
        ShadowStatFs.registerStats(storage, 2 * PLENTY, freeBlocks, freeBlocks);
    }

    /**
     * Follows the current storage preference, so after switching to SD it points at the card's
     * folder.
     */
    private File recordDir() {
        return new File(StorageUtil.getDirectoryPath(run.app));
    }

    private static File recordDirOf(File storage) {
        return new File(storage, "FM Radio");
    }

    /**
     * Visible files with the extension, which are the saved recordings; hidden ones are still
     * being written.
     */
    private List<String> saved(String ext) {
        List<String> out = new ArrayList<>();
        for (String n : names(recordDir())) {
            if (!n.startsWith(".") && n.endsWith(ext)) {
                out.add(n);
            }
        }
        return out;
    }

    private List<String> hiddenFiles() {
        List<String> out = new ArrayList<>();
        for (String n : names(recordDir())) {
            if (n.startsWith(".")) {
                out.add(n);
            }
        }
        return out;
    }

    private File hiddenFile() {
        List<String> hidden = hiddenFiles();
        assertEquals(1, hidden.size());
        return new File(recordDir(), hidden.get(0));
    }

    /**
     * A missing folder lists as null and becomes an empty list. Sorting makes list comparisons
     * independent of directory order.
     */
    private static List<String> names(File dir) {
        String[] list = dir.list();
        List<String> out = new ArrayList<>(list == null ? Arrays.<String>asList() : Arrays.asList(list));
        java.util.Collections.sort(out);
        return out;
    }

    private static boolean isStampBetween(String stamp, long from, long to) {
        // The pattern starts with an underscore, so its output has the same shape as the file
        // name's 16-character stamp.
        SimpleDateFormat f = new SimpleDateFormat("_yyyyMMdd_HHmmss");
        // Fixed-width digits make string order match time order.
        return f.format(new Date(from)).compareTo(stamp) <= 0 && stamp.compareTo(f.format(new Date(to))) <= 0;
    }

    /**
     * Children are deleted first, since File.delete fails on a directory that is not empty.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}

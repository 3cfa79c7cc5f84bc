/*
 * Drives FmRadioActivity with real touch and key events, and reads back what a user sees: the
 * frequency digits, RDS texts, favourite cells, menu items, toasts and dialogs. It also reads what
 * the app stored in its content provider. Each test first sets the receivable stations in the
 * fmradio.stations system property, then starts the app through AppRun. @After clears that
 * property along with the process statics. Every event batch ends with the main looper idled, so
 * queued work has landed before the assertions run.
 */
package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.stations.FmRadioProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen's jobs, run from the launcher with the tuner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class MainScreenTest {
    /**
     * Each entry is a frequency in 10 kHz units, optionally followed by a name and a radio text:
     * 8750 shows as 87.5. 98.0 has both a name and a text, 91.1 has a name only.
     */
    private static final String STATIONS = "8750:Alpha:Morning news,9110:Beta,9800:Gamma:Talk";
    /**
     * Set by start and read by every helper below, so no helper works before start has run.
     */
    private AppRun run;

    @After
    public void clearStations() {
        AppRun.endProcess();
    }

    /**
     * The property is set before AppRun launches the app. The headset flag decides whether a wired
     * headset is present at launch.
     */
    private AppRun start(String stations, boolean headset) {
        System.setProperty("fmradio.stations", stations);
        run = new AppRun().plugHeadset(headset).start();
        // The screen centres the wheel on the power button 300 ms after it resumes.
        idleFor(300);
        return run;
    }

    /**
     * Advances the simulated clock and runs whatever falls due, unlike AppRun.idle, which runs
     * only what is due already.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return run.screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean radioOn() {
        return ((RadioInterface) run.app).getFmRadio().isOn();
    }

    /**
     * Goes through AppRun.tap, which also waits out the pressed-state duration, so click listeners
     * and list item clicks have fired.
     */
    private void click(int id) {
        AppRun.tap(view(id));
    }

    /** A finger tap: the seek buttons act on the touch itself. */
    private void tap(int id) {
        // Offsets 0,0 twice give a down and an up at the view's centre, with no move in between.
        touch(view(id), 0, 0, 0, 0);
    }

    /** Touches the wheel at the given offsets from the centre of the power button: down, moves, up. */
    private void wheel(int... offsets) {
        // Offsets are measured from the power button because the wheel is centred on it. For
        // example, 0,-120 then 120,0 then 120,0 is a down 120 px straight above, a move to 120 px
        // right, and an up there.
        touch(view(R.id.fmradio_btn_power), offsets);
    }

    /** A finger sent through the window at the given offsets from the centre of a view. */
    private void touch(View from, int... offsets) {
        // The offsets are read as x,y pairs: the first pair is a down, the last pair an up, and
        // any in between are moves. A single pair sends only a down.
        int[] at = new int[2];
        from.getLocationInWindow(at);
        int cx = at[0] + from.getWidth() / 2;
        int cy = at[1] + from.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < offsets.length; i += 2) {
            // The first pair wins when only one pair is given, so no up follows a lone down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == offsets.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            run.screen.dispatchTouchEvent(
                    MotionEvent.obtain(t, t + i, action, cx + offsets[i], cy + offsets[i + 1], 0));
        }
        // The looper is idled once, after the whole gesture has been sent.
        AppRun.idle();
    }

    private Menu menu() {
        // Reads the activity's own menu field, so titles and icons are checked as the screen last
        // set them.
        return ((FmRadioActivity) run.screen).mMenu;
    }

    /**
     * GridView children are the cells laid out now, so after a page swipe position 0 is that
     * page's first cell, not slot 1.
     */
    private View cell(int position) {
        return ((GridView) view(R.id.favoriteGridView)).getChildAt(position);
    }

    /**
     * Joins a cell's two lines with a space: "Alpha 87.5" for a named favourite, "01 " for an
     * empty first slot.
     */
    private String cellText(int position) {
        return ((TextView) cell(position).findViewById(R.id.favorite_text1)).getText() + " "
                + ((TextView) cell(position).findViewById(R.id.favorite_text2)).getText();
    }

    /**
     * Null when no toast has been shown since the last reset.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * A full press of the headset button: a down followed by an up.
     */
    private void hook() {
        run.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        run.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    }

    /**
     * Returns column's value from the first matching row, or -1 when the query gives no cursor or
     * no rows.
     */
    private int providerInt(android.net.Uri uri, String column, String where) {
        try (Cursor c = run.app.getContentResolver().query(uri, new String[] {column}, where, null, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /**
     * Compares drawables by the resource id they were made from, since drawable instances differ.
     */
    private static int drawableId(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // ---- one test a job ----

    @Test
    public void powerButtonTurnsRadioOffAndOnAndAsksForEarphones() {
        start(STATIONS, true);

        // Off shows the dashed frequency and the off drawable, and disables seeking.
        click(R.id.fmradio_btn_power);
        assertFalse(radioOn());
        assertEquals("--.-", text(R.id.digit));
        assertEquals(R.drawable.fm_radio_power_off, drawableId((ImageView) view(R.id.fmradio_btn_power)));
        assertFalse(view(R.id.btn_frequency_tune_next).isEnabled());

        click(R.id.fmradio_btn_power);
        assertTrue(radioOn());
        assertEquals("87.5", text(R.id.digit));
        assertEquals(R.drawable.fm_radio_power_on, drawableId((ImageView) view(R.id.fmradio_btn_power)));
        assertTrue(view(R.id.btn_frequency_tune_next).isEnabled());

        // Unplugged: the radio goes off and the status dialog asks for earphones, also on a retry.
        run.plugHeadset(false);
        // The output list is emptied first so the app finds no headset, then the plug broadcast
        // with state 0 tells it one was removed.
        run.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppRun.idle();
        // Closes the dialog raised by the unplug, so the dialog checked below is the one the retry
        // opens.
        AppRun.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // A power press with no headset leaves the radio off.
        click(R.id.fmradio_btn_power);
        assertFalse(radioOn());
        assertTrue(dialog().isShowing());
        assertEquals(run.app.getString(R.string.notify_plug_in_earphones),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void seekButtonsTuneToNextReceivableStation() {
        start(STATIONS, true);

        // Seeking up from 87.5 skips every unlisted frequency and stops at 91.1.
        tap(R.id.btn_frequency_tune_next);
        assertEquals("91.1", text(R.id.digit));
        assertEquals("Beta", text(R.id.rds_info_text_area));

        tap(R.id.btn_frequency_tune_pre);
        assertEquals("87.5", text(R.id.digit));
        // Below the lowest station the seek wraps to the highest.
        tap(R.id.btn_frequency_tune_pre);
        assertEquals("98.0", text(R.id.digit));
        assertEquals("Gamma", text(R.id.rds_info_text_area));
    }

    @Test
    public void wheelTunesAndStoresCurrentStation() {
        start(STATIONS, true);

        // From 87.5 at the top, a quarter turn clockwise: 90 degrees of finger, 54 of wheel.
        wheel(0, -120, 120, 0, 120, 0);

        // 54 degrees of wheel moved 87.5 to 92.0, which is 4.5 MHz, or 12 degrees a megahertz. The
        // tap tests below show the same rate.
        assertEquals("92.0", text(R.id.digit));
        // The tuned frequency is also written to the provider's current-status row, in 10 kHz
        // units.
        assertEquals(9200, providerInt(FmRadioProvider.CURRENT_STATUS_URI, "frequency", null));
    }

    @Test
    public void wheelDragFromASeekFoundStationCountsStepsFromIt() {
        start(STATIONS, true);
        tap(R.id.btn_frequency_tune_next);

        // From 91.1, a finger drawn 28 degrees clockwise turns the wheel 16.8: thirteen steps.
        wheel(0, -120, 57, -106, 57, -106);
        // The drag counts from the station the seek found, 91.1, not from where the wheel was
        // drawn before the seek.
        assertEquals("92.4", text(R.id.digit));
    }

    @Test
    public void wheelTapNearThePowerButtonAfterASeekKeepsTheStation() {
        start(STATIONS, true);
        tap(R.id.btn_frequency_tune_next);

        // The tap is 60 px above centre, inside the 120 to 127 px radius where the other taps
        // tune, and it leaves the seek's 91.1 in place.
        wheel(0, -60, 0, -60);
        assertEquals("91.1", text(R.id.digit));
    }

    @Test
    public void rdsNameAndRadioTextOfTunedStationAreShown() {
        start(STATIONS, true);
        // The launch tunes 87.5, so Alpha's name and its radio text are shown without any action.
        assertEquals("Alpha", text(R.id.rds_info_text_area));
        assertEquals("Morning news", text(R.id.rt_info_text));

        // A wheel tap 12 degrees right of the top tunes 98.0.
        wheel(27, -127, 27, -127);
        assertEquals("98.0", text(R.id.digit));
        assertEquals("Gamma", text(R.id.rds_info_text_area));
        assertEquals("Talk", text(R.id.rt_info_text));
        assertEquals(View.VISIBLE, view(R.id.rt_info_text).getVisibility());

        // A tap straight up tunes 97.0, which is not listed: the name is empty, and the radio text
        // is hidden but keeps its space.
        wheel(0, -127, 0, -127);
        assertEquals("97.0", text(R.id.digit));
        assertEquals("", text(R.id.rds_info_text_area));
        assertEquals(View.INVISIBLE, view(R.id.rt_info_text).getVisibility());
    }

    @Test
    public void favoritesAreMarkedTunedStoredAndRemoved() {
        start(STATIONS, true);

        // The star stores the tuned station in the first free slot, which is cell 0 here.
        click(R.id.favoriteBtn);
        assertTrue(((CheckBox) view(R.id.favoriteBtn)).isChecked());
        assertEquals("Alpha 87.5", cellText(0));

        tap(R.id.btn_frequency_tune_next);
        // The star follows the tuned station: 91.1 is not a favourite yet.
        assertFalse(((CheckBox) view(R.id.favoriteBtn)).isChecked());
        // A tap on an empty cell stores the tuned station there. Cell 3 is labelled "04" while
        // empty, and favorite_index is 3, so the index is zero-based and the label one-based.
        AppRun.tap(cell(3));
        assertEquals("Beta 91.1", cellText(3));
        assertEquals(3, providerInt(FmRadioProvider.STATION_URI, "favorite_index", "frequency=9110"));

        // A tap on a filled cell tunes that cell's station.
        AppRun.tap(cell(0));
        assertEquals("87.5", text(R.id.digit));

        // Unstarring the tuned 87.5 empties its slot, which goes back to its number label.
        click(R.id.favoriteBtn);
        assertEquals("01 ", cellText(0));

        // A long press on a filled cell asks before deleting; the positive button confirms.
        AppRun.longPress(cell(3));
        AppRun.tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Deleted", toast());
        assertEquals("04 ", cellText(3));
    }

    @Test
    public void speakerItemSwitchesOutput() {
        start(STATIONS, true);

        // chooseMenuItem returns whether the item was enabled. Each choice swaps the item's title
        // and icon between speaker and earphones.
        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.speaker_action_btn));
        assertEquals("Playing through speaker", menu().findItem(R.id.speaker_action_btn).getTitle());
        assertEquals(R.drawable.fm_radio_actionbar_speaker,
                shadowOf(menu().findItem(R.id.speaker_action_btn).getIcon()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.speaker_action_btn).isEnabled());

        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.speaker_action_btn));
        assertEquals("Playing through earphones", menu().findItem(R.id.speaker_action_btn).getTitle());
        assertEquals(R.drawable.fm_radio_actionbar_speaker2,
                shadowOf(menu().findItem(R.id.speaker_action_btn).getIcon()).getCreatedFromResId());
    }

    @Test
    public void saveStationSavesOnce() {
        start(STATIONS, true);
        // The seek tunes 91.1, a station that is not saved yet.
        tap(R.id.btn_frequency_tune_next);

        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.station_save_option));
        assertEquals("Saved", toast());
        assertEquals(1, providerInt(FmRadioProvider.STATION_URI, "count(*)", "frequency=9110"));

        ShadowToast.reset();
        // Once the station is saved the item is disabled, so choosing it again returns false and
        // shows no toast.
        assertFalse(AppRun.chooseMenuItem(run.screen, R.id.station_save_option));
        assertFalse(menu().findItem(R.id.station_save_option).isEnabled());
        assertNull(toast());
    }

    @Test
    public void sleepTimerTurnsRadioOffOrIsCancelled() {
        start(STATIONS, true);
        // The shadow alarm manager lets the test read and fire the sleep timer's alarm directly.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE));

        AppRun.chooseMenuItem(run.screen, R.id.sleeptimer_option);
        // Taken before the tap, so the trigger time must be at least 600 000 ms after it and no
        // more than the time spent tapping beyond that.
        long before = SystemClock.elapsedRealtime();
        // List row 2 is the ten-minute choice and row 0 turns the timer off. Row 1 is used below
        // only to have an alarm to fire.
        AppRun.tap(dialog().getListView().getChildAt(2));
        assertEquals("FM Radio will turn off in 10 minutes.", toast());
        long inMs = alarms.peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(inMs >= 600_000L && inMs <= SystemClock.elapsedRealtime() - before + 600_000L);

        AppRun.chooseMenuItem(run.screen, R.id.sleeptimer_option);
        AppRun.tap(dialog().getListView().getChildAt(0));
        assertEquals("Sleep timer is off.", toast());
        assertNull(alarms.peekNextScheduledAlarm());

        AppRun.chooseMenuItem(run.screen, R.id.sleeptimer_option);
        AppRun.tap(dialog().getListView().getChildAt(1));
        // Fires the alarm at once, without waiting for its trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppRun.idle();
        assertFalse(radioOn());
        assertEquals("--.-", text(R.id.digit));
        assertEquals("Sleep timer ended. FM radio turned off.", toast());
    }

    @Test
    public void headsetHookPowersAndSeeks() {
        start(STATIONS, true);

        // Hook presses reach the service as service starts, which deliverServiceStarts hands over.
        // A single press toggles power.
        hook();
        idleFor(300);
        run.deliverServiceStarts();
        assertFalse(radioOn());
        assertEquals("--.-", text(R.id.digit));

        hook();
        AppRun.idle();
        run.deliverServiceStarts();
        assertTrue(radioOn());
        assertEquals("87.5", text(R.id.digit));

        // Two presses in a row seek instead of toggling power, moving 87.5 to the next listed
        // station, 91.1.
        hook();
        hook();
        AppRun.idle();
        run.deliverServiceStarts();
        assertTrue(radioOn());
        assertEquals("91.1", text(R.id.digit));
    }

    // ---- other layouts ----

    @Test
    @Config(qualifiers = "12key")
    public void keypadDeviceUsesMenuPowerAndStepsWithDpad() {
        // With the 12key qualifier, power and speaker are menu items rather than on-screen
        // buttons.
        start(STATIONS, true);

        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.power_option));
        assertFalse(radioOn());
        assertEquals("Turn on radio", menu().findItem(R.id.power_option).getTitle());
        // Once the radio is off, the action-bar power item turns it back on.
        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.power_action_btn));
        assertTrue(radioOn());
        assertEquals("87.5", text(R.id.digit));

        assertTrue(AppRun.chooseMenuItem(run.screen, R.id.speaker_option));
        // The overflow is opened again before the speaker item's title is read.
        AppRun.openMenu(run.screen);
        assertEquals("Listen via earphones", menu().findItem(R.id.speaker_option).getTitle());

        // The tuner takes focus so the d-pad keys reach it; right steps up 0.1 MHz.
        view(R.id.wheel_frequency_tuner).requestFocus();
        run.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        run.screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppRun.idle();
        assertEquals("87.6", text(R.id.digit));

        // A finger drawn 20 dp right along the ruler: ten 2 dp steps of 0.1 MHz.
        touch(view(R.id.wheel_frequency_tuner), 0, 0, 20, 0, 20, 0);
        // Ten steps of 0.1 MHz from 87.6 give 88.6, and the provider records 8860.
        assertEquals("88.6", text(R.id.digit));
        assertEquals(8860, providerInt(FmRadioProvider.CURRENT_STATUS_URI, "frequency", null));
    }

    @Test
    public void freeformWindowPowerButton() {
        // A window under 70 % of the real display gets the freeform layout.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The 360 by 720 dp window is far below 70 % of a 2000 by 4000 real display, so the
        // freeform layout with its own power button is used.
        display.setRealWidth(2000);
        display.setRealHeight(4000);
        start(STATIONS, true);
        assertNotNull(view(R.id.normal_power_button));

        click(R.id.normal_power_button);
        assertFalse(radioOn());
        assertEquals(R.drawable.fm_radio_power_off, drawableId((ImageView) view(R.id.normal_power_button)));
        click(R.id.normal_power_button);
        assertTrue(radioOn());
        assertEquals("87.5", text(R.id.digit));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void seekWithNothingReceivableStays() {
        // An empty list means nothing is receivable: the seek stays on 87.5 and reports that no
        // stations were found.
        start("", true);

        tap(R.id.btn_frequency_tune_next);
        assertEquals("87.5", text(R.id.digit));
        assertEquals("No stations found", toast());
    }

    @Test
    public void wheelStopsAtBandLimits() {
        start(STATIONS, true);

        // Taps at the bottom of the wheel, past either end of the scale.
        wheel(40, 120, 40, 120);
        // A tap at the bottom lies past either end of the scale, so it clamps to 108.0 on the
        // right side and to 87.5 on the left.
        assertEquals("108.0", text(R.id.digit));
        wheel(-40, 120, -40, 120);
        assertEquals("87.5", text(R.id.digit));
        // A tap at three o'clock: a quarter of the scale above 97.0.
        wheel(120, 0, 120, 0);
        assertEquals("104.5", text(R.id.digit));
    }

    @Test
    public void favoriteSlotRules() {
        // Fourteen stations, 88.0 to 101.0 in 1 MHz steps. The trailing comma leaves an empty last
        // entry.
        StringBuilder stations = new StringBuilder();
        for (int f = 8800; f <= 10100; f += 100) {
            stations.append(f).append(',');
        }
        start(stations.toString(), true);

        // The star takes the first free slot.
        tap(R.id.btn_frequency_tune_next);
        click(R.id.favoriteBtn);
        assertEquals("01 88.0", cellText(0));
        // An empty slot while the current station is a favorite already.
        AppRun.tap(cell(1));
        assertEquals("This station is already a favorite.", toast());
        assertEquals("02 ", cellText(1));

        // Swiping to the second page: an empty slot there is slot 7 and up.
        touch(cell(0), 0, 0, -120, 0, -120, 0);
        tap(R.id.btn_frequency_tune_next);
        AppRun.tap(cell(2));
        assertEquals("09 89.0", cellText(2));
        // Slot label 09 is stored as favorite_index 8.
        assertEquals(8, providerInt(FmRadioProvider.STATION_URI, "favorite_index", "frequency=8900"));

        // Ten more make twelve; the thirteenth gets the full answer.
        for (int i = 0; i < 10; i++) {
            tap(R.id.btn_frequency_tune_next);
            click(R.id.favoriteBtn);
        }
        tap(R.id.btn_frequency_tune_next);
        click(R.id.favoriteBtn);
        assertEquals("Favorites are full.", toast());
        assertFalse(((CheckBox) view(R.id.favoriteBtn)).isChecked());
        assertEquals(12, providerInt(FmRadioProvider.STATION_URI, "count(*)", "favorite=1"));
    }
}

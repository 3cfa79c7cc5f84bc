/*
 * Robolectric tests that drive the radio app from its main screen through scanning, the station
 * list activity, favorites, deletion and the region area picker. Each test sets the stations to be
 * found as a comma-separated "frequency:name" list in the system property fmradio.stations, then
 * starts the app through AppRun. Results are checked in three ways: rows read back from the
 * stations content provider, dialogs found by fragment tag, and the texts of toasts and views.
 * Helpers either idle the main looper so queued work runs to the end, or step it one task at a
 * time so a scan can be watched part way.
 */
package com.lge.fmradio;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.util.StorageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Scanning and the station list screen, run from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    /**
     * Queried by stored(), which sorts the rows by the frequency column.
     */
    static final Uri STATIONS = Uri.parse("content://com.lge.provider.fmradio/stations");
    /**
     * Fragment tags that shown() and dialog() look up: the scan progress dialog and the question
     * dialog.
     */
    static final String SCAN = "FmAutoScanDialog";
    static final String ALERT = "FmAlertDialog";

    @After
    public void clearStations() {
        // Ends the app process after every test. Each test sets fmradio.stations again through
        // start(), because this step does not clear the property.
        AppRun.endProcess();
    }

    static AppRun start(String stations) {
        // Set before the app starts so the scan sees this list. A frequency is in hundredths of a
        // MHz, so "9110:Beta" is shown as 91.1 MHz.
        System.setProperty("fmradio.stations", stations);
        return new AppRun().plugHeadset(true).start();
    }

    /**
     * Runs a whole scan by idling after the menu choice. Use it only when nothing is stored yet:
     * with stations already saved, a reset question appears first and has to be answered.
     */
    static void scan(AppRun run) {
        AppRun.chooseMenuItem(run.screen, R.id.scan_option);
        AppRun.idle();
    }

    static FmStationListActivity openList(AppRun run) {
        // The menu id is used as it stands. Under Robolectric the list activity is not launched
        // for real, so the intent the main screen recorded is taken from its shadow and built
        // through setup().
        AppRun.chooseMenuItem(run.screen, R.id.staion_option);
        FmStationListActivity list = Robolectric.buildActivity(FmStationListActivity.class,
                shadowOf(run.screen).getNextStartedActivity()).setup().get();
        AppRun.idle();
        return list;
    }

    /** Each stored station: its frequency, and "*" with its favorite index for a favorite. */
    static List<String> stored(AppRun run) {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = run.app.getContentResolver().query(STATIONS, null, null, null, "frequency")) {
            while (c.moveToNext()) {
                // A row is marked only when favorite equals the string "1", so any other value,
                // including null, adds nothing. A favorite at 101.7 MHz with favorite index 0
                // gives "10170*0".
                rows.add(c.getInt(c.getColumnIndex("frequency"))
                        + ("1".equals(c.getString(c.getColumnIndex("favorite")))
                                ? "*" + c.getInt(c.getColumnIndex("favorite_index")) : ""));
            }
        }
        return rows;
    }

    /** The dialog shown under tag, once what is queued has run. */
    static DialogFragment dialog(Activity screen, String tag) {
        // Idles first, so that a dialog posted by an earlier tap has been shown or dismissed
        // before the lookup.
        AppRun.idle();
        return shown(screen, tag);
    }

    static DialogFragment shown(Activity screen, String tag) {
        DialogFragment f = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // Returns null for a tag that is not found or for a fragment that is no longer added, so
        // assertNull checks that a dialog was dismissed.
        return f != null && f.isAdded() ? f : null;
    }

    static String message(DialogFragment f) {
        // Works only for fragments whose dialog is an AlertDialog; the message is read through its
        // shadow.
        return shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
    }

    static void press(DialogFragment f, int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
        AppRun.tap(((AlertDialog) f.getDialog()).getButton(button));
    }

    static void stepUntil(BooleanSupplier condition) {
        // Checks the condition before each main-looper task and runs at most 500 tasks. This lets
        // a test stop in the middle of a scan, for example while the progress dialog shows the
        // first frequency.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Fails when the condition still does not hold after the step limit.
        assertTrue(condition.getAsBoolean());
    }

    static RecyclerView list(Activity list) {
        return (RecyclerView) list.findViewById(R.id.list_item);
    }

    static View row(Activity list, int position) {
        AppRun.idle();
        // Idles first so the RecyclerView has laid out its rows. A position with no bound view
        // holder makes this throw a NullPointerException.
        return list(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** "frequency|name" of each station row shown. */
    static List<String> rows(Activity list) {
        List<String> rows = new ArrayList<String>();
        RecyclerView rv = list(list);
        // Skips the adapter's last item; the tests expect one entry per station, so the adapter
        // counts one item more than there are station rows.
        for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
            View row = row(list, i);
            TextView name = (TextView) row.findViewById(R.id.txtStationName);
            // A hidden name gives an empty part, as in "91.1 MHz|".
            rows.add(text(row, R.id.txtFrequency)
                    + "|" + (name.getVisibility() == View.VISIBLE ? name.getText() : ""));
        }
        return rows;
    }

    static String text(Object in, int id) {
        // in must be an Activity or a View; any other type causes a ClassCastException.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The texts a row shows, in order. */
    static String shownText(View row) {
        StringBuilder text = new StringBuilder();
        // Looks only at the row's direct children, skips TextViews that are not VISIBLE, and joins
        // the texts with single spaces.
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                text.append(text.length() > 0 ? " " : "").append(((TextView) child).getText());
            }
        }
        return text.toString();
    }

    /** Taps the main screen's power button, which needs a screen tall enough to show it. */
    static void tapPower(AppRun run) {
        View power = run.screen.findViewById(R.id.fmradio_btn_power);
        // Asserts that the button is shown, so a layout that hides it fails here and not at a
        // later assertion.
        assertTrue(power.isShown());
        AppRun.tap(power);
    }

    static void click(View row, int id) {
        AppRun.tap(row.findViewById(id));
    }

    @Test
    public void scanFromMainScreenSavesWhatItFindsAndTunesToTheFirst() {
        AppRun run = start("9110:Beta,10170:Gamma");
        // The tap's click is left queued, to watch the scan step by step.
        AppRun.press(AppRun.menuItemView(run.screen, R.id.scan_option), 0);
        // Stops when the progress message ends with the first found frequency; the check that
        // follows shows each station is stored as soon as it is found.
        stepUntil(() -> shown(run.screen, SCAN) != null
                && message(shown(run.screen, SCAN)).endsWith("91.1 MHz"));
        assertEquals(asList("9110"), stored(run));

        // Lets the rest of the scan run: the dialog closes, both stations are stored and the radio
        // tunes to the first, 9110, which shows as "91.1".
        AppRun.idle();
        assertNull(shown(run.screen, SCAN));
        assertEquals(asList("9110", "10170"), stored(run));
        assertEquals("2 stations saved", ShadowToast.getTextOfLatestToast());
        assertEquals("91.1", text(run.screen, R.id.digit));
    }

    @Test
    public void scanAsksBeforeReplacingStationsStopsOnCancelAndSaysWhenNothingIsFound() {
        AppRun run = start("9110:Beta,10170:Gamma");
        // The first scan stores both stations without asking anything, so the next scan gets the
        // reset question.
        scan(run);

        // Saved stations: the reset question comes first; cancelling it keeps them.
        AppRun.chooseMenuItem(run.screen, R.id.scan_option);
        // The string resource is named as it stands.
        assertEquals(run.app.getString(R.string.reset_all_station_befroe_scan),
                message(dialog(run.screen, ALERT)));
        press(dialog(run.screen, ALERT), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(run.screen, SCAN));
        assertEquals(asList("9110", "10170"), stored(run));

        // Its scan button starts the scan; Cancel in the scan dialog stops it.
        AppRun.chooseMenuItem(run.screen, R.id.scan_option);
        // Press with 0, as above, so the positive click stays queued and the scan can be stepped.
        AppRun.press(((AlertDialog) dialog(run.screen, ALERT).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE), 0);
        stepUntil(() -> shown(run.screen, SCAN) != null
                && message(shown(run.screen, SCAN)).endsWith("91.1 MHz"));
        // Cancelling after the first station has been found keeps that station only, and the toast
        // counts one.
        AppRun.tap(((AlertDialog) shown(run.screen, SCAN).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(dialog(run.screen, SCAN));
        assertFalse(((RadioInterface) run.app).getFmRadio().isScanning());
        assertEquals(asList("9110"), stored(run));
        assertEquals("1 station saved", ShadowToast.getTextOfLatestToast());

        // Nothing to receive: the list stays empty and the toast says so.
        System.setProperty("fmradio.stations", "");
        // With an empty property nothing is found. Answering yes to the reset question also
        // removes the 9110 stored before.
        AppRun.chooseMenuItem(run.screen, R.id.scan_option);
        press(dialog(run.screen, ALERT), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), stored(run));
        assertEquals("No stations found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationListShowsStationsTunesOnTapAndMarksFavorites() {
        AppRun run = start("8750:Alpha,9110:Beta,10170:Gamma");
        scan(run);
        FmStationListActivity list = openList(run);
        // Going by these expectations, only a tuned station shows its name: Alpha was tuned by the
        // scan, Beta gets its name after the tap below, and Gamma stays blank.
        assertEquals(asList("87.5 MHz|Alpha", "91.1 MHz|", "101.7 MHz|"), rows(list));
        // The on-air row shows only the frequency as visible text.
        assertEquals("87.5 MHz", shownText(list.findViewById(R.id.onAirRow)));

        AppRun.tap(row(list, 1));
        assertEquals("91.1 MHz", text(list, R.id.onAirFrequency));
        assertEquals(asList("87.5 MHz|Alpha", "91.1 MHz|Beta", "101.7 MHz|"), rows(list));
        assertEquals("91.1", text(run.screen, R.id.digit));

        // The first favorite gets favorite index 0, and a second click removes the mark again.
        click(row(list, 2), R.id.rowFavoriteBtn);
        assertTrue(((CheckBox) row(list, 2).findViewById(R.id.rowFavoriteBtn)).isChecked());
        assertEquals(asList("8750", "9110", "10170*0"), stored(run));
        click(row(list, 2), R.id.rowFavoriteBtn);
        assertEquals(asList("8750", "9110", "10170"), stored(run));
    }

    @Test
    public void emptyListSaysSoAndTappingTheTextScans() {
        AppRun run = start("9110:Beta");
        FmStationListActivity list = openList(run);
        // With nothing stored, the list shows the empty view and its hint.
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_contents_view).getVisibility());
        assertEquals("Tap (+) to scan for stations.", text(list, R.id.no_contents_textview));

        AppRun.press(list.findViewById(R.id.no_contents_textview), 0);
        // Waits until the scan dialog appears; dialog() then idles until it closes. A scan started
        // from an empty list asks no reset question.
        stepUntil(() -> shown(list, SCAN) != null);
        assertNull(dialog(list, SCAN));
        assertEquals(View.GONE, list.findViewById(R.id.no_contents_view).getVisibility());
        assertEquals(asList("91.1 MHz|Beta"), rows(list));
        assertEquals(asList("9110"), stored(run));
    }

    @Test
    public void deleteChecksStationsInSelectionModeAndDeletesThem() {
        AppRun run = start("8750:Alpha,9110:Beta,10170:Gamma");
        scan(run);
        FmStationListActivity list = openList(run);
        AppRun.chooseMenuItem(list, R.id.menu_delete);
        assertEquals(View.VISIBLE, list.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals("0 selected", text(list, R.id.theNumberOfSelection));
        assertFalse(list.findViewById(R.id.deleteButton).isEnabled());

        // Checking a box and tapping a row both add to the selection, so rows 0 and 2 give "2
        // selected".
        click(row(list, 0), R.id.chkStation);
        AppRun.tap(row(list, 2));
        assertEquals("2 selected", text(list, R.id.theNumberOfSelection));
        // checkAll selects every row when pressed once and clears them all when pressed again.
        AppRun.tap(list.findViewById(R.id.checkAll));
        assertEquals("3 selected", text(list, R.id.theNumberOfSelection));
        AppRun.tap(list.findViewById(R.id.checkAll));
        assertEquals("0 selected", text(list, R.id.theNumberOfSelection));
        click(row(list, 0), R.id.chkStation);
        click(row(list, 2), R.id.chkStation);

        AppRun.tap(list.findViewById(R.id.deleteButton));
        // Two stations are checked, so the question uses the plural wording.
        assertEquals("Delete selected stations?", message(dialog(list, ALERT)));
        press(dialog(list, ALERT), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("9110"), stored(run));
        assertEquals(asList("91.1 MHz|"), rows(list));
        assertEquals(View.GONE, list.findViewById(R.id.buttonLayout).getVisibility());
    }

    @Test
    public void longPressSelectsBackLeavesSelectionAndTheOnlyStationIsAskedAbout() {
        AppRun run = start("8750:Alpha,9110:Beta");
        scan(run);
        FmStationListActivity list = openList(run);
        // A long press enters selection mode with that row already checked, which enables the
        // delete button.
        AppRun.longPress(row(list, 1));
        assertEquals("1 selected", text(list, R.id.theNumberOfSelection));
        assertTrue(list.findViewById(R.id.deleteButton).isEnabled());
        // Back leaves selection mode without finishing the activity, and the on-air row is visible
        // afterwards.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(list.isFinishing());
        assertEquals(View.GONE, list.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.onAirRow).getVisibility());

        // Cancel in the question deletes nothing.
        AppRun.longPress(row(list, 1));
        AppRun.tap(list.findViewById(R.id.deleteButton));
        assertEquals("Delete this station?", message(dialog(list, ALERT)));
        press(dialog(list, ALERT), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("8750", "9110"), stored(run));
        AppRun.tap(list.findViewById(R.id.deleteButton));
        press(dialog(list, ALERT), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("8750"), stored(run));

        // One station left: the menu's delete asks about it alone.
        AppRun.chooseMenuItem(list, R.id.menu_delete);
        assertEquals("Delete this station?", message(dialog(list, ALERT)));
        press(dialog(list, ALERT), DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(), stored(run));
        // Removing the last station brings back the empty view.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_contents_view).getVisibility());
    }

    @Test
    public void scanFromTheListReloadsItAndWaitsForASeek() {
        AppRun run = start("8750:Alpha,9110:Beta");
        scan(run);
        FmStationListActivity list = openList(run);
        System.setProperty("fmradio.stations", "9590:Delta,10170:Gamma");

        AppRun.chooseMenuItem(list, R.id.menu_scan);
        // Answering yes to the reset question replaces the old stations with the new list, reloads
        // the rows and tunes to the first new station.
        press(dialog(list, ALERT), DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(list, SCAN));
        assertEquals(asList("9590", "10170"), stored(run));
        assertEquals(asList("95.9 MHz|Delta", "101.7 MHz|"), rows(list));
        assertEquals("95.9 MHz", text(list, R.id.onAirFrequency));
        assertEquals("2 stations saved", ShadowToast.getTextOfLatestToast());

        // The click stays queued and is stepped until the radio reports that it is seeking.
        AppRun.press(run.screen.findViewById(R.id.btn_frequency_tune_next), 0);
        stepUntil(() -> ((RadioInterface) run.app).getFmRadio().isSeeking());
        AppRun.chooseMenuItem(list, R.id.menu_scan);
        // While a seek is running, a scan is refused with a toast and no question is shown.
        assertEquals("Searching for stations. Try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(list, ALERT));
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp") // tall enough to show the power button
    public void listClosesWhenTheRadioGoesOff() {
        // The power button needs the taller screen set in the Config above; turning the radio off
        // finishes the open list.
        AppRun run = start("8750:Alpha");
        FmStationListActivity list = openList(run);
        assertFalse(list.isFinishing());
        tapPower(run);
        assertTrue(list.isFinishing());
    }

    @Test
    @LazyApplication(LazyLoad.ON)
    public void koreanRegionPicksAnAreaBeforeScanAndNamesStationsFromIt() {
        // With lazy loading on, Robolectric creates the application only when it is first used,
        // which here is after the country property has been set.
        SystemProperties.set("ro.vendor.lge.build.target_country", "KR");
        AppRun run = start("8750:Alpha,9110:Beta,10170:Gamma");
        AppRun.chooseMenuItem(run.screen, R.id.scan_option);
        // The tag is used as it stands.
        DialogFragment areas = dialog(run.screen, "ScanAlertDilog");
        ListView lv = (ListView) areas.getDialog().findViewById(R.id.dialog_listview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add((String) lv.getAdapter().getItem(i));
        }
        // The first entry is "Not listed", so child 1 is North Valley. Nothing is stored while the
        // area question is open.
        assertEquals(asList("Not listed", "North Valley", "South Harbor", "East Plain"), names);
        assertEquals(asList(), stored(run));

        AppRun.tap(lv.getChildAt(1));
        press(areas, DialogInterface.BUTTON_POSITIVE);
        // The chosen area is saved as index 1 and the scan then runs.
        assertEquals(1, StorageUtil.loadPreferenceStationArea(run.app));
        assertEquals(asList("8750", "9110", "10170"), stored(run));
        assertEquals("North Valley", text(run.screen, R.id.rds_info_text_area));
        // The main screen shows the area and the station name the area gives to the tuned 87.5
        // MHz.
        assertEquals("Valley News", text(run.screen, R.id.rds_info_text_station));

        FmStationListActivity list = openList(run);
        // Every row takes its name from the chosen area, including stations that were never tuned.
        assertEquals(asList("87.5 MHz|Valley News", "91.1 MHz|Valley Music", "101.7 MHz|Valley Talk"),
                rows(list));
    }
}

/*
 * Drives the 4x1 and 4x2 widgets, the boot receiver and the station provider end to end under
 * Robolectric. The WidgetHost shadows stand in for the launcher, for sticky broadcasts posted to
 * the main thread and for PendingIntents that hold copied intents. A typical test launches the app
 * with a headset plugged, runs the services that started, places widgets, then acts through widget
 * taps, command or status broadcasts, or a ContentResolver. Assertions rebuild widget views from
 * the last RemoteViews each provider sent, and they read the provider through literal URIs under
 * one authority.
 */
package com.lge.fmradio;

import static com.lge.fmradio.WidgetHost.X1;
import static com.lge.fmradio.WidgetHost.X2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.util.AdaptiveTheme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 4x1 and 4x2 home-screen widgets, the boot switch and the station provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.Launcher.class, WidgetHost.PostedSticky.class, WidgetHost.CopiedIntent.class})
public class WidgetsTest {
    // The provider's authority and paths, written out. The unknown-URI test builds further paths
    // on BASE.
    private static final String BASE = "content://com.lge.provider.fmradio/";
    private static final Uri STATIONS = Uri.parse(BASE + "stations");
    private static final Uri CURRENT_STATUS = Uri.parse(BASE + "current_status");
    private static final Uri FM_STATUS = Uri.parse(BASE + "fm_status_table");

    private AppRun run;
    private WidgetHost h;

    @Before
    public void stations() {
        // Five stations in "frequency:name" form. A frequency shows as its value divided by 100,
        // so 8750 appears as "87.5".
        System.setProperty("fmradio.stations", "8750:Alpha,9110:Beta,9550:Gamma,9870:Delta,10150:Epsilon");
    }

    @After
    public void clear() {
        AppRun.endProcess();
    }

    /** Launches the app (radio on) and places the given widgets. */
    private void start(String... widgets) throws Exception {
        run = new AppRun().plugHeadset(true).start();
        h = new WidgetHost(run);
        // Runs the services the launch started before any widget is placed, so each widget's first
        // update sees a running radio.
        h.deliver();
        for (String widget : widgets) {
            // Each place binds the next widget id, starting at 1, and sends the provider
            // APPWIDGET_UPDATE.
            h.place(widget);
        }
    }

    private FmRadio radio() {
        return ((RadioInterface) run.app).getFmRadio();
    }

    private String string(int id) {
        return run.app.getString(id);
    }

    // Visibility of a view in the widget as last drawn. This throws if the provider never drew
    // that widget, because view then returns null.
    private int shown(String provider, int id) {
        return h.view(provider, id).getVisibility();
    }

    private String said(String provider, int id) {
        return String.valueOf(h.view(provider, id).getContentDescription());
    }

    // True only when a row exists for the frequency and its column 4, read as the favorite flag,
    // is "1".
    private boolean isFavorite(int frequency) {
        try (Cursor c = run.app.getContentResolver().query(STATIONS, null, "frequency = ?",
                new String[] {String.valueOf(frequency)}, null)) {
            return c.moveToFirst() && "1".equals(c.getString(4));
        }
    }

    // Job 1: the 4x1 widget shows the radio and follows it.
    @Test
    public void widget4x1ShowsTheRadioAndFollowsIt() throws Exception {
        start(X1);
        assertEquals("87.5", h.text(X1, R.id.w_frequency));
        // Stations keep an RDS name only while held (a weak cache); a GC during the seek may
        // otherwise drop it, so the test holds it as a saved list would.
        Station alpha = Station.newStation(run.app, 8750);

        // A seek moves to the next or previous listed station: 87.5 to 91.1, then back.
        h.command("seek_forward");
        assertEquals("91.1", h.text(X1, R.id.w_frequency));
        h.command("seek_backward");
        assertEquals("87.5", h.text(X1, R.id.w_frequency));
        assertEquals("Alpha", h.text(X1, R.id.w_stationNameText));
        java.lang.ref.Reference.reachabilityFence(alpha);

        h.command("speaker_on");
        // The speaker button carries its state only in its content description.
        assertEquals(string(R.string.sp_speakeron_menu), said(X1, R.id.w_speaker));

        h.command("power_off");
        assertEquals(string(R.string.radio_off_title), h.text(X1, R.id.w_stationNameText));
        // With the radio off, the widget shows the off title and the default frequency text in
        // place of the station.
        assertEquals(string(R.string.default_channel_frequency), h.text(X1, R.id.w_frequency));
    }

    // Job 2: the 4x1 widget's buttons act on the radio.
    @Test
    public void widget4x1ButtonsActOnTheRadio() throws Exception {
        start(X1);
        // Drains the activities the launch started, so the next one read is the one the tap opens.
        while (shadowOf(run.app).getNextStartedActivity() != null) { }
        assertTrue(h.tap(X1, R.id.w_stationNameText));
        Intent opened = shadowOf(run.app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), opened.getComponent().getClassName());

        h.tap(X1, R.id.w_arrow_seek_btn_next);
        assertEquals(9110, radio().currentFrequency());
        h.tap(X1, R.id.w_arrow_seek_btn_pre);
        assertEquals(8750, radio().currentFrequency());

        h.tap(X1, R.id.w_favorite_btn);
        assertTrue(isFavorite(8750));
        ImageView star = (ImageView) h.view(X1, R.id.w_favorite_btn);
        // After a favorite tap, the star shows the "on" drawable resource, checked by the resource
        // id it was created from.
        assertEquals(R.drawable.fm_radio_favorite_star_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        h.tap(X1, R.id.w_favorite_btn);
        assertFalse(isFavorite(8750));

        h.tap(X1, R.id.w_speaker);
        assertTrue(((AudioInterface) run.app).getFmAudio().isSpeakerphoneOn());

        // Once the radio is off, seek, favorite and speaker report false. WidgetHost.tap gives
        // false for a view that is hidden or has no click action.
        h.tap(X1, R.id.w_power);
        assertFalse(radio().isOn());
        assertFalse(h.tap(X1, R.id.w_arrow_seek_btn_next));
        assertFalse(h.tap(X1, R.id.w_favorite_btn));
        assertFalse(h.tap(X1, R.id.w_speaker));
        h.tap(X1, R.id.w_power);
        assertTrue(radio().isOn());
        // Powering back on returns to 8750, the station the earlier seeks ended on.
        assertEquals("87.5", h.text(X1, R.id.w_frequency));
    }

    // Job 3: the 4x2 widget pages through the favorites and tunes to them.
    @Test
    public void widget4x2ShowsFavoritesAndTunesToThem() throws Exception {
        start(X2);
        // With no favorites saved, the 4x2 widget shows its no-favorite text.
        assertEquals(View.VISIBLE, shown(X2, R.id.w_noFavoriteText));
        // The 4x1 updater that the radio service started found no 4x1 widget and stopped: no observer is left.
        assertTrue(shadowOf(run.app.getContentResolver()).getContentObservers(
                Uri.withAppendedPath(AdaptiveTheme.CONTENT_URI, "adaptiveTextColor")).isEmpty());
        // Each pass marks the current station as a favorite, then seeks forward. Five passes
        // starting at 87.5 mark 87.5, 91.1, 95.5, 98.7 and 101.5.
        for (int i = 0; i < 5; i++) {
            h.tap(X2, R.id.w_favorite_btn);
            h.tap(X2, R.id.w_arrow_seek_btn_next);
        }
        assertEquals(View.INVISIBLE, shown(X2, R.id.w_noFavoriteText));
        // The first page holds four favorites: slot 1 is 87.5 and slot 4 is 98.7. The left arrow
        // is hidden on the first page.
        assertTrue(said(X2, R.id.w_favorite_textview_1).startsWith("87.5"));
        assertTrue(said(X2, R.id.w_favorite_textview_4).startsWith("98.7"));
        assertEquals(View.INVISIBLE, shown(X2, R.id.w_favorite_flicking_left));

        // The second page holds only the fifth favorite, 101.5, in slot 1. Slot 2 and the right
        // arrow are hidden because nothing follows.
        assertTrue(h.tap(X2, R.id.w_favorite_flicking_right));
        assertTrue(said(X2, R.id.w_favorite_textview_1).startsWith("101.5"));
        assertEquals(View.INVISIBLE, shown(X2, R.id.w_favorite_textview_2));
        assertEquals(View.INVISIBLE, shown(X2, R.id.w_favorite_flicking_right));
        h.tap(X2, R.id.w_favorite_textview_1);
        assertEquals(10150, radio().currentFrequency());

        // Going back to the first page puts 91.1 (Beta) in slot 2, and tapping it tunes there and
        // shows the name.
        h.tap(X2, R.id.w_favorite_flicking_left);
        h.tap(X2, R.id.w_favorite_textview_2);
        assertEquals(9110, radio().currentFrequency());
        assertEquals("Beta", h.text(X2, R.id.w_stationNameText));

        h.tap(X2, R.id.w_power);
        assertFalse(radio().isOn());
        assertEquals(string(R.string.radio_off_title), h.text(X2, R.id.w_stationNameText));
        // With the radio off, favorite slots do not react to taps.
        assertFalse(h.tap(X2, R.id.w_favorite_textview_1));
        h.tap(X2, R.id.w_power);
        assertTrue(radio().isOn());
    }

    // Job 4: the boot switch enables the 4x1 widget.
    @Test
    public void bootEnablesThe4x1WidgetAndItsUpdater() throws Exception {
        // The app is created but not started. Only the boot broadcast, sent to the manifest
        // receivers, runs before the check.
        run = new AppRun();
        new WidgetHost(run).deliverTo(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PackageManager pm = run.app.getPackageManager();
        for (String cls : new String[] {X1, "com.lge.fmradio.appwidget.FmRadioWidgetUpdater"}) {
            // Boot leaves the 4x1 provider and its updater service enabled.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(new ComponentName(run.app, cls)));
        }
    }

    // Job 5: the provider answers through a ContentResolver.
    @Test
    public void providerKeepsStationsAndTheRadioStatus() throws Exception {
        start();
        ContentResolver cr = run.app.getContentResolver();
        // One status row exists. Column 0 is read as power (1 = on), column 2 as the frequency and
        // column 3 as its text.
        try (Cursor c = cr.query(CURRENT_STATUS, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(8750, c.getInt(2));
            assertEquals("87.5", c.getString(3));
            assertEquals(0, c.getInt(4));
        }
        assertEquals("ON", fmStatus(cr));

        ContentValues v = new ContentValues();
        v.put("frequency", 9550);
        v.put("station_name", "Gamma");
        v.put("favorite", true);
        v.put("favorite_index", 0);
        // Insert answers with a URI under stations/.
        assertTrue(cr.insert(STATIONS, v).toString().startsWith(BASE + "stations/"));
        String[] gamma = {"9550"};
        // Cleared values make the update change only the name, so the favorite flag set at insert
        // still reads "1" afterwards.
        v.clear();
        v.put("station_name", "G");
        assertEquals(1, cr.update(STATIONS, v, "frequency = ?", gamma));
        try (Cursor c = cr.query(STATIONS, null, "frequency = ?", gamma, null)) {
            c.moveToFirst();
            assertEquals("G", c.getString(2));
            assertEquals("1", c.getString(4));
        }
        assertEquals(1, cr.delete(STATIONS, "frequency = ?", gamma));
        try (Cursor c = cr.query(STATIONS, null, "frequency = ?", gamma, null)) {
            assertEquals(0, c.getCount());
        }

        h.command("power_off");
        // The power-off command reaches the provider: the power column drops to 0 and fm_status
        // reads "OFF".
        try (Cursor c = cr.query(CURRENT_STATUS, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        assertEquals("OFF", fmStatus(cr));
    }

    // Column 0 of the first row, or null when the cursor has no rows.
    private static String fmStatus(ContentResolver cr) {
        try (Cursor c = cr.query(FM_STATUS, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // Rule: the state each status action gives both widgets.
    @Test
    public void widgetsTakeTheirStateFromEachStatusAction() throws Exception {
        start(X1, X2);
        // Status broadcasts are sent directly, without any radio action. The progress states
        // replace the station name with "turning on" or "turning off" text.
        h.status("on_ongoing");
        assertEquals(string(R.string.turning_on_progress), h.text(X1, R.id.w_stationNameText));
        h.status("off_ongoing");
        assertEquals(string(R.string.turning_off_progress), h.text(X1, R.id.w_stationNameText));
        // Each of fail, power_pause and power_off follows a power_on and leaves X1 showing the off
        // title with the speaker hidden. The action name labels a failing assertion.
        for (String off : new String[] {"fail", "power_pause", "power_off"}) {
            h.status("power_on");
            h.status(off);
            assertEquals(off, string(R.string.radio_off_title), h.text(X1, R.id.w_stationNameText));
            assertEquals(off, View.INVISIBLE, shown(X1, R.id.w_speaker));
        }
        assertEquals(string(R.string.radio_off_title), h.text(X2, R.id.w_stationNameText));

        h.status("power_on");
        assertEquals("87.5", h.text(X1, R.id.w_frequency));
        assertEquals(View.VISIBLE, shown(X1, R.id.w_speaker));
        // While recording, X1 shows the record view and hides seek-next, and X2's seek-next does
        // not respond.
        h.status("record_start");
        assertEquals(View.VISIBLE, shown(X1, R.id.w_record));
        assertEquals(View.INVISIBLE, shown(X1, R.id.w_arrow_seek_btn_next));
        assertEquals(View.VISIBLE, shown(X2, R.id.w_record));
        assertFalse(h.tap(X2, R.id.w_arrow_seek_btn_next));
        h.status("record_pause");
        // Pause swaps the record view (GONE) for the paused text, and resume swaps them back. Stop
        // leaves the record view INVISIBLE rather than GONE and brings seek-next back.
        assertEquals(View.GONE, shown(X1, R.id.w_record));
        assertEquals(View.VISIBLE, shown(X1, R.id.w_rec_paused_text));
        h.status("record_resume");
        assertEquals(View.VISIBLE, shown(X1, R.id.w_record));
        assertEquals(View.GONE, shown(X1, R.id.w_rec_paused_text));
        h.status("record_stop");
        assertEquals(View.INVISIBLE, shown(X1, R.id.w_record));
        assertEquals(View.VISIBLE, shown(X1, R.id.w_arrow_seek_btn_next));
        assertEquals(View.INVISIBLE, shown(X2, R.id.w_record));

        // The name shown before the seek, used to check that seek_finish restores it.
        String name = h.text(X1, R.id.w_stationNameText);
        h.status("seek_start");
        assertEquals(string(R.string.search_results_searching), h.text(X1, R.id.w_stationNameText));
        h.status("seek_finish");
        assertEquals(name, h.text(X1, R.id.w_stationNameText));
        // After scan_start, a station_changed still shows the scanning text on both widgets. After
        // scan_finish, the same broadcast shows the station name again.
        h.status("scan_start");
        h.status("station_changed");
        assertEquals(string(R.string.sp_audo_scanning_NORMAL), h.text(X1, R.id.w_stationNameText));
        assertEquals(string(R.string.sp_audo_scanning_NORMAL), h.text(X2, R.id.w_stationNameText));
        h.status("scan_finish");
        h.status("station_changed");
        assertEquals(name, h.text(X1, R.id.w_stationNameText));
        assertEquals(name, h.text(X2, R.id.w_stationNameText));
    }

    // Rule: the provider's URI matching and its answers to URIs it does not know.
    @Test
    public void providerMatchesItsUrisAndRefusesUnknownOnes() throws Exception {
        run = new AppRun();
        ContentResolver cr = run.app.getContentResolver();
        // Before the app starts, a query of fm_status_table returns no cursor.
        assertNull(cr.query(FM_STATUS, null, null, null, null));
        assertEquals("vnd.android.cursor.dir/vnd.lge.station", cr.getType(STATIONS));
        assertEquals("vnd.android.cursor.dir/vnd.lge.station", cr.getType(Uri.parse(BASE + "stations/updateplusindex")));
        assertEquals("vnd.android.cursor.dir/vnd.lge.current_status", cr.getType(CURRENT_STATUS));
        assertEquals("vnd.android.cursor.dir/vnd.lge.fm_status_table", cr.getType(FM_STATUS));

        // Inserts 9000 with station_index 0 and 9003 with station_index 3.
        for (int index : new int[] {0, 3}) {
            ContentValues v = new ContentValues();
            v.put("frequency", 9000 + index);
            v.put("station_index", index);
            cr.insert(STATIONS, v);
        }
        // The path picks the change, so the values are empty. updateplusindex adds 1 to the index
        // of each matching row (3 becomes 4, 0 is untouched), and updateminusindex takes it back
        // to 3. The second call passes its bound through a selection argument.
        cr.update(Uri.parse(BASE + "stations/updateplusindex"), new ContentValues(), "station_index >= 1", null);
        assertEquals("0,4", stationIndexes(cr));
        cr.update(Uri.parse(BASE + "stations/updateminusindex"), new ContentValues(), "station_index >= ?", new String[] {"1"});
        assertEquals("0,3", stationIndexes(cr));

        Uri unknown = Uri.parse(BASE + "unknown");
        assertNull(cr.query(unknown, null, null, null, null));
        assertNull(cr.insert(unknown, new ContentValues()));
        // Query and insert on an unknown path give null. Update, delete and getType throw
        // IllegalArgumentException, and fail's AssertionError is not caught by that catch.
        for (Runnable call : new Runnable[] {
                () -> cr.update(unknown, new ContentValues(), null, null),
                () -> cr.delete(unknown, null, null),
                () -> cr.getType(unknown)}) {
            try {
                call.run();
                fail("unknown URI accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    // Joins column 3 (station_index) of every row in frequency order with commas, for example
    // "0,4".
    private static String stationIndexes(ContentResolver cr) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = cr.query(STATIONS, null, null, null, "frequency asc")) {
            while (c.moveToNext()) {
                s.append(s.length() == 0 ? "" : ",").append(c.getInt(3));
            }
        }
        return s.toString();
    }
}

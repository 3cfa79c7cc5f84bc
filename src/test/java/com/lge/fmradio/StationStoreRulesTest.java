/*
 * Checks, under Robolectric, the rules the station store keeps: one current-status row that
 * follows tuning and power, favorites filling the lowest free index up to twelve, rebuilding a
 * version-2 database, and one shared Station object per frequency. currentStatus and sortedByRow
 * flatten provider rows into short strings, so each assertion compares a whole table at once. Each
 * test except the upgrade test starts the app through StationListTest.start with a
 * "frequency:name" list. AppRun.endProcess runs after every test.
 */
package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.lge.fmradio.stations.FmRadioProvider;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the station jobs rest on: the provider, favorite indexes and the station cache. */
@RunWith(RobolectricTestRunner.class)
public class StationStoreRulesTest {
    @After
    public void clearStations() {
        AppRun.endProcess();
    }

    /**
     * Writes each row as power_on/frequency/frequency_string followed by ';'. A single row for a
     * radio that is on at 8750 reads "1/8750/87.5;". A second row would add a second segment, so
     * comparing the full string also checks that there is exactly one row.
     */
    static String currentStatus(ContentResolver cr) {
        try (Cursor c = cr.query(FmRadioProvider.CURRENT_STATUS_URI, null, null, null, null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                rows.append(c.getInt(c.getColumnIndex("power_on"))).append('/')
                        .append(c.getInt(c.getColumnIndex("frequency"))).append('/')
                        .append(c.getString(c.getColumnIndex("frequency_string"))).append(';');
            }
            return rows.toString();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp") // tall enough to show the power button
    public void providerKeepsStationRowsAndOneCurrentStatusRow() {
        AppRun run = StationListTest.start("8750:Alpha,9110:Beta");
        ContentResolver cr = run.app.getContentResolver();
        // The row holds the first listed station from the start. The scan leaves it unchanged.
        // Tapping list position 1 tunes to Beta, 9110, which the row then shows as 91.1.
        assertEquals("1/8750/87.5;", currentStatus(cr));
        StationListTest.scan(run);
        assertEquals("1/8750/87.5;", currentStatus(cr));
        AppRun.tap(StationListTest.row(StationListTest.openList(run), 1));
        assertEquals("1/9110/91.1;", currentStatus(cr));

        StationListTest.tapPower(run);
        // Powering off clears only power_on; the row keeps the last frequency and its text.
        assertEquals("0/9110/91.1;", currentStatus(cr));
    }

    @Test
    public void favoritesTakeTheFirstFreeIndexAndStopAtTwelve() {
        // Favorites 8800, 8810, … 8910 (8800 + 10·i for i = 0..11) and receives indexes 0 to 11.
        // Unfavoriting 8810 and 8830 frees indexes 1 and 3. The new favorite 9500 takes 1, the
        // lowest free index, not 3 or 12. That leaves one gap, so the list is not yet full.
        AppRun run = StationListTest.start("8750");
        FavoriteStationInterface favorites = (FavoriteStationInterface) run.app;
        for (int i = 0; i < 12; i++) {
            favorites.updateFavorite(Station.newStation(run.app, 8800 + 10 * i), true);
        }
        favorites.updateFavorite(Station.newStation(run.app, 8810), false);
        favorites.updateFavorite(Station.newStation(run.app, 8830), false);
        favorites.updateFavorite(Station.newStation(run.app, 9500), true);
        assertEquals("8800*0 8810 8820*2 8830 8840*4 8850*5 8860*6 8870*7 8880*8 8890*9 8900*10 "
                + "8910*11 9500*1", String.join(" ", sortedByRow(run)));
        assertFalse(favorites.isFavoriteFull());

        // 9600 fills the last free index, which brings the list to twelve and makes it full.
        favorites.updateFavorite(Station.newStation(run.app, 9600), true);
        assertTrue(favorites.isFavoriteFull());
        assertEquals(12, favorites.favoriteStationList().size());
    }

    /**
     * Reads rows in _id order. Column 1 is read as the frequency, column 4 as the favorite flag
     * ("1" when set) and column 5 as the favorite index. A favorite prints as frequency*index, for
     * example 9500*1.
     */
    static java.util.List<String> sortedByRow(AppRun run) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        try (Cursor c = run.app.getContentResolver().query(FmRadioProvider.STATION_URI, null, null,
                null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(1) + ("1".equals(c.getString(4)) ? "*" + c.getInt(5) : ""));
            }
        }
        return rows;
    }

    @Test
    public void versionTwoDatabaseIsRebuiltOnUpgrade() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Deletes any database left by an earlier test, so the provider opens only the file built
        // here.
        app.deleteDatabase("fmradio.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("fmradio.db"), null);
        old.execSQL("create table stations (_id integer primary key autoincrement, frequency INTEGER, "
                + "station_name TEXT, station_index integer, favorite BOOLEAN, favorite_index integer, edit BOOLEAN)");
        old.execSQL("create table sleeptimer (time INTEGER)");
        old.execSQL("insert into stations (frequency, station_name, favorite, favorite_index) "
                + "values (9110, 'Beta', 1, 7), (8750, 'Alpha', 0, 0)");
        // Version 2 marks the hand-built file as an older schema. It has an extra sleeptimer table
        // and two stations, one of them a favorite with index 7.
        old.setVersion(2);
        old.close();

        FmRadioProvider provider = Robolectric.setupContentProvider(FmRadioProvider.class);
        // After the upgrade, the stations come back in _id order. Alpha is still not a favorite.
        // Beta keeps its frequency and favorite flag, but the assertion expects favorite index 0
        // and a one-space name in place of 'Beta' and 7.
        try (Cursor c = provider.query(FmRadioProvider.STATION_URI, null, null, null, "_id")) {
            c.moveToFirst();
            assertEquals("8750 0", c.getInt(1) + " " + c.getString(4));
            c.moveToNext();
            assertEquals("9110 1 0 ' '", c.getInt(1) + " " + c.getString(4) + " " + c.getInt(5)
                    + " '" + c.getString(2) + "'");
        }
        // Opens the file directly to confirm that the sleeptimer table is gone from sqlite_master.
        try (Cursor c = SQLiteDatabase.openDatabase(app.getDatabasePath("fmradio.db").getPath(), null, 0)
                .rawQuery("select name from sqlite_master where name = ?", new String[] {"sleeptimer"})) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void stationCacheSharesOneStationPerFrequency() {
        AppRun run = StationListTest.start("8750:Alpha");
        Station alpha = Station.newStation(run.app, 8750);
        // A second lookup of 8750 returns the same object, which already carries the name from the
        // started station list.
        assertSame(alpha, Station.newStation(run.app, 8750));
        assertEquals("Alpha", alpha.getName());

        Parcel parcel = Parcel.obtain();
        alpha.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Unparceling does not build a new Station. It hands back the cached object for the
        // frequency.
        assertSame(alpha, Station.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        // A Station built with full fields also enters the cache, so a plain lookup of 9110 finds
        // it.
        Station beta = Station.newStation(run.app, 9110, "Beta", 0, true, 3, true);
        assertSame(beta, Station.newStation(run.app, 9110));
        ((StationStoreInterface) run.app).save(beta);
        ((StationStoreInterface) run.app).unsave(Station.newStation(run.app, 9110));
        // unsave went through a fresh lookup, which is the same object, so beta itself loses its
        // name and favorite flag.
        assertEquals("", beta.getName());
        assertFalse(beta.isFavorite());
        assertFalse(((StationStoreInterface) run.app).isSaved(beta));

        Station.remove(9110);
        // After Station.remove, the next lookup builds a new object. A dummy station never enters
        // the cache.
        assertNotSame(beta, Station.newStation(run.app, 9110));
        Station dummy = Station.newDummyStation(9590, "", 0, false, 0, false);
        assertNotSame(dummy, Station.newStation(run.app, 9590));
    }
}

package com.lge.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;

import com.lge.fmradio.stations.FmRadioProvider;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the station jobs rest on: the provider, favorite indexes and the station cache. */
@RunWith(RobolectricTestRunner.class)
public class StationStoreRulesTest {
    @After
    public void clearStations() {
        AppRun.endProcess();
    }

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
    public void providerKeepsStationRowsAndOneCurrentStatusRow() {
        AppRun run = StationListTest.start("8750:Alpha,9110:Beta");
        ContentResolver cr = run.app.getContentResolver();
        assertEquals("1/8750/87.5;", currentStatus(cr));
        StationListTest.scan(run);
        assertEquals("1/8750/87.5;", currentStatus(cr));
        StationListTest.row(StationListTest.openList(run), 1).performClick();
        AppRun.idle();
        assertEquals("1/9110/91.1;", currentStatus(cr));

        shadowOf(run.screen).clickMenuItem(R.id.power_action_btn);
        AppRun.idle();
        assertEquals("0/9110/91.1;", currentStatus(cr));
    }

    @Test
    public void favoritesTakeTheFirstFreeIndexAndStopAtTwelve() {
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

        favorites.updateFavorite(Station.newStation(run.app, 9600), true);
        assertTrue(favorites.isFavoriteFull());
        assertEquals(12, favorites.favoriteStationList().size());
    }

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
    public void stationCacheSharesOneStationPerFrequency() {
        AppRun run = StationListTest.start("8750:Alpha");
        Station alpha = Station.newStation(run.app, 8750);
        assertSame(alpha, Station.newStation(run.app, 8750));
        assertEquals("Alpha", alpha.getName());

        Parcel parcel = Parcel.obtain();
        alpha.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertSame(alpha, Station.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        Station beta = Station.newStation(run.app, 9110, "Beta", 0, true, 3, true);
        assertSame(beta, Station.newStation(run.app, 9110));
        ((StationStoreInterface) run.app).save(beta);
        ((StationStoreInterface) run.app).unsave(Station.newStation(run.app, 9110));
        assertEquals("", beta.getName());
        assertFalse(beta.isFavorite());
        assertFalse(((StationStoreInterface) run.app).isSaved(beta));

        Station.remove(9110);
        assertNotSame(beta, Station.newStation(run.app, 9110));
        Station dummy = Station.newDummyStation(9590, "", 0, false, 0, false);
        assertNotSame(dummy, Station.newStation(run.app, 9590));
    }
}

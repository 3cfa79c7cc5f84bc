/*
 * Turns station operations into content-provider calls on two tables: a status table holding the
 * last played frequency and power state, and a station table whose rows every update and delete
 * here addresses by frequency. Reads turn rows into shared Station objects through
 * Station.newStation, which overwrites the cached instance's fields with the row's values. The
 * class holds no station data itself, and each query opens and closes its own cursor.
 */
package com.lge.fmradio.stations;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lge.fmradio.util.DeviceStatusCheckUtil;

import java.util.ArrayList;
import java.util.Collection;

class StationStore {
    private Context mContext;

    StationStore(Context context) {
        mContext = context;
    }

    int queryLastFrequency() {
        // Default used when the status table is empty or the query returns null: 76.0 MHz in Japan
        // and 87.5 MHz elsewhere, in hundredths of a MHz.
        int frequency = (DeviceStatusCheckUtil.isCountryJP() ? 7600 : 8750);
        final Cursor cur = mContext.getContentResolver().query(FmRadioProvider.CURRENT_STATUS_URI,
                null, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                // Only the first row is read; the column position comes from a FmRadioProvider
                // constant.
                frequency = cur.getInt(FmRadioProvider.CURRENT_FREQUENCY_INDEX);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return frequency;
    }


    /**
     * Updates the status row when one exists and inserts it otherwise, so this method never adds a
     * second row. The station must not be null, because both branches read its name and frequency.
     */
    void updateCurrentStatus(boolean power, Station station, boolean record) {
        final ContentResolver res = mContext.getContentResolver();
        final Cursor cur = res.query(FmRadioProvider.CURRENT_STATUS_URI, null, null, null, null);

        try {
            if (cur != null && cur.moveToFirst()) {
                final ContentValues values = new ContentValues();
                values.put("power_on", power);
                values.put("station_name", station.getName());
                values.put("frequency", station.getFrequency());
                // Stores the frequency already formatted and localized, for example "87.5".
                values.put("frequency_string", station.getFrequencyString());
                values.put("record", record);
                res.update(FmRadioProvider.CURRENT_STATUS_URI, values, null, null);
            } else {
                final ContentValues values = new ContentValues();
                values.put("power_on", power);
                values.put("station_name", station.getName());
                values.put("frequency", station.getFrequency());
                values.put("frequency_string", station.getFrequencyString());
                values.put("record", record);
                res.insert(FmRadioProvider.CURRENT_STATUS_URI, values);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    void insertStation(Station station) {
        ContentResolver res = mContext.getContentResolver();

        final ContentValues values = new ContentValues();
        values.put("frequency", station.getFrequency());
        values.put("station_name", station.getName());
        values.put("favorite", station.isFavorite());
        values.put("favorite_index", station.getFavoriteIndex());
        values.put("edit", station.isEdit());

        res.insert(FmRadioProvider.STATION_URI, values);
    }

    Collection<Station> queryAllStations() {
        final Collection<Station> stationList = new ArrayList<Station>();
        Cursor c = null;
        try {
            // Ordered by ascending frequency, and the returned list keeps that order.
            c = mContext.getContentResolver().query(FmRadioProvider.STATION_URI, null, null, null,
                    "frequency asc");
            while (c != null && c.moveToNext()) {
                stationList.add(Station.newStation(mContext, c.getInt(FmRadioProvider.FREQUENCY_ID),
                        c.getString(FmRadioProvider.STATION_NAME_ID), c.getInt(FmRadioProvider.STATION_INDEX_ID),
                        "1".equals(c.getString(FmRadioProvider.FAVORITE_ID)), c.getInt(FmRadioProvider.FAVORITE_INDEX_ID),
                        "1".equals(c.getString(FmRadioProvider.EDIT_ID))));
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return stationList;
    }

    Collection<Station> queryFavoriteStations() {
        final Collection<Station> stationList = new ArrayList<Station>();

        Cursor c = null;
        try {

            // sorted by the favorite index column
            c = mContext.getContentResolver().query(FmRadioProvider.STATION_URI, null, null, null,
                    "5 asc");
            // Every row is read, and only rows whose favorite flag is set are kept, so the
            // filtering happens here rather than in the query.
            while (c != null && c.moveToNext()) {

                Station favStation = Station.newStation(mContext, c.getInt(FmRadioProvider.FREQUENCY_ID),
                        c.getString(FmRadioProvider.STATION_NAME_ID), c.getInt(FmRadioProvider.STATION_INDEX_ID),
                        "1".equals(c.getString(FmRadioProvider.FAVORITE_ID)), c.getInt(FmRadioProvider.FAVORITE_INDEX_ID),
                        "1".equals(c.getString(FmRadioProvider.EDIT_ID)));
                if (favStation.isFavorite()) {
                    stationList.add(favStation);
                }
            }

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return stationList;
    }

    boolean deleteStation(Station station) {
        final ContentResolver cr = mContext.getContentResolver();
        // Rows are matched on frequency; the value is an int, so the clause is built without
        // selection arguments.
        final String where = "frequency" + " = " + station.getFrequency();
        // True when at least one row was removed.
        return cr.delete(FmRadioProvider.STATION_URI, where, null) > 0;
    }

    void deleteAllStations() {
        mContext.getContentResolver().delete(FmRadioProvider.STATION_URI, null, null);
    }

    /**
     * Writes only the favorite flag and index; the name and edit columns keep their stored values.
     */
    void updateFavorite(final Station station) {
        final ContentValues values = new ContentValues();
        values.put("favorite", station.isFavorite());
        values.put("favorite_index", station.getFavoriteIndex());

        final ContentResolver res = mContext.getContentResolver();
        final String where = "frequency" + " = " + station.getFrequency();

        res.update(FmRadioProvider.STATION_URI, values, where, null);
    }

    void updateName(final Station station) {
        final ContentResolver res = mContext.getContentResolver();
        final String where = "frequency" + " = " + station.getFrequency();
        final ContentValues values = new ContentValues();
        values.put("station_name", station.getName());
        values.put("edit", station.isEdit());
        res.update(FmRadioProvider.STATION_URI, values, where, null);
    }

    /**
     * Moves a row to a new frequency key; Station objects cached for either frequency are not
     * changed here.
     */
    void updateFreq(final int oldFreq, final int newFreq) {
        final ContentResolver res = mContext.getContentResolver();
        final String where = "frequency" + " = " + oldFreq;
        final ContentValues values = new ContentValues();
        values.put("frequency", newFreq);
        res.update(FmRadioProvider.STATION_URI, values, where, null);
    }

    void updateEdit(final Station station) {
        final ContentResolver res = mContext.getContentResolver();
        final String where = "frequency" + " = " + station.getFrequency();
        final ContentValues values = new ContentValues();
        values.put("edit", station.isEdit());
        res.update(FmRadioProvider.STATION_URI, values, where, null);
    }

    void updateFavoriteIndex(final Station station) {
        final ContentValues values = new ContentValues();
        values.put("favorite_index", station.getFavoriteIndex());

        final ContentResolver res = mContext.getContentResolver();
        final String where = "frequency" + " = " + station.getFrequency();

        res.update(FmRadioProvider.STATION_URI, values, where, null);
    }
}

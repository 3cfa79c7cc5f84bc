/*
 * Exposes a SQLite database of saved FM stations, the current playback status and a one-column FM
 * status table through a content provider. A UriMatcher routes each request to one of the three
 * tables. Every CRUD method first checks that onCreate obtained a writable database. On
 * SQLiteException it logs, asks isLowMemory whether storage is the cause, and returns null or 0.
 * The nested helper creates the tables and migrates station rows from schema version 2. Two extra
 * station URIs let callers shift station_index up or down by one for rows matching a selection.
 */
package com.lge.fmradio.stations;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.StatFs;

import com.lge.database.sqlite.SqliteWrapper;
import com.lge.fmradio.util.FMLog;

import java.util.ArrayList;
import java.util.List;

public class FmRadioProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lge.provider.fmradio";
    public static final String STATION_NAME = "station_name";
    public static final String FREQUENCY = "frequency";
    public static final String STATION_INDEX = "station_index";
    public static final String FAVORITE = "favorite";
    public static final String FAVORITE_INDEX = "favorite_index";
    public static final String EDIT = "edit";
    public static final String FM_STATUS = "fm_status";
    public static final String POWERON = "power_on";
    public static final String RECORDING = "record";
    public static final String ORDER = "order_value";

    public static final String CURRENT_FREQUENCY_STRING = "frequency_string";
    public static final String CURRENT_FREQUENCY = "frequency";
    static final String DATABASE_NAME = "fmradio.db";
    static final String STATION_TABLE = "stations";
    static final String CURRENT_STATUS_TABLE = "current_status";
    static final String FM_STATUS_TABLE = "fm_status_table";
    private static final int DATABASE_VERSION = 5;
    private static final String SLEEP_TIMER_TABLE = "sleeptimer";
    private static final int STATIONS = 1;
    private static final int UPDATE_PLUS_INDEX = 2;
    private static final int UPDATE_MINUS_INDEX = 3;
    private static final int CURRENT_STATUS = 4;
    private static final int FM_STATUS_INDEX = 11;
    public static final String ID = "_id";
    /**
     * Column positions in the stations table as laid out by STATION_TABLE_CREATE: _id is 0, then
     * frequency 1, station_name 2, station_index 3, favorite 4, favorite_index 5 and edit 6. They
     * hold for cursors that return all columns in table order.
     */
    public static final int FREQUENCY_ID = 1;
    public static final int STATION_NAME_ID = 2;
    public static final int STATION_INDEX_ID = 3;
    public static final int FAVORITE_INDEX_ID = 5;
    public static final int FAVORITE_ID = 4;
    public static final int EDIT_ID = 6;
    /**
     * Column positions in the current_status table as laid out by CURRENT_STATUS_TABLE_CREATE:
     * power_on 0, station_name 1, frequency 2, frequency_string 3 and record 4.
     */
    public static final int POWERON_INDEX = 0;
    public static final int CURRENT_FREQUENCY_STRING_INDEX = 3;
    public static final int CURRENT_STATION_NAME_INDEX = 1;
    public static final int CURRENT_FREQUENCY_INDEX = 2;
    public static final int RECORDING_INDEX = 4;
    private static final String stations_URI = "content://" + AUTHORITY
            + "/stations";
    private static final String fm_status_table_URI = "content://" + AUTHORITY
            + "/fm_status_table";
    private static final String updatePlusIndex_URI = "content://" + AUTHORITY
            + "/stations/updateplusindex";
    private static final String updateMinusIndex_URI = "content://"
            + AUTHORITY + "/stations/updateminusindex";
    private static final String TAG = FmRadioDatabaseHelper.class
            .getSimpleName();
    // distinguish URIs
    private static final UriMatcher uriMatcher;

    /**
     * Free-space limit in bytes (8 * 1024 = 8192) below which isLowMemory treats a missing
     * database as a storage problem.
     */
    private static final int MEM_THRESHOLD = 8 * 1024;

    static {
        // The shift paths are registered as separate literal paths under stations. Any other path
        // matches NO_MATCH, including a row id appended to stations such as stations/7.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, STATION_TABLE, STATIONS);
        uriMatcher.addURI(AUTHORITY, STATION_TABLE + "/updateplusindex",
                UPDATE_PLUS_INDEX);
        uriMatcher.addURI(AUTHORITY, STATION_TABLE + "/updateminusindex",
                UPDATE_MINUS_INDEX);
        uriMatcher.addURI(AUTHORITY, CURRENT_STATUS_TABLE, CURRENT_STATUS);
        uriMatcher.addURI(AUTHORITY, FM_STATUS_TABLE, FM_STATUS_INDEX);
    }
    public static final Uri FM_STATUS_TABLE_URI = Uri.parse(fm_status_table_URI);
    public static final Uri STATION_URI = Uri.parse(stations_URI);
    public static final Uri CURRENT_STATUS_URI = Uri.parse("content://"
            + AUTHORITY + "/" + CURRENT_STATUS_TABLE);
    public static final Uri UPDATE_PLUS_INDEX_URI = Uri
            .parse(updatePlusIndex_URI);
    public static final Uri UPDATE_MINUS_INDEX_URI = Uri
            .parse(updateMinusIndex_URI);
    private SQLiteDatabase stationDB;
    /**
     * Set by an insert into the fm status table or by an update there that changed rows. It lives
     * only in memory, so after the provider process starts again, FM status queries return null
     * until one of those writes happens.
     */
    private boolean mIsInitialized;

    @Override
    public String getType(Uri uri) {
        // The two index-shift URIs report the station MIME type because they act on the stations
        // table; unknown URIs throw instead of returning null.
        switch (uriMatcher.match(uri)) {
        case UPDATE_PLUS_INDEX:
        case UPDATE_MINUS_INDEX:
        case STATIONS:
            return "vnd.android.cursor.dir/vnd.lge.station";
        case CURRENT_STATUS:
            return "vnd.android.cursor.dir/vnd.lge.current_status";
        case FM_STATUS_INDEX:
            return "vnd.android.cursor.dir/vnd.lge.fm_status_table";
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            FmRadioDatabaseHelper dbHelper = new FmRadioDatabaseHelper(
                    context, DATABASE_NAME, null, DATABASE_VERSION);
            // If opening or creating fails, stationDB stays null and every later CRUD call fails
            // internally and returns null or 0; returning false reports the failed start.
            stationDB = dbHelper.getWritableDatabase();
        } catch (SQLiteException exception) {
            FMLog.e(TAG,"onCreatet " + exception.getMessage());
            if (isLowMemory(exception)) {
                SqliteWrapper.checkSQLiteException(context, exception);
            }
        }
        return (stationDB != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            // This message text is what isLowMemory looks for, so a missing database leads to a
            // free-space check on /data.
            if (stationDB == null) {
                throw new SQLiteException("no transaction is active");
            }
            // A URI matching no case falls through with a null cursor and no exception, and so do
            // the two shift URIs.
            switch (uriMatcher.match(uri)) {
            case STATIONS:
                cursor = stationDB.query(STATION_TABLE, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CURRENT_STATUS:
                cursor = stationDB.query(CURRENT_STATUS_TABLE, projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case FM_STATUS_INDEX:
                if (mIsInitialized) {
                    cursor = stationDB.query(FM_STATUS_TABLE, projection,
                            selection, selectionArgs, null, null, sortOrder);
                } else {
                    FMLog.i(TAG, "stationDB is Not initialized "
                            + "and status can not rerieve. return null");
                }
                break;
            }
            return cursor;
        } catch (SQLiteException exception) {
            FMLog.e(TAG,"query : " + exception.getMessage());
            if (isLowMemory(exception)) {
                SqliteWrapper.checkSQLiteException(getContext(), exception);
            }
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri rowUri = null;
        try {
            if (stationDB == null) {
                throw new SQLiteException("no transaction is active");
            }
            // rowID stays 0 for unmatched URIs, so the method returns null without notifying;
            // insert returns -1 on failure, which the same check also rejects.
            long rowID = 0;
            switch (uriMatcher.match(uri)) {
            case STATIONS:
                rowID = stationDB.insert(STATION_TABLE, "station", values);
                rowUri = STATION_URI;
                break;
            case CURRENT_STATUS:
                rowID = stationDB.insert(CURRENT_STATUS_TABLE,
                        "current_status", values);
                rowUri = CURRENT_STATUS_URI;
                break;
            case FM_STATUS_INDEX:
                rowID = stationDB.insert(FM_STATUS_TABLE, FM_STATUS, values);
                // Set before the rowID check, so it becomes true whatever the insert returned.
                mIsInitialized = true;
                rowUri = FM_STATUS_TABLE_URI;
                break;
            }
            /** If record is added successfully */
            if (rowID > 0) {
                // Example: rowID 7 on the stations URI yields .../stations/7, and observers
                // registered on that row or its ancestors are notified.
                Uri _uri = ContentUris.withAppendedId(rowUri, rowID);
                getContext().getContentResolver().notifyChange(_uri, null);
                return _uri;
            }
        } catch (SQLiteException exception) {
            FMLog.e(TAG,"insert : " + exception.getMessage());
            if (isLowMemory(exception)) {
                SqliteWrapper.checkSQLiteException(getContext(), exception);
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            int count = 0;
            if (stationDB == null) {
                throw new SQLiteException("no transaction is active");
            }
            // Unknown URIs throw IllegalArgumentException, which the SQLiteException handler does
            // not catch, so it reaches the caller.
            switch (uriMatcher.match(uri)) {
            case STATIONS:
                count = stationDB.delete(STATION_TABLE, selection,
                        selectionArgs);
                break;
            case CURRENT_STATUS:
                count = stationDB.delete(CURRENT_STATUS_TABLE, selection,
                        selectionArgs);
                break;
            case FM_STATUS_INDEX:
                count = stationDB.delete(FM_STATUS_TABLE, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URUI: " + uri);
            }
            // Observers of the request URI are notified even when count is 0.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } catch (SQLiteException exception) {
            FMLog.e(TAG,"delete : " + exception.getMessage());
            if (isLowMemory(exception)) {
                SqliteWrapper.checkSQLiteException(getContext(), exception);
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;
        try {
            if (stationDB == null) {
                throw new SQLiteException("no transaction is active");
            }
            switch (uriMatcher.match(uri)) {
            case STATIONS:
                count = stationDB.update(STATION_TABLE, values, selection,
                        selectionArgs);
                break;
            // Both shift cases run raw SQL and leave count at 0, so the method returns 0 for them
            // even when rows changed; the notify below still fires.
            case UPDATE_PLUS_INDEX:
                shiftStationIndex("+", selection, selectionArgs);
                break;
            case UPDATE_MINUS_INDEX:
                shiftStationIndex("-", selection, selectionArgs);
                break;
            case CURRENT_STATUS:
                count = stationDB.update(CURRENT_STATUS_TABLE, values,
                        selection, selectionArgs);
                break;
            case FM_STATUS_INDEX:
                count = stationDB.update(FM_STATUS_TABLE, values, selection,
                        selectionArgs);
                // Only an update that touched at least one row marks the status table as
                // initialised, so on an empty table the first status must come through insert.
                if (count > 0) {
                    mIsInitialized = true;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        } catch (SQLiteException exception) {
            FMLog.e(TAG,"update : " + exception.getMessage());
            if (isLowMemory(exception)) {
                SqliteWrapper.checkSQLiteException(getContext(), exception);
            }
        }
        return 0;
    }

    private void shiftStationIndex(String operator, String selection,
            String[] selectionArgs) {
        // For operator "+" and selection "frequency > ?" this builds: update stations set
        // station_index = station_index+1 where (frequency > ?). The parentheses keep an OR in the
        // selection inside the where clause. A null selection gives where (null), which matches no
        // rows.
        String sql = "update " + STATION_TABLE
                + " set station_index = station_index" + operator
                + "1 where (" + selection + ")";
        // Null or empty arguments use the one-argument execSQL; otherwise each ? in the selection
        // is bound in order.
        if (selectionArgs == null || selectionArgs.length == 0) {
            stationDB.execSQL(sql);
        } else {
            stationDB.execSQL(sql, selectionArgs);
        }
    }

    public class FmRadioDatabaseHelper extends SQLiteOpenHelper {

        String TAG = FmRadioDatabaseHelper.class.getSimpleName();

        /**
         * This column order defines the FREQUENCY_ID to EDIT_ID positions. AUTOINCREMENT stops
         * SQLite from reusing ids of deleted rows.
         */
        private static final String STATION_TABLE_CREATE = "create table "
                + STATION_TABLE + " (" + ID
                + " integer primary key autoincrement, " + FREQUENCY
                + " INTEGER, " + STATION_NAME + " TEXT, " + STATION_INDEX
                + " integer," + FAVORITE + " BOOLEAN, " + FAVORITE_INDEX
                + " integer, " + EDIT + " BOOLEAN );";
        private static final String CURRENT_STATUS_TABLE_CREATE = "create table "
                + CURRENT_STATUS_TABLE
                + " ("
                + POWERON
                + " BOOLEAN, "
                + STATION_NAME
                + " TEXT, "
                + FREQUENCY
                + " INTEGER," + CURRENT_FREQUENCY_STRING + " TEXT, " + RECORDING + " BOOLEAN );";
        /**
         * A single text column with no key; callers pick rows only through their selection.
         */
        private static final String FM_STATUS_TABLE_CREATE = "create table "
                + FM_STATUS_TABLE + " (" + FM_STATUS
                + " TEXT );";

        public FmRadioDatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // Called when no database exists in disk and the helper class needs
        // to create a new one.
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(STATION_TABLE_CREATE);
                db.execSQL(CURRENT_STATUS_TABLE_CREATE);
                db.execSQL(FM_STATUS_TABLE_CREATE);
            } catch (SQLiteException exception) {
                FMLog.e(TAG,"onCreate " + exception.getMessage());
                if (isLowMemory(exception)) {
                    SqliteWrapper.checkSQLiteException(getContext(), exception);
                }
                // Rethrowing makes getWritableDatabase fail, so the provider's onCreate catches it
                // and leaves stationDB null.
                throw exception;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            FMLog.i(TAG,"onUpgrade() from : " + oldVersion + " to : " + newVersion);

            // Only databases at version 2 are migrated; other older versions are just logged, keep
            // their existing tables, and are still marked with the new version.
            if (oldVersion == 2) {
                onUpgradeFrom2To3(db);
            }
        }

        private void onUpgradeFrom2To3(SQLiteDatabase db) {
            Cursor cursor = null;
            try {
                // Ascending frequency fixes the order in which favorite indexes are handed out.
                cursor = db.query(STATION_TABLE, null, null,
                        null, null, null, FREQUENCY + " asc");

                List<Station> favorite_stations = new ArrayList<Station>();
                // Each row takes the counter's current value, and only favorites advance it.
                // Example: frequencies 100 (favorite), 200 (not) and 300 (favorite) get
                // favorite_index 0, 1 and 1.
                int favorite_index = 0;
                while (cursor != null && cursor.moveToNext()) {
                    // Read by position 1, which is frequency in the table layout; favorite below
                    // is looked up by name instead.
                    int frequency = cursor.getInt(FREQUENCY_ID);
                    String station_name = "";
                    int station_index = 0;
                    String favStr = cursor.getString(cursor
                            .getColumnIndex(FAVORITE));
                    // Only the stored text "1" counts as favorite; any other value, including
                    // null, gives false.
                    boolean isFavorite = ("1".equals(favStr));
                    boolean isEdit = false;

                    Station favorite_station = Station.newDummyStation(
                            frequency, station_name, station_index,
                            isFavorite, favorite_index, isEdit);
                    favorite_stations.add(favorite_station);

                    if (isFavorite) {
                        ++favorite_index;
                    }
                }
                // All rows are removed and then reinserted, so _id values change, names become a
                // single space and station_index becomes 0.
                db.delete(STATION_TABLE, null, null);

                // One ContentValues is reused, but each pass overwrites all six keys, so no value
                // carries over between rows.
                ContentValues values = new ContentValues();
                for (final Station st : favorite_stations) {
                    values.put(FREQUENCY, st.getFrequency());
                    values.put(FAVORITE, st.isFavorite());
                    values.put(FAVORITE_INDEX, st.getFavoriteIndex());
                    values.put(STATION_INDEX, 0);
                    values.put(STATION_NAME, " ");
                    values.put(EDIT, st.isEdit());

                    db.insert(STATION_TABLE, null, values);
                }

                // Delete previous sleeptimer table
                db.execSQL("DROP TABLE IF EXISTS " + SLEEP_TIMER_TABLE + ";");
            } catch (SQLiteException exception) {
                // Unlike the helper's onCreate, errors here are logged and not rethrown, so
                // opening the database still succeeds.
                FMLog.e(TAG,exception.getMessage());
                if (isLowMemory(exception)) {
                    SqliteWrapper.checkSQLiteException(getContext(), exception);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * SQLiteFullException always counts as low memory. The message check matches what the CRUD
     * methods throw when stationDB is null. Free space is then available blocks times block size.
     * Example: 1 free block of 4096 bytes gives 4096, below 8192, so the result is true; 3 blocks
     * give 12288, so it is false.
     */
    public static boolean isLowMemory(SQLiteException e) {
        if (e instanceof SQLiteFullException)
            return true;
        if (e.getMessage().contains("no transaction is active")) {
            final String database_path = "/data";
            StatFs stat = new StatFs(database_path);
            long availSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            if (availSize < MEM_THRESHOLD) {
                return true;
            }
        }
        return false;
    }
}

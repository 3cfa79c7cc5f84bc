/*
 * Looks up station names by area and frequency in a prebuilt read-only SQLite file shipped in the
 * app's assets. createDataBase copies the asset into the app's database directory when no readable
 * copy exists. openDataBase then opens that copy read-only, and getAreaList and getStationName
 * query it; before openDataBase both return null. The SQLiteOpenHelper callbacks do nothing
 * because the schema arrives with the asset. close shuts both the opened copy and the helper's own
 * connection, and deleteAllOldDb removes a file named channellist.db.
 */
package com.lge.fmradio.stations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.fmradio.util.FMLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FmRadioStationNameDatabaseHelper extends SQLiteOpenHelper {
    private static final String STATION_AREA_TABLE = "channellist";
    public final static String COLUMN_STATION_NAME = "channel";
    public static final String COLUMN_FREQUENCY = "frequency";
    public static final String COLUMN_AREA = "area";
    static String DB_NAME = "channellist2.db";
    /**
     * Static, but each constructor sets it to the absolute path of channellist2.db, so
     * checkDataBase, copyDataBase and openDataBase rely on a helper having been constructed first.
     */
    private static String DB_PATH = "";
    private SQLiteDatabase myDataBase;
    private final Context myContext;
    private static final int DB_VERSION = 2;
    private static final String T = FmRadioStationNameDatabaseHelper.class.getSimpleName();
    public static final String ID = "_id";

    public static final int AREA_ID = 1;
    public static final int STATION_NAME_ID = 2;
    public static final int FREQUENCY_ID = 3;

    public FmRadioStationNameDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;

        DB_PATH = myContext.getDatabasePath(DB_NAME).toString();
        FMLog.d(T, "FmRadioStationNameDatabaseHelper() DB_PATH : " + DB_PATH);
    }

    /**
     * Empty because the tables come with the copied asset; getReadableDatabase only needs to
     * create a file for the copy to overwrite.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        FMLog.i(T, "onUpgrade() from : " + oldVersion + " to : " + newVersion);
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            //do nothing - database already exist
            FMLog.i(T, "createDataBase() Database already exists");
        } else {
            // By calling this method and empty database will be created into
            // the default system path of your application
            // so we are goint to be able to overwrite that database with our
            // database.
            FMLog.i(T, "createDataBase() calling getReadableDatabase()");
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
            } catch (IOException e) {
                // A failed copy is rethrown as an unchecked Error carrying only a fixed message,
                // so this branch never surfaces the declared IOException.
                throw new Error("Error copying database");
            }
        }
    }

    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            // Opening read-only creates nothing, so this succeeds only when the file already
            // exists and is a readable database.
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database does't exist yet.
            FMLog.e(T, "Database does not exist, error message = " + e.getMessage());
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * The asset named channellist.db is written to DB_PATH, the channellist2.db path, and any
     * existing file there is truncated first.
     */
    private void copyDataBase() throws IOException {
        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open("databases/" + STATION_AREA_TABLE + ".db");

        // Path to the just created empty db
        String outFileName = DB_PATH;

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
        // written as it is read.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDataBase() throws SQLiteException {
        // Open the database
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }

    public ArrayList<String> getAreaList() {
        ArrayList<String> areaList = new ArrayList<String>();

        Cursor c = null;

        try {

            if (myDataBase != null) {
                // DISTINCT yields one row per area, in whatever order SQLite returns them.
                c = myDataBase.rawQuery("SELECT DISTINCT area FROM" + " " + STATION_AREA_TABLE,
                        null);
            }

            // Null means openDataBase has not run; an empty list instead means no rows or a SQLite
            // error.
            if (c == null) {
                return null;
            }

            int index = c.getColumnIndex(FmRadioStationNameDatabaseHelper.COLUMN_AREA);

            // The array is sized from the row count and filled alongside areaList; only areaList
            // is returned.
            String[] area = new String[c.getCount()];

            FMLog.d(T, "getAreaList() c.getCount() = " + c.getCount());

            int i = 0;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                area[i] = c.getString(index);
                areaList.add(area[i]);
                ++i;
            }
        } catch (SQLiteException e) {
            FMLog.e(T, "getAreaList() " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return areaList;

    }

    public String getStationName(String currentArea, int currentFreq) {
        String arg[] = {
            currentArea
        };
        String stationName = null;

        Cursor c = null;

        try {

            FMLog.d(T, "getStationName() currentArea = " + currentArea + " currentFreq = "
                    + currentFreq);

            if (myDataBase != null) {
                // Fetches every station for the area and compares frequencies in Java rather than
                // in SQL.
                c = myDataBase.query(STATION_AREA_TABLE, new String[] {
                        COLUMN_STATION_NAME, COLUMN_FREQUENCY
                }, COLUMN_AREA + " =?", arg, null, null, null, null);
            }

            if (c == null) {
                return null;
            }

            if (c.moveToFirst()) {

                do {
                    String channelName = c.getString(c
                            .getColumnIndex(FmRadioStationNameDatabaseHelper.COLUMN_STATION_NAME));
                    int frequency = c.getInt(c
                            .getColumnIndex(FmRadioStationNameDatabaseHelper.COLUMN_FREQUENCY));
                    FMLog.d(T, "getStationName() channelName = " + channelName + " freq = "
                            + frequency);

                    // Stored frequencies carry one extra digit. With integer division, 1015 and
                    // 1019 both give 101, so either row matches a request for 101, and the first
                    // matching row wins.
                    if (currentFreq == (frequency / 10)) {
                        stationName = channelName;
                        break;
                    }
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            FMLog.e(T, "getStationName() " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Null when no row of the area matches the frequency, when the database is not open, or
        // after a SQLite error.
        return stationName;
    }

    public void deleteAllOldDb() {
        // clean out old channellist.db
        String DB_DELETE = "channellist.db";
        String dbs[] = myContext.databaseList();

        // deleteDatabase also removes the file's journal and related files.
        if (dbs != null && Arrays.asList(dbs).contains(DB_DELETE)) {
            myContext.deleteDatabase(DB_DELETE);
        }
    }
}

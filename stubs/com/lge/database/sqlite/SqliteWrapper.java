package com.lge.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Stand-in for the device maker's SQLite helper, so the app runs on a host; not the real one.
 * Callers pass only low-storage failures they have already caught and then go on, so it only
 * logs them.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {
    }

    public static void checkSQLiteException(Context context, SQLiteException e) {
        Log.e(TAG, "Low storage while accessing the database", e);
    }
}

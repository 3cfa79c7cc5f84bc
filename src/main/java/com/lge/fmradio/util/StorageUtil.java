/*
 * Chooses where FM recordings are stored, names new recording files and reports free space there,
 * keeping a few integer settings in the default shared preferences. The "storage_type" preference
 * selects internal storage (0) or the SD card, and getDirectoryPath joins that root with "/FM
 * Radio". The SD card root is found by reflection over the StorageManager volume list. Free-space
 * queries fall back to internal storage when no card is mounted, and rewrite the static fields
 * stat and MEM_THRESHOLD on each call.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lge.fmradio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StorageUtil {
    private static final String TAG = "StorageUtil";

    /**
     * As bytes: external threshold 20 MB = 20,971,520 and internal 10 MB = 10,485,760;
     * getCurrentStorageMemory copies one of them into MEM_THRESHOLD.
     */
    private static final int EXTERNAL_MEM_THRESHOLD = 20 * 1024 * 1024; // 20MB
    private static final int INTERNAL_MEM_THRESHOLD = 10 * 1024 * 1024; // 10MB
    /**
     * Stored in "storage_type" for internal storage and used as the default when unset; isInternal
     * treats any other value as the SD card.
     */
    private static final int RECORD_STORAGE_INTERNAL = 0;

    /**
     * Root of the platform's primary shared storage, read once when the class loads.
     */
    public static final String INTERNAL_DIR_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * getCurrentStorageMemory sets this before each comparison reads it, because Java evaluates
     * its left operand first.
     */
    private static int MEM_THRESHOLD = 512000;
    /**
     * Rebuilt on each getStoragesList call; position 0 is the internal label in both cases.
     */
    private static String sItems[];

    private static StatFs stat = null;

    public static final String STORAGE_PATH = "/FM Radio";

    /**
     * Forces the choice back to internal; getCurrentStorageMemory calls this when no SD card is
     * found.
     */
    public static void initPref(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("storage_type", RECORD_STORAGE_INTERNAL).commit();
    }

    public static void setPref(Context context, int index) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("storage_type", index).commit();
    }

    public static int getType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("storage_type", RECORD_STORAGE_INTERNAL);
    }

    public static boolean isInternal(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("storage_type", RECORD_STORAGE_INTERNAL)
            == RECORD_STORAGE_INTERNAL;
    }

    /**
     * getExternalSdPath runs twice here, once for the log and once for the check, each time
     * walking the whole volume list; a null path counts as empty.
     */
    public static boolean isExternalAvailable(Context context) {
        FMLog.v(TAG, "External directory path = " + getExternalSdPath(context));
        FMLog.v(TAG, "Internal directory path = " + INTERNAL_DIR_PATH);

        return !TextUtils.isEmpty(getExternalSdPath(context));
    }

    public static String getName(Context context) {
        return context.getString(isInternal(context) ? R.string.storage_internal
                : R.string.storage_sdcard);
    }

    /**
     * Expects the caller to have confirmed a card is present when the SD card is selected; for a
     * root of /sdcard the result is /sdcard/FM Radio.
     */
    public static String getDirectoryPath(Context context) {
        StringBuilder path = new StringBuilder();
        path.append(isInternal(context) ? INTERNAL_DIR_PATH : getExternalSdPath(context));
        path.append(STORAGE_PATH);
        return path.toString();
    }

    /**
     * Each call, retries from getNewFilePath included, adds one to "count_songs". The name has the
     * form <dir>/.<label>_yyyyMMdd_HHmmss.aac (or .m4a); the leading dot hides the file from plain
     * directory listings.
     */
    private static String getFilePath(Context context, boolean isAac) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int numSongs = sp.getInt("count_songs", 0);
        sp.edit().putInt("count_songs", numSongs + 1).commit();

        String directoryPath = getDirectoryPath(context);

        FMLog.v(TAG, " Directory path = " + directoryPath);

        // Must run before the path is returned so the caller can write into the folder.
        isDirAvailable(directoryPath);

        return directoryPath + "/."
                + context.getString(R.string.record_file_name)
                + getFileDate()
                + (isAac ? ".aac" : ".m4a");
    }

    /**
     * One-second resolution, in the default time zone, with a leading underscore that separates it
     * from the label.
     */
    private static String getFileDate() {
        long dateTaken = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("_yyyyMMdd_HHmmss");
        return formatter.format(new Date(dateTaken));
    }

    /**
     * Subtracts one from "count_songs", offsetting one increment made by getFilePath.
     */
    public static void resetFileCount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int counts = sp.getInt("count_songs", 0);
        sp.edit().putInt("count_songs", counts - 1).commit();
    }

    /**
     * mkdir creates only the last path level, so the storage root must already exist; its result
     * is not checked.
     */
    private static void isDirAvailable(String FilePath) {
        File path = new File(FilePath);
        if (!path.exists()) {
            path.mkdir();
        }
    }

    /**
     * Repeats while the candidate already names a file; two requests in the same second produce
     * the same stamp, so this loop runs until the clock reaches the next second.
     */
    public static String getNewFilePath(Context context, boolean isAac) {
        String filePath = getFilePath(context, isAac);
        File f = new File(filePath);
        while (f.isFile()) {
            filePath = getFilePath(context, isAac);
            f = new File(filePath);
        }
        return filePath;
    }

    public static void createNewFile(String FullPath) {
        File mNewfile = new File(FullPath);
    }

    /**
     * Does nothing when the file is missing; the delete result is not checked.
     */
    public static void deleteFile(String FullPath) {
        File mDeletefile = new File(FullPath);
        if (mDeletefile.exists()) {
            mDeletefile.delete();
        }
    }

    /**
     * The SD card label is offered only when a mounted removable volume is found.
     */
    public static String[] getStoragesList(Context context) {

        if (isExternalAvailable(context) == true) {
            sItems = new String[2];
            sItems[0] = context.getString(R.string.storage_internal);
            sItems[1] = context.getString(R.string.storage_sdcard);
        } else {
            sItems = new String[1];
            sItems[0] = context.getString(R.string.storage_internal);
        }

        return sItems;
    }

    /**
     * An IllegalArgumentException, such as StatFs rejecting a path, is printed and reported as not
     * low. Example: 8,388,608 bytes free on internal storage is <= 10,485,760, so it is low.
     */
    public static boolean isLowStorageMemory(Context context) {
        try {
            FMLog.v(TAG, "Current Memory Size = " + getCurrentStorageMemory(context));
            return getCurrentStorageMemory(context) <= MEM_THRESHOLD;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Negative when free space is under the threshold; with 30 MB free on the card: 31,457,280 -
     * 20,971,520 = 10,485,760.
     */
    public static long getAvailableStorageMemory(Context context) {
        return getCurrentStorageMemory(context) - MEM_THRESHOLD;
    }

    /**
     * Resetting the preference first means a card choice whose card is missing is measured on
     * internal storage. Free bytes = available blocks × block size, e.g. 1,000 × 4,096 =
     * 4,096,000.
     */
    private static long getCurrentStorageMemory(Context context) {
        if (isExternalAvailable(context) != true) {
            initPref(context);
        }

        if (isInternal(context)) {
            stat = new StatFs(INTERNAL_DIR_PATH);
            MEM_THRESHOLD = INTERNAL_MEM_THRESHOLD;
        } else {
            stat = new StatFs(getExternalSdPath(context));
            MEM_THRESHOLD = EXTERNAL_MEM_THRESHOLD;
        }

        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Returns 0 when no value was ever saved.
     */
    public static int loadPreferenceSleepTimer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("sleep_timer", 0);
    }

    public static void savePreferenceSleepTimer(Context context, int timerValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("sleep_timer", timerValue).commit();
    }

    /**
     * Returns 0 when no area was ever saved.
     */
    public static int loadPreferenceStationArea(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("area_index", 0);
    }

    public static void savePreferenceStationArea(Context context, int areaValue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("area_index", areaValue).commit();
    }

    /**
     * Returns the path of the first volume that is not primary, is removable and is in state
     * "mounted", or null when none matches or any reflective step throws. A null context raises
     * IllegalArgumentException.
     */
    public static String getExternalSdPath(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        StorageManager mStorageManager = (StorageManager) context
                .getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

        String extSdPath = null;

        try {
            Class<?> storageManagerClazz = Class
                    .forName("android.os.storage.StorageManager");

            Class<?> storageVolumeClazz = Class
                    .forName("android.os.storage.StorageVolume");

            Method getVolumeList = storageManagerClazz
                    .getMethod("getVolumeList");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method getState = storageVolumeClazz.getMethod("getState");

            // The volumes are handled as plain Objects, and every property is read through the
            // Method handles above.
            Object[] storageVolumeArray = (Object[]) getVolumeList
                    .invoke(mStorageManager);

            Array.newInstance(storageVolumeClazz, 1);

            // Pick the first mounted, removable, non-primary volume (the SD card)
            for (Object obj : storageVolumeArray) {
                boolean is_primary = (Boolean) isPrimary.invoke(obj);
                boolean is_removable = (Boolean) isRemovable.invoke(obj);
                
                FMLog.v(TAG, "Storage info : " + getPath.invoke(obj) + " R : " + is_removable + " " + is_primary + " " + getState.invoke(obj));
                
                if (is_primary == false && is_removable == true) {
                    // "mounted" is the state string the platform reports for a volume that can be
                    // read and written.
                    if("mounted".equals(getState.invoke(obj))) {
                        extSdPath = (String) getPath.invoke(obj);
                        break;
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (extSdPath == null)
            return null;

        return extSdPath;
    }

    /**
     * Copies the source to the destination and then deletes the source, so the recording moves
     * even between file systems. A null name does nothing, and an existing destination is
     * overwritten. When an I/O error occurs, the source is kept and the error is printed, and the
     * destination may be left partly written.
     */
    public static void returnRecordedFile(String srcFileName,
            String destFileName) {

        if (srcFileName == null || destFileName == null)
            return;

        File f;
        int size;
        byte[] buffer;
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = new FileInputStream(srcFileName);
            fout = new FileOutputStream(destFileName);
            f = new File(srcFileName);
            // The file is copied through a buffer of fixed size, so a long recording is never
            // held in memory whole.
            buffer = new byte[64 * 1024];

            // An empty source still creates an empty destination file, because the output stream
            // is opened before this loop.
            while ((size = fin.read(buffer)) > 0)
                fout.write(buffer, 0, size);

            // Both streams are closed before the source is deleted, so no open handle remains on
            // the file.
            fin.close();

            fout.close();

            if (f.exists()) {
                f.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Covers the error path; after a successful copy, closing a file stream a second time
            // has no effect.
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

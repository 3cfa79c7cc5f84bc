/*
 * Watches global settings for a sound effect and for hi-fi mode, and switches each one off through
 * DeviceStatusCheckUtil as soon as it reads as on. Construction registers one effect observer,
 * chosen by whether the device supports EarPlusH, plus the hi-fi observer; the owner calls
 * unRegisterObservers when done. The three observer fields are initialized before the constructor
 * body runs, so they already exist when registerObservers uses them. Each observer's Handler is
 * created on the constructing thread, which therefore needs a Looper.
 */
package com.lge.fmradio.util;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

public class LGDtsHifiObserver {
    private static final String TAG = LGDtsHifiObserver.class.getSimpleName();

    private Context mContext;

    public LGDtsHifiObserver(Context context) {
        mContext = context;
        registerObservers();
    }

    /**
     * Only one of op_virt_on and dts_virt_on is watched; the observer for the other stays
     * allocated but is not registered.
     */
    private void registerObservers() {
        if (DeviceStatusCheckUtil.isSupportEarPlusH()) {
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("op_virt_on"), false, mEarPlusHObserver);
        } else {
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("dts_virt_on"), false, mDtsXObserver);
        }

        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("hifi_mode"), false, mHifiObserver);
    }

    /**
     * Each non-null observer is unregistered and set to null, so a second call does nothing, and
     * this instance has no way to register again.
     */
    public void unRegisterObservers() {
        if (mDtsXObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mDtsXObserver);
            mDtsXObserver = null;
        }
        if (mEarPlusHObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEarPlusHObserver);
            mEarPlusHObserver = null;
        }
        if (mHifiObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mHifiObserver);
            mHifiObserver = null;
        }
    }

    /*
     * Observer to monitor DTS-X Status
     */
    private ContentObserver mDtsXObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            FMLog.d(TAG, "In mDtsXObserver, Uri : " + uri);
            if (mContext == null) {
                FMLog.d(TAG, "Context is null ");
                return;
            }
            // A change that leaves DTS-X off is ignored; only when it reads as on does the
            // observer force it off.
            if (!DeviceStatusCheckUtil.isDtsXOn(mContext)) {
                FMLog.d(TAG, "In mDtsXObserver, DTSX is off : No action ");
                return;
            }
            DeviceStatusCheckUtil.setDtsXOffDueToRadio(mContext);
        }
    };

    /*
     * Observer to monitor EarPlusH Status
     */
    private ContentObserver mEarPlusHObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            FMLog.d(TAG, "In mEarPlusHObserver, Uri : " + uri);
            if (mContext == null) {
                FMLog.d(TAG, "Context is null ");
                return;
            }
            // Same pattern as the DTS-X observer: nothing happens unless 3D sound reads as on.
            if (!DeviceStatusCheckUtil.isEarPlusHOn(mContext)) {
                FMLog.d(TAG, "In mEarPlusHObserver, 3D sound is off : No action ");
                return;
            }
            DeviceStatusCheckUtil.setEarPlusHOffDueToRadio(mContext);
        }
    };

    /*
     * Observer to monitor HiFi quality mode Status
     */
    private ContentObserver mHifiObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            FMLog.d(TAG, "In mHifiObserver, Uri : " + uri);
            if (mContext == null) {
                FMLog.d(TAG, "Context is null ");
                return;
            }
            // Same pattern again: hi-fi mode is forced off only when it currently reads as on.
            if (!DeviceStatusCheckUtil.isHiFiOn(mContext)) {
                FMLog.d(TAG, "In mHifiObserver, Hifi is off : No action ");
                return;
            }
            DeviceStatusCheckUtil.setHiFiOffDueToRadio(mContext);
        }
    };
}

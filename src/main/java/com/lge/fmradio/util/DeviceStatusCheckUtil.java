/*
 * Answers "can the FM radio play right now" and manages device audio effects around radio use.
 * getDeviceStatus runs individual checks (call state, wired headset, airplane mode, Bluetooth,
 * battery) in a fixed priority and returns the first blocking reason as an int code that
 * getStatusString maps to text. Static flags hold state between calls: the window sizes set by the
 * activity, display config from initDeviceConfig, and one restore flag per audio effect. The
 * setXxxOffDueToRadio methods switch an effect off and set its flag, and the matching restoreXxx
 * later turns it back on once and clears the flag.
 */
package com.lge.fmradio.util;

import android.app.Activity;
import android.app.WindowConfiguration;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioManagerEx;
import android.media.AudioSystem;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.security.KeyStore;
import android.telephony.TelephonyManager;

import com.lge.config.Features2;
import com.lge.fmradio.R;

import java.util.Arrays;
import java.util.List;

public class DeviceStatusCheckUtil {

	/**
	 * Indexed by the status constants below, so entry 3 is "call" for CALL_MODE; a new status must
	 * be added here at the same index.
	 */
	static final String[] statusString = { "ready", "bluetooth", "headset", "call", "battery", "airplane_mode", "user_switched" };
	private static final String T = DeviceStatusCheckUtil.class.getSimpleName();

	public static final int DEVICE_READY = 0;
	public static final int BLUETOOTH_MODE = 1;
	public static final int HEADSET_DISCONNECT = 2;
	public static final int CALL_MODE = 3;
	public static final int LOW_BATTERY = 4;
	public static final int AIRPLANE_MODE = 5;
	public static final int USER_SWITCHED = 6;

	public static final int REQUIRED_BATTERY_LEVEL = 5;

	/**
	 * Set from outside through setBluetoothStatus and OR'ed with the live adapter check in
	 * isBlueToothMode, so it can force BLUETOOTH_MODE while no device is reported connected.
	 */
	private static boolean sBluetoothStatus = false;
	public static int sActivityCount = 0;

	/**
	 * Both flags stay false until initDeviceConfig reads them from resources.
	 */
	private static boolean sIsLowDisplay = false;
	private static boolean sIsPortraitScreenMode = false;

	private static boolean sRestoreDTSXState = false;

	private static final String DTS_VIRT_ON = "dts_virt_on";
	private static final int DTS_X3D_OFF = 0;
    private static final int DTS_X3D_ON = 1;

	/**
	 * These stay 0 until the setters run; with a real size of 0 the 70 % threshold in
	 * isCircleViewVisible is 0, so any current size passes.
	 */
	private static int sDeviceRealWidth = 0;
	private static int sDeviceRealHeight = 0;
	private static int sDeviceCurrheight = 0;
	private static int sDeviceCurrWidth = 0;

	public static void setDeviceRealWidth(int width) {
		sDeviceRealWidth = width;
	}

	public static void setDeviceRealHeight(int height) {
		sDeviceRealHeight = height;
	}

	public static void setCurrentWidthHeight(int width, int height) {
		sDeviceCurrWidth = width;
		sDeviceCurrheight = height;
	}

	public static boolean isCircleViewVisible(Context context) {

		FMLog.d(T, "isCircleViewVisible()  70 % window real width = " + (int) (sDeviceRealWidth * 0.7)
				+ ", 70 % window real height = " + (int) (sDeviceRealHeight * 0.7) + ", window current width = " + sDeviceCurrWidth
				+ ", window current height = " + sDeviceCurrheight);

		// Example: real 1440x3120 gives thresholds 1008x2184; a split window of 1080x2200 passes
		// both and returns true, while 1080x2100 fails on height and returns false.
		int windowingMode = context.getResources().getConfiguration().windowConfiguration.getWindowingMode();

		if (windowingMode == WindowConfiguration.WINDOWING_MODE_FULLSCREEN) {

			return true;

		} else if (windowingMode != WindowConfiguration.WINDOWING_MODE_FULLSCREEN) {

			// visible only while the window keeps at least 70 % of the real size
			if (sDeviceCurrWidth >= (int) (sDeviceRealWidth * 0.7) && sDeviceCurrheight >= (int) (sDeviceRealHeight * 0.7)) {
				return true;
			}

		}

		return false;

	}

	/**
	 * Same answer as isWiredHeadsetConnected, plus a warning log when nothing is connected.
	 */
	public static boolean isWiredHeadsetOn(Context context) {
		boolean statusHeadset = false;
		statusHeadset = isWiredHeadsetConnected(context);

		if (statusHeadset) {
			return true;

		}
		FMLog.w(T, "isWiredHeadsetOn is false");
		return false;
	}

	public static boolean isCallMode(Context context) {
		boolean retMode = false;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		AudioManager aMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Any non-idle state counts, except a ringing call with the ringer set to silent.
		if (telMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			if (telMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING
					&& aMan.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				// a silent ringing call does not count as call mode
			} else {
				retMode = true;

			}
		}
		// An off-hook call is also ignored when both UWA provider flags read "1"; the provider is
		// queried only when retMode is already true.
		if (retMode) {
			if (isUseUwa(context) && isPlusCallActive(context)
					&& telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				FMLog.w(T, "isCallMode is false : UWA plus call state");
				return false;
			}
		}

		if (retMode) {
			FMLog.w(T, "isCallMode is true");
		}
		return retMode;
	}

	/**
	 * Zero, negative or out-of-range codes all fall back to "ready"; for example 3 gives "call"
	 * and 7 gives "ready".
	 */
	public static String getStatusString(int statusInt) {
		if (statusInt > 0 && statusString.length > statusInt) {
			return statusString[statusInt];
		}
		return statusString[0];
	}

	/**
	 * Searches from index 1, so "ready" and unknown text both end in the fallback 0.
	 */
	private static int getStatusInt(String statusString) {
		for (int i = 1; i < DeviceStatusCheckUtil.statusString.length; i++) {
			if (DeviceStatusCheckUtil.statusString[i].equals(statusString)) {
				return i;
			}
		}
		return 0;
	}

	public static void setBluetoothStatus(boolean status) {
		sBluetoothStatus = status;
	}

	/**
	 * The order sets the priority: a call wins over a missing headset, which wins over airplane
	 * mode, Bluetooth and low battery, and only the first match is reported.
	 */
	public static int getDeviceStatus(Context context) {
		if (isCallMode(context)) {
			return CALL_MODE;
		}
		if (!isWiredHeadsetOn(context)) {
			return HEADSET_DISCONNECT;
		}

		if (isAirplaneMode(context)) {
			return AIRPLANE_MODE;
		}
		if (isBlueToothMode(context)) {
			return BLUETOOTH_MODE;
		}
		if (isLowBattery(context)) {
			return LOW_BATTERY;
		}
		return DEVICE_READY;
	}

	private static boolean isAirplaneMode(Context context) {
		boolean airplaneStatus = false;
		// A missing setting reads as 0, so airplane mode is off by default.
		if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) > 0) {
			airplaneStatus = true;

		}

		if (airplaneStatus) {
			FMLog.w(T, "AirPlain mode is true");
		}
		return airplaneStatus;
	}

	public static boolean isA2dpConnected(Context context) {
		boolean isA2dpConnected = false;
		AudioManager aMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (aMan.isBluetoothA2dpOn()) {
			isA2dpConnected = true;

		}

		FMLog.d(T, "isA2dpConnected = " + isA2dpConnected);

		return isA2dpConnected;
	}

	public static boolean isBtHeadsetConnected(Context context) {
		boolean isBtHeadsetCallmode = false;

		// Only the HEADSET profile is checked here; A2DP is checked through AudioManager in
		// isA2dpConnected.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
			isBtHeadsetCallmode = true;
		}

		FMLog.d(T, "isBtHeadsetCallmode = " + isBtHeadsetCallmode);

		if (isA2dpConnected(context) || isBtHeadsetCallmode) {
			return true;
		}
		return false;
	}

	private static boolean isBlueToothMode(Context context) {
		FMLog.d(T, "sBluetoothStatus = " + sBluetoothStatus);
		if (isBtHeadsetConnected(context) || sBluetoothStatus) {
			return true;

		}
		return false;
	}

	private static boolean isLowBattery(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver does not subscribe; it returns the last sticky battery
		// broadcast, or null if there is none.
		Intent batteryStatus = context.registerReceiver(null, filter);
		boolean isCharging = false;
		int level = 0;
		if (batteryStatus != null) {
			if (batteryStatus.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// The fallback 6 is above REQUIRED_BATTERY_LEVEL, so a missing level extra never
				// counts as low.
				level = batteryStatus.getIntExtra("level", 6);
				int status = batteryStatus.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					isCharging = true;
				}

				// Low means 5 % or less while not charging; at 5 % and charging, or at 6 %
				// unplugged, the result is false.
				if (level <= REQUIRED_BATTERY_LEVEL && !isCharging == true) {
					FMLog.w(T, "isLowBattery is true : " + level);
					return true;
				}
			}
		}

		return false;
	}

	private static boolean isUseUwa(Context context) {
		boolean useUwa = queryToUwa(context, new String[] { "service_flag" });

		FMLog.w(T, "isCallMode() isUseUwa : " + useUwa);

		return useUwa;
	}

	public static boolean isPlusCallActive(Context context) {
		boolean isPlusCall = queryToUwa(context, new String[] { "setting_pluscall_active" });

		FMLog.w(T, "isCallMode() isPlusCallActive : " + isPlusCall);

		return isPlusCall;
	}

	/**
	 * whereParams holds the single setting name matched by "name=?"; only a first row whose value
	 * column is exactly "1" gives true, and a null cursor, an empty result or a null value give
	 * false.
	 */
	private static boolean queryToUwa(Context context, String[] whereParams) {
		Cursor cursor = null;
		boolean isTargetFeature = false;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"),
					new String[] { "value" }, "name=?", whereParams, null);

			if (cursor != null && cursor.moveToFirst()) {
				String onOffStatus = cursor.getString(cursor.getColumnIndex("value"));
				if (onOffStatus != null) {
					if (onOffStatus.equals("1")) {
						isTargetFeature = true;
					}
				}
			}
		} finally {
			// The finally block closes the cursor even when the query or read throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return isTargetFeature;
	}

	/**
	 * Must run before isLowDisplay, initScreenMode or isCFModel, which only read the cached flags;
	 * a resource string other than "true" counts as false.
	 */
	public static void initDeviceConfig(Context context) {
		sIsLowDisplay = context.getString(R.string.low_display).equals("true");
		sIsPortraitScreenMode = context.getString(R.string.portrait_screen_mode).equals("true");
	}

	public static boolean isLowDisplay() {
		return sIsLowDisplay;
	}

	/**
	 * When portrait mode is configured, the context must be an Activity, because the cast happens
	 * before the orientation request.
	 */
	public static void initScreenMode(Context context) {
		if (sIsPortraitScreenMode) {
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Requires both the low-display flag and the product property, so it is false before
	 * initDeviceConfig runs.
	 */
	public static boolean isCFModel() {
		return sIsLowDisplay && SystemProperties.get("ro.build.product").equals("cf");
	}

	public static boolean isRegionKR() {
		return SystemProperties.get("ro.vendor.lge.build.target_country").equals("KR");
	}

	public static boolean isCountryJP() {
		return SystemProperties.get("ro.vendor.lge.build.target_country").equals("JP");
	}

	public static boolean is12KeySupported(Context context) {
	    if(context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY)
		    return true;
	 
		return false;
	}

	// Rescales the power button bitmap when the display zoom changes the density
	public static Drawable updatePowerButtonLayout(Context context, Drawable drawable , Bitmap bitmap){

		Drawable newDrawable = drawable;
		// The density read here is the scale factor (1.0 for mdpi), not a dpi value, and is
		// compared exactly with products of the constants below.
		float orig_density_dpi = context.getResources().getDisplayMetrics().density;
		// An unzoomed density (4.0, 3.0, 2.0 or 1.5) keeps the original drawable.
		if(isNotNormalZoom(orig_density_dpi)==false)
			return newDrawable;
		int drawWidth = drawable.getIntrinsicWidth();				
		int	drawHeight;

		// Each branch accepts the base density times 1.125 or 0.875; these products (for example
		// 3.375 and 2.625) are exact in float, so equality works.
		if(orig_density_dpi == MAX_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XXXHDPI
				|| orig_density_dpi == MIN_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XXXHDPI) {
			// Undoes the zoom: at density 3.375 a 120-pixel-wide drawable becomes (int)(3.0 * 120
			// / 3.375) = 106, and the height is set equal to the width so the result is square.
			drawWidth = (int) (NORMAL_ZOOM_DENSITY_XXXHDPI * drawWidth / orig_density_dpi);
			drawHeight = drawWidth;
		} else if(orig_density_dpi == MAX_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XXHDPI 
				|| orig_density_dpi == MIN_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XXHDPI) {
			drawWidth = (int) (NORMAL_ZOOM_DENSITY_XXHDPI * drawWidth / orig_density_dpi);
			drawHeight = drawWidth;
		} else if(orig_density_dpi == MAX_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XHDPI
				|| orig_density_dpi == MIN_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_XHDPI) {
			drawWidth = (int) (NORMAL_ZOOM_DENSITY_XHDPI * drawWidth / orig_density_dpi);
			drawHeight = drawWidth;
		} else if(orig_density_dpi == MAX_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_HDPI
				|| orig_density_dpi == MIN_ZOOM_SCALING_FACTOR * NORMAL_ZOOM_DENSITY_HDPI) {
			drawWidth = (int) (NORMAL_ZOOM_DENSITY_HDPI * drawWidth / orig_density_dpi);
			drawHeight = drawWidth;
		} else{
			return newDrawable;
		}

		// Only the drawable's width is used; the pixels come from the bitmap argument, scaled with
		// filtering.
		return new BitmapDrawable(
				context.getResources(), Bitmap.createScaledBitmap(bitmap,
						drawWidth, drawHeight, true));
	}

	public static final float NORMAL_ZOOM_DENSITY_XXXHDPI = 4.0f;
	public static final float NORMAL_ZOOM_DENSITY_XXHDPI = 3.0f;
	public static final float NORMAL_ZOOM_DENSITY_XHDPI = 2.0f;
	public static final float NORMAL_ZOOM_DENSITY_HDPI = 1.5f;
	public static final float MIN_ZOOM_SCALING_FACTOR = 0.875f;
	public static final float MAX_ZOOM_SCALING_FACTOR = 1.125f;

	/**
	 * Exact float equality, so any density not listed, including 1.0, counts as zoomed and then
	 * reaches the final else in updatePowerButtonLayout.
	 */
	private static boolean isNotNormalZoom(float orig_density_dpi) {

		return !(orig_density_dpi == NORMAL_ZOOM_DENSITY_XXXHDPI
				|| orig_density_dpi == NORMAL_ZOOM_DENSITY_XXHDPI
				|| orig_density_dpi == NORMAL_ZOOM_DENSITY_XHDPI
				|| orig_density_dpi == NORMAL_ZOOM_DENSITY_HDPI);
	}

	/**
	 * The string at resId must be a format with one placeholder, which receives the app title.
	 */
	public static String addAppnameToString(Context context, int resId) {
		String mAppName = "";
		mAppName = context.getResources().getString(R.string.sp_app_title_NORMAL);
		return String.format(context.getResources().getString(resId), mAppName);
	}

	/**
	 * These are the values stored in the global "hifi_mode" setting; a setting that was never
	 * written reads as 0, which is neither value.
	 */
	private static final int HIFI_DAC_OFF = 10;
	private static final int HIFI_DAC_ON = 11;

	/**
	 * Set by setHiFiOffDueToRadio or setFlagHiFiOffDueToRadio and cleared by restoreHiFi.
	 */
	static private boolean sRestoreHIFIState = false;

	public static boolean isSupportHifiUsbDac() {
		boolean isSupportHiFiUsbDac = false;

		isSupportHiFiUsbDac = SystemProperties.getBoolean("persist.product.lge.hifiusbdac", false);

		FMLog.d(T, "isSupportHiFiUsbDac: " + isSupportHiFiUsbDac);

		return isSupportHiFiUsbDac;
	}

	public static boolean isSupportQuadDAC() {
		boolean isSupportQuadDAC = false;
		isSupportQuadDAC = SystemProperties.getBoolean("persist.product.lge.hifiquaddac", false);
		FMLog.d(T, "isSupportQuadDAC: " + isSupportQuadDAC);
		return isSupportQuadDAC;
	}

	/**
	 * Call this before radio playback; restoreHiFi reads the flag set here.
	 */
	public static void setHiFiOffDueToRadio(Context context) {
		FMLog.d(T, "-hifi- setHiFiOffDueToRadio");
		setHiFi(context, false);
		sRestoreHIFIState = true;
	}

	public static void setFlagHiFiOffDueToRadio(boolean isOff) {
		sRestoreHIFIState = isOff;
	}

	public boolean isHiFiOffDueToRadio() {
		return sRestoreHIFIState;
	}

	public static boolean isHiFiOn(Context context) {

		int hifiStatus = Settings.Global.getInt(context.getContentResolver(), "hifi_mode", 0);

		FMLog.d(T, "-hifi- isHiFiOn status = " + (hifiStatus == HIFI_DAC_ON ? "ON" : "OFF"));

		return hifiStatus == HIFI_DAC_ON;
	}

	/**
	 * The setting is written first, then setHifiDacOn is called by reflection, then the HAL
	 * parameter is sent.
	 */
	public static void setHiFi(Context context, boolean on) {
		if (!on) {
			Settings.Global.putInt(context.getContentResolver(), "hifi_mode", HIFI_DAC_OFF); // Turn Off
			try {
				AudioManagerEx aManagerEx = new AudioManagerEx(context);

				// using reflection
				aManagerEx.getClass().getMethod("setHifiDacOn", boolean.class).invoke(aManagerEx, false);
			} catch (Exception e) {
				e.printStackTrace();
				// When the reflective call throws, the method returns after the setting was
				// written, so the HAL parameter and the log are skipped.
				return;
			}
			AudioSystem.setParameters("hifi_dac=off"); // HAL Layer HI - FI

			FMLog.d(T, "-hifi- setHifi OFF(" + HIFI_DAC_OFF + ")");
		} else {
			Settings.Global.putInt(context.getContentResolver(), "hifi_mode", HIFI_DAC_ON); // Turn On
			try {
				AudioManagerEx aManagerEx = new AudioManagerEx(context);

				// using reflection
				aManagerEx.getClass().getMethod("setHifiDacOn", boolean.class).invoke(aManagerEx, true);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			AudioSystem.setParameters("hifi_dac=on");

			FMLog.d(T, "-hifi- setHifi ON(" + HIFI_DAC_ON + ")");
		}
	}

	public static void restoreHiFi(Context context) {
		FMLog.d(T, "-hifi- restoreHiFi sRestoreHIFIState = " + sRestoreHIFIState);

		if (sRestoreHIFIState) {
			int hifiStatus = Settings.Global.getInt(context.getContentResolver(), "hifi_mode", 0);
			// Only an explicit OFF value is turned back on; the flag is cleared whether or not
			// HiFi was switched.
			if (hifiStatus == HIFI_DAC_OFF) {
				FMLog.d(T, "-hifi- restoreHiFi to ON");
				setHiFi(context, true);
			}

			sRestoreHIFIState = false;
		}
	}

	public static boolean isWiredHeadsetConnected(Context context) {

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		boolean connected = false;

		// Below API 23 no device list is read and the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (int i = 0; i < devices.length; i++) {
				// A USB headset counts only when the hifiusbdac property is true; the first match
				// ends the loop.
				if (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
						|| devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
						|| (isSupportHifiUsbDac() && devices[i].getType() == AudioDeviceInfo.TYPE_USB_HEADSET)) {
					connected = true;
					break;
				}
			}
		}
		FMLog.d(T, "wired headset connection status " + connected);

		return connected;
	}

	public static void setDtsXOffDueToRadio(Context context) {
		FMLog.d(T, "-dts- setDtsXOffDueToRadio");
		setDtsX(context, false);
		sRestoreDTSXState = true;
	}

	public static boolean isDtsXOn(Context context) {
		int dtsXValue = Settings.Global.getInt(context.getContentResolver(), DTS_VIRT_ON, 0);

		FMLog.d(T, "isDtsXOn  status =  " + (dtsXValue == DTS_X3D_ON ? "ON" : "OFF"));

		return dtsXValue == DTS_X3D_ON;
	}

	/**
	 * Does nothing when the stored setting already matches; otherwise the audio parameter is sent
	 * before the setting is written.
	 */
	public static void setDtsX(Context context, boolean on) {
		FMLog.d(T, "setDtsX received status change to : " + (on ? "ON" : "OFF"));
		boolean isDtsXOn = isDtsXOn(context);
		if (on != isDtsXOn) {
			AudioManagerEx mAudioManagerEx = new AudioManagerEx(context);
			if (on) {
				mAudioManagerEx.setParameters(DTS_VIRT_ON + '=' + "on");
				Settings.Global.putInt(context.getContentResolver(), DTS_VIRT_ON, DTS_X3D_ON);

			} else {
				mAudioManagerEx.setParameters(DTS_VIRT_ON + '=' + "off");
				Settings.Global.putInt(context.getContentResolver(), DTS_VIRT_ON, DTS_X3D_OFF);

			}

			FMLog.d(T, "setDtsX status changed");

		}
	}

	/**
	 * Turns the effect on only if it is off now, then clears the flag, so a second call does
	 * nothing.
	 */
	public static void restoreDtsX(Context context) {
		FMLog.d(T, "restoreDtsX, sRestoreDTSXState is " + sRestoreDTSXState);

		if (sRestoreDTSXState) {
			boolean isDtsXOn = isDtsXOn(context);
			if (!isDtsXOn) {
				FMLog.d(T, "restoreDtsX  to ON");
				setDtsX(context, true);
			}

			sRestoreDTSXState = false;
		}
	}

	/**
	 * Global setting name also used as the parameter key, "op_virt_on=on" or "=off"; the on/off
	 * pair follows the DtsX methods.
	 */
	private static final String EAR_PLUSH_ON ="op_virt_on";
	private static final int EARPLUSH_3D_OFF = 0;
    private static final int EARPLUSH_3D_ON = 1;
	private static boolean sRestoreEarPlusHState = false;

	public static boolean isSupportEarPlusH() {
		boolean isSupportEarPlusH = false;
		// When Features2 reports no value, this falls back to false.
		isSupportEarPlusH = Features2.global_effect_ais().orElse(false).booleanValue();
		FMLog.d(T, "isSupportEarPlusH: " + isSupportEarPlusH);
		return isSupportEarPlusH;
	}

	public static void setEarPlusHOffDueToRadio(Context context) {
		FMLog.d(T, "setEarPlusHOffDueToRadio");
		setEarPlusH(context, false);
		sRestoreEarPlusHState = true;
	}

	public static boolean isEarPlusHOn(Context context) {
		int earPlusHValue = Settings.Global.getInt(context.getContentResolver(), EAR_PLUSH_ON, 0);

		FMLog.d(T, "earPlusHValue = " + (earPlusHValue == EARPLUSH_3D_ON ? "ON" : "OFF"));

		return earPlusHValue == EARPLUSH_3D_ON;
	}

	/**
	 * Skips all work when the setting already matches the requested state.
	 */
	public static void setEarPlusH(Context context, boolean on) {
		FMLog.d(T, "setEarPlusH received status change to : " + (on ? "ON" : "OFF"));
		boolean isEarPlusHOn = isEarPlusHOn(context);
		if (on != isEarPlusHOn) {
			AudioManagerEx mAudioManagerEx = new AudioManagerEx(context);
			if (on) {
				mAudioManagerEx.setParameters(EAR_PLUSH_ON + '=' + "on");
				Settings.Global.putInt(context.getContentResolver(), EAR_PLUSH_ON, EARPLUSH_3D_ON);
				
			} else {
				mAudioManagerEx.setParameters(EAR_PLUSH_ON + '=' + "off");
				Settings.Global.putInt(context.getContentResolver(), EAR_PLUSH_ON, EARPLUSH_3D_OFF);
			

			}

			FMLog.d(T, "setEarPlusH status changed");

		}
	}

	/**
	 * Works once per setEarPlusHOffDueToRadio call: it turns the effect on if it is off and always
	 * clears the flag.
	 */
	public static void restoreEarPlusH(Context context) {
		FMLog.d(T, "restoreEarPlusH sRestoreEarPlusHState = " + sRestoreEarPlusHState);

		if (sRestoreEarPlusHState) {
			boolean isEarPlusHOn = isEarPlusHOn(context);
			if (!isEarPlusHOn) {
				FMLog.d(T, "restoreEarPlusH to ON");
				setEarPlusH(context, true);
			}

			sRestoreEarPlusHState = false;
		}
	}

	/**
	 * AU is checked first and gives false; otherwise CIS or CN as country, or ESA, SCA or AME as
	 * region, give true, and anything else gives false.
	 */
	private static boolean isRecordFuncSupportRegion() {
		boolean isRecordSupportRegion = false;
		if(SystemProperties.get("ro.vendor.lge.build.target_country").equals("AU")) {
			isRecordSupportRegion = false;
		}
		else if(SystemProperties.get("ro.vendor.lge.build.target_country").equals("CIS")
				|| SystemProperties.get("ro.vendor.lge.build.target_country").equals("CN")
				|| SystemProperties.get("ro.vendor.lge.build.target_region").equals("ESA")
				|| SystemProperties.get("ro.vendor.lge.build.target_region").equals("SCA")
				|| SystemProperties.get("ro.vendor.lge.build.target_region").equals("AME")) {
			isRecordSupportRegion = true;
		}
		return isRecordSupportRegion;
	}

	private static boolean isNotRecordFuncSupportModel() {
		boolean isRecordNotSupportModel = false;
		// The list comes from resources through KeyStore's application context, not a passed-in
		// Context.
		List<String> recordNotSupportModelList = Arrays.asList(KeyStore.getApplicationContext().getResources().getStringArray(R.array.record_not_support_model_list));
		for(String modelTempStr : recordNotSupportModelList) {
			FMLog.i(T, "isNotRecordFuncSupportModel()" + modelTempStr);
			// Prefix match, so an entry matches every product name that starts with it.
			if(Build.PRODUCT.startsWith(modelTempStr)) {
				isRecordNotSupportModel = true;
				break;
			}
		}
		return isRecordNotSupportModel;
	}

	/**
	 * Recording UI needs a supported region and a product not listed in
	 * record_not_support_model_list.
	 */
	public static boolean isRecordingUiEnable() {
		return isRecordFuncSupportRegion() && !isNotRecordFuncSupportModel();
	}
}

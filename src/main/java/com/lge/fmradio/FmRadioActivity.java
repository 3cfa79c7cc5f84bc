/*
 * Drives the radio's main screen: it draws the tuned frequency, station text, favorites grid and
 * tuning controls, and turns taps, keys and system broadcasts into commands for the radio service.
 * Commands leave through sendToService as Messages over a bound Messenger. Results come back on
 * three Handler-backed Messengers that are registered as observers in onStart and removed in
 * onStop. The screen state rests on desiredlyFmOn (what the user asked for), mFrequency (what is
 * displayed) and isOn() (what the radio model reports). The layout is built in one of three forms:
 * 12-key with a horizontal ruler wheel, circle wheel, or freeform. Handlers ignore radio and audio
 * results until isInitializedLayout is set.
 */
package com.lge.fmradio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.FmRadioAppCommand;
import com.lge.fmradio.abstlayer.FreqInterface;
import com.lge.fmradio.abstlayer.RadioInterface;
import com.lge.fmradio.audio.AudioCommand;
import com.lge.fmradio.audio.FmAudio;
import com.lge.fmradio.model.FmRadio;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.stations.abstlayer.FavoriteStationInterface;
import com.lge.fmradio.stations.abstlayer.StationListInterface;
import com.lge.fmradio.stations.abstlayer.StationObservable;
import com.lge.fmradio.stations.abstlayer.StationStoreInterface;
import com.lge.fmradio.util.Conveniences;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.MLTLog;
import com.lge.fmradio.util.MemoryUtils;
import com.lge.fmradio.util.StorageUtil;
import com.lge.internal.hardware.fmradio.FMRadioCommand;

import java.util.ArrayList;
import java.util.Locale;

/**
 * main activity of LGE FmRadio
 */
public class FmRadioActivity extends Activity {

    static private final String TAG = FmRadioActivity.class.getSimpleName();
    /**
     * Fragment tag shared by every status dialog, so at most one is attached and
     * dismissStatusDialog can find it.
     */
    private static final String STATUS_DIALOG = "STATUS_DIALOG";

    /**
     * True only between onServiceConnected and onServiceDisconnected or an explicit unbind; while
     * false, sendToService opens a new binding instead of sending directly.
     */
    boolean mBound = false;
    int max_icon_size;
    float device_density;
    /**
     * The most recent connection created by sendToService; older connections compare themselves to
     * it and unbind once their queued message is sent.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Decoded in initializeUiContent from the region's wheel background and handed with
     * circleWheelBackground to updatePowerButtonLayout when the circle image is redrawn.
     */
    private Bitmap bitmap;
    private Drawable circleWheelBackground;
    private LinearLayout main_layout;
    /**
     * Kept separately from toast so showToastMessage can cancel a pending device-status toast
     * without touching showToastBox's toast.
     */
    private Toast statusToast = null;

    /**
     * Redraws the whole screen for the given power state. The frequency text is in hundredths of a
     * MHz divided by 100, so mFrequency 9150 shows "91.5". The method then applies the same state
     * to the menu, every child view, the power and volume icons, focusability and the favorites
     * adapter. Because enableView disables everything when off, the power button is re-enabled
     * afterwards so the radio can still be turned on.
     */
    public void updateUi(boolean isPowerOn) {
        FMLog.v(TAG, "updateUi(" + isPowerOn + ")");
        if (isPowerOn) {
            frequencyTextView.setText(
                    String.format(
                            Locale.ENGLISH,
                            "%.1f",
                            (float) (mFrequency) / 100.0));
            frequencyTextView.setTextColor(getResources().getColor(R.color.frequency_textview_color));
            // The divider between programme service and type shows only when both texts are
            // non-empty, so a single RDS field appears without a stray separator.
            if (mPSInfoTextOrArea != null && mPTYInfoTextOrStationName != null
                    && !mPSInfoTextOrArea.getText().equals("") && !mPTYInfoTextOrStationName.getText().equals("")) {
                mRDSInfoDivider.setVisibility(View.VISIBLE);
            } else {
                mRDSInfoDivider.setVisibility(View.GONE);
            }
            if (mPSInfoTextOrArea != null && mPTYInfoTextOrStationName != null) {
                mPSInfoTextOrArea.setVisibility(View.VISIBLE);
                mPTYInfoTextOrStationName.setVisibility(View.VISIBLE);
                mPSInfoTextOrArea.setTextColor(getResources().getColor(R.color.frequency_textview_color));
                mPTYInfoTextOrStationName.setTextColor(getResources().getColor(R.color.frequency_textview_color));
            }
            if (mRTInfoText != null && !mRTInfoText.getText().equals("")) {
                mRTInfoText.setVisibility(View.VISIBLE);
                mRTInfoText.setTextColor(getResources().getColor(R.color.frequency_textview_color));
            }
            //consolidate for circlewheel,wheel 3.0 and freeform window
            if (!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
                if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                    circleWheelImage.setVisibility(View.GONE);
                } else {
                    circleWheelImage.setVisibility(View.VISIBLE);
                    Drawable circleWheelImageBackground = DeviceStatusCheckUtil.updatePowerButtonLayout(this, circleWheelBackground, bitmap);
                    // Alpha 255 draws the circle background fully opaque while on; the off branch
                    // below uses 77 to dim the same drawable.
                    circleWheelImageBackground.setAlpha(255);
                    circleWheelImage.setImageDrawable(circleWheelImageBackground);
                }
                circleWheelView.powerOn();
            } else {
                frequencyBarView.setVisibility(View.VISIBLE);
                frequencyBarView.invalidate();
                mWheelFrequencyTunerBtn.setFocusable(true);
                mWheelFrequencyTunerBtn.setImageResource(R.drawable.fm_radio_wheel_tumbler_ruler);
                mFavoriteGridView.setFocusable(true);
            }
        } else {
            frequencyTextView.setText(R.string.default_channel_frequency);
            frequencyTextView.setTextColor(getResources().getColor(R.color.frequencyTextOffColor));
            // Clears keyboard focus from the favorites grid so no dimmed cell stays highlighted
            // after power off.
            favoriteAdapter.releaseFocus();
            mActionBar.setSubtitle(null);
            mPSInfoTextOrArea.setVisibility(View.INVISIBLE);
            mRDSInfoDivider.setVisibility(View.INVISIBLE);
            mPTYInfoTextOrStationName.setVisibility(View.INVISIBLE);
            mRTInfoText.setVisibility(View.INVISIBLE);

            // On power off the circle view is hidden outright in freeform, while the circle layout
            // keeps the dimmed background image and tells the wheel view to draw its off state.
            if (!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
                if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                    circleWheelView.setVisibility(View.GONE);
                } else {
                    circleWheelImage.setVisibility(View.VISIBLE);
                    Drawable circleWheelImageBackground = DeviceStatusCheckUtil.updatePowerButtonLayout(this, circleWheelBackground, bitmap);
                    circleWheelImageBackground.setAlpha(77);
                    circleWheelImage.setImageDrawable(circleWheelImageBackground);
                }
                circleWheelView.powerOff();
            } else {
                frequencyBarView.setVisibility(View.INVISIBLE);
                frequencyBarView.invalidate();
                mWheelFrequencyTunerBtn.setFocusable(false);
                mFavoriteGridView.setFocusable(false);
            }
        }

        // Does nothing until onPrepareOptionsMenu has stored mMenu, so the first redraw before the
        // menu exists only updates views.
        updateActionBarOption(mMenu, isPowerOn);
        mhzTextView.setImageResource(isPowerOn ? R.drawable.fm_radio_favorite_mhz_nor_tint : R.drawable.fm_radio_favorite_mhz_off_tint);

        // Recursively enables or disables every view under the main layout to match the power
        // state.
        enableView(main_layout, isPowerOn);
        if (!isPowerOn) {
            powerBtn.setEnabled(true);
        }
        updatePowerButton(isPowerOn);
        updateImageAlpha(isPowerOn);

        // 0.4 alpha greys the favorite checkbox while off without hiding it.
        favoriteBtn.setAlpha(isPowerOn ? 1.0f : 0.4f);
        // In freeform the power toggle is either the dedicated freeform button or, in recording
        // mode, the volume button used as a power button; in the circle layout the volume button
        // shows mute state instead.
        if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
            if (mFreeformPowerButton != null && !DeviceStatusCheckUtil.isRecordingUiEnable()) {
                if (isPowerOn) {
                    mFreeformPowerButton.setImageResource(R.drawable.fm_radio_power_on);
                } else {
                    mFreeformPowerButton.setImageResource(R.drawable.fm_radio_power_off);
                }
                mFreeformPowerButton.setEnabled(true);
            } else {
                if (isPowerOn) {
                    volumeBtn.setImageResource(R.drawable.fm_radio_power_on);
                } else {
                    volumeBtn.setImageResource(R.drawable.fm_radio_power_off);
                }
                volumeBtn.setEnabled(true);
            }
        } else {
            volumeBtn.setImageResource(
                    (null != fmaudio && !fmaudio.isMute()) ? R.drawable.fm_radio_vol_on : R.drawable.fm_radio_vol_off);
            volumeBtn.setFocusable(isPowerOn);
        }
        // Focus is withdrawn from these controls while off so D-pad navigation cannot land on
        // disabled views.
        favoriteBtn.setFocusable(isPowerOn);
        frequencyNextBtn.setFocusable(isPowerOn);
        frequencyPreviousBtn.setFocusable(isPowerOn);
        favoriteAdapter.updateData();
    }

    /**
     * Walks the view tree depth first and sets the enabled flag on every group and leaf. Any
     * exception is logged and stops the walk, leaving the views already visited changed.
     */
    private void enableView(ViewGroup layout, boolean isPowerOn) {
        try {
            layout.setEnabled(isPowerOn);
            for (int i = 0, j = layout.getChildCount(); i < j; i++) {
                View view = layout.getChildAt(i);

                if (view instanceof ViewGroup) {
                    enableView((ViewGroup) view, isPowerOn);
                } else {
                    view.setEnabled(isPowerOn);
                }
            }
        } catch (Exception e) {
            FMLog.e(TAG, "enableView layout Exception" + e);
        }
    }
    /**
     * Applies full (255) or dimmed (77) image alpha to every view collected in imageList by the
     * initialize methods.
     */
    public void updateImageAlpha(boolean isPowerOn){
        if(isPowerOn){
            for(ImageView view : imageList){
                view.setImageAlpha(255);
            }
        } else {
            for(ImageView view : imageList){
                view.setImageAlpha(77);
            }
        }
    }

    /**
     * Messenger for the command service, set in onServiceConnected and cleared on disconnect.
     */
    Messenger mServiceMessenger = null;

    /**
     * The power state the user last asked for, which can differ from fmradio.isOn() while the
     * radio is switching. sendPowerBtnEvent toggles on this value, and TUNE/SEEK/SCAN results are
     * shown only while it is true.
     */
    protected boolean desiredlyFmOn = false;
    protected CheckBox favoriteBtn = null; //findView

    /**
     * The fields below marked findView are looked up again each time initializeUiContent runs,
     * including after a configuration change.
     */
    protected ImageView frequencyPreviousBtn = null; //findView
    protected TextView frequencyTextView = null; //findView
    private ImageView mhzTextView = null; //findView
    protected ImageView frequencyNextBtn = null; //findView
    private CircleWheelView circleWheelView = null; //findView
    protected ImageView circleWheelBtn = null;//findView
    private LinearLayout mfavoriteView = null;//findView
    private LinearLayout mfavoriteGridLayout = null; //findView
    private GridView mFavoriteGridView = null; //findView
    private FmRadioFrequencyView frequencyBarView = null; //findView
    private ImageView mWheelBtn = null;//findView
    private LinearLayout mFmRadioLayout = null;//findView
    private ProgressBar mFmRadioSwitchingProgress = null;//findView
    private FrameLayout mWheelLayout = null;//findView
    private ImageView volumeBtn = null;//findView
    protected ImageButton powerBtn = null; //findView
    private ImageView circleWheelImage = null; //findView
    protected ImageView previousArrowBtn = null; //findView
    protected ImageView nextArrowBtn = null; //findView
    private ImageView mWheelFrequencyTunerBtn = null; //findView
    private View mRDSInfoDivider = null; //findView
    private TextView mPSInfoTextOrArea = null; //findView
    private TextView mPTYInfoTextOrStationName = null; //findView
    private TextView mRTInfoText = null; //findView
    /**
     * Set once initializeLayoutElement has looked up the views; the audio and radio result
     * handlers return early until then so they never touch null views.
     */
    boolean isInitializedLayout = false;
    protected FmRadio fmradio = null;
    protected FmAudio fmaudio = null;


    private Messenger fmradioAppMessenger = null;
    protected Messenger fmradioChipsetMessenger = null;
    private Messenger fmaudioMessenger = null;
    private AlphaAnimation fadeIn = null;
    private AlphaAnimation fadeOut = null;

    /**
     * Adapter for the favorites grid; most key, touch and refresh paths go through it, so it must
     * exist before any of them run.
     */
    V4FavoriteAdapter favoriteAdapter = null;
    protected Handler handler = new Handler();
    private FmRadioHookKey hookKeyInstance= null;

    /* to update UI*/
    private int mFrequency = 0;
    /**
     * Repeat width for the 12-key ruler image: seven dp in pixels, computed in
     * initializeRadioWheelBtn.
     */
    private float divider;
    private float density;

    /**
     * True between onStart and onStop; lets the "power_on" broadcast refresh the screen only while
     * the activity is visible.
     */
    private boolean mIsUpdateFmRadioByReceiver = false;
    /**
     * Cleared on create, new intent and configuration change, and set when VersionCheckTask
     * finishes, so the update request runs once per such event.
     */
    private boolean mUpdateChecked = false;
    /**
     * False while a circle-wheel touch tune is in flight. It keeps updateTunedFrequency from
     * snapping the wheel back before the service reports TUNE_FINISHED or TUNE_IGNORED, or the
     * radio turns off.
     */
    private boolean circleWheelUiUpdateForTune = true;
    private SharedPreferences sharedPref = null;
    /**
     * Image buttons whose alpha follows the power state. The initialize methods append to it, so
     * it is cleared before a rebuild to avoid duplicates.
     */
    public ArrayList<ImageView> imageList = new ArrayList<ImageView>();
    private ArrayList<String> areaList = null;
    /**
     * Set when the activity is recreated from saved state. It suppresses the next device-status
     * toast once so a rotation does not repeat the warning.
     */
    private boolean mIsActivityRecreated = false;
    private Context mContext;
    private Toast toast = null;
    /**
     * Reacts to headset, Bluetooth headset, airplane mode, battery and service broadcasts. Most
     * branches only set needShowDialog, and the shared check at the end decides between dialog and
     * toast through showStatusDialogUnlessDeviceReady.
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            FMLog.i(TAG, "onReceive(" + intent + ")");

            String action = intent.getAction();
            boolean needShowDialog = false;
            // Read once up front because most branches skip the status warning during a call.
            boolean isCall = DeviceStatusCheckUtil.isCallMode(context);

            // Plugging a wired headset dismisses the status dialog. Unplugging shows it again,
            // unless in a call or no instance of this screen is started (sActivityCount is raised
            // in onStart and lowered in onStop).
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (DeviceStatusCheckUtil.isWiredHeadsetConnected(context)) {
                    dismissStatusDialog();
                    mIsActivityRecreated = false;
                } else {
                    FmRadioActivity.this.closeOptionsMenu();
                    if (!isCall && DeviceStatusCheckUtil.sActivityCount != 0) {
                        showStatusDialogUnlessDeviceReady();
                    }
                }
                // Blocks the receiving thread for 100 ms after every headset plug event before
                // returning.
                SystemClock.sleep(100);
            } else if (action.equals("com.lge.fmradio.action.unbindService")) {
                FmRadioActivity.this.unbindService();
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra is read as disconnected. Only a fully connected headset
                // marks Bluetooth on and may raise the status warning.
                int status = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                FMLog.i(TAG, "onReceive BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED status= " + status);
                if (status == BluetoothProfile.STATE_DISCONNECTED) {
                    DeviceStatusCheckUtil.setBluetoothStatus(false);
                } else if (BluetoothProfile.STATE_CONNECTED == status) {
                    DeviceStatusCheckUtil.setBluetoothStatus(true);
                    if (!isCall) {
                        needShowDialog = true;
                    }
                }
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                if (!isCall) {
                    needShowDialog = true;
                }
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The level extra defaults to 6 when absent.
                int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 6);
                int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Warns only while the radio is on, not charging, not in a call, and at or below
                // the required battery level.
                if (batteryLevel <= DeviceStatusCheckUtil.REQUIRED_BATTERY_LEVEL && batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING &&
                        !isCall && fmradio != null && fmradio.isOn()) {
                    // With a wired headset in use or no started screen, the warning is a plain
                    // toast; otherwise it goes through the device-status check.
                    if (DeviceStatusCheckUtil.isWiredHeadsetOn(context) || DeviceStatusCheckUtil.sActivityCount == 0) {
                        showToastMessage(DeviceStatusCheckUtil.LOW_BATTERY);
                    } else {
                        needShowDialog = true;
                    }
                }
            } else if ("com.lge.fmradio.action.fmradioservice".equals(action)) {
                // Sub-action sent by the radio service: "seeking" shows the searching label,
                // "power_on" refreshes and resyncs desiredlyFmOn, and "power_pause" raises the
                // status check.
                String serviceAction = intent.getStringExtra("action");
                if ("seeking".equals(serviceAction)) {
                    updatePsInfoAsSeeking();
                } else if ("power_on".equals(serviceAction)) {
                    if (mIsUpdateFmRadioByReceiver) {
                        updateFmRadio();
                    }
                    // Resynchronises the intended state with the real one. This assumes fmradio is
                    // non-null, which holds from onCreate until onDestroy.
                    desiredlyFmOn = fmradio.isOn();
                } else if ("power_pause".equals(serviceAction)) {
                    needShowDialog = true;
                }
            }

            // The shared end step: nothing is shown unless the radio is on and a screen instance
            // is started.
            if (needShowDialog) {
                if (fmradio != null && fmradio.isOn()
                        && DeviceStatusCheckUtil.sActivityCount != 0) {
                    showStatusDialogUnlessDeviceReady();
                }
            }
        }
    };
    /**
     * X position of the previous ACTION_MOVE that was applied on the 12-key ruler. It is not
     * advanced while movement stays under the tolerance, so small moves add up.
     */
    private int mnOldTunePointX = 0;
    /**
     * Working frequency while dragging the ruler or holding a D-pad key, in the same
     * hundredths-of-MHz units as mFrequency.
     */
    private int mnOldFrequency = 0;
    /**
     * Set on ACTION_DOWN on the ruler, so an ACTION_UP without a matching down never sends a TUNE.
     */
    private boolean isMovingWheelBar = false;
    /**
     * Horizontal offset of the ruler image, kept within one divider period so the pattern appears
     * to scroll endlessly.
     */
    private float wheelBarX = 0;
    /**
     * True while a long D-pad press repeats frequency steps. It blocks further key repeats from
     * posting more runnables until onKeyUp ends the run.
     */
    private boolean mIsWheelUpdateByLongTouch = false;
    /**
     * Minimum drag in dp before the ruler reacts, and also the dp per frequency step.
     */
    private static final int FMRADIO_MOVE_TOLERANCE = 2;
    /**
     * One tuning step: 10 hundredths of a MHz, i.e. 0.1 MHz.
     */
    private static final int FREQ_MIN_STEP = 10;

    DisplayMetrics displayMetrics = null;

    /**
     * Repeats every FREQ_UPDATE_TIME_BY_LONG_KEY ms while a D-pad key is held, adding 0.1 MHz and
     * clamping at the band maximum. It reposts itself until tunedFreqAfterLongTouchByKeypad
     * removes it. Only the display changes here; the TUNE is sent once on key up.
     */
    Runnable mFreqIncrease = new Runnable() {
        @Override
        public void run() {
            FreqInterface freqInterface = (FreqInterface) getApplicationContext();
            mnOldFrequency += FREQ_MIN_STEP;
            mnOldFrequency = mnOldFrequency > freqInterface.getFreqMax() ? freqInterface.getFreqMax() : mnOldFrequency;
            updateFrequencyNumber(mnOldFrequency);
            handler.postDelayed(this, FmRadioFrequencyView.FREQ_UPDATE_TIME_BY_LONG_KEY);
        }
    };
    /**
     * Mirror of mFreqIncrease that steps down and clamps at the band minimum.
     */
    Runnable mFreqDecrease = new Runnable() {
        @Override
        public void run() {
            FreqInterface freqInterface = (FreqInterface) getApplicationContext();
            mnOldFrequency -= FREQ_MIN_STEP;
            mnOldFrequency = mnOldFrequency < freqInterface.getFreqMin() ? freqInterface.getFreqMin() : mnOldFrequency;
            updateFrequencyNumber(mnOldFrequency);
            handler.postDelayed(this, FmRadioFrequencyView.FREQ_UPDATE_TIME_BY_LONG_KEY);
        }
    };
    /**
     * Shows the system volume panel without changing the level. It sets the music stream to its
     * current volume with FLAG_SHOW_UI, or uses ADJUST_SAME on HiFi USB DAC devices.
     */
    Runnable mClickVolume = new Runnable() {
        @Override
        public void run() {
            favoriteAdapter.releaseFocus();
            if (mAudioMngr != null) {
                if (DeviceStatusCheckUtil.isSupportHifiUsbDac()) {
                    mAudioMngr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                } else {
                    mAudioMngr.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioMngr.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
                }
            }
        }
    };
    protected ActionBar mActionBar;
    protected Menu mMenu = null;
    protected AudioManager mAudioMngr;
    protected LinearLayout normal_case_button_layout;
    protected LinearLayout recording_case_button_layout;
    /**
     * Power toggle in the freeform layout, when that layout provides it.
     */
    private ImageView mFreeformPowerButton;

    /**
     *  update ui for powerButton at 12keypad project
     *  update into powerButton at non 12 keypad project
     */
    public void updatePowerButton(boolean isPowerOn) {
        // Focus moves to the action-bar power item 300 ms later, after the focus chain below is
        // set.
        requestFocusToPowerButton();
        if (powerBtn != null) {
            // While on, D-pad moves from the power button go to the volume and next-tune buttons.
            // While off, every direction points back to the power button, so focus cannot leave
            // the only usable control.
            if (isPowerOn) {
                powerBtn.setNextFocusDownId(R.id.volume_btn);
                powerBtn.setNextFocusForwardId(R.id.btn_frequency_tune_next);
                powerBtn.setNextFocusLeftId(R.id.btn_frequency_tune_next);
                powerBtn.setNextFocusRightId(R.id.volume_btn);
                powerBtn.setNextFocusUpId(R.id.btn_frequency_tune_next);
                if (DeviceStatusCheckUtil.isCFModel()) {
                    powerBtn.setImageResource(R.drawable.fm_radio_power_off);
                } else {
                    powerBtn.setImageResource(R.drawable.fm_radio_power_on);
                }
            } else {
                powerBtn.setNextFocusDownId(R.id.fmradio_btn_power);
                powerBtn.setNextFocusForwardId(R.id.fmradio_btn_power);
                powerBtn.setNextFocusLeftId(R.id.fmradio_btn_power);
                powerBtn.setNextFocusRightId(R.id.fmradio_btn_power);
                powerBtn.setNextFocusUpId(R.id.fmradio_btn_power);
                powerBtn.setImageResource(R.drawable.fm_radio_power_off);
            }
        }
    }
    /**
     * initialize UI for fmradio main/top/bottom/left/right
     * Layout for favorite station list.
     */
    private void initializeFmRadioLayout() {
        // Not every layout has this container, so a missing one simply skips the listener.
        mFmRadioLayout = (LinearLayout)findViewById(R.id.fmradio_layout);
        if (mFmRadioLayout == null) {
            return;
        }
        // Any touch on the background drops keyboard focus from the favorites grid. Returning
        // false lets the touch continue to child views.
        mFmRadioLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (favoriteAdapter != null) {
                            favoriteAdapter.releaseFocus();
                        }
                        return false;
                    }
                });
    }

    /**
     * initialize Power return button on the Left-Top of a screen
     */
    public void initializePowerBtn() {
        // Starts with the off appearance; updateUi later applies the real state.
        powerBtn = (ImageButton) findViewById(R.id.fmradio_btn_power);
        updatePowerButton(false);
        //consolidate for circlewheel,wheel 3.0 and freeform window
        if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
            powerBtn.setVisibility(View.GONE);
        }else {
            powerBtn.setVisibility(DeviceStatusCheckUtil.is12KeySupported(getApplicationContext()) ? View.INVISIBLE : View.VISIBLE);
        }
        powerBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendPowerBtnEvent();
                    }
                }
        );
    }

    /**
     * Toggles power based on desiredlyFmOn rather than the model. When the radio is paused by a
     * call, the intended state is first resynced from fmradio.isOn() so a press can still turn a
     * paused radio off.
     */
    private void sendPowerBtnEvent() {
        //if audio is mute (in phone call), power off button should be active
        if (fmradio.isPause() && DeviceStatusCheckUtil.isPlusCallActive(getApplicationContext())) {
            desiredlyFmOn = fmradio.isOn();
        }
        // sendOnToService can refuse when the device is not ready; sendOffToService always sends.
        if (desiredlyFmOn) {
            sendOffToService();
        } else {
            sendOnToService();
        }
    }

    /**
     * initialize previous button and seekBackward
     */
    public void initializeFrequencyPreviousBtn() {
        // Added to imageList so its alpha follows the power state.
        frequencyPreviousBtn = (ImageView) findViewById(R.id.btn_frequency_tune_pre);
        imageList.add(frequencyPreviousBtn);
        // A touch starts a backward seek on ACTION_DOWN and keeps the button pressed until up or
        // cancel. While it stays pressed, SEEK_FINISHED in RadioResultHandler starts another seek
        // from the found frequency, so holding the button keeps seeking. Returning true consumes
        // the touch, so the click listener below fires only from callOnClick in onKeyDown.
        frequencyPreviousBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (view.getId() == R.id.btn_frequency_tune_pre) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (fmaudio != null) {
                            fmaudio.playClickSound();
                        }
                        sendToService(FMRadioCommand.SEEK_BACKWARD);
                        updatePsInfoAsSeeking();
                        frequencyPreviousBtn.setPressed(true);
                        MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_PrevSeek");
                        return true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Releasing the pressed state ends the chained seeking at the next
                        // SEEK_FINISHED.
                        frequencyPreviousBtn.setPressed(false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Reached from D-pad left or center through callOnClick: one backward seek without the
        // click sound.
        frequencyPreviousBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendToService(FMRadioCommand.SEEK_BACKWARD);
                        updatePsInfoAsSeeking();
                        MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_PrevSeek");
                    }
                }
        );
    }

    /**
     * initialize next button and seekForward
     */
    public void initializeFrequencyNextBtn() {
        // Forward counterpart of the previous button: added to imageList and driven the same way
        // by touch and D-pad.
        frequencyNextBtn = (ImageView) findViewById(R.id.btn_frequency_tune_next);
        imageList.add(frequencyNextBtn);
        // ACTION_DOWN starts a forward seek and holds the pressed state so SEEK_FINISHED can chain
        // further seeks. Consuming the event keeps the click listener for key-driven calls only.
        frequencyNextBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (view.getId() == R.id.btn_frequency_tune_next) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (fmaudio != null) {
                            fmaudio.playClickSound();
                        }
                        sendToService(FMRadioCommand.SEEK_FORWARD);
                        updatePsInfoAsSeeking();
                        frequencyNextBtn.setPressed(true);
                        MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_ForwardSeek");
                        return true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        frequencyNextBtn.setPressed(false);
                        return true;
                    }
                }
                return false;
            }
        });
        // Reached from D-pad right or center via callOnClick.
        frequencyNextBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendToService(FMRadioCommand.SEEK_FORWARD);
                        updatePsInfoAsSeeking();
                        MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_ForwardSeek");
                    }
                }
        );
    }

    /**
     * initialize radio wheel
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initializeRadioWheelViewAndBtn() {
        // In freeform the circle view is hidden and no touch handling is installed.
        circleWheelBtn = (ImageView) findViewById(R.id.v4_circle_wheel_tuner);
        circleWheelView = (CircleWheelView) findViewById(R.id.v4_circle_wheel_view);
        //consolidate for circlewheel,wheel 3.0 and freeform window
        if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
            circleWheelView.setVisibility(View.GONE);
        }else {
            circleWheelView.setVisibility(View.VISIBLE);
            // Touches are ignored while the radio is off or seeking. ACTION_DOWN records the start
            // point, ACTION_MOVE updates the wheel and shows its preview frequency, and ACTION_UP
            // sends one TUNE with the frequency the wheel settles on. The listener always returns
            // false.
            circleWheelBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    favoriteAdapter.releaseFocus();
                    if (!isEnableRadioWheelViewAndBtn()) {
                        return false;
                    }

                    if (fmradio.isSeeking()) {
                        return false;
                    }
                    if (view.getId() == R.id.v4_circle_wheel_tuner) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_MOVE:
                                circleWheelView.updateOnTouch((int) event.getRawX(), (int) event.getRawY());
                                updateFrequencyNumber(circleWheelView.getMovingFreq());
                                break;
                            case MotionEvent.ACTION_DOWN:
                                circleWheelView.setInitPointer((int) event.getRawX(), (int) event.getRawY());
                                break;
                            case MotionEvent.ACTION_UP:
                                circleWheelView.updateOnTouch((int) event.getRawX(), (int) event.getRawY());
                                // Stops updateTunedFrequency from moving the wheel until the
                                // service answers this tune.
                                circleWheelUiUpdateForTune = false;
                                sendToService(FMRadioCommand.TUNE, circleWheelView.updateAfterTouchDetach((int) event.getRawX(), (int) event.getRawY()));
                                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Wheel");
                                break;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * provides a variation point for determining if wheel is enabled (but power button)
     */
    public boolean isEnableRadioWheelViewAndBtn() {
        // Overridable gate for the tuning wheels; by default they work only while isOn() is true.
        return isOn();
    }

    /**
     * initialize radio wheel in 12 keypad support
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initializeRadioWheelBtn() {
        // Density converts pixel drags to dp. The ruler image repeats every seven dp (divider),
        // which wheelBarX wraps at.
        Resources resource = getResources();
        density = resource.getDisplayMetrics().density;
        divider = density * 7.0f;

        mWheelBtn = (ImageView)findViewById(R.id.wheel_frequency_tuner);

        // Converts horizontal drags on the ruler into 0.1 MHz steps and sends one TUNE on release.
        // For example, at density 3 a 15 px move is 5 dp, giving 5/2 = 2 steps = 20, so 91.50
        // becomes 91.70 MHz.
        mWheelBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                favoriteAdapter.releaseFocus();

                if (isEnableRadioWheelViewAndBtn() == false) {
                    return false;
                }

                if (view.getId() == R.id.wheel_frequency_tuner) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_MOVE:
                            int move = (int)event.getX() - mnOldTunePointX;
                            int moved = (int)(Math.abs(move) / density);
                            // Moves under two dp are skipped without updating mnOldTunePointX, so
                            // slow drags build up until they pass the tolerance.
                            if ((moved) < FMRADIO_MOVE_TOLERANCE) {
                                break;
                            }
                            int unit = moved / FMRADIO_MOVE_TOLERANCE * FREQ_MIN_STEP;
                            if (0 < move) {
                                mnOldFrequency += unit;
                                // The image shifts by one density unit per applied move, whatever
                                // the number of steps, and the frequency is clamped to the band.
                                wheelBarX += density;
                                if (mnOldFrequency > ((FreqInterface) getApplicationContext()).getFreqMax()) {
                                    mnOldFrequency = ((FreqInterface) getApplicationContext()).getFreqMax();
                                }
                            } else {
                                mnOldFrequency -= unit;
                                wheelBarX -= density;
                                if (mnOldFrequency < ((FreqInterface) getApplicationContext()).getFreqMin()) {
                                    mnOldFrequency = ((FreqInterface) getApplicationContext()).getFreqMin();
                                }
                            }
                            // Keeps the offset within one pattern period, e.g. density 3 gives
                            // divider 21, so an offset of 24 becomes 3.
                            wheelBarX = wheelBarX % divider;
                            // At either band edge the image stops moving, so the ruler does not
                            // appear to scroll while the frequency is pinned.
                            if (mnOldFrequency > ((FreqInterface) getApplicationContext()).getFreqMin()
                                    && mnOldFrequency < ((FreqInterface) getApplicationContext()).getFreqMax()) { // ignore cyclic
                                mWheelBtn.setX(wheelBarX);
                            }
                            mnOldTunePointX = (int)event.getX();
                            updateFrequencyNumber(mnOldFrequency);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // Starts each drag from the displayed frequency with the image back at
                            // offset zero.
                            wheelBarX = 0;
                            mnOldTunePointX = (int)event.getX();
                            mnOldFrequency = mFrequency;
                            isMovingWheelBar = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // round to the nearest 0.1 MHz, e.g. 91.15 => 91.20
                            mnOldFrequency = ((mnOldFrequency + 5) / FREQ_MIN_STEP) * FREQ_MIN_STEP;

                            // Rounds to the nearest step before tuning: (9155 + 5) / 10 * 10 =
                            // 9160, and (9154 + 5) / 10 * 10 = 9150.
                            if (isMovingWheelBar) {
                                isMovingWheelBar = false;
                                sendToService(FMRadioCommand.TUNE, mnOldFrequency);
                                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Wheel");
                            }
                            break;
                    }
                }

                return false;
            }
        });

    }

    /**
     * Hides the app icon in the action bar.
     */
    private void initializeActionBar() {
        mActionBar = getActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
    }

    /*
     * display delete all channel dialog.
     */
    public void displayResetAllChannel() {
        // Confirms before a full rescan. Confirming opens the scan progress dialog, marks the
        // model as scanning and only then sends SCAN, so the dialog and state are in place before
        // results arrive.
        FmAlertDialog dialog = FmAlertDialog.newInstanceAllStationReset();
        dialog.setOnPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayAutoScanDialog();
                fmradio.setScanning();
                sendToService(FMRadioCommand.SCAN);
            }
        });
        showDialogWithTag(dialog, FmAlertDialog.class.getSimpleName());
    }

    /**
     * set volume button at a center of lower side of a screen
     */
    public void initializeVolumeBtn() {
        volumeBtn = (ImageView) findViewById(R.id.volume_btn);
        // Only the circle layout uses this view as a volume button, so only there is it dimmed
        // with the other images.
        if(DeviceStatusCheckUtil.isCircleViewVisible(mContext)){
            imageList.add(volumeBtn);
        }
        volumeBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //consolidate for circlewheel,wheel 3.0 and freeform window
                        if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                            // Removing before posting collapses rapid taps into one volume panel
                            // shown 10 ms after the last tap. In freeform the same view acts as
                            // the power button.
                            FmRadioActivity.this.handler.removeCallbacks(mClickVolume);
                            FmRadioActivity.this.handler.postDelayed(mClickVolume, 10);
                            MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Sound");
                        } else {
                            sendPowerBtnEvent();
                        }
                    }
                }
        );
    }

    /**
     * set favorite add/remove button at a right-center of a screen
     */
    public void initializeFavoriteBtn() {
        favoriteBtn = (CheckBox) findViewById(R.id.favoriteBtn);
        favoriteBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checkbox has already toggled when the click arrives, so isChecked()
                        // is the new favorite state to store.
                        CheckBox checkBox = (CheckBox) view;
                        ((FavoriteStationInterface) getApplicationContext()).updateFavorite(getCurrentStation(), checkBox.isChecked());
                        if (null != fmradio && !fmradio.isSeeking()) {
                            stationInfoUpdate();
                        }
                        if (checkBox.isChecked()) {
                            MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Favorite", MLTLog.FMRADIO_ON_INTEGER_KEY);
                        } else {
                            MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Favorite", MLTLog.FMRADIO_OFF_INTEGER_KEY);
                        }
                    }
                }
        );
    }

    /**
     * set favorite list view at lower area
     */
    public void initializeFavoriteGridView() {
        // For right-to-left languages that use English digits, the favorites area is forced left
        // to right so cell order and arrows match the numeric layout.
        mfavoriteView = (LinearLayout) findViewById(R.id.v4_favoriteView);
        mfavoriteGridLayout = (LinearLayout) findViewById(R.id.favoriteGridLayout);
        mFavoriteGridView = (GridView) findViewById(R.id.favoriteGridView);
        previousArrowBtn = (ImageView) findViewById(R.id.previous_arrow_btn);
        nextArrowBtn = (ImageView) findViewById(R.id.next_arrow_btn);
        if (Conveniences.isEnglishDigitRTLLanguage()) {
            mfavoriteView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mfavoriteGridLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mFavoriteGridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // The grid and its adapter are created together. Taps go to clickFavoriteAdapter, and long
        // presses on a stored favorite ask to remove it.
        favoriteAdapter = new V4FavoriteAdapter(this, android.R.layout.simple_list_item_2, mFavoriteGridView);
        favoriteAdapter.setOnItemClickListener(new V4FavoriteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clickFavoriteAdapter(position);
            }
        });
        favoriteAdapter.setOnItemLongClickListener(new V4FavoriteAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                Station station = favoriteAdapter.getItem(position);
                // view type 0: a stored favorite
                if (favoriteAdapter.getItemViewType(position) == V4FavoriteAdapter.VIEW_TYPE_FAVORITE_STATION) {
                    FmAlertDialog dialog = FmAlertDialog.newInstanceFavoriteRemove(station);
                    showDialogWithTag(dialog, FmAlertDialog.class.getSimpleName());
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_FavoriteRemove");
                }
            }
        });
        favoriteAdapter.setOnFavoriteTouchListener(new V4FavoriteAdapter.OnFavoriteTouchListener() {
            @Override
            public boolean onFavoriteTouch(MotionEvent event) {
                // ACTION_DOWN records the start x and then falls through to ACTION_MOVE, so both
                // show the paging arrow. On up or cancel the adapter compares the final x with the
                // start and its answer is returned as the consumed flag.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        favoriteAdapter.setPrePointer((int) event.getRawX());
                    case MotionEvent.ACTION_MOVE:
                        showArrowBtn();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        return favoriteAdapter.setFinalPointer((int) event.getRawX());
                }
                return false;
            }
        });
        mFavoriteGridView.setAdapter(favoriteAdapter);
    }

    /**
     * Dispatches a grid tap by cell type: an empty cell stores the displayed frequency (or the
     * current station's when mFrequency is still 0) at that favorite slot, and a stored favorite
     * is tuned to. Other view types do nothing.
     */
    private void clickFavoriteAdapter(int position) {
        Station station = favoriteAdapter.getItem(position);
        int viewType = favoriteAdapter.getItemViewType(position);
        switch (viewType) {
            case V4FavoriteAdapter.VIEW_TYPE_EMPTY: // empty slot
                ((FavoriteStationInterface) getApplicationContext()).updateFavorite(mFrequency != 0 ? mFrequency : getCurrentStation().getFrequency(), true, favoriteAdapter.getFavoriteAdapterPosition(position));
                // Station text is refreshed only when not seeking, so it does not overwrite the
                // searching label.
                if (null != fmradio && !fmradio.isSeeking()) {
                    stationInfoUpdate();
                }
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_FavoriteAdd");
                break;
            case V4FavoriteAdapter.VIEW_TYPE_FAVORITE_STATION: // stored favorite
                sendToService(FMRadioCommand.TUNE, station.getFrequency());
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_FavoriteClick");
                break;
        }
    }

    /**
     *     the code that creates main(this) activity of fmradio
     */
    public void initializeLayoutElement() {
        // The order matters: the power, seek, volume and favorite views must exist before the
        // wheel setup and updateUi use them, and isInitializedLayout is set only after the RDS
        // text views are found.
        FMLog.i(TAG, "initializeLayoutElement()");
        initializePowerBtn();
        initializeFavoriteBtn();
        initializeFrequencyPreviousBtn();
        initializeFrequencyNextBtn();
        initializeVolumeBtn();
        initializeFavoriteGridView();
        initializeActionBar();

        initializeFmRadioLayout();

        // The circle background is chosen by region here; initializeUiContent decodes the matching
        // bitmap for power-button drawing.
        mhzTextView = (ImageView) findViewById(R.id.text_mhz);
        if(DeviceStatusCheckUtil.isCountryJP()){
            circleWheelBackground = getResources().getDrawable(R.drawable.fm_radio_jp,null);
        }else{
            circleWheelBackground = getResources().getDrawable(R.drawable.fm_radio_bg,null);
        }
        circleWheelImage = (ImageView)findViewById(R.id.circle_wheel_bg_image);
        frequencyTextView = (TextView) findViewById(R.id.digit);
        //consolidate for circlewheel,wheel 3.0 and freeform window
        if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)){
            // Each layout variant has its own switching spinner, and the power-state handlers show
            // or hide whichever one is selected here.
            mFmRadioSwitchingProgress = (ProgressBar) findViewById(R.id.radio_switching);
        } else if (!DeviceStatusCheckUtil.isRecordingUiEnable()) {
            mFmRadioSwitchingProgress = (ProgressBar) findViewById(R.id.progress_img_normal_case);
        } else {
            mFmRadioSwitchingProgress = (ProgressBar) findViewById(R.id.progress_img_recording_case);
        }
        main_layout = (LinearLayout) findViewById(R.id.radio_main);
        mPSInfoTextOrArea = (TextView) findViewById(R.id.rds_info_text_area);
        mPTYInfoTextOrStationName = (TextView) findViewById(R.id.rds_info_text_station);
        mRDSInfoDivider = findViewById(R.id.rds_info_divider);
        mRTInfoText = (TextView) findViewById(R.id.rt_info_text);
        isInitializedLayout = true;
        normal_case_button_layout = (LinearLayout) findViewById(R.id.normal_case_button_layout);
        recording_case_button_layout = (LinearLayout) findViewById(R.id.recording_case_button_layout);
        mFreeformPowerButton = (ImageView) findViewById(R.id.normal_power_button);
        // Without recording UI, the recording button row is hidden and the normal row shown; when
        // recording UI is enabled the layout's own visibility stays.
        if(normal_case_button_layout != null && recording_case_button_layout != null){

                if (!DeviceStatusCheckUtil.isRecordingUiEnable()){
                    recording_case_button_layout.setVisibility(View.GONE);
                    normal_case_button_layout.setVisibility(View.VISIBLE);
                }
        }
        // The freeform power button is wired only in non-recording mode, where updateUi also draws
        // its on and off icons.
        if (mFreeformPowerButton != null && !DeviceStatusCheckUtil.isRecordingUiEnable()){
            mFreeformPowerButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendPowerBtnEvent();
                        }
                    }
            );
        }
    }

    /**
     * Two-second fades; showArrowBtn uses fadeOut to let the page arrow fade away after the grid
     * is touched.
     */
    private void initializeAnimationElement() {
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(2000);

        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(2000);
    }


    /**
     *  cursor moving for 12key pad
     */
    private void initCursorMovingForLowDisplay(){
        // Explicit D-pad focus order for the 12-key layout: the seek and favorite row goes down to
        // the ruler, the ruler to volume, and up to the action-bar power item.
        favoriteBtn.setNextFocusDownId(R.id.wheel_frequency_tuner);
        favoriteBtn.setNextFocusUpId(R.id.power_action_btn);
        frequencyPreviousBtn.setNextFocusUpId(R.id.power_action_btn);
        frequencyPreviousBtn.setNextFocusDownId(R.id.wheel_frequency_tuner);
        frequencyNextBtn.setNextFocusDownId(R.id.wheel_frequency_tuner);
        frequencyNextBtn.setNextFocusUpId(R.id.power_action_btn);
        mWheelBtn.setNextFocusDownId(R.id.volume_btn);
        mWheelBtn.setNextFocusUpId(R.id.favoriteBtn);
        volumeBtn.setNextFocusUpId(R.id.wheel_frequency_tuner);
        volumeBtn.setNextFocusLeftId(R.id.btn_frequency_tune_next);
    }
    /**
     * initialize Wheel for radio for each kind of phone.
     * wheel variation point for : 12 keypad phone, or phones that has 3 key pad ,another 2 suppoting key
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initializeWheelElement() {
        // 12-key devices get the ruler tuner with its frequency bar and key focus chain; others
        // get the circle wheel, which hides itself in freeform.
        if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            initializeRadioWheelBtn();
            mWheelFrequencyTunerBtn = (ImageView) findViewById(R.id.wheel_frequency_tuner);
            mWheelFrequencyTunerBtn.setImageResource(R.drawable.fm_radio_wheel_tumbler_ruler);
            frequencyBarView = (FmRadioFrequencyView) findViewById(R.id.wheel_freq_view);
            frequencyBarView.setVisibility(View.VISIBLE);
            mWheelLayout = (FrameLayout) findViewById(R.id.wheel_area);
            mWheelLayout.setVisibility(View.VISIBLE);
            mWheelBtn = (ImageView) findViewById(R.id.wheel_frequency_tuner);
            mWheelBtn.setSoundEffectsEnabled(false);
            initCursorMovingForLowDisplay();
        } else {
            // Touch handling for the circle wheel; in freeform it only hides the view.
            initializeRadioWheelViewAndBtn();
        }

    }

    /**
     * To escape leaking memory
     */
    private void restoreVariableElement() {
        // Drops references to models, messengers and preferences in onDestroy so they are not held
        // after the activity ends.
        fadeIn = null;
        fadeOut = null;
        fmradio = null;
        fmaudio = null;
        fmradioAppMessenger = null;
        fmradioChipsetMessenger = null;
        fmaudioMessenger = null;
        mServiceMessenger = null;
        sharedPref = null;
        hookKeyInstance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logs the installed package version for diagnostics; a missing package just logs that the
        // version is unknown.
        try {
            PackageInfo fmRadioVersionInfo = getPackageManager().getPackageInfo(
                    "com.lge.fmradio", 0);
            FMLog.i(TAG, "FM Radio version code: " + fmRadioVersionInfo.versionCode
                    + ", version name: " + fmRadioVersionInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FMLog.i(TAG, "FM Radio version unknown");
        }
        FMLog.i(TAG, "built from commit " + getText(R.string.built_from_commit_id));
        FMLog.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Kept as this activity for the many DeviceStatusCheckUtil layout checks.
        mContext = this;
        // remember that the activity was recreated
        if(savedInstanceState != null){
            // Marks a recreation so the first device-status toast is suppressed.
            mIsActivityRecreated = true;
        }

        // Korean builds load the area list used for station names and the scan area picker.
        if(DeviceStatusCheckUtil.isRegionKR()){
            areaList = ((CurrentStationInterface)getApplicationContext()).getAreaList();
        }
        // The handlers run on the main thread and are registered with the app and models in
        // onStart, so results only arrive while the activity is started.
        fmaudioMessenger = new Messenger(new AudioResultHandler());
        fmradioAppMessenger = new Messenger(new FmRadioAppObserverHandler());
        fmradioChipsetMessenger = new Messenger(new RadioResultHandler());
        // The radio and audio models come from the application object, so they outlive this
        // activity and are shared with other parts of the app.
        fmradio = ((RadioInterface) getApplicationContext()).getFmRadio();
        fmaudio = ((AudioInterface) getApplicationContext()).getFmAudio();
        mAudioMngr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered here and unregistered in onDestroy, so device and service broadcasts are
        // received even while stopped.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.lge.fmradio.action.fmradioservice");
        filter.addAction("com.lge.fmradio.action.unbindService");

        this.registerReceiver(deviceReceiver, filter);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setNavigationBarColor(getColor(R.color.windows_background_color));

        // Real and current window sizes are stored in DeviceStatusCheckUtil before the layout
        // variant is chosen.
        displayMetrics = new DisplayMetrics();
        setRealWindowSize();
        setCurrentWindowSize();

        // Content is set only on API level N and above, with the freeform layout when the circle
        // view is not to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                setContentView(R.layout.v4_fmradio_layout_freeform);
            } else {
                setContentView(R.layout.v4_fmradio_layout);
            }
        }
        // Also reached from onConfigurationChanged, so everything it does must be repeatable on a
        // fresh layout.
        initializeUiContent();

    }
    /**
     * Looks up and wires all views, checks device readiness and prepares the power-button bitmap.
     * Layout elements come first because the wheel setup reads fields they set.
     */
    private void initializeUiContent(){
        initializeLayoutElement();
        initializeWheelElement();
        initializeAnimationElement();

        initializeActionBar();

        // Shows the headset dialog or a toast right away if the radio cannot play.
        showStatusDialogUnlessDeviceReady();

        // Makes the next onPostResume send the update request again.
        mUpdateChecked = false;
        DeviceStatusCheckUtil.initScreenMode(this);
        if(DeviceStatusCheckUtil.isCountryJP()){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fm_radio_jp);
        }else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fm_radio_bg);
        }
        device_density = getResources().getDisplayMetrics().density;
    }
    /**
     * Rebuilds the screen in place rather than letting the activity restart: sizes, layout and all
     * view wiring.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FMLog.d(TAG, "onConfigurationChanged():");
        setRealWindowSize();
        setCurrentWindowSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                setContentView(R.layout.v4_fmradio_layout_freeform);
            } else {
                setContentView(R.layout.v4_fmradio_layout);
            }
        }
        // The initialize methods append to imageList again, so clearing it stops old views from
        // piling up.
        imageList.clear();
        initializeUiContent();
        // Recreates the effects of onStart and onPostResume on the new views: power state,
        // frequency, RDS text, button visibility and wheel centering.
        onStartUi();
        onPostResumeUi();
    }

    /**
     * Full physical display size including system bars, stored for layout checks elsewhere.
     */
    private void setRealWindowSize() {
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        DeviceStatusCheckUtil.setDeviceRealWidth(displayMetrics.widthPixels);
        DeviceStatusCheckUtil.setDeviceRealHeight(displayMetrics.heightPixels);
        FMLog.d(TAG,"setRealWindowSize() device real width = " + displayMetrics.widthPixels+" device real height = "+displayMetrics.heightPixels);
    }
    /**
     * Size of the display area available to the app, which can be smaller than the real size,
     * stored alongside it.
     */
    private void setCurrentWindowSize() {
        int x, y;
        Point size = new Point();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        x = size.x;
        y = size.y;
        FMLog.d(TAG, "setCurrentWindowSize() x = " + x + " y = " + y);
        DeviceStatusCheckUtil.setCurrentWidthHeight(x, y);
    }
    @Override
    public void onNewIntent(Intent intent) {
        FMLog.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // A new intent re-arms the update request and rechecks device readiness.
        mUpdateChecked = false;
        showStatusDialogUnlessDeviceReady();
    }

    @Override
    protected void onPostResume() {
        FMLog.v(TAG, "onPostResume");
        // Tells station observers that the app is in the foreground (arg1 0); onPause sends 1 for
        // background.
        Message msg = Message.obtain(null, FmRadioAppCommand.APP_FG_BG_NOTIFY.ordinal(), 0, 0); /* 0: fg */
        ((StationObservable) getApplicationContext()).notifyObservers(msg);
        onPostResumeUi();
        // Sends the update request once per create, new intent or configuration change, until
        // VersionCheckTask completes.
        if (!mUpdateChecked) {
            new VersionCheckTask().execute();
        }
        super.onPostResume();
        // In Korean builds each resume clears old station databases through the helper when one
        // exists.
        if (DeviceStatusCheckUtil.isRegionKR()) {
            if (((CurrentStationInterface) getApplicationContext()).getStationDatabaseHelper() != null) {
                ((CurrentStationInterface) getApplicationContext()).getStationDatabaseHelper().deleteAllOldDb();
            }
        }
        // Reopens the scan progress dialog if a scan is still running, e.g. after returning to the
        // screen. showDialogWithTag skips it when the tag is already attached.
        if (isOn() && fmradio.isScanning() && !fmradio.isPause()) {
            showDialogWithTag(FmAutoScanDialog.newInstance(),
                    FmAutoScanDialog.class.getSimpleName());
        }
    }

    /**
     * Sends an update request to a service in another package off the main thread. Any failure to
     * start it is only logged.
     */
    private class VersionCheckTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the request, so later resumes skip it.
            mUpdateChecked = true;
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Intent intent = new Intent("com.lge.appbox.commonservice.update");
                intent.setComponent(new ComponentName("com.lge.appbox.client","com.lge.appbox.service.AppBoxCommonService"));
                intent.setPackage("com.lge.appbox.client");
                intent.putExtra("packagename",FmRadioActivity.this.getPackageName());
                intent.putExtra("type","update");
                intent.putExtra("entry","onPostResume");
                // Uses an explicit component and package, so the request reaches only that
                // service.
                startService(intent);
            } catch (Exception e) {
                FMLog.d(TAG,e.toString());
            }
            return null;
        }
    }

    /**
     * Refreshes what onPostResume depends on: the favorite check, the seek or RDS text, the power
     * controls and the wheel centre.
     */
    private void onPostResumeUi(){
        // The checkbox is checked only while on and the current station is a favorite.
        favoriteBtn.setChecked(isOn() && getCurrentStation().isFavorite());
        if (null != fmradio && fmradio.isSeeking()) {
            updatePsInfoAsSeeking();
        } else if ((isOn())) {
            stationInfoUpdate();
        }
        // If the radio is no longer switching, restore the power controls and hide the spinner
        // that RADIO_ON_STARTED showed, in case the finishing result arrived while stopped.
        if (null != fmradio && !fmradio.isSwitching()) {
            if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                mFreeformPowerButton.setVisibility(View.VISIBLE);
                volumeBtn.setVisibility(View.VISIBLE);
            } else {
                powerBtn.setVisibility(View.VISIBLE);
            }
            mFmRadioSwitchingProgress.setVisibility(View.GONE);
        }
        // center the circle wheel on the power button once it is laid out
        Runnable centerWheelRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms later, once the button is laid out, and centres the circle wheel on
                // it in screen coordinates. For example, a 200×200 button at (100, 400) gives
                // centre (200, 500). The 12-key layout has no circle wheel, so it is skipped
                // there.
                int[] buttonPosition = new int[2];
                powerBtn.getLocationOnScreen(buttonPosition);
                int centerX = buttonPosition[0] + (powerBtn.getWidth() / 2);
                int centerY = buttonPosition[1]+ (powerBtn.getHeight() / 2);
                if (!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
                    circleWheelView.setCenterPointerX(centerX);
                    circleWheelView.setCenterPointerY(centerY);
                }
            }
        };
        handler.postDelayed(centerWheelRunnable, 300);
    }

    /**
     * Only logs; the layout rebuild for window changes is done in onConfigurationChanged.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        FMLog.d(TAG, "onMultiWindowModeChanged(isInMultiWindowMode = " + isInMultiWindowMode+ ", newConfig = " + newConfig+")");
    }

    /**
     * Maps keypad keys to favorite slots and D-pad keys to focus moves, seeks and ruler steps. Any
     * key not handled here goes to the default implementation.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FMLog.d(TAG, "onKeyDown(KeyCode=" + keyCode + ",event=" + event + ")");
        switch (keyCode) {
            // Key 0 selects FAVORITE_VIEW_INDEX_5 on the second favorites page.
            case KeyEvent.KEYCODE_0:
                if (isOn()) {
                    if (updateFavoriteAdapterByKey(false, V4FavoriteAdapter.FAVORITE_VIEW_INDEX_5)) {
                        return true;
                    }
                }
                break;
            // Keys 1 to 6 select cells 0 to 5 on the first favorites page, e.g. key 4 gives 4 - 1
            // = 3.
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
                if (isOn()) {
                    if (updateFavoriteAdapterByKey(true, keyCode - KeyEvent.KEYCODE_1)) {
                        return true;
                    }
                }
                break;
            // Keys 7, 8, 9 and star select cells 0 to 3 on the second page, e.g. star gives STAR -
            // 7 = 3.
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_STAR:

                if (isOn()) {
                    if (updateFavoriteAdapterByKey(false, keyCode - KeyEvent.KEYCODE_7)) {
                        return true;
                    }
                }
                break;
            // Pound selects FAVORITE_VIEW_INDEX_6 on the second page.
            case KeyEvent.KEYCODE_POUND:

                if (isOn()) {
                    if (updateFavoriteAdapterByKey(false, V4FavoriteAdapter.FAVORITE_VIEW_INDEX_6)) {
                        return true;
                    }
                }
                break;

            // Up from the favorites grid moves within it; when it cannot move further, focus jumps
            // to the volume button with a click sound.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (favoriteAdapter.isFocused()) {
                    boolean focusMoved = favoriteAdapter.moveFavoriteViewByDownKeypad(false);
                    if (!focusMoved) {
                        if (null != fmaudio) {
                            fmaudio.playClickSound();
                        }
                        volumeBtn.requestFocus();
                        return true;
                    }
                }
                break;

            // Down from the volume button enters the favorites grid; inside the grid, the key is
            // consumed only when the adapter moves.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (null != volumeBtn && volumeBtn.isFocused()) {
                    if (null != fmaudio) {
                        fmaudio.playClickSound();
                    }
                    favoriteAdapter.initFocus();
                    return true;

                } else if (favoriteAdapter.isFocused()) {
                    if (null != fmaudio) {
                        fmaudio.playClickSound();
                    }
                    boolean toScroll = favoriteAdapter.moveFavoriteViewByDownKeypad(true);
                    if (toScroll) {
                        return true;
                    }
                }
                break;
            // While off, every left press returns focus to the power button and then falls to
            // default handling.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!isOn()) {
                    powerBtn.requestFocus();
                    break;
                }
                // A focused seek button is clicked and held pressed, so seeking chains until
                // onKeyUp releases it.
                if (null != frequencyPreviousBtn && frequencyPreviousBtn.isFocused()) {
                    frequencyPreviousBtn.callOnClick();
                    frequencyPreviousBtn.setPressed(true);
                    return true;
                } else if (favoriteAdapter.isFocused()) {
                    // Left in the grid scrolls it; at its edge, focus moves to the volume button.
                    boolean toScroll = favoriteAdapter.moveFavoriteViewByLeftKeypad(true);
                    if (!toScroll) {
                        volumeBtn.requestFocus();
                    }
                    if (null != fmaudio) {
                        fmaudio.playClickSound();
                    }
                    return true;
                } else if (mWheelBtn != null && mWheelBtn.isFocused()) {
                    // While a long-press run is active, key repeats are consumed so no extra
                    // runnable is posted.
                    if (mIsWheelUpdateByLongTouch == true) {
                        return true;
                    }
                    // A long press starts stepping the display down every repeat interval. A short
                    // press tunes straight to 0.1 MHz below the radio's current frequency.
                    if (event.isLongPress()) {
                        updateStartFreqByWheelLongTouch(false);
                    } else {
                        sendToService(FMRadioCommand.TUNE, fmradio.currentFrequency() - FREQ_MIN_STEP);
                    }
                    return true;
                }
                break;
            // Mirror of the left key: seek forward, move from volume into the grid, scroll the
            // grid, or step the ruler up.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!isOn()) {
                    powerBtn.requestFocus();
                    break;
                }
                if (null != frequencyNextBtn && frequencyNextBtn.isFocused()) {
                    frequencyNextBtn.callOnClick();
                    frequencyNextBtn.setPressed(true);
                    return true;
                } else if (null != volumeBtn && volumeBtn.isFocused()) {
                    if (null != fmaudio) {
                        fmaudio.playClickSound();
                    }
                    favoriteAdapter.initFocus();
                    return true;
                } else if (favoriteAdapter.isFocused()) {
                    if (null != fmaudio) {
                        fmaudio.playClickSound();
                    }
                    // At the grid's edge, focus moves to the previous-seek button. After
                    // scrolling, that button's focus is cleared instead.
                    boolean toScroll = favoriteAdapter.moveFavoriteViewByLeftKeypad(false);
                    if (!toScroll) {
                        frequencyPreviousBtn.requestFocus();
                    } else { //workaround for firstItem (currentFrequency)
                        frequencyPreviousBtn.clearFocus();
                    }
                    return true;
                } else if (mWheelBtn != null && mWheelBtn.isFocused()) {
                    if (mIsWheelUpdateByLongTouch == true) {
                        return true;
                    }
                    if (event.isLongPress()) {
                        updateStartFreqByWheelLongTouch(true);
                    } else {
                        sendToService(FMRadioCommand.TUNE, fmradio.currentFrequency() + FREQ_MIN_STEP);
                    }
                    return true;
                }
                break;
            // Center on a focused seek button behaves like a left or right press on it.
            case KeyEvent.KEYCODE_DPAD_CENTER:

                if (null != frequencyPreviousBtn && frequencyPreviousBtn.isFocused()) {
                    frequencyPreviousBtn.callOnClick();
                    frequencyPreviousBtn.setPressed(true);
                    return true;
                } else if (null != frequencyNextBtn && frequencyNextBtn.isFocused()) {
                    frequencyNextBtn.callOnClick();
                    frequencyNextBtn.setPressed(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Selects a favorite cell from a keypad key. The empty-cell check uses the page-offset
     * position (itemNumber plus MAX_FAVORITE_CELLS_ON_PAGE for the second page). If that cell is
     * empty and the current station is already a favorite, a toast says so and the key is not
     * consumed.
     */
    private boolean updateFavoriteAdapterByKey(boolean downInfo, int itemNumber) {
        int position = itemNumber + (downInfo ? 0 : V4FavoriteAdapter.MAX_FAVORITE_CELLS_ON_PAGE);
        if (favoriteAdapter.isViewTypeEmpty(position) && getCurrentStation().isFavorite()) {
            showToastBox((String) getText(R.string.exist_favorite_db));
            return false;
        }
        // The page is moved first; the click and focus calls then get the index without the page
        // offset.
        favoriteAdapter.moveFavoriteView(downInfo);
        clickFavoriteAdapter(itemNumber);
        favoriteAdapter.requestFocus(itemNumber);
        return true;
    }

    /**
     * Hook and media keys toggle through FmRadioHookKey. Lifting a D-pad key ends a ruler long
     * press or releases a held seek button.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FMLog.d(TAG, "onKeyUp(KeyCode=" + keyCode + ",event=" + event + ")");
        switch (keyCode) {
            // hookKeyInstance is created in onStart, so the hook key relies on the activity being
            // started.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return hookKeyInstance.onHookKeyButtonEvent();
            // Play/pause is handled only on HiFi USB DAC devices; elsewhere it goes to the default
            // implementation.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (DeviceStatusCheckUtil.isSupportHifiUsbDac()){
                    return hookKeyInstance.onHookKeyButtonEvent();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Ends a long-press run by tuning to the accumulated frequency. This is checked
                // before the seek buttons so it wins when both could apply.
                if (mWheelBtn != null && mWheelBtn.isFocused() && mIsWheelUpdateByLongTouch) {
                    tunedFreqAfterLongTouchByKeypad();
                    return true;
                }
                if (null != frequencyPreviousBtn && frequencyPreviousBtn.isFocused()) {
                    frequencyPreviousBtn.setPressed(false);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mWheelBtn != null && mWheelBtn.isFocused() && mIsWheelUpdateByLongTouch) {
                    tunedFreqAfterLongTouchByKeypad();
                    return true;
                }
                if (null != frequencyNextBtn && frequencyNextBtn.isFocused()) {
                    frequencyNextBtn.setPressed(false);
                    return true;
                }
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /*
     * if up is true, can increase tuning frequency by FREQ_MIN_STEP
     * if not, decrease
     */
    private void updateStartFreqByWheelLongTouch(boolean up) {
        // Starts a long-press run from the radio's actual frequency rather than the display. The
        // flag stops key repeats in onKeyDown from posting more runnables.
        FMLog.d(TAG, "updateStartFreqByWheelLongTouch()");
        mIsWheelUpdateByLongTouch = true;
        mnOldFrequency = fmradio.currentFrequency();
        if (up) {
            handler.post(mFreqIncrease);
        } else {
            handler.post(mFreqDecrease);
        }
    }

    /**
     * Moves focus to the action-bar power item 300 ms later, when the menu's views exist. On
     * 12-key devices it also gets accessibility focus and its left neighbour is set to the
     * previous-seek button.
     */
    private void requestFocusToPowerButton() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (findViewById(R.id.power_action_btn) != null) {
                    findViewById(R.id.power_action_btn).requestFocus();
                    if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
                        findViewById(R.id.power_action_btn).requestAccessibilityFocus();
                        findViewById(R.id.power_action_btn).setNextFocusLeftId(R.id.btn_frequency_tune_pre);
                    }
                }
            }
        }, 300);
    }

    /**
     * Stops both repeating runnables and sends the one TUNE for the frequency reached. Resetting
     * mnOldFrequency to 0 marks that no run is pending.
     */
    private void tunedFreqAfterLongTouchByKeypad() {
        FMLog.d(TAG, "tunedFreqAfterLongTouchByKeypad()");
        mIsWheelUpdateByLongTouch = false;
        handler.removeCallbacks(mFreqIncrease);
        handler.removeCallbacks(mFreqDecrease);

        sendToService(FMRadioCommand.TUNE, mnOldFrequency);
        mnOldFrequency = 0;
    }

    /**
     * Records the intended power state and updates the power icon right away, before the service
     * answers. The icon model indicated by isCFModel always shows the off icon. Turning off greys
     * the UI and closes the options menu at once. The favorite checkbox is unchecked in both
     * cases, and later updates re-check it.
     */
    private void setDesiredlyFmOn(boolean isSwitchingOn) {
        FMLog.v(TAG, "setDesiredlyFmOn(" + isSwitchingOn + ")");
        desiredlyFmOn = isSwitchingOn;
        if (DeviceStatusCheckUtil.isCFModel()) {
            powerBtn.setImageResource(R.drawable.fm_radio_power_off);
        } else {
            powerBtn.setImageResource(desiredlyFmOn ? R.drawable.fm_radio_power_on : R.drawable.fm_radio_power_off);
        }

        if (!desiredlyFmOn) {
            updateUi(false);
            closeOptionsMenu();
        }
        favoriteBtn.setChecked(false);
    }

    /**
     * Turns on only when showStatusDialogUnlessDeviceReady reports the device ready; otherwise the
     * dialog or toast it shows replaces the command.
     */
    private void sendOnToService() {
        if (showStatusDialogUnlessDeviceReady()) {
            setDesiredlyFmOn(true);
            sendToService(FMRadioCommand.RADIO_ON);
        }
    }

    /**
     * Off needs no readiness check; the intended state is cleared before the command so the UI
     * greys immediately.
     */
    private void sendOffToService() {
        setDesiredlyFmOn(false);
        sendToService(FMRadioCommand.RADIO_OFF);
    }

    /**
     * send command to radio service
     */
    public void sendToService(FMRadioCommand command) {
        // For commands with no argument, arg1 is 0.
        sendToService(command, 0);
    }

    /**
     * Sends a command to the radio service. The message carries the command ordinal in what, the
     * value in arg1 (a frequency for TUNE and chained seeks), and "main_ui" as its cause. When not
     * bound, the message is held by a new connection and sent once the service connects. A
     * RemoteException on send is ignored, so that command is lost.
     */
    private void sendToService(FMRadioCommand command, int value) {

        final Message msg = Message.obtain(null, command.ordinal(), value, 0);
        msg.getData().putString("cause", "main_ui");
        // mBound stays false until onServiceConnected, so commands sent in quick succession each
        // start their own binding with their own message.
        if (mBound == false) {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    FMLog.i(TAG, "onServiceConnected()");
                    mServiceMessenger = new Messenger(service);
                    mBound = true;
                    if (mServiceMessenger != null) {
                        try {
                            mServiceMessenger.send(msg);
                        } catch (RemoteException e) {
                        }
                    }
                    // A later command made a newer connection; this one has sent its message.
                    if (this != mServiceConnection) {
                        // Once a newer command has replaced mServiceConnection, this older binding
                        // unbinds right after delivering its message, leaving only the newest
                        // connection bound.
                        unbindService(this);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    FMLog.i(TAG, "onServiceDisonnected()");
                    // The next command will bind again.
                    mServiceMessenger = null;
                    mBound = false;
                }
            };

            final Intent intent = new Intent() {
                {
                    setClass(getApplicationContext(), FMRadioCommanderService.class);
                    setPackage("com.lge.fmradio");
                    putExtra("cause", "main_ui");
                }
            };
            // Starting the service as well as binding keeps it running after unbind, until
            // unbindService() stops it. BIND_IMPORTANT raises the service's priority while bound.
            startService(intent);
            bindService(intent, mServiceConnection, BIND_IMPORTANT);
        } else {
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /*
     * display auto scan dialog after reset all channel.
     */
    public void displayAutoScanDialog() {
        showDialogWithTag(FmAutoScanDialog.newInstance(),
                FmAutoScanDialog.class.getSimpleName());
    }

    /**
     *      create optionMenu of this
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built from the current power state. onPrepareOptionsMenu refreshes it and
        // stores mMenu each time it is shown.
        FMLog.d(TAG, "onCreateOptionsMenu");
        initializeActionBarOption(menu, isOn());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        FMLog.d(TAG, "onPrepareOptionsMenu");
        // The menu reference is kept here so updateUi and the speaker results can change items
        // later.
        if(menu == null) return false;
        updateActionBarOption(menu, isOn());
        if (isOn()) {
            // Saving is offered only for a station that is not yet saved.
            menu.findItem(R.id.station_save_option).setEnabled(!((StationStoreInterface) getApplicationContext()).isSaved(getCurrentStation()));
            // The speaker option names the other output. With an internal antenna its title
            // changes only while a wired headset is in use.
            if (!FmRadio.isIntenna()) {
                menu.findItem(R.id.speaker_option).setTitle(fmaudio != null && fmaudio.isSpeakerphoneOn() ? R.string.listen_earphones : R.string.listen_speaker);
            } else if (DeviceStatusCheckUtil.isWiredHeadsetOn(getApplicationContext())) {
                menu.findItem(R.id.speaker_option).setTitle(fmaudio != null && fmaudio.isSpeakerphoneOn() ? R.string.listen_earphones : R.string.listen_speaker);
            }
        }
        mMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    protected void initializeActionBarOption(Menu menu, boolean isPowerOn) {
        // Cleared before inflating so repeated calls do not duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);
        // 12-key devices get power and speaker as overflow options plus a power action item;
        // others get the speaker action button. Recording items are always hidden.
        menu.findItem(R.id.power_action_btn).setVisible(DeviceStatusCheckUtil.is12KeySupported(getApplicationContext()));
        menu.findItem(R.id.power_option).setVisible(DeviceStatusCheckUtil.is12KeySupported(getApplicationContext()));
        menu.findItem(R.id.speaker_action_btn).setVisible(!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext()));
        menu.findItem(R.id.speaker_option).setVisible(DeviceStatusCheckUtil.is12KeySupported(getApplicationContext()));
        menu.findItem(R.id.record_settings).setVisible(false);
        menu.findItem(R.id.timemachine_mode).setVisible(false);
        menu.findItem(R.id.recorded_files).setVisible(false);

        updateActionBarOption(menu, isPowerOn);
        if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            requestFocusToPowerButton();
        }
    }

    /**
     * update ui for power button in 12keyphone ,non 12 key phone
     * update ui for option menu in non 12 key phone
     */
    protected void updateActionBarOption(Menu menu, boolean isPowerOn) {
        // The titles and power icon follow isOn(), while item enabling follows the isPowerOn
        // argument; the two can differ while the radio is switching.
        if(menu == null) return;
        menu.findItem(R.id.power_option).setTitle(isOn() ? getString(R.string.turn_off_at_menu) : getString(R.string.turn_on_radio_at_menu));
        menu.findItem(R.id.speaker_action_btn).setTitle(fmaudio != null && fmaudio.isSpeakerphoneOn() ? getString(R.string.accessibility_playback_source_speaker) :
        getString(R.string.accessibility_playback_source_earphones));
        menu.findItem(R.id.speaker_action_btn).setEnabled(isPowerOn);
        menu.findItem(R.id.scan_option).setEnabled(isPowerOn);
        menu.findItem(R.id.staion_option).setEnabled(isPowerOn);
        menu.findItem(R.id.station_save_option).setEnabled(isPowerOn);
        menu.findItem(R.id.speaker_option).setEnabled(isPowerOn);
        menu.findItem(R.id.sleeptimer_option).setEnabled(isPowerOn);
        menu.findItem(R.id.record_settings).setEnabled(isPowerOn);

        // On 12-key devices the action-bar power icon is fixed; elsewhere it shows the on or off
        // state.
        if (!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            menu.findItem(R.id.power_action_btn).setIcon(isOn() ? R.drawable.fm_radio_power_on : R.drawable.fm_radio_power_off);
        } else {
            menu.findItem(R.id.power_action_btn).setIcon(R.drawable.action_power_btn_on);
        }

        // While off, the speaker icon is the earphone variant at alpha 89 (of 255); while on, it
        // shows the current output at full alpha.
        if (!isOn()) {
            menu.findItem(R.id.speaker_action_btn).setIcon(R.drawable.fm_radio_actionbar_speaker2);
            menu.findItem(R.id.speaker_action_btn).getIcon().setAlpha(89);
        } else {
            menu.findItem(R.id.speaker_action_btn).setIcon((fmaudio != null &&
                    fmaudio.isSpeakerphoneOn()) ?
            R.drawable.fm_radio_actionbar_speaker :
            R.drawable.fm_radio_actionbar_speaker2);
            menu.findItem(R.id.speaker_action_btn).getIcon().setAlpha(255);
        }
    }

    private void displaySetSleepTimerDialog() {
        showDialogWithTag(FmAlertDialog.newInstanceSetSleepTimer(), FmAlertDialog.class.getSimpleName());
    }

    private void showIntennaWarningDialog() {
        showDialogWithTag(FmAlertDialog.newInstanceIntennaWarning(), FmAlertDialog.class.getSimpleName());
    }

    /**
     * select event for each option menu
     *
     * @param item Menu other than exist menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true and unknown ids return false.
        FMLog.d(TAG, "onOptionsItemSelected(" + item.getItemId() + ")");
        switch (item.getItemId()) {
            case R.id.power_action_btn:
            case R.id.power_option:
                sendPowerBtnEvent();
                break;
            // Toggles the audio output, then asks the service to switch. The speaker action stays
            // disabled until SET_SPEAKER_MODE_FINISHED or SET_EARJACK_MODE_FINISHED enables it
            // again.
            case R.id.speaker_action_btn:
            case R.id.speaker_option:
                if (null != fmaudio) {
                    fmaudio.setSpeakerphoneOn(!fmaudio.isSpeakerphoneOn());
                }
                if (null != fmaudio && fmaudio.isSpeakerphoneOn()) {
                    sendToService(FMRadioCommand.SET_SPEAKER_MODE);
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Listen", "Speaker");
                } else {
                    sendToService(FMRadioCommand.SET_EARJACK_MODE);
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Listen", "Headset");
                }
                mMenu.findItem(R.id.speaker_action_btn).setEnabled(false);
                break;
            case R.id.scan_option:
                // A scan is refused while seeking.
                if (fmradio.isSeeking()) {
                    showToastBox(getString(R.string.searching_stations_try_later_toast));
                    break;
                }
                // Korean builds first ask for an area; the STATION_AREA_SET message that follows
                // then starts the scan in FmRadioAppObserverHandler.
                if(DeviceStatusCheckUtil.isRegionKR()){
                    showDialogWithTag(ScanAlertDilog.newInstance(areaList), ScanAlertDilog.class.getSimpleName());
                    break;
                }
                // With saved stations the user must confirm a reset first; otherwise the scan
                // starts straight away.
                if (((StationListInterface) getApplicationContext()).isAnyStationSaved()) {
                    displayResetAllChannel();
                } else {
                    displayAutoScanDialog();
                    fmradio.setScanning();
                    sendToService(FMRadioCommand.SCAN);
                }
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Scan");
                break;
            case R.id.station_save_option:
                saveStation();
                showToastBox((String) getText(R.string.sp_saved_NORMAL));
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_AddStation");
                break;
            // The station list is started for a result so onActivityResult can refresh the
            // favorite checkbox when it returns.
            case R.id.staion_option:
                Intent intent = new Intent(this, FmStationListActivity.class);
                intent.putExtra("version", "4");
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException nfe) {
                    FMLog.e(TAG, "Activity not found");
                }
                break;
            case R.id.sleeptimer_option:
                displaySetSleepTimerDialog();
                MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Timer");
                break;
            default:
                return false;
        }
        return true;
    }
    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing.
     */
    public void showToastBox(String string) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Central refresh. When on, the current frequency is passed through getValidFreq before
     * display. When off, only titles and the favorite check are reset. Either way updateUi then
     * applies the power state.
     */
    protected void updateFmRadio() {
        if (isOn()) {
            updateTunedFrequency(((FreqInterface) getApplicationContext()).getValidFreq(fmradio.currentFrequency()));
            showArrowBtn();
        } else {
            updateTitles();
            favoriteBtn.setChecked(false);
        }
        updateUi(isOn()); //true only ON
    }

    /*
     * for update ui of delete current channel
     * and add current channel when it is already stored in favorite.
     */
    private void updateTunedFrequency(int frequency) {
        // Shows a newly tuned frequency: the favorite check for a Station built from it, the
        // frequency text, the favorites grid and the RDS text.
        FMLog.v(TAG, "updateTunedFrequency(" + frequency + ")");
        updateTitles(Station.newStation(this, frequency));
        updateFrequencyNumber(frequency);
        favoriteAdapter.updateData();
        stationInfoUpdate();
        //consolidate for circlewheel,wheel 3.0 and freeform window
        if(!DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())){
            // The circle wheel is moved only when no touch tune is pending, so it does not jump
            // back during the user's own tune.
            if ((DeviceStatusCheckUtil.isCircleViewVisible(mContext)) && circleWheelUiUpdateForTune) {
                circleWheelView.updateCircleWheel(frequency);
            }
        }
    }
    /*
     * for update ui of add current channel in favorite.
     * and delete current channel from favorite.
     */
    private void updateStoredFrequency() {
        // Used when the stored stations change: refreshes the favorite check and the grid without
        // changing the frequency.
        FMLog.v(TAG, "updateStoredFrequency()");
        updateTitles();
        favoriteAdapter.updateData();
    }

    private void updateTitles() {
        // Skips the update unless the radio is on and audio is not muted.
        if (fmradio != null && fmradio.isOn() && fmaudio != null && !fmaudio.isMute()) {
            updateTitles(getCurrentStation());
        }
    }

    private void updateTitles(Station station) {
        FMLog.v(TAG, "updateTitles(" + station + ")");
        // A null station leaves the title and checkbox unchanged.
        if (station == null) {
            return;
        }
        mActionBar.setTitle(R.string.sp_app_title_NORMAL);
        favoriteBtn.setChecked(station.isFavorite());
    }

    /**
     * Rebuilds the two RDS lines from scratch: everything is hidden and cleared, then filled from
     * region data or RDS. Nothing is filled unless the radio is on and audio is unmuted.
     */
    private void stationInfoUpdate() {
        FMLog.v(TAG, "stationInfoUpdate");
        String radioText = fmradio.currentRadioText();
        String ps;
        String pty;

        String channelName;
        String area = "";
        int index = 0;
        // Korean builds show the area stored in preferences and, for saved stations, the station
        // name for that area and frequency. Area index 0 shows nothing.
        if(DeviceStatusCheckUtil.isRegionKR() && areaList != null){
            index = StorageUtil.loadPreferenceStationArea(this);
            area = areaList.get(index);
            FMLog.v(TAG,"stationInfoUpdate index = "+ index + "and area = "+area);
        }
        mPSInfoTextOrArea.setVisibility(View.INVISIBLE);
        mRDSInfoDivider.setVisibility(View.GONE);
        mPTYInfoTextOrStationName.setVisibility(View.GONE);
        mRTInfoText.setVisibility(View.INVISIBLE);
        mPSInfoTextOrArea.setText(null);
        mPTYInfoTextOrStationName.setText(null);
        mRTInfoText.setText(null);
        if(DeviceStatusCheckUtil.isRegionKR()){
            if( index != 0 ){
                if (null != fmradio && fmradio.isOn() && null != fmaudio && !fmaudio.isMute()) {
                    if (((StationStoreInterface) getApplicationContext()).isSaved(getCurrentStation())) {
                        channelName = ((CurrentStationInterface)getApplicationContext()).getStationName(area, getCurrentStation().getFrequency());
                        // Without a known name, a generic no-information title is shown.
                        if(channelName == null){
                            channelName = getResources().getString(R.string.no_station_info_title);
                        }
                        mPSInfoTextOrArea.setText(area);
                        mPTYInfoTextOrStationName.setText(channelName);
                        mPSInfoTextOrArea.setVisibility(View.VISIBLE);
                        mRDSInfoDivider.setVisibility(View.VISIBLE);
                        mPTYInfoTextOrStationName.setVisibility(View.VISIBLE);
                        FMLog.v(TAG, "stationInfoUpdate channel name = " + channelName);
                    } else {
                        mPSInfoTextOrArea.setText(area);
                        mPSInfoTextOrArea.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // Elsewhere, RDS programme service and programme type fill the two fields, with the
            // divider only when both exist. Radio text is shown only alongside at least one of
            // them.
            if (null != fmradio && fmradio.isOn() && null != fmaudio && !fmaudio.isMute()) {
                ps = fmradio.currentProgramService();
                pty = fmradio.currentProgramType();
                FMLog.d(TAG, "stationInfoUpdate " + ps + " , " + pty +"");
                if (ps != null && !ps.equals("") && pty != null && !pty.equals("")) {
                    mPSInfoTextOrArea.setText(ps);
                    mPTYInfoTextOrStationName.setText(pty);
                    mPSInfoTextOrArea.setVisibility(View.VISIBLE);
                    mRDSInfoDivider.setVisibility(View.VISIBLE);
                    mPTYInfoTextOrStationName.setVisibility(View.VISIBLE);
                    mRTInfoText.setText(radioText);
                    mRTInfoText.setVisibility(View.VISIBLE);
                } else if (ps != null && !ps.equals("")) {
                    mPSInfoTextOrArea.setText(ps);
                    mPSInfoTextOrArea.setVisibility(View.VISIBLE);
                    mRTInfoText.setText(radioText);
                    mRTInfoText.setVisibility(View.VISIBLE);
                } else if (pty != null && !pty.equals("")) {
                    mPTYInfoTextOrStationName.setText(pty);
                    mPTYInfoTextOrStationName.setVisibility(View.VISIBLE);
                    mRTInfoText.setText(radioText);
                    mRTInfoText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /* for searching current channel frequency.*/
    private void updatePsInfoAsSeeking() {
        // Replaces the station text with a searching label and hides the other RDS fields;
        // SEEK_FINISHED and SEEK_FAIL clear it afterwards.
        FMLog.v(TAG, "updatePsInfoAsSeeking()");
        mPSInfoTextOrArea.setText(R.string.search_results_searching);
        mPSInfoTextOrArea.setVisibility(View.VISIBLE);
        mRDSInfoDivider.setVisibility(View.GONE);
        mPTYInfoTextOrStationName.setVisibility(View.GONE);
        mRTInfoText.setVisibility(View.INVISIBLE);
    }

    /* to change default 87.5 into current frequency*/
    private void updateFrequencyNumber(int frequency) {
        // Truncates down to a whole 0.1 MHz before display, e.g. 9157 - 7 = 9150, shown as "91.5".
        // The spoken description uses the same text. On 12-key devices the frequency bar gets the
        // value in MHz (91.5).
        FMLog.v(TAG, "updateFrequencyNumber(" + frequency + ")");
        mFrequency = frequency - frequency % FREQ_MIN_STEP;
        frequencyTextView.setText(String.format(Locale.ENGLISH, "%.1f", (float) (mFrequency) / 100.0));
        frequencyTextView.setContentDescription(getResources().getString(R.string.accessibility_current_frequency) +
                String.format(Locale.ENGLISH, "%.1f", (float) (mFrequency) / 100.0) +
                getResources().getString(R.string.accessibility_megahertz));

        if (DeviceStatusCheckUtil.is12KeySupported(getApplicationContext())) {
            frequencyBarView.setDisplay((float) (mFrequency * 0.01));
        }
    }

    /**
     * initial job for fmradio activity when it is created and showed on a screen
     */
    @Override
    public void onStart() {
        // Pairs with onStop: it raises the started-instance count, registers the result observers
        // and creates the hook-key helper, all of which onStop or later key events rely on.
        FMLog.i(TAG, "onStart()");
        super.onStart();
        // Lets the "power_on" broadcast refresh the screen while started.
        mIsUpdateFmRadioByReceiver = true;
        DeviceStatusCheckUtil.sActivityCount++;
        onStartUi();

        // During a call the intended state starts as off even if the radio reports on.
        desiredlyFmOn = !DeviceStatusCheckUtil.isCallMode(getApplicationContext()) && fmradio.isOn();

        ((StationObservable) getApplicationContext()).addObserver(getClass().getSimpleName(), fmradioAppMessenger);
        fmradio.addObserver(FmRadioActivity.class.getSimpleName(), fmradioChipsetMessenger);
        fmaudio.addObserver(FmRadioActivity.class.getSimpleName(), fmaudioMessenger);
        // Preferences and the hook-key helper are recreated on every start; restoreVariableElement
        // drops them in onDestroy.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        hookKeyInstance = new FmRadioHookKey(getApplicationContext());

        // A one-shot flag: when set, this start dismisses the keyguard and the flag is cleared
        // with commit, so later starts do not repeat it. onStop clears the window flag.
        if (sharedPref.getBoolean("fromLock", false)) {
            FMLog.i(TAG, "onStart() LockScreen release");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            sharedPref.edit().putBoolean("fromLock", false).commit();
        }
    }

    /**
     * The start-time UI refresh, also used after a configuration change.
     */
    private void onStartUi() {
        updateFmRadio();
    }

    @Override
    public void onPause() {
        FMLog.i(TAG, "onPause()");
        super.onPause();
        // Tells station observers the app went to the background (arg1 1).
        Message msg = Message.obtain(null, FmRadioAppCommand.APP_FG_BG_NOTIFY.ordinal(), 1, 0); /* 1: bg */
        ((StationObservable) getApplicationContext()).notifyObservers(msg);
        // If the radio is paused by a call when leaving the screen, it is turned off.
        if (fmradio.isPause() && DeviceStatusCheckUtil.isPlusCallActive(getApplicationContext())) {
            sendOffToService();
        }
    }

    @Override
    public void onStop() {
        FMLog.i(TAG, "onStop()");
        ((StationObservable) getApplicationContext()).removeObserver(fmradioAppMessenger);
        // Removes the observers added in onStart, so results stop reaching the handlers while
        // stopped.
        fmradio.removeObserver(fmradioChipsetMessenger);
        fmaudio.removeObserver(fmaudioMessenger);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mIsUpdateFmRadioByReceiver = false;
        DeviceStatusCheckUtil.sActivityCount--;
        // Stops the command service when the radio is off and not starting; a playing radio keeps
        // it.
        unbindService();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        FMLog.i(TAG, "onDestroy()");
        // A binding that is still open is released before the receiver registered in onCreate is
        // removed.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            this.unregisterReceiver(deviceReceiver);
        }catch (IllegalArgumentException e) {
        }
        restoreVariableElement();
        // Releases the view hierarchy's resources after fields are cleared.
        MemoryUtils.releaseViews(getWindow().getDecorView());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FMLog.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The station list may have changed favorites, so the checkbox is re-read whatever the
        // result.
        favoriteBtn.setChecked(getCurrentStation().isFavorite());
    }

    /**
     * Shows a dialog fragment unless one with the same tag is attached. commitAllowingStateLoss
     * lets it be shown after state is saved, and executePendingTransactions attaches it at once,
     * so an immediate second call finds the tag and returns. IllegalStateException is ignored.
     */
    protected void showDialogWithTag(DialogFragment dialog, String tag) {
        FMLog.d(TAG, "showDialogWithTag(" + tag + ")");
        if (getFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * At most one status dialog exists: any current one is dismissed first, and nothing is shown
     * for a null dialog or a finishing or destroyed activity.
     */
    private void showStatusDialog(DialogFragment dialog) {
        dismissStatusDialog();
        if (dialog == null || isFinishing() || isDestroyed()) {
            return;
        }
        FMLog.d(TAG, "showStatusDialog()");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, STATUS_DIALOG);
        ft.commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Dismisses whatever fragment holds the status tag, allowing state loss so it works after
     * state is saved.
     */
    private void dismissStatusDialog() {
        Fragment dialog = getFragmentManager().findFragmentByTag(STATUS_DIALOG);
        if (dialog != null) {
            FMLog.d(TAG, "dismissStatusDialog()");
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * On the first favorites page the next arrow fades out; on other pages the previous arrow
     * does.
     */
    private void showArrowBtn() {

        if (favoriteAdapter.isFirstFavoriteViewPage()) {
            nextArrowBtn.startAnimation(fadeOut);
        } else {
            previousArrowBtn.startAnimation(fadeOut);
        }
    }

    /**
     * Returns true only when the device can play. A disconnected headset shows the status dialog
     * (or leaves an existing one). Other conditions (battery, call, airplane mode, Bluetooth) show
     * a toast.
     */
    private boolean showStatusDialogUnlessDeviceReady() {
        FMLog.d(TAG, "showStatusDialogUnlessDeviceReady()");
        int status = DeviceStatusCheckUtil.getDeviceStatus(this);

        if (status == DeviceStatusCheckUtil.DEVICE_READY) { // device ready
            dismissStatusDialog();
            return true;
        } else if (status == DeviceStatusCheckUtil.HEADSET_DISCONNECT) { // needs the status dialog
            // An existing headset dialog is kept rather than reshown, which avoids flicker on
            // repeated checks.
            Fragment dialog = getFragmentManager().findFragmentByTag(STATUS_DIALOG);
            if (dialog != null && dialog instanceof FmStatusAlertDialog) {
                return false;
            }
            showStatusDialog(FmStatusAlertDialog.newInstance(status));
        } else {
            showToastMessage(status);
        }
        return false;
    }

    /**
     * Any status dialog is closed first, since the toast replaces it. A status with no matching
     * case leaves text null.
     */
    private void showToastMessage(int status) {
        dismissStatusDialog();
        if (null != statusToast) {
            statusToast.cancel();
        }
        String text = null;
        switch (status) {
            case DeviceStatusCheckUtil.LOW_BATTERY:
                text = getString(R.string.sp_battery_low_NORMAL);
                break;
            case DeviceStatusCheckUtil.CALL_MODE:
                text = getString(R.string.sp_notify_call_NORMAL);
                break;
            case DeviceStatusCheckUtil.AIRPLANE_MODE:
                text = getString(R.string.sp_case_airplane_mode);
                break;
            case DeviceStatusCheckUtil.BLUETOOTH_MODE:
                text = getString(R.string.bluetooth_headset_connected_event);
                break;
        }
       // After a recreation this toast is skipped once; the flag is cleared either way, so the
       // next warning shows.
       if (!mIsActivityRecreated) {
        statusToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        statusToast.show();
        }
        mIsActivityRecreated = false;
    }

    /**
     * Keeps the volume icon in the circle layout in step with mute changes from the audio model.
     * Other audio commands are ignored.
     */
    class AudioResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (!isInitializedLayout) {
                return;
            }
            AudioCommand audioCommand = AudioCommand.getAudioCommand(msg.what);
            FMLog.d(TAG, "AudioResultHandler received " + audioCommand);

            switch (audioCommand) {
                case MUTED:
                    if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                        volumeBtn.setImageResource(R.drawable.fm_radio_vol_off);
                    }
                    break;
                case UNMUTED:
                    if (DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                        volumeBtn.setImageResource(R.drawable.fm_radio_vol_on);
                    }
                    break;
            }
        }
    }

    /**
     * Receives app-level events from the station observable: stored stations changed, a scan area
     * chosen, or a toast whose string resource id is in arg1.
     */
    class FmRadioAppObserverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            FmRadioAppCommand appCommand = FmRadioAppCommand.getFmRadioAppCommand(msg.what);
            FMLog.d(TAG, "FmRadioAppObserberHandler received " + appCommand);

            switch (appCommand) {
                case STATION_CHANGED:
                    updateStoredFrequency();
                    favoriteAdapter.updateData();
                    break;
                // The area picker's result starts the scan the same way the scan option does
                // without saved stations.
                case STATION_AREA_SET:
                    displayAutoScanDialog();
                    fmradio.setScanning();
                    sendToService(FMRadioCommand.SCAN);
                    MLTLog.sendMLTLog(getApplicationContext(), "FMRadio_Scan");
                    break;
                case TOAST_DISPLAY :
                    showToastBox(getResources().getString(msg.arg1));
                    break;
            }
        }
    }

    /**
     * Applies radio service results to the screen. Power transitions toggle the spinner and
     * intended state, tune, seek and scan results update the frequency, and RDS results refresh
     * the station text. Nothing is done before the layout is initialized.
     */
    class RadioResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            FMLog.d(TAG, "RadioResultHandler received " + Conveniences.toStringFromMessage(msg));
            if (!isInitializedLayout) {
                return;
            }
            final FMRadioCommand fmRadioCommand = FMRadioCommand.getFMRadioCommand(msg.what);
            // Every finished or failed on/resume result restores the power controls and hides the
            // switching spinner that RADIO_ON_STARTED showed.
            if (fmRadioCommand == FMRadioCommand.RADIO_ON_FINISHED
                    || fmRadioCommand == FMRadioCommand.RADIO_ON_FAIL
                    || fmRadioCommand == FMRadioCommand.RADIO_RESUME_FINISHED
                    || fmRadioCommand == FMRadioCommand.RADIO_RESUME_FAIL) {
                if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                    volumeBtn.setVisibility(View.VISIBLE);
                    mFreeformPowerButton.setVisibility(View.VISIBLE);
                } else {
                    powerBtn.setVisibility(View.VISIBLE);
                }
                mFmRadioSwitchingProgress.setVisibility(View.GONE);
            }
            switch (fmRadioCommand) {
                // While switching on, the power controls are replaced by the spinner so they
                // cannot be pressed twice.
                case RADIO_ON_STARTED:
                    if (!DeviceStatusCheckUtil.isCircleViewVisible(mContext)) {
                        volumeBtn.setVisibility(View.GONE);
                        mFreeformPowerButton.setVisibility(View.GONE);
                    } else {
                        powerBtn.setVisibility(View.GONE);
                    }
                    mFmRadioSwitchingProgress.setVisibility(View.VISIBLE);
                    setDesiredlyFmOn(true);
                    break;
                case RADIO_OFF_STARTED:
                    setDesiredlyFmOn(false);
                    break;
                // A failure resets the intended state to the real one and then falls through:
                // ON_FAIL and OFF_FAIL reach the same antenna check as ON_FINISHED, and then the
                // common refresh below.
                case RADIO_ON_FAIL:
                case RADIO_OFF_FAIL:
                    setDesiredlyFmOn(fmradio != null && fmradio.isOn());
                // With an internal antenna and no wired headset, the antenna warning is shown
                // unless it was already acknowledged; execution then falls through to the common
                // refresh.
                case RADIO_ON_FINISHED:
                    if (fmradio != null && FmRadio.isIntenna() && !fmradio.isCheckIntennaWarning()) {
                        if (!DeviceStatusCheckUtil.isWiredHeadsetOn(getApplicationContext())) {
                            showIntennaWarningDialog();
                        }
                    }
                // Common end of all power results: refresh the screen, then resync the intended
                // state with the radio, treated as off during a call.
                case RADIO_OFF_FINISHED:
                case RADIO_OFF_IGNORED:
                case RADIO_ON_IGNORED:
                case RADIO_RESUME_FINISHED:
                case RADIO_PAUSE_FINISHED:
                case RADIO_RESUME_IGNORED:
                case RADIO_PAUSE_IGNORED:
                case RADIO_PAUSE_ANNOUNCE:
                    // A resume that leaves the radio paused gets the same antenna warning check as
                    // power on.
                    if (fmRadioCommand == FMRadioCommand.RADIO_RESUME_FINISHED && (fmradio != null && !fmradio.isResumeStatus()) && fmradio.isPauseStatus()) {
                        if (FmRadio.isIntenna()) {
                            if (!fmradio.isCheckIntennaWarning()) {
                                if (!DeviceStatusCheckUtil.isWiredHeadsetOn(getApplicationContext())) {
                                    showIntennaWarningDialog();
                                }
                            }
                        }
                    }
                    updateFmRadio();
                    desiredlyFmOn = !DeviceStatusCheckUtil.isCallMode(getApplicationContext()) && (fmradio != null && fmradio.isOn());
                    break;
                // arg1 holds the tuned frequency; a non-positive value skips the display update.
                // Re-enables wheel updates after a touch tune.
                case TUNE_FINISHED:
                    if (isOn() && desiredlyFmOn) {
                        int frequency = msg.arg1;
                        if (frequency > 0) {
                            updateTunedFrequency(frequency);
                        }

                        circleWheelUiUpdateForTune = true;
                    }
                    break;
                // An ignored tune also ends the wait, so the wheel can follow later tunes.
                case TUNE_IGNORED:
                    circleWheelUiUpdateForTune = true;
                    break;
                // Shows the found station, then starts another seek from it in the same direction
                // while that seek button is still pressed. This is how holding a seek button keeps
                // seeking.
                case SEEK_FINISHED:
                    if (isOn() && desiredlyFmOn) {
                        int frequency = msg.arg1;
                        mPSInfoTextOrArea.setText(null);
                        if (frequency > 0) {
                            updateTunedFrequency(frequency);
                        }
                        if (frequencyPreviousBtn.isPressed()) {
                            sendToService(FMRadioCommand.SEEK_BACKWARD, frequency);
                            updatePsInfoAsSeeking();
                        } else if (frequencyNextBtn.isPressed()) {
                            sendToService(FMRadioCommand.SEEK_FORWARD, frequency);
                            updatePsInfoAsSeeking();
                        }
                    }
                    break;
                case SEEK_FAIL:
                    mPSInfoTextOrArea.setText(null);
                    updateTitles();
                    break;
                // Each frequency reported during a scan is shown as it is found; only the final
                // tune leaves the result.
                case SCAN_ONGOING:
                    if (isOn() && desiredlyFmOn) {
                        int frequency = msg.arg1;
                        updateTunedFrequency(frequency);
                    }
                    break;
                // RDS text is refreshed only outside calls. A new programme service name also
                // redraws favorite cells outside Korean builds.
                case RDS_PT:
                    if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                        stationInfoUpdate();
                    }
                    break;
                case RDS_RT:
                    if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                        stationInfoUpdate();
                    }
                    break;
                case RDS_PS:
                    if (!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) {
                        stationInfoUpdate();
                        if (!DeviceStatusCheckUtil.isRegionKR()) {
                            favoriteAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // The earphone result updates the speaker action's icon and title, and re-enables
                // it only while on.
                case SET_EARJACK_MODE_FINISHED:
                    if (mMenu != null) {
                        mMenu.findItem(R.id.speaker_action_btn).setIcon(R.drawable.fm_radio_actionbar_speaker2);
                        mMenu.findItem(R.id.speaker_action_btn).setTitle(getString(R.string.accessibility_playback_source_earphones));
                        if (isOn()) {
                            mMenu.findItem(R.id.speaker_action_btn).setEnabled(true);
                        }
                    }
                    break;
                // The speaker result re-enables the action without checking power.
                case SET_SPEAKER_MODE_FINISHED:
                    if (mMenu != null) {
                        mMenu.findItem(R.id.speaker_action_btn).setIcon(R.drawable.fm_radio_actionbar_speaker);
                        mMenu.findItem(R.id.speaker_action_btn).setTitle(getString(R.string.accessibility_playback_source_speaker));
                        mMenu.findItem(R.id.speaker_action_btn).setEnabled(true);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

            // Turning off, or a pause that is no longer in pause status, also re-enables wheel
            // updates in case a touch tune never got its answer.
            if (FMRadioCommand.RADIO_OFF_FINISHED == fmRadioCommand
                    || ((FMRadioCommand.RADIO_PAUSE_FINISHED == fmRadioCommand)
                    && ((fmradio != null)) && !fmradio.isPauseStatus())) {
                circleWheelUiUpdateForTune = true;
            }
        }
    }

    /**
     * Counts as on only when the radio is on, not switching and not in a call.
     */
    protected boolean isOn() {
        return (fmradio != null && fmradio.isOn() && !fmradio.isSwitching() && !DeviceStatusCheckUtil.isCallMode(getApplicationContext()));
    }

    /**
     * The current station is kept by the application, so it persists across screens.
     */
    private Station getCurrentStation() {
        return ((CurrentStationInterface) getApplicationContext()).currentStation();
    }

    /**
     * Saves the current station in the application's station store.
     */
    private void saveStation() {
        ((StationStoreInterface) getApplicationContext()).save(getCurrentStation());
    }

    /**
     * Unbinds and stops the command service, but only outside a call while the radio is neither on
     * nor switching on; otherwise nothing happens and the service keeps running.
     */
    private void unbindService() {
        FMLog.i(TAG, "unbindService()");
        //if not call mode and radio is neither on nor switching on
        if ((!DeviceStatusCheckUtil.isCallMode(getApplicationContext())) && !isOn() && !(fmradio.isRadioSwitchingOn())){
        // mBound is cleared so the next command binds afresh.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }

        Intent intent = new Intent() {
            {
                setClass(getApplicationContext(), FMRadioCommanderService.class);
                setPackage("com.lge.fmradio");
                putExtra("cause", "main_ui");
            }
        };
        // Stopping with the same explicit intent ends the service started by sendToService.
        stopService(intent);
        }
    }
}

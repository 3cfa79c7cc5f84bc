/*
 * Keeps the FM radio home-screen widgets (FmRadioWidgetProviderX1) in step with the radio. It runs
 * as a sticky service that listens for radio broadcasts, provider changes and theme changes, and
 * redraws the widgets on each of them. Every trigger funnels into updateAppWidgets, which records
 * the new WidgetStatus and re-reads the current station and favorites from the fmradio content
 * provider. It then builds RemoteViews through updateRemoteViews and updateStationNameAndDigit and
 * pushes them to AppWidgetManager. On dual-display models, instances are grouped by the display id
 * stored for each widget, so cover-screen widgets can use their own theme color. Taps are wired
 * either to broadcasts carrying a "request" extra or to the app's IntroActivity.
 */
package com.lge.fmradio.appwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.lge.config.Features2;
import com.lge.fmradio.R;
import com.lge.fmradio.abstlayer.AudioInterface;
import com.lge.fmradio.abstlayer.FmRadioCommandReceiver;
import com.lge.fmradio.audio.FmAudio;
import com.lge.fmradio.stations.abstlayer.CurrentStationInterface;
import com.lge.fmradio.util.AdaptiveTheme;
import com.lge.fmradio.util.DeviceStatusCheckUtil;
import com.lge.fmradio.util.FMLog;
import com.lge.fmradio.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

public class FmRadioWidgetUpdater extends Service {

    private static final String T = FmRadioWidgetUpdater.class.getSimpleName();

    /**
     * Column positions read from the current_status cursor (power flag, station name, frequency,
     * recording flag) and from the stations cursor (frequency, favorite flag); both groups share
     * this numbering, so a provider column order change must be mirrored here.
     */
    private static final int POWERON_INDEX = 0;
    private static final int FREQUENCY_INDEX = 1;
    private static final int CURRENT_STATION_NAME_INDEX = 1;
    private static final int CURRENT_FREQUENCY_INDEX = 2;
    private static final int RECORDING_INDEX = 4;
    private static final int FAVORITE_INDEX = 4;

    /**
     * Request codes for the widget PendingIntents. The seek, favorite, power and speaker
     * broadcasts all share one action and differ only in extras, which PendingIntent matching
     * ignores, so distinct codes are what keep FLAG_UPDATE_CURRENT from overwriting one button's
     * intent with another's.
     */
    private static final int PENDING_INTENT_ID_DEFAULT = 100;
    private static final int PENDING_INTENT_ID_FMRADIO_ENTER = 101;
    private static final int PENDING_INTENT_ID_SEEK_FORWARD = 102;
    private static final int PENDING_INTENT_ID_SEEK_BACKWARD = 103;
    private static final int PENDING_INTENT_ID_FAVORITE_UPDATE = 104;
    private static final int PENDING_INTENT_ID_SPEAKER = 120;
    private static final int PENDING_INTENT_ID_POWER = 150;

    private static final Uri currentStatus =
            Uri.parse("content://com.lge.provider.fmradio/current_status");
    private static final Uri stations =
            Uri.parse("content://com.lge.provider.fmradio/stations");

    private Context mContext;

    private boolean mIsObserverRegistered = false;
    /**
     * Last state shown on the widgets; the is... helpers below derive every on/off, recording and
     * switching decision from it.
     */
    private WidgetStatus mWidgetStatus = WidgetStatus.POWER_OFF;
    private String stationName = null;
    /**
     * Static, and overwritten by getsAdaptiveThemeColor before each use, so it only ever holds the
     * color of the pass (main or cover home) currently being rendered.
     */
    private static int sAdaptiveThemeColor = AdaptiveTheme.sAdaptiveTheme;
    /**
     * Frequency as stored by the provider, divided by 100 for display, e.g. 10170 is shown as
     * "101.7".
     */
    private int frequency;
    private boolean mIsScanning = false;
    private boolean mIsSeeking = false;
    /**
     * Frequencies flagged as favorites, rebuilt on each updateAppWidgets; the current frequency's
     * membership picks the star icon and whether a tap registers or unregisters it.
     */
    Collection<Integer> favoriteList = null;
    private FmAudio fmaudio;
	private FmRadioCommandReceiver widgetCommandReceiver = new FmRadioCommandReceiver();

    private ContentObserver mAdaptiveTextColorObserver = null;
    private ArrayList<String> areaList = null;
    private boolean mIsDualDisplayModel = Features2.multi_display().orElse(false);
    private static final String ACTION_LG_WALLPAPER_CHANGED_FOR_COVER =
            "com.lge.secondlauncher.action.COVER_WALLPAPER_CHANGED";
    /**
     * Maps each widget id to the display id read from preferences; filled by updateWidgetIdsMap
     * and used only to split widgets between default and cover home.
     */
    HashMap<Integer, Integer> widgetIdsMap = new HashMap<Integer, Integer>();
    /**
     * Scans the running services for the radio commander service by class name; onCreate uses this
     * to decide whether the provider's current status can be trusted or the widget should start as
     * POWER_OFF.
     */
    public boolean isServiceRunningCheck() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :manager.getRunningServices(Integer.MAX_VALUE)) {
                if("com.lge.fmradio.FMRadioCommanderService".equals(service.service.getClassName())) {
                return true;
                }
            }
        return false;
    }

    @Override
    public void onCreate() {
        FMLog.d(T, "onCreate()");
        // Platform (framework) theme resource id
        setTheme(34210242);
        super.onCreate();

        // mContext must be set before the observer registration, since registFmRadioDbObserver and
        // the query helpers read the resolver through it.
        mContext = this;
        if(!mIsObserverRegistered) {
            registFmRadioDbObserver();
            mIsObserverRegistered = true;
        }
        fmaudio = ((AudioInterface)getApplicationContext()).getFmAudio();

        // If no widget instance exists this asks the service to stop, but the rest of onCreate
        // still runs; the stop takes effect afterwards.
        checkRegistWidget();
        updateWidgetIdsMap(this);
        IntentFilter appwidgetFilter = new IntentFilter();
        appwidgetFilter.addAction("com.lge.fmradio.action.fmradioservice");
        appwidgetFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        appwidgetFilter.addAction(ACTION_LG_WALLPAPER_CHANGED_FOR_COVER);
        // appWidgetReceiver turns radio state broadcasts into redraws, while the command receiver
        // gets the ".on" action that the power button sends when the radio is off.
        registerReceiver(appWidgetReceiver, appwidgetFilter);
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.lge.fmradio.command.fmradioservice.on");
        registerReceiver(widgetCommandReceiver, commandFilter);
        if (isServiceRunningCheck()) {
            // areaList is still null at this point, so the Korean-region station name lookup in
            // queryCurrentStatus is skipped for this first read and only applies to later
            // refreshes.
            mWidgetStatus = queryCurrentStatus();
        } else {
            mWidgetStatus = WidgetStatus.POWER_OFF;
        }

        onRegisterReceiver();
        AdaptiveTheme.updateAdaptiveTheme(this);
        if (mIsDualDisplayModel)
            AdaptiveTheme.updateAdaptiveThemeForCoverHome(this);
        if (DeviceStatusCheckUtil.isRegionKR())
            areaList = ((CurrentStationInterface)getApplicationContext()).getAreaList();
    }

    private void onRegisterReceiver(){
        registerAdaptiveTextColorObserver(this);
    }

    /**
     * The observer's Handler is created on the thread running onCreate, so change callbacks are
     * delivered there. It redraws only when AdaptiveTheme.updateAdaptiveTheme reports true. A
     * registration failure is logged and swallowed, so service start is not aborted.
     */
    private void registerAdaptiveTextColorObserver(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        mAdaptiveTextColorObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                // onDestroy nulls mContext, so a callback arriving after teardown returns here
                // instead of redrawing.
                if (mContext == null) {
                    return;
                }
                if (AdaptiveTheme.updateAdaptiveTheme(context)) {
                    updateAppWidgets(mWidgetStatus);
                }
            }
        };
        try {
            contentResolver.registerContentObserver(Uri.withAppendedPath(AdaptiveTheme.
                    CONTENT_URI, "adaptiveTextColor"),
                    true, mAdaptiveTextColorObserver);
        } catch (Exception e) {
            FMLog.d(T, e.toString());
        }
    }

    /**
     * Looks up instances of FmRadioWidgetProviderX1 only; with zero instances the service has
     * nothing to draw and stops itself.
     */
    private void checkRegistWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(mContext,
                FmRadioWidgetProviderX1.class));
        if(widgetIds.length == 0) {
            FMLog.d(T, "checkRegistWidget() stopSelf");
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FMLog.d(T, "onStartCommand(" + intent + ")");
        if(mContext == null) {
            mContext = this;
        }
        if (intent != null && "com.lge.fmradio.appwidget.widgetProvider4x1Update".equals(intent.getAction())) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            updateFmRadioWidgetIdsFor4x1Provider(appWidgetIds);
        } else if (intent != null && "com.lge.fmradio.appwidget.widgetProvider4x1Delete".equals(intent.getAction())) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            deleteFmRadioWidgetIdsFor4x1Provider(appWidgetIds);
        }
        if(intent != null) {
            updateAppWidgets(mWidgetStatus);
        } else {
            mWidgetStatus = WidgetStatus.POWER_OFF;
            updateAppWidgets(mWidgetStatus);
        }
        return START_STICKY;
    }

    /**
     * Records the display the widgets were just placed on and rebuilds the id map; on
     * single-display models the ids need no bookkeeping, so nothing happens.
     */
    private void updateFmRadioWidgetIdsFor4x1Provider(int[] appWidgetIds){
        FMLog.d(T, "updateFmRadioWidgetIdsFor4x1Provider()");
        if (mIsDualDisplayModel) {
            int currentDisplayId = WidgetUtils.getCurrentDisplayId(mContext);
            FmRadioWidgetPrefUtil.updateFmRadioWidgetDisplayId(mContext, appWidgetIds, currentDisplayId);
            updateWidgetIdsMap(mContext);
        }
    }

    /**
     * Drops the stored display ids of removed widgets and rebuilds the map so stale ids no longer
     * land in either group.
     */
    private void deleteFmRadioWidgetIdsFor4x1Provider(int[] appWidgetIds){
        FMLog.d(T, "deleteFmRadioWidgetIdsFor4x1Provider()");
        if (mIsDualDisplayModel) {
            FmRadioWidgetPrefUtil.deleteFmRadioWidgetDisplayId(mContext, appWidgetIds);
            updateWidgetIdsMap(mContext);
        }
    }

    /**
     * Synchronized because it is reached from the broadcast receiver, both content observers,
     * onStartCommand and configuration changes, and it mutates the shared status, station and
     * favorite fields before rendering.
     */
    private synchronized void updateAppWidgets(WidgetStatus status) {
        FMLog.d(T, "updateAppWidgets(" + status + ")");

        mWidgetStatus = status;
        // The returned status is discarded here; the call is made for its side effect of
        // refreshing stationName and frequency, so the status passed in stays authoritative.
        queryCurrentStatus();
        queryFavoriteFrequency();

        AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
        // Split rendering is needed only when the cover home uses a different adaptive color than
        // the main home. Otherwise, or with an additional theme, a single RemoteViews is sent to
        // every instance through the component name.
        if (mIsDualDisplayModel && !AdaptiveTheme.isAdditionalTheme(mContext)) {
            int[] widgetIds = manager.getAppWidgetIds(new ComponentName(mContext,
                    FmRadioWidgetProviderX1.class));
            if (AdaptiveTheme.sAdaptiveThemeForCoverHome != AdaptiveTheme.sAdaptiveTheme) {
                if (widgetIds != null && widgetIdsMap != null) {
                    updateWidgetFor4x1(manager, widgetIds, widgetIdsMap);
                }
            } else {
                updateWidget(manager);
            }
        } else {
            updateWidget(manager);
        }
    }

    /**
     * Partitions widget ids by display. For example, ids {5, 7} with map {5 -> 1} give cover [5]
     * and default [7]. An id missing from the map unboxes a null, and the resulting exception is
     * caught and treated as -1, so it goes to the default home. Each non-empty group then gets its
     * own RemoteViews rendered with that home's theme color.
     */
    private void updateWidgetFor4x1(AppWidgetManager manager, int[] widgetIds,
                                    HashMap<Integer, Integer> map) {
        ArrayList<Integer> defaultHomeWidgetIds = new ArrayList<Integer>();
        ArrayList<Integer> coverHomeWidgetIds = new ArrayList<Integer>();
        for (int i = 0; i < widgetIds.length; i++) {
            int currentDisplayId = -1;
            try {
                currentDisplayId = map.get(widgetIds[i]);
            } catch (Exception e) {
                currentDisplayId = -1;
            }
            // Display id 1 is the cover display
            if (currentDisplayId == 1) {
                coverHomeWidgetIds.add(widgetIds[i]);
            } else {
                defaultHomeWidgetIds.add(widgetIds[i]);
            }
        }
        int[] dWidgetIdsArray = new int[defaultHomeWidgetIds.size()];
        for (int j = 0; j < defaultHomeWidgetIds.size(); j++) {
            dWidgetIdsArray[j] = defaultHomeWidgetIds.get(j);
        }
        int[] cWidgetIdsArray = new int[coverHomeWidgetIds.size()];
        for (int j = 0; j < coverHomeWidgetIds.size(); j++) {
            cWidgetIdsArray[j] = coverHomeWidgetIds.get(j);
        }
        if (dWidgetIdsArray.length > 0) {
            RemoteViews views = updateRemoteViews(R.layout.w_main_x1, false);
            manager.updateAppWidget(dWidgetIdsArray, views);
            FMLog.d(T, "defaultHomeWidgetIds updated :" + dWidgetIdsArray.length);
        }
        if (cWidgetIdsArray.length > 0) {
            RemoteViews views = updateRemoteViews(R.layout.w_main_x1, true);
            manager.updateAppWidget(cWidgetIdsArray, views);
            FMLog.d(T, "coverHomeWidgetIds updated :" + cWidgetIdsArray.length);
        }
    }

    /**
     * Pushes one RemoteViews to all instances of the provider, rendered with the main home's theme
     * color.
     */
    private void updateWidget(AppWidgetManager manager) {
        RemoteViews views = updateRemoteViews(R.layout.w_main_x1, false);
        ComponentName thisWidget = new ComponentName(mContext, FmRadioWidgetProviderX1.class);
        manager.updateAppWidget(thisWidget, views);
    }


    @Override
    public void onDestroy() {
        FMLog.d(T, "onDestroy()");

        // Unregisters the stations observer first, while mContext is still set, because
        // unregistFmRadioDbObserver reads the resolver through it.
        if(mIsObserverRegistered) {
            unregistFmRadioDbObserver();
            mIsObserverRegistered = false;
        }
        try {
            unregisterReceiver(appWidgetReceiver);
            unregisterReceiver(widgetCommandReceiver);
        } catch (IllegalArgumentException e) {
            // receivers were not registered
        }
        getContentResolver().unregisterContentObserver(mAdaptiveTextColorObserver);
        // Clearing mContext makes any late observer callback bail out early instead of touching a
        // destroyed service.
        mContext = null;
        super.onDestroy();
    }

    /**
     * Translates the "action" extra of radio service broadcasts into widget states. scan_start and
     * scan_finish only flip the flag without redrawing; the next redraw shows it. power_off clears
     * both scan and seek flags, and power_pause clears scanning, so a later power-on does not show
     * a stale searching title. Unknown or missing extras are ignored.
     */
    private BroadcastReceiver appWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMLog.d(T, "onReceive(" + intent + ")");
            String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                updateAppWidgets(getWidgetStatus());
            }
            else if("com.lge.fmradio.action.fmradioservice".equals(action)) {
                String requestType = intent.getStringExtra("action");
                FMLog.d(T, "appWidgetReceiver action : " + requestType);
                if (requestType != null) {
                    if (requestType.equals("power_on") ||
                            requestType.equals("station_changed") ||
                            requestType.equals("record_stop")) {
                        updateAppWidgets(WidgetStatus.POWER_ON);
                    } else if (requestType.equals("on_ongoing")) {
                        updateAppWidgets(WidgetStatus.ON_SWITCHING);
                    } else if (requestType.equals("off_ongoing")) {
                        updateAppWidgets(WidgetStatus.OFF_SWITCHING);
                    } else if (requestType.equals("power_off")) {
                        mIsSeeking = false;
                        mIsScanning = false;
                        updateAppWidgets(WidgetStatus.POWER_OFF);
                    } else if (requestType.equals("fail")) {
                        updateAppWidgets(WidgetStatus.FAIL);
                    } else if (requestType.equals("power_pause")) {
                        mIsScanning = false;
                        updateAppWidgets(WidgetStatus.POWER_PAUSE);
                    } else if (requestType.equals("record_start") ||
                            requestType.equals("record_resume")) {
                        updateAppWidgets(WidgetStatus.RECORDING);
                    } else if (requestType.equals("record_pause")) {
                        updateAppWidgets(WidgetStatus.RECORDING_PAUSE);
                    } else if (requestType.equals("scan_start")) {
                        mIsScanning = true;
                    } else if (requestType.equals("scan_finish")) {
                        mIsScanning = false;
                    }else if (requestType.equals("speaker")) {
                        // Speaker changes keep the current state and redraw only so the speaker
                        // icon and its description follow AudioManager's speakerphone flag.
                        updateAppWidgets(getWidgetStatus());
                    }else if (requestType.equals("seek_start")) {
                        mIsSeeking = true;
                         updateAppWidgets(getWidgetStatus());
                    }else if (requestType.equals("seek_finish")) {
                        mIsSeeking = false;
                         updateAppWidgets(getWidgetStatus());
                    }
                }
            } else if (ACTION_LG_WALLPAPER_CHANGED_FOR_COVER.equals(action)) {
                // The cover wallpaper change can alter the cover home's adaptive color, which
                // decides whether updateAppWidgets splits widgets by display.
                AdaptiveTheme.updateAdaptiveThemeForCoverHome(context);
                updateAppWidgets(getWidgetStatus());
            }
        }
    };

    /**
     * Any change under the stations URI (including descendants) restarts this service; the
     * resulting onStartCommand with a non-null intent redraws, and updateAppWidgets re-reads
     * favorites so the star follows edits made in the app.
     */
    private ContentObserver mFavoriteStationsObserver = new ContentObserver(new Handler() {}) {
        @Override
        public void onChange(boolean selfChange) {
            if (mContext == null) {
                return;
            }
            super.onChange(selfChange);
            selfStartService(mContext);
        }
    };

	    private void registFmRadioDbObserver() {
        FMLog.d(T, "registFmRadioObserber()");
        ContentResolver cr = mContext.getContentResolver();

        cr.registerContentObserver(stations, true, mFavoriteStationsObserver);
    }

    private void unregistFmRadioDbObserver() {
        FMLog.d(T, "unregistFmRadioObserber()");
        ContentResolver cr = mContext.getContentResolver();

        cr.unregisterContentObserver(mFavoriteStationsObserver);
    }

    /**
     * Uses an explicit intent with no action, so onStartCommand skips the provider update/delete
     * branches and just redraws with the current status.
     */
    private void selfStartService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FmRadioWidgetUpdater.class);
        context.startService(intent);
    }

    /**
     * Adds theme-dependent background, power and speaker icons on top of the text built by
     * updateStationNameAndDigit, then wires the click targets. A theme color of 0 selects the
     * adaptive black background with the "_w" icon variants; any other value selects the white
     * background and plain icons; an additional theme uses tint drawables instead.
     */
    private RemoteViews updateRemoteViews(int widgetLayoutId, boolean isCoverHome) {
        RemoteViews views = updateStationNameAndDigit(widgetLayoutId, isCoverHome);
        sAdaptiveThemeColor = getsAdaptiveThemeColor(isCoverHome);
        if(!AdaptiveTheme.isAdditionalTheme(mContext)) {
            if (sAdaptiveThemeColor == 0) {
                views.setInt(R.id.w_radio_main,"setBackgroundResource",R.drawable.widget_bg_adaptive_black);
                views.setImageViewResource(R.id.w_power, R.drawable.fm_radio_widget_power_btn_on_w);
                views.setImageViewResource(R.id.w_speaker, (fmaudio!=null && fmaudio.isSpeakerphoneOn()) ?
                        R.drawable.fm_radio_w_phone_speaker_w :
                        R.drawable.fm_radio_w_headphone_speaker_w);
            } else {
                views.setInt(R.id.w_radio_main,"setBackgroundResource",R.drawable.widget_bg_adaptive_white);
                views.setImageViewResource(R.id.w_power, R.drawable.fm_radio_widget_power_btn_on);
                views.setImageViewResource(R.id.w_speaker, (fmaudio!=null && fmaudio.isSpeakerphoneOn()) ?
                        R.drawable.fm_radio_w_phone_speaker :
                        R.drawable.fm_radio_w_headphone_speaker);
            }
        } else {
            // Platform (framework) background resource id
            views.setInt(R.id.w_radio_main,"setBackgroundResource",33687832);
            views.setImageViewResource(R.id.w_power, R.drawable.fm_radio_widget_power_btn_on_tint);
            views.setImageViewResource(R.id.w_speaker, (fmaudio != null && fmaudio.isSpeakerphoneOn()) ?
                    R.drawable.fm_radio_w_phone_speaker_tint : R.drawable.fm_radio_w_phone_speaker_off_tint);
        }

        Intent startIntent = new Intent();
        startIntent.setClassName("com.lge.fmradio", "com.lge.fmradio.IntroActivity");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both the station name and the frequency open the app's intro activity in a new task,
        // since a widget click has no activity stack of its own.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(mContext,
                PENDING_INTENT_ID_FMRADIO_ENTER, startIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_stationNameText, pendingIntentMain);
        // The spoken description uses the raw double, e.g. frequency 9810 is read as the
        // current-frequency string + "98.1" + the megahertz string.
        if(isRadioOn()) {
            views.setContentDescription(R.id.w_digit,
                 getResources().getString(R.string.accessibility_current_frequency) +
                 (frequency / 100.0) +
                 getResources().getString(R.string.accessibility_megahertz));
        }
        else {
             views.setContentDescription(R.id.w_digit,
                 getResources().getString(R.string.default_channel_frequency));
        }
        views.setOnClickPendingIntent(R.id.w_digit, pendingIntentMain);

        PendingIntent pendingIntent;
        // One Intent object is reused for every button; each getBroadcast call records the intent
        // as it is at that moment, so later putExtra calls change only the buttons built after
        // them. Order matters: the power branch may replace the action, which the speaker intent
        // below then inherits.
        Intent intent = new Intent("com.lge.fmradio.command.fmradioservice");
        intent.putExtra("cause", "fmradio_widget");

        intent.putExtra("request", "seek_forward");
        pendingIntent = PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_SEEK_FORWARD, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A null pending intent leaves the button with no click action, so seek, favorite and
        // speaker taps do nothing unless the radio is on, recording or recording-paused.
        views.setOnClickPendingIntent(R.id.w_arrow_seek_btn_next, (!isRadioOn()? null: pendingIntent));

        intent.putExtra("request", "seek_backward");
        pendingIntent = PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_SEEK_BACKWARD, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_arrow_seek_btn_pre, (!isRadioOn()? null: pendingIntent));

        // Toggles: a frequency already in favoriteList sends the unregister request and any other
        // sends register; the request strings are spelled as the command side expects them.
        String favoriteRequest = favoriteList.contains(frequency) ? "favorie_unregist" :
                                                           "favorie_regist";
        intent.putExtra("request", favoriteRequest);
        pendingIntent = PendingIntent.getBroadcast(mContext,
                        PENDING_INTENT_ID_FAVORITE_UPDATE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_favorite_btn, (!isRadioOn()? null: pendingIntent));

        // When off, the action is switched to the ".on" command, which onCreate registered
        // widgetCommandReceiver for, and the "request" extra is left over from the favorite
        // button.
        if(isRadioOn()) {
            intent.putExtra("request", "power_off");
        } else {
            intent.setAction("com.lge.fmradio.command.fmradioservice.on");
        }
        pendingIntent = PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_POWER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.w_power, pendingIntent);

        intent.putExtra("request", "speaker_on");
        views.setContentDescription(R.id.w_speaker, getResources().getString(
             (fmaudio!=null && fmaudio.isSpeakerphoneOn()) ?
            R.string.sp_speakeron_menu: R.string.sp_speakeroff_menu));
        pendingIntent = PendingIntent.getBroadcast(mContext,
             PENDING_INTENT_ID_SPEAKER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The speaker intent still carries the ".on" action when the radio is off, but the click
        // is cleared in that case, so it is only live while the radio is on.
        views.setOnClickPendingIntent(R.id.w_speaker, (!isRadioOn()? null: pendingIntent));

        return views;
    }

    /**
     * Creates the RemoteViews and fills the title and frequency. During ON_SWITCHING or
     * OFF_SWITCHING only the progress title is set and the rest of the layout keeps its defaults.
     * When on, the title prefers scanning, then seeking, then a non-empty station name, then the
     * app title. When off, placeholders are shown, the controls are dimmed and the speaker is
     * hidden.
     */
    private RemoteViews updateStationNameAndDigit(int widgetLayoutId, boolean isCoverHome) {

        RemoteViews views = new RemoteViews(mContext.getPackageName(), widgetLayoutId);
        sAdaptiveThemeColor = getsAdaptiveThemeColor(isCoverHome);
        if (isRadioSwitchingOnOff()) {
            if (isRadioSwitchingOn()) {
                views.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.turning_on_progress));
            } else {
                views.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.turning_off_progress));
            }
        } else {
        if(isRadioOn()) {
            updateWidgetAlpha(views, true, isCoverHome);
            if (isScanning()) {
                views.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.sp_audo_scanning_NORMAL));
            } else if (isSeeking()) {
                views.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.search_results_searching));
            } else {
                views.setTextViewText(R.id.w_stationNameText, (stationName != null && !"".equals(stationName))
                        ? stationName : mContext.getString(R.string.sp_app_title_NORMAL));
            }

            // Locale.ENGLISH keeps the decimal point regardless of device locale, e.g. 10170 is
            // formatted as "101.7" rather than "101,7".
            views.setTextViewText(R.id.w_frequency,
                String.format(Locale.ENGLISH, "%.1f", (frequency/100.0)));
            updateRecordingOnWidget(views);

            if (!AdaptiveTheme.isAdditionalTheme(mContext)) {
                if (sAdaptiveThemeColor == 0) {
                    views.setImageViewResource(R.id.w_mhz,R.drawable.fm_radio_favorite_mhz_x1_nor_w);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_pre,R.drawable.fm_radio_w_x2_rew_w);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_next,R.drawable.fm_radio_w_x2_ff_w);
                    views.setTextColor(R.id.w_stationNameText,getResources().getColor(R.color.widget_bg_color_wt,getTheme()));
                    views.setTextColor(R.id.w_rec_paused_text, getResources().getColor(R.color.widget_bg_color_wt,getTheme()));
                    // The star uses the "on" drawable in every theme, and only the "off" drawable
                    // varies with the theme color.
                    views.setImageViewResource(R.id.w_favorite_btn, !favoriteList.contains(frequency)?
                             R.drawable.fm_radio_widget_favorite_star_off_w : R.drawable.fm_radio_favorite_star_on);
                } else {
                    views.setImageViewResource(R.id.w_mhz,R.drawable.fm_radio_favorite_mhz_x1_nor);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_pre,R.drawable.fm_radio_w_x2_rew);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_next,R.drawable.fm_radio_w_x2_ff);
                    views.setImageViewResource(R.id.w_favorite_btn, !favoriteList.contains(frequency)?
                             R.drawable.fm_radio_widget_favorite_star_off : R.drawable.fm_radio_favorite_star_on);
                    views.setTextColor(R.id.w_stationNameText,getResources().getColor(R.color.widget_bg_color_bk,getTheme()));
                    views.setTextColor(R.id.w_rec_paused_text, getResources().getColor(R.color.widget_bg_color_bk,getTheme()));
                }
            } else {
                views.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x1_nor_tint);
                views.setImageViewResource(R.id.w_arrow_seek_btn_pre, R.drawable.fm_radio_w_x2_rew_tint);
                views.setImageViewResource(R.id.w_arrow_seek_btn_next, R.drawable.fm_radio_w_x2_ff_tint);
                views.setImageViewResource(R.id.w_favorite_btn, !favoriteList.contains(frequency)?
                        R.drawable.fm_radio_favorite_star_off_widget_tint : R.drawable.fm_radio_favorite_star_on);
                views.setTextColor(R.id.w_stationNameText, getResources().getColor(R.color.w_text_color_theme,
                        getTheme()));
                views.setTextColor(R.id.w_rec_paused_text, getResources().getColor(R.color.w_text_color_theme,
                    getTheme()));
            }
            views.setViewVisibility(R.id.w_speaker, View.VISIBLE);
            updateWidgetTextShadow(views, R.id.w_rec_paused_text, isCoverHome);
            updateWidgetAlpha(views, true, isCoverHome);
        } else {
            // Off state shows fixed strings instead of the last station, and hides the recording
            // indicators in case the widget was recording when it turned off.
            views.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.radio_off_title));
            views.setTextViewText(R.id.w_frequency, mContext.getString(R.string.default_channel_frequency));
            views.setViewVisibility(R.id.w_record, View.INVISIBLE);
            views.setViewVisibility(R.id.w_rec_paused_text, View.GONE);
            views.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.VISIBLE);
            views.setViewVisibility(R.id.w_arrow_seek_btn_next, View.VISIBLE);
            if (!AdaptiveTheme.isAdditionalTheme(mContext)) {
                if (sAdaptiveThemeColor == 0) {
                    views.setImageViewResource(R.id.w_mhz,R.drawable.fm_radio_favorite_mhz_x1_nor_w);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_pre,R.drawable.fm_radio_w_x2_rew_w);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_next,R.drawable.fm_radio_w_x2_ff_w);
                    views.setImageViewResource(R.id.w_favorite_btn, R.drawable.fm_radio_widget_favorite_star_off_w);
                    views.setTextColor(R.id.w_stationNameText, getResources().getColor(R.color.widget_bg_color_wt,getTheme()));
                } else {
                    views.setImageViewResource(R.id.w_mhz,R.drawable.fm_radio_favorite_mhz_x1_nor);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_pre,R.drawable.fm_radio_w_x2_rew);
                    views.setImageViewResource(R.id.w_arrow_seek_btn_next,R.drawable.fm_radio_w_x2_ff);
                    views.setImageViewResource(R.id.w_favorite_btn, R.drawable.fm_radio_widget_favorite_star_off);
                    views.setTextColor(R.id.w_stationNameText, getResources().getColor(R.color.widget_bg_color_bk, getTheme()));
                }
            } else {
                views.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x1_nor_tint);
                views.setImageViewResource(R.id.w_arrow_seek_btn_pre, R.drawable.fm_radio_w_x2_rew_tint);
                views.setImageViewResource(R.id.w_arrow_seek_btn_next, R.drawable.fm_radio_w_x2_ff_tint);
                views.setImageViewResource(R.id.w_favorite_btn, R.drawable.fm_radio_favorite_star_off_widget_tint);
                views.setTextColor(R.id.w_stationNameText, getResources().getColor(R.color.w_text_color_theme,
                        getTheme()));
            }
            views.setViewVisibility(R.id.w_speaker, View.INVISIBLE);
            updateWidgetAlpha(views, false, isCoverHome);
            }
        // Runs for both the on and off states but not while switching, so the title shadow is set
        // together with the text color it matches.
        updateWidgetTextShadow(views, R.id.w_stationNameText, isCoverHome);
        }
        return views;
    }

    /**
     * While recording or recording-paused the seek arrows are hidden, and exactly one of the
     * record icon or the paused text is visible. Otherwise the record icon is INVISIBLE, keeping
     * its space, while the paused text is GONE.
     */
    private void updateRecordingOnWidget(RemoteViews views) {
        if (isRecordingOnWidget() || isPauseOnWidget()) {
            if (isPauseOnWidget()) {
                views.setViewVisibility(R.id.w_record, View.GONE);
                views.setViewVisibility(R.id.w_rec_paused_text, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.w_record, View.VISIBLE);
                views.setViewVisibility(R.id.w_rec_paused_text, View.GONE);
            }
            views.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.INVISIBLE);
            views.setViewVisibility(R.id.w_arrow_seek_btn_next, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.w_record, View.INVISIBLE);
            views.setViewVisibility(R.id.w_rec_paused_text, View.GONE);
            views.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.VISIBLE);
            views.setViewVisibility(R.id.w_arrow_seek_btn_next, View.VISIBLE);

        }
    }

    private WidgetStatus getWidgetStatus(){
    	return mWidgetStatus;
    }

    /**
     * Recording and recording-paused count as on, so those states keep the controls enabled and
     * show the station.
     */
    private boolean isRadioOn() {
        return (mWidgetStatus == WidgetStatus.POWER_ON || isRecordingOnWidget() || isPauseOnWidget());
    }

    private boolean isRadioSwitchingOnOff() {
        return ((mWidgetStatus == WidgetStatus.ON_SWITCHING
                || mWidgetStatus == WidgetStatus.OFF_SWITCHING));
    }

    private boolean isRadioSwitchingOn() {
        return (mWidgetStatus == WidgetStatus.ON_SWITCHING);
    }

    private boolean isRecordingOnWidget() {
        return ( mWidgetStatus == WidgetStatus.RECORDING);
    }

    private boolean isPauseOnWidget() {
        return ( mWidgetStatus == WidgetStatus.RECORDING_PAUSE);
    }

    private boolean isScanning() {
        return mIsScanning;
    }

    private boolean isSeeking() {
        return mIsSeeking;
    }

    @SuppressWarnings("unused")
    private boolean isPlaying() {
        return (isRadioOn() && !isRecordingOnWidget() && !isPauseOnWidget());
    }

    /**
     * Reads only the first row. The default is POWER_OFF when the cursor is null or empty. A power
     * flag of 1 gives POWER_ON, and a recording flag of 1 then overrides it to RECORDING. It never
     * yields the switching, paused or fail states, which come only from broadcasts. As a side
     * effect it refreshes stationName and frequency, and in the Korean region the name is replaced
     * by a lookup for the area index saved in preferences.
     */
    private WidgetStatus queryCurrentStatus() {
        Cursor cursor = mContext.getContentResolver().query(currentStatus, null, null, null, null);
        WidgetStatus status = WidgetStatus.POWER_OFF;
        try {
            if(cursor != null && cursor.moveToFirst()) {
                if(cursor.getInt(POWERON_INDEX) == 1) {
                    status = WidgetStatus.POWER_ON;
                }

                stationName = cursor.getString(CURRENT_STATION_NAME_INDEX);
                frequency = cursor.getInt(CURRENT_FREQUENCY_INDEX);
                if (DeviceStatusCheckUtil.isRegionKR() && areaList != null) {
                    int areaindex = StorageUtil.loadPreferenceStationArea(mContext);
                    String areaName = areaList.get(areaindex);
                    stationName = ((CurrentStationInterface)getApplicationContext()).
                            getStationName(areaName, frequency);
                }
                if(cursor.getInt(RECORDING_INDEX) == 1) {
                    status = WidgetStatus.RECORDING;
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Builds a fresh list each call so removed favorites disappear. Rows are read in
     * favorite_index order, and a row counts when its favorite column equals 1. A null or empty
     * cursor leaves the list empty, so every frequency shows the off star.
     */
    private void queryFavoriteFrequency() {
        FMLog.d(T, "queryFavoriteFrequency()");

        favoriteList = null;
        favoriteList = new ArrayList<Integer>();

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(stations, null, null, null, "favorite_index asc");

            while( cursor != null && cursor.moveToNext() ) {

                int favoriteFlag = cursor.getInt(FAVORITE_INDEX);
                boolean isFavoriteFrequency = 1 == favoriteFlag;
                if (isFavoriteFrequency) {
                    FMLog.d(T, "queryFavoriteFrequency() :" + cursor.getInt(FREQUENCY_INDEX));
                    favoriteList.add(cursor.getInt(FREQUENCY_INDEX));
                }
            }
        } finally {
            if( cursor != null && !cursor.isClosed() ) {
                cursor.close();
            }
        }
    }

    /**
     * Off: removes the ripple backgrounds (resource 0) and draws the icons at alpha 128 of 255,
     * about half opacity. On: restores the ripples and full alpha, except that the seek arrows
     * stay at 128 while scanning. The frequency text color follows the same on/off split per
     * theme.
     */
    private void updateWidgetAlpha(RemoteViews views, boolean on, boolean isCoverHome) {
        sAdaptiveThemeColor = getsAdaptiveThemeColor(isCoverHome);
        if (!on) {
            views.setInt(R.id.w_arrow_seek_btn_pre, "setBackgroundResource", 0);
            views.setInt(R.id.w_arrow_seek_btn_next, "setBackgroundResource", 0);
            views.setInt(R.id.w_favorite_btn, "setBackgroundResource", 0);
            views.setInt(R.id.w_mhz, "setImageAlpha", 128);
            views.setInt(R.id.w_arrow_seek_btn_pre, "setImageAlpha", 128);
            views.setInt(R.id.w_arrow_seek_btn_next, "setImageAlpha", 128);
            views.setInt(R.id.w_favorite_btn, "setImageAlpha", 128);
            if (!AdaptiveTheme.isAdditionalTheme(mContext)) {
                if (sAdaptiveThemeColor == 0) {
                    views.setTextColor(R.id.w_frequency,
                            mContext.getResources().getColor(R.color.widget_frequency_off_color_default_theme,
                            getTheme()));
                } else {
                    views.setTextColor(R.id.w_frequency,
                        mContext.getResources().getColor(R.color.widget_frequency_off_color_theme_default_black,
                        getTheme()));
                }
            } else {
                views.setTextColor(R.id.w_frequency, mContext.getResources().getColor(R.color.widget_frequency_off_color_theme,
                    getTheme()));
            }
        } else {
            views.setInt(R.id.w_arrow_seek_btn_pre, "setBackgroundResource", R.drawable.w_button_ripple);
            views.setInt(R.id.w_arrow_seek_btn_next, "setBackgroundResource", R.drawable.w_button_ripple);
            views.setInt(R.id.w_favorite_btn, "setBackgroundResource", R.drawable.w_button_ripple);
            views.setInt(R.id.w_mhz, "setImageAlpha", 255);
            views.setInt(R.id.w_favorite_btn, "setImageAlpha", 255);
            if (isScanning()) {
                views.setInt(R.id.w_arrow_seek_btn_pre, "setImageAlpha", 128);
                views.setInt(R.id.w_arrow_seek_btn_next, "setImageAlpha", 128);
            } else {
                views.setInt(R.id.w_arrow_seek_btn_pre, "setImageAlpha", 255);
                views.setInt(R.id.w_arrow_seek_btn_next, "setImageAlpha", 255);
            }
            if (!AdaptiveTheme.isAdditionalTheme(mContext)) {
                if (sAdaptiveThemeColor == 0) {
                    views.setTextColor(R.id.w_frequency, mContext.getResources().getColor(R.color.widget_bg_color_wt,
                            getTheme()));
                } else {
                    views.setTextColor(R.id.w_frequency, mContext.getResources().getColor(R.color.widget_bg_color_bk,
                            getTheme()));
                }
            } else {
                views.setTextColor(R.id.w_frequency, mContext.getResources().getColor(R.color.w_text_color_theme,
                        getTheme()));
            }
        }
        updateTextShadow(views, R.id.w_frequency, isCoverHome);
    }

    /**
     * RemoteViews invokes these methods by name on the target view, so the frequency view's class
     * must provide setTextShadow, setTextShadowSwitchOff and clearTextShadow taking an int.
     * Additional themes return early and keep the layout's own shadow.
     */
    private void updateTextShadow(RemoteViews views, int id, boolean isCoverHome) {
        if (AdaptiveTheme.isAdditionalTheme(mContext)) {
            return;
        }
        sAdaptiveThemeColor = getsAdaptiveThemeColor(isCoverHome);
        if (isRadioOn()) {
            if (sAdaptiveThemeColor == 0) {
                views.setInt(id, "setTextShadow", mContext.getResources().getColor(R.color.widget_shadow_color));
            } else {
                views.setInt(id, "clearTextShadow", 0);
            }
        } else {
            if (sAdaptiveThemeColor == 0) {
                views.setInt(id, "setTextShadowSwitchOff", mContext.getResources().getColor(R.color.widget_shadow_off_color));
            } else {
                views.setInt(id, "clearTextShadow", 0);
            }
        }
    }

    /**
     * Same on/off and theme color split as updateTextShadow but through the widget-specific shadow
     * methods, applied to the title and paused-recording texts.
     */
    private void updateWidgetTextShadow(RemoteViews views, int id, boolean isCoverHome) {
        if (AdaptiveTheme.isAdditionalTheme(mContext)) {
            return;
        }
        sAdaptiveThemeColor = getsAdaptiveThemeColor(isCoverHome);
        if (isRadioOn()) {
            if (sAdaptiveThemeColor == 0) {
                views.setInt(id, "setWidgetTextShadow", mContext.getResources().getColor(R.color.widget_shadow_color));
            } else {
                views.setInt(id, "clearWidgetTextShadow", 0);
            }
        } else {
            if (sAdaptiveThemeColor == 0) {
                views.setInt(id, "setWidgetTextShadowSwitchOff", mContext.getResources().getColor(R.color.widget_shadow_off_color));
            } else {
                views.setInt(id, "clearWidgetTextShadow", 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       // Redraws so strings and colors are reloaded from resources for the new configuration; the
       // broadcast receiver's configuration branch does the same.
       updateAppWidgets(getWidgetStatus());
    }

    /**
     * Selects the cover-home or main-home adaptive value and stores it in the shared static field.
     * Each renderer calls this first because updateWidgetFor4x1 renders main and cover passes back
     * to back, and a stale value from the other pass would pick the wrong icons.
     */
    private int getsAdaptiveThemeColor(boolean isCoverHome) {
        if (isCoverHome) {
            sAdaptiveThemeColor = AdaptiveTheme.sAdaptiveThemeForCoverHome;
        } else {
            sAdaptiveThemeColor = AdaptiveTheme.sAdaptiveTheme;
        }
        return sAdaptiveThemeColor;
    }

    /**
     * Cleared first so ids of deleted widgets do not linger. Each current provider instance is
     * then mapped to the display id saved in preferences. With no instances the map stays empty,
     * and updateWidgetFor4x1 sends every id to the default home.
     */
    private void updateWidgetIdsMap(Context context) {
        widgetIdsMap.clear();
        FMLog.d(T, "updateWidgetIdsMap()");
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context,
                FmRadioWidgetProviderX1.class));
        if (widgetIds != null && widgetIds.length > 0) {
            for (int i = 0; i < widgetIds.length; i++) {
                int displayId = FmRadioWidgetPrefUtil.getFmRadioWidgetDisplayId(context, widgetIds[i]);
                widgetIdsMap.put(widgetIds[i], displayId);
            }
        } else {
            return;
        }
    }
}

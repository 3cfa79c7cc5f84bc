/*
 * Keeps the FM radio home-screen widgets, in a small and a large layout, in step with the radio's
 * state. The radio's broadcasts, paging taps on the widget and changes to the stations table feed
 * into updateAppWidgets. That method stores the status, rereads the current station and the
 * favorites list from the radio's content provider, and rebuilds both layouts from mWidgetStatus,
 * frequency, stationName, favoriteList and the favorite page offset. The large layout adds a paged
 * strip of favorite frequencies. onCreate must run first, because it sets mContext and the
 * favorite view ids that later redraws read.
 */
package com.lge.appwidget;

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
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lge.fmradio.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A started, non-bindable service. It stays alive to listen for broadcasts and table changes, and
 * rebuilds both widget sizes on each event.
 */
public class FmRadioWidgetUpdater extends Service {
    // constants
    private static final String T = FmRadioWidgetUpdater.class.getSimpleName();

    /**
     * Broadcast action sent by the favorite strip's own left and right arrows, with request "pre"
     * or "next"; the receiver below turns it into a page change.
     */
    private static final String ACTION_FM_WIDGET = "com.lge.appwidget.fmradio.action";

    // Constant for DB
    private static final Uri currentStatus = Uri.parse("content://com.lge.provider.fmradio/current_status");
    /**
     * Table of saved stations; it is queried for favorites and also watched, with descendants, so
     * that any change there triggers a redraw.
     */
    private static final Uri stations = Uri.parse("content://com.lge.provider.fmradio/stations");

    /**
     * Column of the frequency in a stations row.
     */
    private static final int FREQUENCY_INDEX = 1;

    /**
     * Column positions in the first row of current_status: a power flag at 0, the station name at
     * 1, the frequency at 2 and a recording flag at 4.
     */
    private static final int POWERON_INDEX = 0;
    private static final int CURRENT_STATION_NAME_INDEX = 1;
    private static final int CURRENT_FREQUENCY_INDEX = 2;
    private static final int RECORDING_INDEX = 4;
    /**
     * Column of the favorite flag in a stations row. It shares the value 4 with RECORDING_INDEX,
     * but the two are read from different tables.
     */
    private static final int FAVORITE_INDEX = 4;
    /**
     * Request codes for the PendingIntents. They keep each button's intent separate, so that
     * FLAG_UPDATE_CURRENT replaces only that button's extras.
     */
    private static final int PENDING_INTENT_ID_DEFAULT = 100;
    private static final int PENDING_INTENT_ID_FMRADIO_ENTER = 101;
    private static final int PENDING_INTENT_ID_SEEK_FORWARD = 102;
    private static final int PENDING_INTENT_ID_SEEK_BACKWARD = 103;
    private static final int PENDING_INTENT_ID_FAVORITE_UPDATE = 104;
    /**
     * Base request code for favorite tune buttons; each favorite's list position is added to it,
     * so position 3 gets 108.
     */
    private static final int PENDING_INTENT_ID_TUNE = 105;
    private static final int PENDING_INTENT_ID_POWER = 150;
    /**
     * Indexes into digitID_x1 and digitID_x2: entries 0 to 9 are the digits themselves, then come
     * the off-mode zero, the dot images and the three star states, in this order.
     */
    private static final int DEFAULT_LAYOUT_IMAGE_ID = 0;
    private static final int DIGIT_OFF_IMAGE_ID = 10;
    /**
     * Index of the dot image in the four favorite digit arrays, whose entries 0 to 9 are digits
     * and 10 is the dot.
     */
    private static final int DOT_ON_FAVORITE_LIST_ID = 10;
    private static final int DOT_ON_IMAGE_ID = 11;
    private static final int DOT_OFF_IMAGE_ID = 12;
    private static final int FAVORITE_ON_IMAGE_ID = 13;
    private static final int FAVORITE_OFF_IMAGE_ID = 14;
    private static final int FAVORITE_OFFMODE_IMAGE_ID = 15;
    /**
     * Number of favorite slots per page, set by initFavoriteArea to the size of
     * R.array.w_favorite_list minus its two arrow entries; for example, 6 ids give 4 slots. It is
     * static but is rewritten on create and on every configuration change.
     */
    private static int MAX_FAVORITE_LIST_INDEX = 0;
    /**
     * Upper bound for the first favorite shown on a page: isIncreaseFavoriteIndex refuses a next
     * page that would start past 12.
     */
    private static int MAX_FAVORITE = 12;

    // member variables
    private Context mContext;
    /**
     * Guards against registering or unregistering the stations observer twice.
     */
    private boolean mIsObserverRegistered = false;
    /**
     * Status the widgets are drawn from; it is overwritten by every updateAppWidgets call.
     */
    private WidgetStatus mWidgetStatus = WidgetStatus.POWER_OFF;
    /**
     * Set only by queryCurrentStatus; an empty string is drawn as the app title instead.
     */
    private String stationName = null;
    /**
     * Frequency in hundredths of a megahertz, so 10170 means 101.7 MHz; it is set only by
     * queryCurrentStatus.
     */
    private int frequency; //frequency
    /**
     * Set and cleared only by the radio's scan_start and scan_finish broadcasts; it affects
     * drawing only at the next update.
     */
    private boolean mIsScanning = false;
    /**
     * Position in favoriteList of the first favorite on the visible page. It is always moved by
     * whole pages, so it stays a multiple of MAX_FAVORITE_LIST_INDEX.
     */
    private int favoriteIndex = 0;
    /**
     * Favorite frequencies in favorite_index order. queryFavoriteFrequency rebuilds it, and it
     * must have run before any RemoteViews are built, which read it.
     */
    Collection<Integer> favoriteList = null;
    /**
     * View ids of the large layout's favorite slots, followed by two arrow views at positions
     * MAX_FAVORITE_LIST_INDEX and MAX_FAVORITE_LIST_INDEX + 1.
     */
    ArrayList<Integer> favorite_area = null;

    // number image for x1 size
    private int[] digitID_x1 = { R.drawable.fm_radio_w_number_x1_00, R.drawable.fm_radio_w_number_x1_01,
            R.drawable.fm_radio_w_number_x1_02, R.drawable.fm_radio_w_number_x1_03, R.drawable.fm_radio_w_number_x1_04,
            R.drawable.fm_radio_w_number_x1_05, R.drawable.fm_radio_w_number_x1_06, R.drawable.fm_radio_w_number_x1_07,
            R.drawable.fm_radio_w_number_x1_08, R.drawable.fm_radio_w_number_x1_09,

            R.drawable.fm_radio_w_number_offmode_x1_00, R.drawable.fm_radio_w_number_x1_dot,
            R.drawable.fm_radio_w_number_offmode_x1_dot, R.drawable.fm_radio_favorite_star_x1_on,
            R.drawable.fm_radio_favorite_star_x1_off, R.drawable.fm_radio_favorite_star_x1_offmode, };
    // number image for x2 size
    private int[] digitID_x2 = { R.drawable.fm_radio_w_number_x2_00, R.drawable.fm_radio_w_number_x2_01,
            R.drawable.fm_radio_w_number_x2_02, R.drawable.fm_radio_w_number_x2_03, R.drawable.fm_radio_w_number_x2_04,
            R.drawable.fm_radio_w_number_x2_05, R.drawable.fm_radio_w_number_x2_06, R.drawable.fm_radio_w_number_x2_07,
            R.drawable.fm_radio_w_number_x2_08, R.drawable.fm_radio_w_number_x2_09,

            R.drawable.fm_radio_w_number_offmode_x2_00, R.drawable.fm_radio_w_number_x2_dot,
            R.drawable.fm_radio_w_number_offmode_x2_dot, R.drawable.fm_radio_favorite_star_x2_on,
            R.drawable.fm_radio_favorite_star_x2_off, R.drawable.fm_radio_favorite_star_x2_offmode, };

    // number image for favorite area of widget
    private int[] favorite_nor_digitID = { R.drawable.fm_radio_channel_num_nor_00,
            R.drawable.fm_radio_channel_num_nor_01, R.drawable.fm_radio_channel_num_nor_02,
            R.drawable.fm_radio_channel_num_nor_03, R.drawable.fm_radio_channel_num_nor_04,
            R.drawable.fm_radio_channel_num_nor_05, R.drawable.fm_radio_channel_num_nor_06,
            R.drawable.fm_radio_channel_num_nor_07, R.drawable.fm_radio_channel_num_nor_08,
            R.drawable.fm_radio_channel_num_nor_09, R.drawable.fm_radio_channel_num_nor_dot, };

    /**
     * Dimmed digits, used when the radio is off or recording.
     */
    private int[] favorite_nor_dim_digitID = { R.drawable.fm_radio_channel_num_nor_dimmed_00,
            R.drawable.fm_radio_channel_num_nor_dimmed_01, R.drawable.fm_radio_channel_num_nor_dimmed_02,
            R.drawable.fm_radio_channel_num_nor_dimmed_03, R.drawable.fm_radio_channel_num_nor_dimmed_04,
            R.drawable.fm_radio_channel_num_nor_dimmed_05, R.drawable.fm_radio_channel_num_nor_dimmed_06,
            R.drawable.fm_radio_channel_num_nor_dimmed_07, R.drawable.fm_radio_channel_num_nor_dimmed_08,
            R.drawable.fm_radio_channel_num_nor_dimmed_09, R.drawable.fm_radio_channel_num_nor_dimmed_dot, };

    /**
     * Digits for the favorite that equals the current frequency.
     */
    private int[] favorite_sel_digitID = { R.drawable.fm_radio_channel_num_selected_00,
            R.drawable.fm_radio_channel_num_selected_01, R.drawable.fm_radio_channel_num_selected_02,
            R.drawable.fm_radio_channel_num_selected_03, R.drawable.fm_radio_channel_num_selected_04,
            R.drawable.fm_radio_channel_num_selected_05, R.drawable.fm_radio_channel_num_selected_06,
            R.drawable.fm_radio_channel_num_selected_07, R.drawable.fm_radio_channel_num_selected_08,
            R.drawable.fm_radio_channel_num_selected_09, R.drawable.fm_radio_channel_num_selected_dot, };

    /**
     * Digits for the current favorite while recording or paused in recording.
     */
    private int[] favorite_sel_dim_digitID = { R.drawable.fm_radio_channel_num_selected_dimmed_00,
            R.drawable.fm_radio_channel_num_selected_dimmed_01, R.drawable.fm_radio_channel_num_selected_dimmed_02,
            R.drawable.fm_radio_channel_num_selected_dimmed_03, R.drawable.fm_radio_channel_num_selected_dimmed_04,
            R.drawable.fm_radio_channel_num_selected_dimmed_05, R.drawable.fm_radio_channel_num_selected_dimmed_06,
            R.drawable.fm_radio_channel_num_selected_dimmed_07, R.drawable.fm_radio_channel_num_selected_dimmed_08,
            R.drawable.fm_radio_channel_num_selected_dimmed_09, R.drawable.fm_radio_channel_num_selected_dimmed_dot };

    /**
     * Registered in onCreate and unregistered in onDestroy. It turns each incoming action into a
     * page change, a layout reload or a new status followed by a full redraw.
     */
    private BroadcastReceiver appWidgetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent _intent) {
            Log.d(T, "onReceive(" + _intent + ")");
            final String action = _intent.getAction();
            if (ACTION_FM_WIDGET.equals(action)) {
                // Only the strings "pre" and "next" are handled; any other value, or a missing
                // extra, is ignored.
                String request = _intent.getStringExtra("request");
                Log.d(T, "appWidgetReceiver request : " + request);
                if ("pre".equals(request)) {
                    updateFavoriteViews(false);
                } else if ("next".equals(request)) {
                    updateFavoriteViews(true);
                }

            } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // The favorite view ids are read again before redrawing, because the resolved
                // array may change with the new configuration.
                initFavoriteArea();
                updateAppWidgets(getWidgetStatus());
            } else if ("com.lge.fmradio.action.fmradioservice".equals(action)) {
                String request = _intent.getStringExtra("action");
                Log.d(T, "appWidgetReceiver action : " + request);
                // A broadcast without the "action" extra changes nothing.
                if (request != null) {
                    // Any of these three events means the radio is playing, so a stopped recording
                    // returns the widget to POWER_ON.
                    if (request.equals("power_on") || request.equals("station_changed")
                            || request.equals("record_stop")) {
                        updateAppWidgets(WidgetStatus.POWER_ON);
                    } else if (request.equals("power_off")) {
                        updateAppWidgets(WidgetStatus.POWER_OFF);
                    } else if (request.equals("power_pause")) {
                        updateAppWidgets(WidgetStatus.POWER_PAUSE);
                    } else if (request.equals("record_start") || request.equals("record_resume")) {
                        updateAppWidgets(WidgetStatus.RECORDING);
                    } else if (request.equals("record_pause")) {
                        updateAppWidgets(WidgetStatus.RECORDING_PAUSE);
                    } else if (request.equals("scan_start")) {
                        // Scan start and finish only set the flag and do not redraw; the scanning
                        // text appears with the next update.
                        mIsScanning = true;
                    } else if (request.equals("scan_finish")) {
                        mIsScanning = false;
                    }
                }
            }
        }
    };

    /**
     * Fires on any change under the stations URI and restarts this service. The restart goes
     * through onStartCommand, which redraws with the current status and a freshly read favorites
     * list.
     */
    private ContentObserver mFavoriteStationsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // mContext is null once onDestroy has run, so a late change notice does not start the
            // service again.
            if (mContext != null) {
                super.onChange(selfChange);
                selfStartService(mContext);
            }
        }
    };

    /**
     * Moves the favorite page one step and then redraws with the unchanged status.
     */
    private void updateFavoriteViews(boolean isUp) {
        updateFavorite5X2View(isUp);
        updateAppWidgets(getWidgetStatus());
    }

    private void updateFavorite5X2View(boolean isUp) {
        if (isUp) {
            // The page moves only when the next page would start at a real favorite. For example,
            // with 4 slots and 6 favorites, index 0 moves to 4, but index 4 stays, because 8 is
            // not below 6.
            favoriteIndex = isIncreaseFavoriteIndex() ? favoriteIndex + MAX_FAVORITE_LIST_INDEX : favoriteIndex;
        } else {
            // Going back never drops below 0: index 4 with 4 slots becomes 0, while index 0 stays
            // 0.
            favoriteIndex = favoriteIndex >= MAX_FAVORITE_LIST_INDEX ? favoriteIndex - MAX_FAVORITE_LIST_INDEX
                    : favoriteIndex;
        }
    }

    /**
     * True when a page starting one page-size further on is allowed: it must start at or before
     * MAX_FAVORITE and at a position that favoriteList has.
     */
    private boolean isIncreaseFavoriteIndex() {
        int increaseIndex = favoriteIndex + MAX_FAVORITE_LIST_INDEX;
        // With 4 slots and 20 favorites, index 8 gives 12, which passes, so a page at 12 exists;
        // from 12 the next start, 16, exceeds MAX_FAVORITE.
        return (increaseIndex <= MAX_FAVORITE && increaseIndex < favoriteList.size() + MAX_FAVORITE_LIST_INDEX
                && increaseIndex < favoriteList.size());
    }

    /**
     * Reports whether the radio's commander service is among the running services, by comparing
     * class names.
     */
    public boolean isServiceRunningCheck() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.lge.fmradio.FMRadioCommanderService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        Log.d(T, "onCreate()");
        super.onCreate();
        // mContext must be set before the observer registration and initFavoriteArea, because both
        // read it.
        mContext = this;
        // Registers the stations observer once per service instance.
        if (mIsObserverRegistered == false) {
            registFmRadioDbObserver();
            mIsObserverRegistered = true;
        }
        // If neither widget size has any placed instance, the service asks to stop. The rest of
        // onCreate still runs, and onDestroy undoes the registrations.
        checkRegistWidget();
        IntentFilter appWidgetIntentFilter = new IntentFilter();
        appWidgetIntentFilter.addAction(ACTION_FM_WIDGET);
        appWidgetIntentFilter.addAction("com.lge.fmradio.action.fmradioservice");
        appWidgetIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // The receiver is registered before the first redraw, so that power and paging broadcasts
        // are not missed once the widgets show buttons.
        registerReceiver(appWidgetReceiver, appWidgetIntentFilter);
        // Reads the favorite view ids and derives the page size; this must come before any
        // RemoteViews for the large layout are built.
        initFavoriteArea();
        // The status is read from the provider only while the radio's service runs; otherwise the
        // widgets start in the off state.
        if (isServiceRunningCheck()) {
            mWidgetStatus = queryCurrentStatus();
        } else {
            mWidgetStatus = WidgetStatus.POWER_OFF;
        }
    }

    /**
     * Resolves each name in R.array.w_favorite_list to a view id in this package. It then sets the
     * page size from the count of those ids and realigns favoriteIndex to a page start.
     */
    private void initFavoriteArea() {
        Log.d(T, "initFavorieArea()");
        String[] resourceNames = getResources().getStringArray(R.array.w_favorite_list);
        favorite_area = null;
        favorite_area = new ArrayList<Integer>();
        for (int i = 0; i < resourceNames.length; i++) {
            favorite_area.add(mContext.getResources().getIdentifier(resourceNames[i], "id", mContext.getPackageName()));
        }
        // The last two ids are the left and right arrows and are not favorite slots.
        MAX_FAVORITE_LIST_INDEX = favorite_area.size() - 2;
        // Rounds the index down to a whole page, so index 5 with 4 slots becomes 4; this keeps
        // paging valid when the slot count changes.
        favoriteIndex = (favoriteIndex / MAX_FAVORITE_LIST_INDEX) * MAX_FAVORITE_LIST_INDEX;
    }

    /**
     * Counts the placed widgets of both provider classes and stops the service when there are
     * none.
     */
    private void checkRegistWidget() {
        AppWidgetManager appwidgetManager = AppWidgetManager.getInstance(mContext);
        int[] widgetX1 = appwidgetManager.getAppWidgetIds(new ComponentName(mContext,
                "com.lge.appwidget.FmRadioWidgetProviderX1"));
        int[] widgetX2 = appwidgetManager.getAppWidgetIds(new ComponentName(mContext,
                "com.lge.appwidget.FmRadioWidgetProviderX2"));
        if (widgetX1.length == 0 && widgetX2.length == 0) {
            Log.d(T, "checkRegistWidget() stopSelf");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(T, "onStartCommand(" + intent + ")");

        // A start can arrive before onCreate has set mContext, or after onDestroy cleared it on an
        // old instance, so mContext is set again here.
        if (mContext == null) {
            mContext = this;
        }
        // A normal start, whether from a provider or from selfStartService, redraws with the
        // status already held.
        if (intent != null) {
            updateAppWidgets(mWidgetStatus);
        }
        else {
            // A null intent marks a sticky restart after the process was killed; the radio state
            // is then unknown, so the widgets are drawn as off.
            mWidgetStatus = WidgetStatus.POWER_OFF;
            updateAppWidgets(mWidgetStatus);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is what
        // produces the null-intent case above.
        return START_STICKY;
    }

    /**
     * Synchronized so that whole rebuilds do not interleave when the receiver and the observer
     * trigger updates close together.
     */
    private synchronized void updateAppWidgets(WidgetStatus widgetStatus) {
        Log.d(T, "updateAppWidgets(" + widgetStatus + ")");
        mWidgetStatus = widgetStatus;
        // The returned status is discarded here; the call is made to refresh stationName and
        // frequency, while the status comes from the parameter.
        queryCurrentStatus();
        // Must run before the layouts are built, because the favorite button, the tune buttons and
        // the paging arrows all read favoriteList.
        queryFavoriteFrequency();
        AppWidgetManager appwidgetManager = AppWidgetManager.getInstance(mContext);
        // Updates every instance of the small provider at once with the same RemoteViews.
        appwidgetManager.updateAppWidget(new ComponentName(mContext, "com.lge.appwidget.FmRadioWidgetProviderX1"),
                updateRemoteViews(R.layout.w_main_x1, digitID_x1));
        // The large layout reuses updateRemoteViews for its main area and adds the favorite strip
        // on top.
        appwidgetManager
                .updateAppWidget(new ComponentName(mContext, "com.lge.appwidget.FmRadioWidgetProviderX2"),
                        updateRemoteViews_x2());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service reachable only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(T, "onDestroy()");
        // Unregisters through mContext, so this must happen before mContext is cleared below.
        if (mIsObserverRegistered) {
            unregistFmRadioDbObserver();
            mIsObserverRegistered = false;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            unregisterReceiver(appWidgetReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
        // Clearing mContext stops the observer from restarting the service after destruction.
        mContext = null;
        super.onDestroy();
    }

    private void registFmRadioDbObserver() {
        Log.d(T, "registFmRadioObserber()");
        ContentResolver cr = mContext.getContentResolver();
        // With notifyForDescendants set to true, changes to single station rows also trigger the
        // observer.
        cr.registerContentObserver(stations, true, mFavoriteStationsObserver);
    }

    private void unregistFmRadioDbObserver() {
        Log.d(T, "unregistFmRadioObserber()");
        ContentResolver cr = mContext.getContentResolver();
        cr.unregisterContentObserver(mFavoriteStationsObserver);
    }

    /**
     * Sends an explicit start to this class. This runs onStartCommand with a non-null intent, and
     * therefore a redraw with the current status.
     */
    private void selfStartService(Context context) {
        Intent service = new Intent();
        service.setClass(context, FmRadioWidgetUpdater.class);
        context.startService(service);
    }

    /** Update main area, favorite area both x1 and x2. */
    private RemoteViews updateRemoteViews(int id, int[] digitID) {
        // Starts from the station name, digits, record mark and star drawn for the current status,
        // then attaches the buttons.
        RemoteViews r = updateStationNameAndDigit(id, digitID);

        // PendingIntent for Launching FM Radio Application
        Intent command = new Intent();
        // Tapping the station name or the frequency digits opens the radio app's intro screen.
        command.setClassName("com.lge.fmradio", "com.lge.fmradio.IntroActivity");
        command.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, PENDING_INTENT_ID_FMRADIO_ENTER,
                 command, PendingIntent.FLAG_UPDATE_CURRENT);
        r.setOnClickPendingIntent(R.id.w_stationNameText, pendingIntent);
        // The spoken description gives the frequency in megahertz; for example, 9810 is read as
        // 98.1.
        r.setContentDescription(R.id.w_digit, getResources().getString(R.string.accessibility_current_frequency)
                + (frequency / 100.0) + getResources().getString(R.string.accessibility_megahertz));
        r.setOnClickPendingIntent(R.id.w_digit, pendingIntent);

        // PendingIntent for seek forward and backward button
        Intent serviceCommand = new Intent("com.lge.fmradio.command.fmradioservice");
        serviceCommand.putExtra("cause", "fmradio_widget");

        // serviceCommand is reused for each button. Each PendingIntent is made from the intent as it
        // stands at that moment, and the distinct request codes keep the intents from replacing
        // one another.
        serviceCommand.putExtra("request", "seek_forward");
        PendingIntent seekForwardPendingIntent = PendingIntent.getBroadcast(mContext, PENDING_INTENT_ID_SEEK_FORWARD,
                serviceCommand, PendingIntent.FLAG_UPDATE_CURRENT);
        // With the radio off, the seek buttons get no click action at all.
        r.setOnClickPendingIntent(R.id.w_arrow_seek_btn_next, !isRadioOn() ? null : seekForwardPendingIntent);

        serviceCommand.putExtra("request", "seek_backward");
        PendingIntent prePendingIntent = PendingIntent.getBroadcast(mContext, PENDING_INTENT_ID_SEEK_BACKWARD,
                serviceCommand, PendingIntent.FLAG_UPDATE_CURRENT);
        r.setOnClickPendingIntent(R.id.w_arrow_seek_btn_pre, !isRadioOn() ? null : prePendingIntent);

        // The star button toggles: it asks to unregister when the current frequency is already a
        // favorite, and to register when it is not.
        serviceCommand.putExtra("request", (favoriteList.contains(frequency)) ? "favorie_unregist" : "favorie_regist");
        PendingIntent favoriteUpdatePendingIntent = PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_FAVORITE_UPDATE, serviceCommand, PendingIntent.FLAG_UPDATE_CURRENT);
        r.setOnClickPendingIntent(R.id.w_favorite_btn, !isRadioOn() ? null : favoriteUpdatePendingIntent);

        // power on/off intent
        if (isRadioOn()) {
            // While the radio is on, the power button sends power_off through the same command
            // action.
            serviceCommand.putExtra("request", "power_off");
        }else{
            // While the radio is off, only the action changes to the power-on command; the extras
            // set above stay on the intent.
            serviceCommand.setAction("com.lge.fmradio.command.fmradioservice.on");
        }
        // The power image follows isRadioOn, so POWER_PAUSE is drawn as off.
        r.setImageViewResource(R.id.w_power, isRadioOn() ? R.drawable.w_power_on : R.drawable.w_power_off);
        PendingIntent notificationPowerIntent = PendingIntent.getBroadcast(mContext,
                PENDING_INTENT_ID_POWER, serviceCommand,
                PendingIntent.FLAG_UPDATE_CURRENT);
        r.setOnClickPendingIntent(R.id.w_power, notificationPowerIntent);

        return r;
    }

    /** Update station name and digit of main area both x1 and x2. */
    private RemoteViews updateStationNameAndDigit(int id, int[] digitID) {
        // Builds a fresh RemoteViews from the given layout; the id also selects the MHz image for
        // the small or large size.
        RemoteViews r = new RemoteViews(mContext.getPackageName(), id);

        // POWER_ON, RECORDING and RECORDING_PAUSE draw the live frequency; POWER_OFF and
        // POWER_PAUSE draw the off-mode digits.
        if (isRadioOn()) {
            // station name
            if (isScanning()) {
                r.setTextViewText(R.id.w_stationNameText, mContext.getString(R.string.sp_audo_scanning_NORMAL));
            } else {
                // While scanning, the scanning text replaces the station name, and an empty name
                // shows the app title.
                r.setTextViewText(R.id.w_stationNameText, "".equals(stationName) ? mContext
                        .getString(R.string.sp_app_title_NORMAL) : stationName);
            }
            // digit
            r.setImageViewResource(R.id.w_digit_01, digitID[1]);
            // The first digit always uses the "1" image and is only shown or hidden: 10170 divided
            // by 10000 is 1, so it shows, while 8750 gives 0 and hides it.
            r.setViewVisibility(R.id.w_digit_01, (frequency / 10000) == 0 ? View.INVISIBLE : View.VISIBLE);
            // The remaining digits are the thousands, hundreds and tens of the frequency. For
            // 10170 they are 0, 1 and 7, drawn as 101.7; for 8750 they are 8, 7 and 5, drawn as
            // 87.5.
            r.setImageViewResource(R.id.w_digit_02, digitID[(frequency % 10000) / 1000]);
            r.setImageViewResource(R.id.w_digit_03, digitID[(frequency % 1000) / 100]);
            r.setImageViewResource(R.id.w_digit_04, digitID[(frequency % 100) / 10]);
            // dot
            r.setImageViewResource(R.id.w_digit_dot, digitID[DOT_ON_IMAGE_ID]);
            // MHz
            if (id == R.layout.w_main_x1) {
                r.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x1_nor);
            } else {
                r.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x2_nor);
            }
            // recording
            if (isRecordingOnWidget() || isPauseOnWidget()) {
                // During recording, or a pause in recording, the seek arrows are hidden and the
                // record mark takes their place.
                r.setViewVisibility(R.id.w_record, View.VISIBLE);
                r.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.INVISIBLE);
                r.setViewVisibility(R.id.w_arrow_seek_btn_next, View.INVISIBLE);
                r.setImageViewResource(R.id.w_record, R.drawable.fm_radio_w_rec);
            } else {
                r.setViewVisibility(R.id.w_record, View.INVISIBLE);
                r.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.VISIBLE);
                r.setViewVisibility(R.id.w_arrow_seek_btn_next, View.VISIBLE);
                // While scanning, the seek arrows stay visible but use the off-mode images.
                if (isScanning()) {
                    r.setImageViewResource(R.id.w_arrow_seek_btn_pre, R.drawable.fm_radio_w_rew_offmode);
                    r.setImageViewResource(R.id.w_arrow_seek_btn_next, R.drawable.fm_radio_w_ff_offmode);
                } else {
                    r.setImageViewResource(R.id.w_arrow_seek_btn_pre, R.drawable.fm_radio_w_rew_on);
                    r.setImageViewResource(R.id.w_arrow_seek_btn_next, R.drawable.fm_radio_w_ff_on);
                }
            }

            // favorite
            r.setImageViewResource(R.id.w_favorite_btn,
                    ((favoriteList.contains(frequency)) == true) ? digitID[FAVORITE_ON_IMAGE_ID]
                            : digitID[FAVORITE_OFF_IMAGE_ID]);

        } else {
            // station name
            r.setTextViewText(R.id.w_stationNameText,
                    mContext.getString(R.string.radio_off_title));
            // digit
            r.setImageViewResource(R.id.w_digit_01, digitID[DIGIT_OFF_IMAGE_ID]);
            // When off, all four digit positions, including the first, show the off-mode zero
            // image.
            r.setViewVisibility(R.id.w_digit_01, View.VISIBLE);
            r.setImageViewResource(R.id.w_digit_02, digitID[DIGIT_OFF_IMAGE_ID]);
            r.setImageViewResource(R.id.w_digit_03, digitID[DIGIT_OFF_IMAGE_ID]);
            r.setImageViewResource(R.id.w_digit_04, digitID[DIGIT_OFF_IMAGE_ID]);
            // dot
            r.setImageViewResource(R.id.w_digit_dot, digitID[DOT_OFF_IMAGE_ID]);
            // MHz
            if (id == R.layout.w_main_x1) {
                r.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x1_offmode);
            } else {
                r.setImageViewResource(R.id.w_mhz, R.drawable.fm_radio_favorite_mhz_x2_offmode);
            }
            // recording
            r.setViewVisibility(R.id.w_record, View.INVISIBLE);
            r.setViewVisibility(R.id.w_arrow_seek_btn_pre, View.VISIBLE);
            r.setViewVisibility(R.id.w_arrow_seek_btn_next, View.VISIBLE);
            r.setImageViewResource(R.id.w_arrow_seek_btn_pre, R.drawable.fm_radio_w_rew_offmode);
            r.setImageViewResource(R.id.w_arrow_seek_btn_next, R.drawable.fm_radio_w_ff_offmode);

            // favorite
            r.setImageViewResource(R.id.w_favorite_btn, digitID[FAVORITE_OFFMODE_IMAGE_ID]);
        }

        return r;
    }

    /** To update favorite area for x2. */
    private RemoteViews updateRemoteViews_x2() {

        // Builds the shared main area first; the launch intent below also serves as the tap action
        // for the "no favorites" text.
        RemoteViews r = updateRemoteViews(R.layout.w_main_x2, digitID_x2);

        // PendingIntent for Launching FM Radio Application
        Intent command = new Intent();
        command.setClassName("com.lge.fmradio", "com.lge.fmradio.IntroActivity");
        command.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same request code and intent as in updateRemoteViews, so both produce the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, PENDING_INTENT_ID_FMRADIO_ENTER,
                 command, PendingIntent.FLAG_UPDATE_CURRENT);

        // no favorite
        if (favoriteList.size() == 0) {
            // The "no favorites" text is dimmed when the radio is off, and tapping it opens the
            // app.
            r.setTextColor(R.id.w_noFavoriteText, (isRadioOn() == true) ? getResources().getColor(
                    R.color.favorite_nothing) : getResources().getColor(R.color.favorite_offmode));
            r.setViewVisibility(R.id.w_noFavoriteText, View.VISIBLE);
            r.setOnClickPendingIntent(R.id.w_noFavoriteText, pendingIntent);
        } else {
            r.setViewVisibility(R.id.w_noFavoriteText, View.INVISIBLE);
        }

        // update
        int updateIndex = 0;
        // count is the list position of the current favorite, and updateIndex is the next slot to
        // fill on the page.
        int count = -1;

        // A single tune intent is reused; each PendingIntent is taken with that favorite's
        // frequency already set.
        Intent tuneCommand = new Intent("com.lge.fmradio.command.fmradioservice");
        tuneCommand.putExtra("cause", "fmradio_widget");
        tuneCommand.putExtra("request", "tune");
        // Skips favorites before favoriteIndex and fills slots until the page is full. For
        // example, with 4 slots, index 4 and 10 favorites, positions 4 to 7 fill slots 0 to 3, and
        // the loop stops at position 8.
        for (int freq : favoriteList) {
            // The check happens before count is increased, so the loop stops as soon as the page
            // is full.
            if (updateIndex >= MAX_FAVORITE_LIST_INDEX) {
                break;
            } else {
                count++;
            }

            // Favorites before the page start are skipped without touching any view.
            if (count < favoriteIndex) {
                continue;
            } else {
                // pendingintent
                tuneCommand.putExtra("frequency", freq);
                // The request code is the list position plus 105, so favorites on different pages
                // or slots keep separate tune intents.
                pendingIntent = PendingIntent.getBroadcast(mContext, count + PENDING_INTENT_ID_TUNE,
                tuneCommand, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // TTS
            r.setContentDescription(favorite_area.get(updateIndex), String.format("%.1f", freq / 100.0)
                    + getResources().getString(R.string.accessibility_megahertz)
                    + getResources().getString(R.string.accessibility_button));

            // Only while the radio is on does a favorite slot get its tune action.
            if (isRadioOn()) {
                r.setOnClickPendingIntent(favorite_area.get(updateIndex), pendingIntent);
                // digit
                if (isRecordingOnWidget() || isPauseOnWidget()) { // recording
                    // While recording, the tune action just set is removed again, and the digits
                    // are dimmed; the current frequency keeps its selected style.
                    r.setOnClickPendingIntent(favorite_area.get(updateIndex), null);
                    setFavoriteText(r, favorite_area.get(updateIndex), freq, (frequency == freq) ? favorite_sel_dim_digitID
                                    : favorite_nor_dim_digitID);
                } else { // not recording
                    setFavoriteText(r, favorite_area.get(updateIndex), freq, (frequency == freq) ? favorite_sel_digitID
                                    : favorite_nor_digitID);
                }

            } else { // power off, pending intetn : null
                r.setOnClickPendingIntent(favorite_area.get(updateIndex), null);
                // With the radio off, every favorite is drawn dimmed and cannot be tapped.
                setFavoriteText(r, favorite_area.get(updateIndex), freq, favorite_nor_dim_digitID);
            }

            updateIndex++;
        }

        // update left favorite areas
        if (updateIndex < MAX_FAVORITE_LIST_INDEX) {
            // Slots past the last favorite on this page are hidden and lose their description and
            // tap action, so no content from an earlier page stays behind.
            for (int i = updateIndex; i < MAX_FAVORITE_LIST_INDEX; i++) {
                setFavoriteText(r, favorite_area.get(i), 0, null);
                // TTS
                r.setContentDescription(favorite_area.get(i), null);
                r.setOnClickPendingIntent(favorite_area.get(i), null);
            }
        }

        // flicking arrow
        Intent flickCommand = new Intent(ACTION_FM_WIDGET);
        // This broadcast goes to this service's own receiver, which pages the strip and redraws.
        flickCommand.putExtra("cause", "fmradio_widget");
        // With no favorites, the page offset returns to the start, so both arrows end up hidden.
        if (favoriteList.size() == 0) {
            favoriteIndex = 0;
        }

        // A left arrow exists on every page except the first.
        if (favoriteIndex != 0) {
            flickCommand.putExtra("request", "pre");
            // The arrow request codes equal the slot count and the slot count plus one. They use a
            // different action from the tune intents, so the two kinds are kept apart.
            pendingIntent = PendingIntent.getBroadcast(mContext, MAX_FAVORITE_LIST_INDEX, flickCommand,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The left arrow is always shown once a previous page exists; with the radio off it
            // uses the off-mode image and has no tap action.
            r.setImageViewResource(favorite_area.get(MAX_FAVORITE_LIST_INDEX),
                    (isRadioOn() == true) ? R.drawable.fm_radio_w_flicking_left
                            : R.drawable.fm_radio_w_flicking_offmode_left);
            r.setViewVisibility(favorite_area.get(MAX_FAVORITE_LIST_INDEX), View.VISIBLE);
            r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX), isRadioOn() ? pendingIntent : null);

            // recording
            if (isRecordingOnWidget() || isPauseOnWidget()) {
                // While recording, the arrow remains visible but is drawn in off mode and cannot
                // be tapped.
                r.setImageViewResource(favorite_area.get(MAX_FAVORITE_LIST_INDEX),
                        R.drawable.fm_radio_w_flicking_offmode_left);
                r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX), null);
            }

        } else {
            r.setViewVisibility(favorite_area.get(MAX_FAVORITE_LIST_INDEX), View.INVISIBLE);
            r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX), null);
        }
        // The right arrow appears under the same rule that updateFavorite5X2View uses to allow
        // moving forward.
        if (isIncreaseFavoriteIndex()) {

            flickCommand.putExtra("request", "next");
            // When off or recording, the right arrow is treated the same way as the left one.
            pendingIntent = PendingIntent.getBroadcast(mContext, MAX_FAVORITE_LIST_INDEX + 1, flickCommand,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            r.setImageViewResource(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1),
                    (isRadioOn() == true) ? R.drawable.fm_radio_w_flicking_right
                            : R.drawable.fm_radio_w_flicking_offmode_right);
            r.setViewVisibility(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1), View.VISIBLE);
            r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1), isRadioOn() ? pendingIntent
                    : null);

            // recording
            if (isRecordingOnWidget() || isPauseOnWidget()) {
                r.setImageViewResource(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1),
                        R.drawable.fm_radio_w_flicking_offmode_right);
                r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1), null);
            }

        } else {
            // On the last allowed page, the right arrow is hidden and loses its tap action.
            r.setViewVisibility(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1), View.INVISIBLE);
            r.setOnClickPendingIntent(favorite_area.get(MAX_FAVORITE_LIST_INDEX + 1), null);
        }

        return r;
    }

    /** Update frequency area of favorite x2. */
    private void setFavoriteText(RemoteViews r, int id, int freq, int[] digitID) {
        // Each slot's five digit views are looked up by name from the string array that belongs to
        // that slot's id.
        String[] resourceNames = null;
        ArrayList<Integer> favorite_digit_arr = new ArrayList<Integer>();
        // Only these four slot ids are recognised; any other id leaves the views unchanged.
        if (id == R.id.w_favorite_textview_1) {
            resourceNames = getResources().getStringArray(R.array.w_favorite_textview_1);
        } else if (id == R.id.w_favorite_textview_2) {
            resourceNames = getResources().getStringArray(R.array.w_favorite_textview_2);
        } else if (id == R.id.w_favorite_textview_3) {
            resourceNames = getResources().getStringArray(R.array.w_favorite_textview_3);
        } else if (id == R.id.w_favorite_textview_4) {
            resourceNames = getResources().getStringArray(R.array.w_favorite_textview_4);
        }

        // Digit view ids are resolved again on every call, from names in this package.
        if (resourceNames != null) {
            for (int i = 0; i < resourceNames.length; i++) {
                favorite_digit_arr.add(mContext.getResources().getIdentifier(resourceNames[i], "id",
                        mContext.getPackageName()));
            }

            // digit
            if (digitID == null) {
                // A null digit set hides the whole slot; this is how empty slots are cleared.
                r.setViewVisibility(id, View.INVISIBLE);
            } else {
                r.setViewVisibility(id, View.VISIBLE);
                // The layout order is: leading 1, tens, units, dot, tenths. For 9810 this gives a
                // hidden leading digit, then 9, 8, the dot and 1, read as 98.1.
                r.setImageViewResource(favorite_digit_arr.get(0), digitID[1]);
                // The leading "1" shows only for frequencies of 10000 and above.
                r.setViewVisibility(favorite_digit_arr.get(0), (freq / 10000) == 0 ? View.INVISIBLE : View.VISIBLE);
                r.setImageViewResource(favorite_digit_arr.get(1), digitID[(freq % 10000) / 1000]);
                r.setImageViewResource(favorite_digit_arr.get(2), digitID[(freq % 1000) / 100]);
                r.setImageViewResource(favorite_digit_arr.get(3), digitID[DOT_ON_FAVORITE_LIST_ID]);
                r.setImageViewResource(favorite_digit_arr.get(4), digitID[(freq % 100) / 10]);
            }
        }
    }

    /**
     * Returns the last status stored by updateAppWidgets or onCreate.
     */
    private WidgetStatus getWidgetStatus() {
        return mWidgetStatus;
    }

    /**
     * Recording and paused recording count as on; POWER_PAUSE and POWER_OFF count as off.
     */
    private boolean isRadioOn() {
        return (mWidgetStatus == WidgetStatus.POWER_ON || isRecordingOnWidget() || isPauseOnWidget());
    }

    private boolean isRecordingOnWidget() {
        return (mWidgetStatus == WidgetStatus.RECORDING);
    }

    private boolean isPauseOnWidget() {
        return (mWidgetStatus == WidgetStatus.RECORDING_PAUSE);
    }

    /**
     * Reflects only the scan broadcasts seen by this service instance.
     */
    private boolean isScanning() {
        return mIsScanning;
    }

    ///////////////////////////////////////////////////////////////
    // method for DB
    ///////////////////////////////////////////////////////////////
    private WidgetStatus queryCurrentStatus() {
        // Reads the first row of current_status and fills stationName and frequency as a side
        // effect.
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(currentStatus, null, null, null, null);
        // With no cursor or no row, the result is POWER_OFF and the name and frequency keep their
        // old values.
        WidgetStatus current = WidgetStatus.POWER_OFF;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // A power flag of 1 gives POWER_ON; a recording flag of 1 then overrides it
                    // with RECORDING, even when the power flag is 0.
                    if (c.getInt(POWERON_INDEX) == 1) {
                        current = WidgetStatus.POWER_ON;
                    }
                    stationName = c.getString(CURRENT_STATION_NAME_INDEX);
                    frequency = c.getInt(CURRENT_FREQUENCY_INDEX);
                    if (c.getInt(RECORDING_INDEX) == 1) {
                        current = WidgetStatus.RECORDING;
                    }
                }
            } finally {
                // The cursor is closed even when reading a column throws.
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }

        return current;
    }

    /**
     * Rebuilds favoriteList from the stations table, keeping only rows whose favorite flag is 1.
     */
    private void queryFavoriteFrequency() {
        Log.d(T, "queryFavoriteFrequency()");
        // A new list replaces the old one on every call, so removed favorites disappear; if the
        // query fails, the list is left empty.
        favoriteList = null;
        favoriteList = new ArrayList<Integer>();
        Cursor c = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            // Sorted by favorite_index, so the list order decides which page and slot each
            // favorite lands on.
            c = cr.query(stations, null, null, null, "favorite_index asc");
            // A null cursor simply skips the loop.
            while (c != null && c.moveToNext()) {
                boolean isFavorite = (1 == c.getInt(FAVORITE_INDEX));
                if (isFavorite) {
                    Log.d(T, "queryFavoriteFrequency() :" + c.getInt(FREQUENCY_INDEX));
                    favoriteList.add(c.getInt(FREQUENCY_INDEX));
                }
            }
        } finally {
            // The cursor is closed here only if it is still open.
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }
        }
    }
}

package com.lge.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.Toolbar;

import com.android.internal.view.menu.MenuView;
import com.lge.fmradio.stations.Station;
import com.lge.fmradio.util.DeviceStatusCheckUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * Plays the host's part for runs and tests: plugs a wired headset, launches IntroActivity, runs
 * the service it starts (handing its binder to every bindService) and opens the screen it starts.
 */
public class AppRun {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<FMRadioCommanderService> service;
    public ActivityController<? extends Activity> screenController;
    public Activity screen;

    public static AudioDeviceInfo headset() {
        return AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    }

    public AppRun plugHeadset(boolean plugged) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (plugged) {
            shadowOf(am).addOutputDevice(headset(), false);
        } else {
            shadowOf(am).setOutputDevices(java.util.Collections.<AudioDeviceInfo>emptyList());
        }
        return this;
    }

    public AppRun start() {
        return start(new Intent(app, IntroActivity.class));
    }

    public AppRun start(Intent launch) {
        ShadowApplication shadowApp = shadowOf(app);
        Robolectric.buildActivity(IntroActivity.class, launch).setup();
        Intent serviceIntent = shadowApp.getNextStartedService();
        service = Robolectric.buildService(FMRadioCommanderService.class, serviceIntent).create();
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, FMRadioCommanderService.class), service.get().onBind(serviceIntent));
        service.startCommand(0, 1);
        idle();
        Intent screenIntent = shadowApp.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) classOf(screenIntent);
        screenController = Robolectric.buildActivity(cls, screenIntent).setup();
        screen = screenController.get();
        idle();
        return this;
    }

    /**
     * Hands the service the starts the app gave it since the last call, all before the looper runs
     * a bound message, as the platform would; Robolectric also lists each bindService among them.
     */
    public void deliverServiceStarts() {
        java.util.List<Intent> starts = new java.util.ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, FMRadioCommanderService.class).equals(intent.getComponent())) {
                starts.add(intent);
            }
        }
        for (Intent intent : starts) {
            service.get().onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /**
     * Ends the run as its process would end: the statics the app keeps across its screens (the
     * station cache, the open-screen count) and the tuner's stations are cleared. Tests call it
     * in @After, since the next test's application is made before its own code runs.
     */
    public static void endProcess() {
        System.clearProperty("fmradio.stations");
        for (int freq = 7600; freq <= 10800; freq += 10) {
            Station.remove(freq);
        }
        DeviceStatusCheckUtil.sActivityCount = 0;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the centre of v, sent through the window that shows it, and what follows. */
    public static void tap(View v) {
        press(v, 0);
        // A list performs a tapped item's click once its pressed state has shown.
        shadowOf(Looper.getMainLooper())
                .idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /** A finger held on the centre of v past the long-press timeout, through its window. */
    public static void longPress(View v) {
        press(v, ViewConfiguration.getLongPressTimeout() + 100);
        idle();
    }

    /** A finger down and, holdMillis later, up on the centre of v; what they queue is left queued. */
    public static void press(View v, long holdMillis) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Not idled for a tap: running the screen's animations moves the clock past a long press.
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        v.getRootView().dispatchTouchEvent(
                MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps screen's menu item id where the user sees it; true if it was there enabled to be chosen. */
    public static boolean chooseMenuItem(Activity screen, int id) {
        View item = menuItemView(screen, id);
        boolean enabled = item.isEnabled();
        tap(item);
        return enabled;
    }

    /**
     * The view a user taps for screen's menu item id: its action-bar button, else its row in the
     * overflow menu's popup window, opened for it.
     */
    public static View menuItemView(Activity screen, int id) {
        View item = shownMenuItemView(screen, id);
        if (item == null) {
            openMenu(screen);
            item = shownMenuItemView(screen, id);
        }
        return item;
    }

    /** Taps screen's overflow button on its action bar; the window has the menu prepared. */
    public static void openMenu(Activity screen) {
        tap(find(screen.getWindow().getDecorView(),
                v -> v.getClass().getName().endsWith("OverflowMenuButton")));
    }

    /** The view shown for menu item id in screen's windows, the newest first; null if none. */
    private static View shownMenuItemView(Activity screen, int id) {
        IBinder token = screen.getWindow().getDecorView().getApplicationWindowToken();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = windows.get(i).getApplicationWindowToken() != token ? null
                    : find(windows.get(i), v -> v instanceof MenuView.ItemView && v.isShown()
                            && ((MenuView.ItemView) v).getItemData().getItemId() == id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the Up button on screen's action bar. */
    public static void navigateUp(Activity screen) {
        Toolbar bar = (Toolbar) find(screen.getWindow().getDecorView(), v -> v instanceof Toolbar);
        tap(find(bar, v -> v instanceof ImageButton && v.isShown()
                && bar.getNavigationContentDescription().equals(v.getContentDescription())));
    }

    /** The first view in v's tree, v included, that is wanted; null if none. */
    public static View find(View v, Predicate<View> wanted) {
        if (wanted.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

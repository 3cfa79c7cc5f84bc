package com.lge.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The widgets' host steps: plays the launcher (places widgets, keeps the RemoteViews the app sends
 * for a provider, applies them and taps their views) and the system's service starts (runs the
 * services the app starts: the radio service through AppRun and both widget updaters).
 */
public class WidgetHost {
    public static final String X1 = "com.lge.fmradio.appwidget.FmRadioWidgetProviderX1";
    public static final String X2 = "com.lge.appwidget.FmRadioWidgetProviderX2";

    /** The launcher's side of AppWidgetManager.updateAppWidget(ComponentName, RemoteViews). */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        static final Map<String, RemoteViews> shown = new HashMap<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            if (getAppWidgetIds(provider).length > 0) {
                shown.put(provider.getClassName(), views);
            }
        }
    }

    /**
     * The system hands a registering receiver the matching sticky broadcasts later, on its main
     * thread; Robolectric calls onReceive inside registerReceiver. This posts them instead.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class PostedSticky extends ShadowContextImpl {
        @Implementation
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            Map<String, Intent> sticky = ReflectionHelpers.getField(
                    Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
            Map<String, Intent> saved = new LinkedHashMap<>(sticky);
            sticky.clear();
            Intent first;
            try {
                first = super.registerReceiver(receiver, filter);
            } finally {
                sticky.putAll(saved);
            }
            Handler main = new Handler(Looper.getMainLooper());
            for (Intent intent : saved.values()) {
                if (filter.matchAction(intent.getAction())) {
                    first = first == null ? intent : first;
                    if (receiver != null) {
                        main.post(() -> receiver.onReceive(RuntimeEnvironment.getApplication(), intent));
                    }
                }
            }
            return first;
        }
    }

    /** The system keeps a copy of a PendingIntent's Intent; Robolectric keeps the caller's object. */
    @Implements(PendingIntent.class)
    public static class CopiedIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int code, Intent intent, int flags) {
            return ShadowPendingIntent.getBroadcast(context, code, new Intent(intent), flags);
        }
    }

    public final AppRun run;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int nextId = 1;

    public WidgetHost(AppRun run) {
        this.run = run;
        Launcher.shown.clear();
    }

    /** Places a widget of the provider: binds an id and hands the provider APPWIDGET_UPDATE. */
    public WidgetHost place(String provider) throws Exception {
        ComponentName cn = new ComponentName(run.app, provider);
        int id = nextId++;
        shadowOf(AppWidgetManager.getInstance(run.app)).bindAppWidgetId(id, cn);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        deliverTo(update);
        return this;
    }

    /** Hands the intent to the manifest receiver it names, as the system does, then runs. */
    public void deliverTo(Intent intent) throws Exception {
        for (ResolveInfo info : run.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
                    .onReceive(run.app, intent);
        }
        deliver();
    }

    /** Runs the services started since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    public void deliver() throws Exception {
        AppRun.idle();
        Intent intent;
        while ((intent = shadowOf(run.app).getNextStartedService()) != null) {
            ResolveInfo info = run.app.getPackageManager().resolveService(intent, 0);
            String cls = info == null ? "" : info.serviceInfo.name;
            if (cls.equals(FMRadioCommanderService.class.getName())) {
                run.service.withIntent(intent).startCommand(0, 1);
            } else if (!cls.isEmpty()) {
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(cls), intent).create();
                    services.put(cls, c);
                }
                c.withIntent(intent).startCommand(0, 1);
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    services.remove(cls).destroy();
                }
            }
            AppRun.idle();
        }
    }

    /** A view of the provider's widget as the launcher draws it (null when none was drawn). */
    public View view(String provider, int id) {
        RemoteViews views = Launcher.shown.get(provider);
        return views == null ? null : views.apply(run.app, new FrameLayout(run.app)).findViewById(id);
    }

    public String text(String provider, int id) {
        return ((TextView) view(provider, id)).getText().toString();
    }

    /** Taps a view of the provider's widget; false when it is hidden or has no click action. */
    public boolean tap(String provider, int id) throws Exception {
        View v = view(provider, id);
        if (v.getVisibility() != View.VISIBLE || !v.hasOnClickListeners()) {
            return false;
        }
        v.performClick();
        deliver();
        return true;
    }

    /** Sends the radio service's command broadcast, as the notification's buttons do. */
    public void command(String request) throws Exception {
        run.app.sendBroadcast(new Intent("com.lge.fmradio.command.fmradioservice").putExtra("request", request));
        deliver();
    }

    /** Sends a status broadcast of the radio service. */
    public void status(String action) throws Exception {
        run.app.sendBroadcast(new Intent("com.lge.fmradio.action.fmradioservice").putExtra("action", action));
        deliver();
    }
}

package com.lge.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lge.fmradio.abstlayer.RadioInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * AppRun for the service tests: sends the app to the background, records the service's status
 * broadcasts and reads its notification.
 */
class ServiceRun extends AppRun {
    final List<String> statuses = new ArrayList<String>();
    Intent lastStatus;

    ServiceRun() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("action"));
                lastStatus = intent;
            }
        }, new IntentFilter("com.lge.fmradio.action.fmradioservice"));
        plugHeadset(true);
    }

    @Override
    public ServiceRun start(Intent launch) {
        super.start(launch);
        statuses.clear();
        return this;
    }

    @Override
    public ServiceRun start() {
        return start(new Intent(app, IntroActivity.class));
    }

    /** The user leaves the app (home key): the screen is paused and stopped. */
    ServiceRun home() {
        screenController.pause().stop();
        idle();
        return this;
    }

    boolean radioOn() {
        return ((RadioInterface) app).getFmRadio().isOn();
    }

    /** Sends the service's command broadcast; returns the last status it gave, or null. */
    String command(String request, int frequency) {
        statuses.clear();
        app.sendBroadcast(new Intent("com.lge.fmradio.command.fmradioservice")
                .putExtra("request", request).putExtra("frequency", frequency));
        idle();
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    String command(String request) {
        return command(request, 0);
    }

    /** Sends a system broadcast to the app. */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** Gives the service a start intent, as other parts of the app and other apps do. */
    void startService(String request) {
        app.startService(new Intent(app, FMRadioCommanderService.class).putExtra("request", request));
        deliverServiceStarts();
    }

    /** The radio's notification as posted, or null. */
    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    /** The notification's content as the status bar shows it. */
    View notificationView() {
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

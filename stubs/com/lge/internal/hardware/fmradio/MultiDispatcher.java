package com.lge.internal.hardware.fmradio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the device framework's FM radio dispatcher, for running the app on a host
 * (Robolectric). It is not the real one: it runs on the main looper and sends a copy of every
 * message it handles to each registered observer.
 */
public class MultiDispatcher extends Handler {
    private static final String T = MultiDispatcher.class.getSimpleName();

    private final String name;
    private final Map<Messenger, String> observers = new LinkedHashMap<Messenger, String>();

    public MultiDispatcher(String name) {
        super(Looper.getMainLooper());
        this.name = name;
    }

    public synchronized void addObserver(String observerName, Messenger messenger) {
        observers.put(messenger, observerName);
    }

    public synchronized void removeObserver(Messenger messenger) {
        observers.remove(messenger);
    }

    public synchronized Collection<String> getObserverNames() {
        return new ArrayList<String>(observers.values());
    }

    @Override
    public void handleMessage(Message msg) {
        List<Messenger> targets;
        synchronized (this) {
            targets = new ArrayList<Messenger>(observers.keySet());
        }
        for (Messenger target : targets) {
            try {
                // A copy each, because the looper recycles msg once this returns.
                target.send(Message.obtain(msg));
            } catch (RemoteException e) {
                Log.w(T, name + ": sending to an observer failed", e);
            }
        }
    }
}

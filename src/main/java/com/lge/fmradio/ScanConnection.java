/*
 * Sends one request code to the FM radio commander service over a bound Messenger and then drops
 * the binding. A caller builds the connection with the request code and calls bindService, which
 * binds the application context by intent action, limited to this package. When the system calls
 * onServiceConnected, the code goes out as Message.what with both arguments zero, and the
 * connection unbinds itself.
 */
package com.lge.fmradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lge.fmradio.util.FMLog;

public class ScanConnection implements ServiceConnection {
    private static final String T = ScanConnection.class.getSimpleName();

    private static final String SERVICE_CLASS_BIND = "com.lge.fmradio.FMRadioCommanderService.BIND";

    /**
     * Passed unchanged as Message.what of the single message sent to the service.
     */
    int mConnectionRequest;
    Context mContext;

    public ScanConnection(Context context, int request) {
        mContext = context;
        mConnectionRequest = request;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            // Should not Happen
            return;
        }

        Messenger messenger = new Messenger(service);

        // No handler and no replyTo are set, so nothing can answer back through this message.
        Message msg = Message.obtain(
                null, // Handler
                mConnectionRequest, 0, 0);

        if (messenger != null) {
            // Send Message
            try {
                FMLog.i(T, "onServiceConnected");
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Unbinding runs even when send threw, so each bind delivers at most one message.
        mContext.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FMLog.i(T, "serviceDisconnected");
    }

    public void bindService(Activity activity, ScanConnection connection) {
        FMLog.i(T, "bindService");
        Intent i = new Intent(SERVICE_CLASS_BIND);
        i.setPackage("com.lge.fmradio");
        // BIND_IMPORTANT asks the system to treat the bound service as important to the client,
        // which raises its process priority while bound.
        activity.getApplicationContext().bindService(i, connection, Context.BIND_IMPORTANT);
    }
}

/*
 * A receiver base that records whether it registered, so unregisterReceiver is only called after a
 * register call. The public overloads register through the application context; the
 * package-private ones take a context. All methods are synchronized on the instance.
 */
package com.calvirix.driverlog.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.calvirix.driverlog.DriverLogApplication;

public abstract class BroadcastReceiverBase extends BroadcastReceiver {
    boolean isRegistered;
    public synchronized void register(IntentFilter filter) {
        isRegistered = true;
        DriverLogApplication.getApp().registerReceiver(this, filter);
    }

    synchronized void register(Context context, IntentFilter filter) {
        isRegistered = true;
        context.registerReceiver(this, filter);
    }

    public synchronized void register(String intentFilter) {
        register (new IntentFilter(intentFilter));
    }

    synchronized void register(Context context, String intentFilter) {
        register (context, new IntentFilter(intentFilter));
    }

    /**
     * Android needs the same context that registered the receiver. The public unRegister uses the
     * application context, which matches the public register overloads.
     */
    synchronized void unRegister(Context context) {
        if (isRegistered) {
            isRegistered = false;
            context.unregisterReceiver(this);
        }
    }

    public synchronized void unRegister() {
        if (isRegistered)
            unRegister(DriverLogApplication.getApp());
    }

};

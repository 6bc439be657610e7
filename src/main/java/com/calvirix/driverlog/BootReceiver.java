/*
 * Launches ActionDetailActivity in a new task when a boot-completed broadcast arrives, so the app
 * comes back up after the device restarts; other actions are only logged.
 */
package com.calvirix.driverlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvirix.driverlog.fragements.ActionDetailActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BOOT","Boot receive");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, ActionDetailActivity.class);
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.i("BOOT","Boot try to start app");
            context.startActivity(serviceIntent);

        }
    }
}

/*
 * Sets up the messaging module from the Application instance. onCreate stores the instance
 * statically, so getApp returns null until then. initMessagingModule creates the database handler
 * and sets up preferences and HttpClient on its first call, and then starts WliMessagingService if
 * it is not running. getDatabaseHandler goes through the same check, so any database access also
 * makes sure the service is running.
 */
package messagingmodule.calvirix.com;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import messagingmodule.calvirix.com.Services.WliMessagingService;
import messagingmodule.calvirix.com.Utils.HttpClient;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import messagingmodule.calvirix.com.db.DatabaseHandler;

public class WliMessagingApplication extends Application {
    static WliMessagingApplication _app;

    public static WliMessagingApplication getApp() {
        return _app;
    }

    public static final String ACTION_MESSAGE_ARRIVED = "com.wli.messaging.action_message_arrived";
    public static final String ACTION_MESSAGE_UPLOADED = "com.wli.messaging.action_message_uploaded";
    public static final String ACTION_SEND_NOW = "com.wli.messaging.action_send_now";

    @Override
    public void onCreate() {
        super.onCreate();
        _app = this;
    }

    DatabaseHandler databaseHandler;

    public void initMessagingModule(boolean isStartingFromService) {
        // A null databaseHandler marks setup as not yet done, so setup runs once per process.
        if (databaseHandler == null) {
            databaseHandler = new DatabaseHandler(WliMessagingApplication.getApp());
            PreferenceUtil.checkInit(this);
            HttpClient.init(this);
        }
        Log.i("WliMessagingService", "Is Service running:" + isServiceRunning(WliMessagingService.class));
        // The service passes true so it does not try to start itself while it is already starting.
        if (!isStartingFromService) {
            if (!isServiceRunning(WliMessagingService.class)) {
                // From Android O on, a service started in the background must use
                // startForegroundService and then call startForeground. WliMessagingService does
                // that in its onCreate.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, WliMessagingService.class));
                } else startService(new Intent(this, WliMessagingService.class));
            }
        }
    }

    public DatabaseHandler getDatabaseHandler() {
        initMessagingModule(false);
        return databaseHandler;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A service counts as running only if both its class name and its package match this app;
        // the package name is compared ignoring case. Since Android O this list holds only the
        // caller's own services, which is all this check needs.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && this.getPackageName().equalsIgnoreCase(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}

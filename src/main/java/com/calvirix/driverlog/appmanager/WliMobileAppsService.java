/*
 * A foreground service that checks the server's app catalogue every four hours, but re-fetches it
 * only when nothing is cached or the cache is older than five days. Each check merges the
 * catalogue with stored records and the package manager's install data, saves every app, starts
 * downloads for installed apps that are out of date, and updates the notification. State reaches
 * WliAppManagerActivity only through WliMobileAppManager's preferences and its broadcast. The
 * static downloadHandle and isDownloaded methods are also called by the activity, so the service's
 * background downloads and the user's button presses share one per-app download state.
 */
package com.calvirix.driverlog.appmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.ExternalStorageUtils;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WliMobileAppsService extends Service {
    static final String TAG = "WliMobileAppsService";
    public static final String DATA_CHANGED_ACTION = "com.calvirix.driverlog.mobileapp.datachanged";
    static final int NOTIFICATION_ID = 66666;
    public static final String HOST = "https://mobileapps.example/";
    /**
     * 5 * 24 * 3600 gives 432,000 as an int, and multiplying by 1000L makes it 432,000,000 ms as a
     * long.
     */
    static final long INTERVAL_UPDATE = 5 * 24 * 3600 * 1000L;//5 day

    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Together with a null wliResponse, the 0 forces a fetch on the first run.
     */
    long lastUpdateFromServer = 0;
    Gson gson = new Gson();
    WliResponse wliResponse;
    Context context;

    /**
     * Every start command re-posts the foreground notification, wipes stored records and replaces
     * the scheduler. After reset, the first checkVersion finds no stored entries to carry download
     * state from.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        startForeground(NOTIFICATION_ID, getMyActivityNotification(null));
        WliMobileAppManager.instance(this).reset();
        HttpClient.init(this);
        // Shutting down the old executor stops further runs of its periodic task, so repeated
        // starts do not stack schedules.
        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdown();
        scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

        // schedule task
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Runs immediately and then every 4 hours. After a fetch at hour 0, the runs up to
                // hour 120 reuse the cache, because 120 h equals the interval and is not greater;
                // the fetch repeats at hour 124.
                if (wliResponse == null || System.currentTimeMillis() - lastUpdateFromServer > INTERVAL_UPDATE) {
                    Logger.i(TAG, "Request:" + HOST + "apps.ashx");
                    HttpClient.get(HOST + "apps.ashx", new HttpClient.OnRequestDone() {
                        @Override
                        public void done(boolean success, String response) {
                            if (success) {
                                Logger.i(TAG, "Response:" + response);
                                // A failed request leaves the cache and timestamp unchanged, so
                                // once the cache is stale every later tick retries.
                                wliResponse = gson.fromJson(response, WliResponse.class);
                                lastUpdateFromServer = System.currentTimeMillis();
                                checkVersion();
                            } else
                                Log.i(TAG, "" + response);

                        }
                    });
                } else
                    checkVersion();
            }
        }, 0, 4, TimeUnit.HOURS);
        return Service.START_STICKY;
    }

    /**
     * Acts only on a catalogue with Status 0 and a non-null app list; otherwise stored data and
     * the notification stay as they are.
     */
    void checkVersion() {
        ArrayList<String> list = new ArrayList<>();
        if (wliResponse != null && wliResponse.Status == 0 && wliResponse.WliMobileApps != null) {
            PackageManager pm = getPackageManager();
            for (WliMobileApp app : wliResponse.WliMobileApps) {
                if (app == null)
                    continue;
                WliMobileApp currentApp = WliMobileAppManager.instance(context).getApp(app.Name);
                if (currentApp != null) {
                    app.CurrentVersion = currentApp.CurrentVersion;
                    // Download state is carried over only if the stored record is for the same
                    // server version. For example, stored Version 4 DONE with server Version 5
                    // becomes UNKNOWN, so the new file is fetched.
                    app.DownloadedState = currentApp.Version == app.Version ? currentApp.DownloadedState : WliMobileApp.DOWNLOAD_STATE_UNKNOWN;
                    app.IsInstalled = currentApp.IsInstalled;
                }
                try {
                    // The package manager's answer overrides the stored install fields; a missing
                    // package sets version 0 and not installed.
                    PackageInfo pInfo = pm.getPackageInfo(app.PackageName, PackageManager.GET_ACTIVITIES);
                    app.CurrentVersion = pInfo.versionCode;
                    app.IsInstalled = true;
                    Log.i(TAG, app.Name + " Installed ver " + pInfo.versionCode + " " + ((pInfo.versionCode < app.Version) ? " Need update" : "Up to date"));
                } catch (PackageManager.NameNotFoundException e) {
                    app.CurrentVersion = 0;
                    app.IsInstalled = false;
                    Log.i(TAG, app.Name + " Not installed");
                }
                // Each Save broadcasts, so the list refreshes once per app.
                WliMobileAppManager.instance(context).Save(app);

                // Only installed apps are updated automatically; a not-installed app waits for the
                // user's download button.
                if (app.IsInstalled && !app.isUpToDate())
                    downloadHandle(context, app);

                // The stored name list is rebuilt from the non-null server entries in server
                // order, so apps dropped by the server leave the list.
                list.add(app.Name);
            }

            WliMobileAppManager.instance(context).setApps(JsonUtils.toJson(list));

            if (WliMobileAppManager.instance(context).hasAppForUpdate())
                updateNotification(getString(R.string.update_available));
            else
                updateNotification(getString(R.string.apps_updated));
        }
    }

    /**
     * Download state moves from PROCESS to DONE if a matching file already exists. Otherwise a
     * fetch runs: a non-empty body that is written gives DONE, a write exception gives ERROR, and
     * an empty body or a failed request gives UNKNOWN. ERROR and UNKNOWN do not hit the early
     * return, so a later call retries. The app object passed in is changed in place and saved at
     * each step.
     */
    public static void downloadHandle(final Context context, final WliMobileApp app) {
        if (app.DownloadedState == WliMobileApp.DOWNLOAD_STATE_PROCESS
                || app.DownloadedState == WliMobileApp.DOWNLOAD_STATE_DONE) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_PROCESS;
                WliMobileAppManager.instance(context).Save(app);

                // A file on disk whose versionCode equals Version is reused instead of fetched
                // again.
                if (isDownloaded(context, app.Name, app.Version)) {
                    app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_DONE;
                    WliMobileAppManager.instance(context).Save(app);
                } else {
                    // The request is asynchronous, so the log line below runs before the result
                    // arrives.
                    HttpClient.getBytes(HOST + "getlatest.ashx?app=" + app.Name, new HttpClient.OnRequestBytesDone() {
                        @Override
                        public void done(boolean success, byte[] response, String exception) {
                            if(success) {
                                if (response != null && response.length > 0) {
                                    String fileName = app.Name + ".apk";
                                    try {
                                        // The file name must match what isDownloaded and the
                                        // activity's installer path look up.
                                        ExternalStorageUtils.writeToFile(fileName, response);
                                        app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_DONE;
                                    } catch (Exception e) {
                                        app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_ERROR;
                                    }
                                    WliMobileAppManager.instance(context).Save(app);
                                } else {
                                    app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_UNKNOWN;
                                    WliMobileAppManager.instance(context).Save(app);
                                }
                            } else {
                                Logger.i(TAG, "Download " + app.Name + " failed: " + exception);
                                app.DownloadedState = WliMobileApp.DOWNLOAD_STATE_UNKNOWN;
                                WliMobileAppManager.instance(context).Save(app);
                            }
                        }
                    });
                    Logger.i(TAG, "Request download " + app.Name);

                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduleTaskExecutor.shutdown();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //region common utils
    public static boolean isExist(String fullFileName) {
        // A null path means no file.
        String filePath = ExternalStorageUtils.readFilePath(fullFileName);
        if (filePath == null) return false;
        File f = new File(filePath);
        return f.exists();
    }


    /**
     * Returns -1 when the file cannot be parsed as a package, so a partial or damaged download
     * does not match a positive Version.
     */
    public static int getVersion(Context ctx, String fullFileName) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(ExternalStorageUtils.readFilePath(fullFileName), 0);
        return info == null ? -1 : info.versionCode;
    }


    /**
     * The ".apk" suffix is added here, so callers pass the bare Name; for Name "Foo" and version 7
     * it checks that Foo.apk exists and has versionCode 7.
     */
    public static boolean isDownloaded(Context ctx, String fileName, int version) {
        fileName += ".apk";
        if (isExist(fileName)) {
            return getVersion(ctx, fileName) == version;
        } else
            return false;
    }
    //endregion


    //region notification
    private Notification getMyActivityNotification(String text) {
        // Tapping the notification opens WliAppManagerActivity. A null or empty text falls back to
        // the default message. API 26 and later need a channel before posting, and the channel is
        // created silent with the sound set to null.
        Intent notificationIntent = new Intent(this, WliAppManagerActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification;
        if (Utils.isNullOrEmpty(text))
            text = "Checking for Updates...";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "com.example.driverlog.update";
            CharSequence name = "DriverLog Update";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setSound(null, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, id);

            notification = notificationBuilder.setOngoing(true)
                    .setPriority(4)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setTicker("Wli App Manager Service")
                    .setContentTitle("Wli App Manager Service")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Otherwise build the notification the “old” way
        else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker("Wli App Manager Service")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle("Wli App Manager Service")
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        return notification;
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding a
     * second one.
     */
    private void updateNotification(String text) {
        Notification notification = getMyActivityNotification(text);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notify it using notification manager.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    //endregion

}

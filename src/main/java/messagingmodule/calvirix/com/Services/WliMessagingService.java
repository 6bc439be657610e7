/*
 * Runs as a foreground service with one background worker thread that uploads unsynced messages
 * and downloads new ones. The worker repeats its cycle every 20 seconds, or sooner when an
 * ACTION_SEND_NOW broadcast, onStartCommand or onDestroy calls notifyAll on the shared monitor. In
 * each cycle, if the network is up and a group id is stored, it loads the group's unsynced
 * messages from the database into the queue and sends them one by one. It then downloads messages
 * for the driver and the co-driver, for each one whose id is set. Each onStartCommand rebuilds the
 * queue, stops the previous worker and starts a new one.
 */
package messagingmodule.calvirix.com.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import messagingmodule.calvirix.com.R;
import messagingmodule.calvirix.com.Utils.HttpClient;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import messagingmodule.calvirix.com.WliMessagingApplication;
import messagingmodule.calvirix.com.controllers.MsgController;
import messagingmodule.calvirix.com.db.DatabaseHandler;
import messagingmodule.calvirix.com.model.MessageData;
import messagingmodule.calvirix.com.webservice.MsgDataClient;

public class WliMessagingService extends Service {
    /**
     * Filled by addToQueue and drained through pull. A new empty deque replaces it on every
     * onStartCommand.
     */
    Queue<MessageData> queueMessages;
    Thread looper;
    WliMessagingApplication _app;
    DatabaseHandler databaseHandler;

    /**
     * The worker waits on this lock between cycles. Calling notifyAll on it from any thread starts
     * the next cycle early or, once isRun is false, lets the worker exit.
     */
    private Object monitor = new Object();

    /**
     * Synchronizes on the service instance, not on monitor, so it only guards the queue against
     * concurrent add and poll.
     */
    private synchronized void addToQueue(List<MessageData> messages) {
        queueMessages.addAll(messages);
    }

    /**
     * Returns null when the queue is empty, as ArrayDeque.poll does.
     */
    private synchronized MessageData pull() {
        return queueMessages.poll();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Goes into the foreground at creation because on Android O and later the application
        // starts this service with startForegroundService. The number is the notification id.
        startForeground(44545);
    }

    void startForeground(int notId) {
        // Before Android O there are no notification channels, so a plain Notification is built
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(notId, new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_ic_notification).setContentTitle("Messages").setContentText("Messages").build());
        } else {
            String NOTIFICATION_CHANNEL_ID = "com.wli.messages";
            String channelName = "Messages";
            // The channel has minimum importance and no sound, so the ongoing service notification
            // stays quiet.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            chan.setLightColor(Color.BLUE);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle("Messages")
                    .setContentText("Messages")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(notId, notification);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passing true lets the application do its one-time setup without trying to start this
        // service again.
        _app = WliMessagingApplication.getApp();
        _app.initMessagingModule(true);
        // Anything still queued is dropped here. The database still marks those messages as
        // unsynced, so the next cycle reads them again.
        queueMessages = new ArrayDeque<>();
        HttpClient.init(_app);
        databaseHandler = _app.getDatabaseHandler();

        // An ACTION_SEND_NOW broadcast only wakes the worker early; it carries no data.
        registerReceiver(senderReceiver, new IntentFilter(WliMessagingApplication.ACTION_SEND_NOW));

        // Clearing isRun and calling notifyAll wakes any previous worker. That worker cannot get
        // monitor back until this one-second sleep ends and the block exits; it then sees isRun
        // false and leaves its loop.
        synchronized (monitor) {
            try {
                if (worker != null) worker.isRun = false;
                monitor.notifyAll();
                Thread.sleep(1000);
            } catch (Exception ignored) {

            }
        }
        // The new worker's isRun starts as true, so its loop runs even though the old worker's
        // flag was cleared above.
        worker = new Worker();
        looper = new Thread(worker);
        looper.start();
        return super.onStartCommand(intent, flags, startId);
    }

    BroadcastReceiver senderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (monitor) {
                try {
                    monitor.notifyAll();
                } catch (Exception ignored) {
                    Log.d("DEBUG", "");
                }
            }
        }
    };

    Worker worker;

    /**
     * Sends queued messages until the queue is empty. Only a successful send marks the message as
     * synced and broadcasts ACTION_MESSAGE_UPLOADED. A failed message leaves the queue but stays
     * unsynced in the database. For example, with three queued messages where the second fails,
     * two are marked synced, two broadcasts go out, and the second is read again next cycle.
     */
    private void uploadMessages() {
        MessageData current;
        while (!queueMessages.isEmpty()) {
            current = pull();
            if (MsgDataClient.sendMessage(current).success) {
                databaseHandler.setAsSynced(current);
                sendBroadcast(new Intent(WliMessagingApplication.ACTION_MESSAGE_UPLOADED));
            }
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, hence the null check.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // swallowed.
            unregisterReceiver(senderReceiver);
        } catch (Exception ignored) {
        }
        // Stops the worker the same way onStartCommand does: clear the flag, then wake it so it
        // does not sleep out the rest of its 20-second wait.
        if (worker != null) worker.isRun = false;
        synchronized (monitor) {
            monitor.notifyAll();
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    class Worker implements Runnable {
        /**
         * Checked once per loop pass, so a worker stops only after its current cycle and wait have
         * finished.
         */
        public boolean isRun = true;

        @Override
        public void run() {
            while (isRun) {
                try {
                    // Offline, or with no group id, the whole sync is skipped but the worker still
                    // waits before trying again.
                    if (isNetworkAvailable() && !Utils.isNullOrEmpty(PreferenceUtil.getGroupId())) {
                        List<MessageData> messages = databaseHandler.getUnSyncedMessages(PreferenceUtil.getGroupId());
                        if (messages.size() > 0) {
                            addToQueue(messages);
                            uploadMessages();
                        }
                        if (!Utils.isNullOrEmpty(PreferenceUtil.getDriverId())) {
                            // getGroupDriverId(true) is the key for the driver and
                            // getGroupDriverId(false) for the co-driver. The last argument to
                            // downloadMessages is true only when the stored latest message time
                            // for that key is 0.
                            final long latestDriverMessageDate = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(true));
                            MsgController.instance().downloadMessages(PreferenceUtil.getDriverId(), PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(true)), latestDriverMessageDate == 0);
                        }

                        if (!Utils.isNullOrEmpty(PreferenceUtil.getCoDriverID())) {
                            final long latestCoDriverMessageDate = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(false));
                            MsgController.instance().downloadMessages(PreferenceUtil.getCoDriverID(), PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(false)), latestCoDriverMessageDate == 0);
                        }
                    }
                    synchronized (monitor) {
                        // Sleeps up to 20000 ms; any notifyAll on monitor ends the wait early.
                        monitor.wait(20000);
                    }
                } catch (Exception e) {
                    Log.d("DEBUG", String.valueOf(e.getMessage()));
                }
            }
        }
    }

}

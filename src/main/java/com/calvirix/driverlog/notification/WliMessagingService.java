/*
 * Receives Firebase Cloud Messaging pushes and routes each one by its sender and data payload. A
 * message from the topic built from the access group id and auth token is a resend request: log
 * entries since from_time are marked unsynced in the local database, a reload broadcast goes out,
 * and handling stops there. For any other message, a send_report key with a driver_id becomes an
 * app broadcast. A wliMessage entry is parsed from JSON, shown as a system notification and handed
 * to MsgController. A notification payload's body is only logged.
 */
package com.calvirix.driverlog.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import messagingmodule.calvirix.com.controllers.MsgController;
import messagingmodule.calvirix.com.model.WliMessageNotification;

public class WliMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        final Handler handler = new Handler(Looper.getMainLooper());

        // Messages on the group/token topic ask the app to resend its log since a given time
        if(remoteMessage.getFrom().equalsIgnoreCase(String.format("/topics/%s_%s", PreferenceUtil.getAccessGroupId(), PreferenceUtil.getAuthToken()))){
            // resend_log is matched case-sensitively, while send_report below is matched ignoring
            // case.
            if(remoteMessage.getData().containsKey("key") && remoteMessage.getData().get("key").equals("resend_log")){
                if(remoteMessage.getData().containsKey("from_time")){
                    try {
                        // A missing or non-numeric from_time throws and is logged, so nothing
                        // is marked and no reload broadcast is sent.
                        Long time = Long.parseLong( remoteMessage.getData().get("from_time"));
                        // The parsed value is passed unchanged to markLogUnSyncSince, so its unit
                        // is whatever that method expects.
                        LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).markLogUnSyncSince(time);
                        Intent intent = new Intent("reloadloag.driverlog.calvirix.com");
                        DriverLogApplication.getApp().sendBroadcast(intent);
                    }catch (Exception ex){
                        Log.e(TAG, "resend_log failed", ex);
                    }
                }
            }
            // Every message from the group/token topic stops here, even one without a resend_log
            // key, so the send_report and wliMessage branches never run for it.
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Without a driver_id entry, a send_report message is dropped silently.
            if(remoteMessage.getData().containsKey("key") && remoteMessage.getData().get("key").equalsIgnoreCase("send_report")){

                if(remoteMessage.getData().containsKey("driver_id")){
                    Intent intent = new Intent("com.calvirix.driverlog.send_report");
                    intent.putExtra("key" , remoteMessage.getData().get("key"));
                    intent.putExtra("driver_id" , remoteMessage.getData().get("driver_id"));
                    DriverLogApplication.getApp().sendBroadcast(intent);
                }
            }

        }

        // This check is independent of the send_report branch, so one data payload can both send
        // the report broadcast and post a notification.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("wliMessage")) {
            WliMessageNotification notification = JsonUtils.fromJson(remoteMessage.getData().get("wliMessage"), WliMessageNotification.class);

            sendNotification(notification);
            MsgController.instance().pushHandler(notification);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Create and show a notification for the received message.
     *
     */
    private void sendNotification(WliMessageNotification wliNotification) {
        // Tapping the notification opens ActionDetailActivity. FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing instance in the task by clearing the activities above it.
        Intent intent = new Intent(this, ActionDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification Id is the request code, so each notification gets its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, wliNotification.Id /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // Every notification goes to the single channel "ch_1". Before Android O the builder
        // ignores this id.
        String CHANNEL_ID = "ch_1";
        CharSequence name = getString(R.string.channel_name);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(wliNotification.Title + " " + wliNotification.DriverId)
                        .setContentText(wliNotification.Text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        // Sound names a raw resource in this package. If no resource has that name, getIdentifier
        // returns 0 and the URI ends in "/0". An empty or null Sound falls back to the default
        // notification tone.
        if(!Utils.isNullOrEmpty(wliNotification.Sound)) try {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + getResources().getIdentifier(wliNotification.Sound, "raw", getPackageName())));
        }catch (Exception ex){
            // a sound that cannot be loaded is ignored
        } else {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(defaultSoundUri);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating a channel that already exists does not change its importance, so calling
            // this on every notification is harmless.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Because the id is wliNotification.Id, a later message with the same Id replaces the
        // earlier notification in the tray instead of adding one.
        notificationManager.notify(wliNotification.Id /* ID of notification */, notificationBuilder.build());
    }



    /**
     * Uses fixed request code 0 and notification id 0, so each call replaces the notification
     * shown by the previous call.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActionDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

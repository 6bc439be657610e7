/*
 * Downloads new chat messages for a driver on a background thread, stores them in the local
 * database and announces their arrival by broadcast. A lazily created singleton holds the
 * application and its DatabaseHandler. pushHandler reacts to a push notification by starting a
 * download from the last stored message time. All downloads share a static lock and a 20-second
 * throttle, and each successful batch moves the per-driver latest message time in PreferenceUtil
 * forward.
 */
package messagingmodule.calvirix.com.controllers;

import android.content.Intent;
import android.util.Log;

import messagingmodule.calvirix.com.Utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import messagingmodule.calvirix.com.WliMessagingApplication;
import messagingmodule.calvirix.com.db.DatabaseHandler;
import messagingmodule.calvirix.com.model.MessageData;
import messagingmodule.calvirix.com.model.MsgGetMessagesResponse;
import messagingmodule.calvirix.com.model.WliMessageNotification;
import messagingmodule.calvirix.com.webservice.MsgDataClient;

public class MsgController {
    WliMessagingApplication _app;
    DatabaseHandler databaseHandler;
    /**
     * Start time in milliseconds of the last download attempt; its initial value of 0 lets the
     * first call through.
     */
    long lastDownload = 0;

    /**
     * Creates the controller and wires in the app and its database on the first call; later calls
     * return the same object.
     */
    public static MsgController instance() {
        if (_controller == null) {
            _controller = new MsgController();
            _controller._app = WliMessagingApplication.getApp();
            _controller.databaseHandler = _controller._app.getDatabaseHandler();
        }
        return _controller;
    }

    /**
     * The start time is read for the notification's driver under the current group, while the
     * download itself is requested for the stored driver id.
     */
    public void pushHandler(WliMessageNotification pushNoti) {
        final String driverId = PreferenceUtil.getDriverId();
        final long from = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(pushNoti.DriverId));
        downloadMessages(driverId, from, false);
    }

    /**
     * Static, so it serialises the throttle check and the start of the request across all threads
     * and instances.
     */
    private static Object monitor = new Object();

    public void downloadMessages(final String driverId, final long from, final boolean getAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (monitor) {
                    // Skip if a download was started less than 20 seconds ago
                    if (System.currentTimeMillis() - lastDownload < 20000) return;
                    // Set before the request is made, so a failed or empty download still blocks
                    // new attempts for 20 seconds.
                    lastDownload = System.currentTimeMillis();

                    MsgDataClient.getLatestMessages(driverId, from, getAll, new HttpClient.OnRequestDone() {
                        @Override
                        public void done(boolean success, String responseText) {
                            if (!success) return;
                            try {
                                // Reads the stored latest time again rather than using the
                                // caller's start point. The loop below raises it to the newest
                                // CreateTime, so a stored 1000 and messages at 900, 1500 and 1200
                                // give 1500.
                                long from = PreferenceUtil.getLatestMessageTime(PreferenceUtil.getGroupDriverId(driverId));
                                MsgGetMessagesResponse res = JsonUtils.fromJson(responseText, MsgGetMessagesResponse.class);
                                if (res != null && res.isStatusOk() && res.hasData()) {
                                    Log.i("MsgController", "Message downloaded");
                                    for (MessageData msg : res.data) {
                                        // Each message is marked as synced and stamped with the
                                        // current group id before it is saved.
                                        msg.IsSynced = true;
                                        msg.ClientId = PreferenceUtil.getGroupId();

                                        databaseHandler.AddMessage(msg);
                                        if (msg.CreateTime > from) from = msg.CreateTime;
                                    }
                                    // Saved only after every message has been added; an exception
                                    // above skips both this and the broadcast.
                                    PreferenceUtil.setLatestMessageTime(PreferenceUtil.getGroupDriverId(driverId), from);
                                    _app.sendBroadcast(new Intent("com.wli.messaging.action_message_arrived"));
                                }
                            } catch (Exception ex) {
                                // Parse and database errors are logged and dropped, and no retry
                                // follows.
                                Log.d("MsgController", String.valueOf(ex.getMessage()), ex);
                            }
                        }
                    });
                }//End sync
            }
        }).start();
    }

    static MsgController _controller;
}

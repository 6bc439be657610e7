/*
 * Feeds cloud messages and crash reports into the app as the system would, then checks their
 * effects: database rows, broadcasts, notifications, stored messages and mail. push builds a
 * Bundle and hands it to a fresh WliMessagingService through onMessageReceived. Mail is caught by
 * a local GreenMail SMTP server, which smtpSink starts and points the app's SMTP preferences at;
 * each mail test stops it in finally. Setup keeps the client from TestSupport.loopbackOnlyHttp,
 * and teardown writes it back into HttpClient's static field.
 */
package com.calvirix.driverlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.notification.WliMessagingService;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.acra.ACRA;
import org.acra.sender.SenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import javax.mail.internet.MimeMessage;

import messagingmodule.calvirix.com.db.DatabaseHandler;
import messagingmodule.calvirix.com.model.MessageData;
import okhttp3.OkHttpClient;
import stubs.FleetServer;

/** Push messages, problem and crash reports as the system delivers them to the app. */
@RunWith(RobolectricTestRunner.class)
public class ReportsAndPushTest {
    /**
     * Filled in by noOutsideHosts and written back by restoreHttp after every test.
     */
    OkHttpClient http;

    @Before
    public void noOutsideHosts() {
        http = TestSupport.loopbackOnlyHttp();
    }

    @After
    public void restoreHttp() {
        ReflectionHelpers.setStaticField(HttpClient.class, "client", http);
    }

    /** Delivers a cloud message the way the host hands it to the app's messaging service. */
    static void push(String from, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // keyValues is read in pairs, key then value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            bundle.putString(keyValues[i], keyValues[i + 1]);
        // A new service instance for every push; create runs its onCreate before the message is
        // handed over.
        WliMessagingService service = Robolectric.buildService(WliMessagingService.class).create().get();
        // Calling onMessageReceived directly skips delivery through the messaging library; "from"
        // and the data keys travel together in one Bundle.
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void resendLogOnTheGroupTopicMarksTheLogUnsyncedAndReloads() {
        TestSupport.storeLicence();
        PreferenceUtil.setAuthToken("tok1");
        LogEntry entry = new LogEntry();
        entry.setDriverID("D7");
        entry.setEntryType(LogEntry.LogEntryType.STATE_ON_DUTY);
        long time = System.currentTimeMillis() - 3600000;
        entry.setTime(time);
        entry.setOrigTime(time);
        LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
        // Stored as already synced, so the unsynced count starts at 0 and any unsynced row that
        // appears later comes from the push.
        db.addLoggerSynced(entry, null);
        assertEquals(0, db.getUnSyncLogs().size());

        // The topic ends with the auth token set above, and from_time is the entry's time minus
        // 1000 ms, so the entry falls inside the requested range.
        push("/topics/G1_tok1", "key", "resend_log", "from_time", String.valueOf(time - 1000));

        assertEquals(1, db.getUnSyncLogs().size());
        List<Intent> sent = shadowOf(DriverLogApplication.getApp()).getBroadcastIntents();
        // Only the last broadcast sent is checked, and it must be the reload action.
        assertEquals("reloadloag.driverlog.calvirix.com", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void dispatcherMessageIsShownAndDownloadedFromTheFleetServer() throws Exception {
        FleetServer fleet = FleetServer.start(0);
        try {
            Context app = DriverLogApplication.getApp();
            PreferenceUtil.init(app);
            // Server address, token, group and driver are set before the push, whose body names
            // the same driver, D100.
            PreferenceUtil.getPrefManager().edit().putString("wli_server_uri", fleet.getBaseUrl())
                    .putString("at", fleet.getToken()).putString("group_id", "G100").putString("last_id", "D100").commit();

            push("sender@fcm.googleapis.com", "wliMessage",
                    "{\"Id\":7,\"Title\":\"Dispatch\",\"Text\":\"Pick up at dock 4\",\"DriverId\":\"D100\"}");

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is posted under the message's Id, 7, and its title joins Title with
            // the driver id.
            Notification shown = shadowOf(nm).getNotification(7);
            assertEquals("Dispatch D100", shadowOf(shown).getContentTitle().toString());
            assertEquals("Pick up at dock 4", shadowOf(shown).getContentText().toString());
            DatabaseHandler messages = new DatabaseHandler(app);
            // Messages are looked up under lower-case group and driver ids, although the
            // preferences hold G100 and D100.
            TestSupport.idleUntil(() -> !messages.getMessages("g100", "d100").isEmpty());
            List<MessageData> stored = messages.getMessages("g100", "d100");
            // The stored text is not the pushed text: it carries the extra " after 10:00", so it
            // is the copy downloaded from the fleet server and not the push body.
            assertEquals("Pick up at dock 4 after 10:00", stored.get(0).Data);
        } finally {
            fleet.stop();
        }
    }

    static GreenMail smtpSink() {
        // dynamicPort picks a free port, which is read back below for the smtp_port preference.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // These credentials match the smtp_user and smtp_password preferences written below, so
        // the app's login is accepted.
        smtp.setUser("driverlog@localhost", "driverlog@localhost", "secret");
        // a device with its external storage mounted, where the reports are queued
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceUtil.init(DriverLogApplication.getApp());
        PreferenceUtil.getPrefManager().edit().putString("smtp_host", "127.0.0.1")
                .putString("smtp_port", String.valueOf(smtp.getSmtp().getPort()))
                .putString("smtp_user", "driverlog@localhost").putString("smtp_password", "secret").commit();
        // Returned already running; the caller must stop it.
        return smtp;
    }

    @Test
    public void sendReportPushMailsTheProblemReport() throws Exception {
        GreenMail smtp = smtpSink();
        try {
            TestSupport.storeLicence();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is started from a launcher intent, as when the driver opens the app,
            // before the push arrives.
            ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();

            push("sender@fcm.googleapis.com", "key", "send_report", "driver_id", "D7");
            shadowOf(Looper.getMainLooper()).idle();

            // Waits for at least two mails but checks only the first, which must be the problem
            // report.
            TestSupport.idleUntil(() -> smtp.getReceivedMessages().length >= 2);
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("HOS Problem Report", mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).contains("Problem Report: G1*D7"));
            // The success toast is awaited separately, and its text is read from the custom view's
            // textToShow field.
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
            assertEquals("Problem Report was sent successfully.", toast.getText().toString());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void crashReportIsMailedAfterTheDriverSendsIt() throws Exception {
        GreenMail smtp = smtpSink();
        try {
            TestSupport.storeLicence();
            // ACRA is static and Robolectric reuses its sandbox: start it again for this run's application
            ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
            // onCreate is run again by hand so that the reporter attaches to this test's
            // application.
            DriverLogApplication.getApp().onCreate();
            // Reporting the exception makes ACRA start its dialog activity, and the wait polls for
            // that start intent.
            ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
            TestSupport.idleUntil(() -> shadowOf(DriverLogApplication.getApp()).peekNextStartedActivity() != null);
            Intent prompt = shadowOf(DriverLogApplication.getApp()).getNextStartedActivity();
            // The dialog activity is built from the intent ACRA started, as the system would
            // launch it.
            CustomCrashReportDialog dialog = Robolectric.buildActivity(CustomCrashReportDialog.class, prompt).setup().get();
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.commentField.setText("It closed when I pressed submit");
            // The positive button submits the typed comment; the idle lets the resulting
            // SenderService start be queued.
            shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent senderIntent = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
            // The sender service runs from the intent ACRA queued, as the system would start it.
            Robolectric.buildService(SenderService.class, senderIntent).create().startCommand(0, 1);

            // queued reports go out when the logger thread wakes on its next log line, as it does all the time on a device
            TestSupport.idleUntil(() -> {
                Logger.i("Test", "waiting for the crash mail");
                return smtp.getReceivedMessages().length > 0;
            });
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Uncaught Exception", mail.getSubject());
            String body = GreenMailUtil.getBody(mail);
            // The mailed body must contain both the comment typed into the dialog and the
            // exception's message.
            assertTrue(body.contains("It closed when I pressed submit"));
            assertTrue(body.contains("boom"));
        } finally {
            smtp.stop();
        }
    }
}

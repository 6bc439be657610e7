/*
 * Runs the driver's messaging end to end under Robolectric: from the dashboard's message button
 * into the conversation screen, through the messaging service to the fleet server, and back into
 * the shown list. Both cases store a licence, allow messaging and re-initialise the module's
 * preferences against the current application before launching the activity. Waiting polls with
 * real sleeps and main-looper idles, and visibility is judged by a recursive search of the list's
 * views.
 */
package messagingmodule.calvirix.com.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import messagingmodule.calvirix.com.WliMessagingApplication;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import messagingmodule.calvirix.com.db.DatabaseHandler;
import messagingmodule.calvirix.com.model.MessageData;
import messagingmodule.wlius.com.ui.ConversationFragment;
import stubs.FleetServer;

/** The dashboard's message button, the conversation and the outbox service against the fleet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingFlowTest {

    @Test
    public void typedMessageReachesFleetServerAndDispatcherMessageShows() throws Exception {
        TestSupport.storeLicence();
        com.calvirix.driverlog.utils.PreferenceUtil.setAllowMessaging(true);
        final FleetServer fleet = TestSupport.startFleetServer();
        fleet.addDispatcherMessage("D7", "Pick up at dock 4");
        DriverLogApplication app = DriverLogApplication.getApp();
        // The module keeps the preferences it first saw; an earlier test's application may be gone.
        PreferenceUtil.init(app);

        final ActionDetailActivity activity = TestSupport.launch();
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_open_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ConversationFragment);
        ((EditText) activity.findViewById(R.id.editTextTextMessage)).setText("On my way");
        activity.findViewById(R.id.btn_send_text_message).performClick();

        // Robolectric only records started services, so the queue is drained until the messaging
        // service's intent turns up. Other started services are skipped, and an empty queue ends
        // the loop with null.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !WliMessagingService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // The recorded intent is replayed by hand through create and a start command; the finally
        // block later stops this instance's worker.
        WliMessagingService service = Robolectric.buildService(WliMessagingService.class, started).create().startCommand(0, 1).get();
        try {
            // Passes only when the fleet server holds the typed text with Direction 1 and the list
            // shows the dispatcher's message, so both directions are checked.
            waitFor(() -> {
                boolean sent = false;
                for (JsonObject m : fleet.getMessages())
                    sent |= "On my way".equals(m.get("Data").getAsString()) && m.get("Direction").getAsInt() == 1;
                return sent && shows(activity.findViewById(R.id.list_view), "Pick up at dock 4");
            });
        } finally {
            // The run flag is cleared before the send-now broadcast, so any pass that broadcast
            // starts already sees it cleared; the fleet server is stopped last.
            service.worker.isRun = false;
            app.sendBroadcast(new Intent(WliMessagingApplication.ACTION_SEND_NOW));
            shadowOf(Looper.getMainLooper()).idle();
            fleet.stop();
        }
    }

    @Test
    public void openedLoneMessageIsReadAndShowsItsAfternoonTime() throws Exception {
        TestSupport.storeLicence();
        com.calvirix.driverlog.utils.PreferenceUtil.setAllowMessaging(true);
        DriverLogApplication app = DriverLogApplication.getApp();
        PreferenceUtil.init(app);
        // Set to yesterday at 15:30 in the default zone, so the list must show it after that day's
        // MM/dd/yyyy date on a 12-hour clock, as 03:30:00 PM.
        Calendar afternoon = Calendar.getInstance();
        afternoon.add(Calendar.DAY_OF_YEAR, -1);
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 30);
        afternoon.set(Calendar.SECOND, 0);
        DatabaseHandler messages = WliMessagingApplication.getApp().getDatabaseHandler();
        messages.AddMessage(new MessageData(PreferenceUtil.getGroupId(), "D7", "Pick up at dock 4", afternoon.getTimeInMillis(), 2));

        final ActionDetailActivity activity = TestSupport.launch();
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_open_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity.findViewById(R.id.list_view), new SimpleDateFormat("MM/dd/yyyy").format(afternoon.getTime()) + " 03:30:00 PM"));

        // The lone message was read, so the next one counts as unread.
        messages.AddMessage(new MessageData(PreferenceUtil.getGroupId(), "D7", "Gate code 1234", System.currentTimeMillis(), 2));
        assertEquals(1, messages.getCountUnread(com.calvirix.driverlog.utils.PreferenceUtil.getAccessGroupId(), "D7"));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 100 rounds of a 100 ms real sleep and a main-looper idle, about 10 s in all.
        // Unlike the officer tests' helper, it fails the test itself when the condition never
        // holds.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static boolean shows(View view, String text) {
        // Searches depth first: a matching TextView answers with whether it is actually shown. A
        // hidden match returns false to its parent, which goes on with the remaining children.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}

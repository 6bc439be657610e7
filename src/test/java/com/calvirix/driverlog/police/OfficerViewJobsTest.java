/*
 * Runs the roadside-inspection flow end to end under Robolectric. It seeds driver D7's entries
 * into the log database, opens the officer view through the action bar, and checks the rendered
 * HTML report, the output file the fleet server receives, the offline queue and the exit password.
 * Every case starts with a stored licence, a new fleet server and an emptied output-file queue.
 * seedYesterday must run before openOfficerView so the report has entries. Main-looper time is
 * moved on by waitFor, which also sleeps in real time so background threads can finish.
 */
package com.calvirix.driverlog.police;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.webkit.WebView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.fragements.ActionDriverLogActivity;
import com.calvirix.driverlog.fragements.ActionPolicemanView;
import com.calvirix.driverlog.utils.InternalStorageUtils;
import com.calvirix.driverlog.utils.OutputFileSender;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.FleetServer;

/** The roadside inspection: the officer view opened from the action bar, its report and output file. */
@RunWith(RobolectricTestRunner.class)
public class OfficerViewJobsTest {
    /**
     * One hour in milliseconds; seeded entries are spaced by it, so the fourth seeded entry lies 3
     * * HOUR after 08:00, at 11:00.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Started in setUp and stopped in tearDown; the sync, upload and outbox checks all talk to
     * this server.
     */
    private FleetServer fleet;

    /**
     * Each case needs a stored licence before the app starts and its own fleet server, so no
     * upload from an earlier case can appear in its outbox.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.storeLicence();
        fleet = TestSupport.startFleetServer();
        // the output-file queue folder (the first app's in this JVM) and its sender outlive a case: start empty
        for (File queued : InternalStorageUtils.getFiles(OutputFile.OUTPUT_FILES_DIR))
            queued.delete();
    }

    @After
    public void tearDown() {
        fleet.stop();
    }

    /** Yesterday's shift of driver D7 in truck T1 (from 08:00), stored the way the driver log stores its entries. */
    private static long seedYesterday() {
        // The default shift stores login, engine power-up, on duty and driving at 08:00, 09:00,
        // 10:00 and 11:00.
        return seedYesterday(LogEntry.LogEntryType.LOGIN, LogEntry.LogEntryType.ENG_POWER_UP, LogEntry.LogEntryType.STATE_ON_DUTY, LogEntry.LogEntryType.STATE_DRIVING);
    }

    private static long seedYesterday(LogEntry.LogEntryType... types) {
        // Registers a VIN for truck T1; the output-file test checks that the truck line carries
        // it.
        PreferenceUtil.setVin("T1", "1FUJGLDR12LM12345");
        // Takes the day in the time zone the app's preferences hold, not the JVM default, so 08:00
        // is local to the driver's log.
        Calendar day = Calendar.getInstance(PreferenceUtil.getTimeZone());
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long start = day.getTimeInMillis();
        // Removes D7's earlier entries, so repeated seeding in the same database leaves exactly
        // these entries.
        LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).deleteDriver("D7");
        // Entry i is stored at start + i hours, with odometer 0.
        for (int i = 0; i < types.length; i++)
            store(types[i], start + i * HOUR, 0);
        // Returns 08:00 yesterday so callers can add entries relative to the shift, e.g. start + 4
        // * HOUR for 12:00.
        return start;
    }

    /** Stores an entry of D7 in truck T1 at Main St, Dallas TX. */
    private static void store(LogEntry.LogEntryType type, long time, double odometer) {
        LogEntry e = new LogEntry(type);
        e.setDriverID("D7");
        e.setTruckId("T1");
        e.setGpsAddress("Main St");
        e.setCity("Dallas");
        e.setState("TX");
        e.setTime(time);
        e.setOdometer(odometer);
        LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).addLogger(e, "90%");
    }

    /** Starts the app from the launcher, shows the driver log of D7 in truck T1 and taps the action bar's police item; waits for the page. */
    private static ActionDetailActivity openOfficerView(boolean canada) throws Exception {
        // The launcher intent starts the app the way a user does; setup() takes the activity
        // through create, start and resume.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        // A 5 m GPS fix in Dallas, the city the seeded entries carry, is handed to the app's
        // location manager before the driver log is shown.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.78);
        fix.setLongitude(-96.80);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        DriverLogApplication.getLocationManager().onLocationChanged(fix);
        // Shows D7's driver log, then runs the pending main-looper work before the truck and rule
        // preferences are touched.
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceUtil.putLastTruckNumber("T1"); // as the login leaves it
        // The Canadian rule preferences are written before the menu click, so the officer view is
        // opened under the Canada rules.
        if (canada) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("canada_hos", true).putBoolean("new_canada_rules", true).commit();
            PreferenceUtil.setCurrentRule("canada");
        }
        // Menu item 1001 is the action bar's police item; the view then loads in the background
        // behind a progress layout.
        shadowOf(activity).clickMenuItem(1001);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for the progress layout to hide before moving the days-before spinner to its
        // second entry, which rebuilds the report; the page counts as shown once the web view is
        // visible.
        waitFor(() -> activity.findViewById(R.id.layout_progress).getVisibility() == View.GONE);
        ((Spinner) activity.findViewById(R.id.spinnerDaysBefor)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.findViewById(R.id.webView).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The view shows its page 300 ms after building it: lets the main looper's clock run. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Runs up to 100 rounds, each a 50 ms real sleep for background threads plus 100 ms of
        // looper time, so about 5 s real and 10 s looper time. It does not fail on a timeout, so
        // callers assert afterwards.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The driver log's toasts show their text in their own layout; a background sync may show one after it. */
    private static boolean toastShown(String text) {
        return ShadowToast.showedCustomToast(text, R.id.textToShow);
    }

    private static String shownPage(ActionDetailActivity activity) {
        // The view loads its page as Base64 data, so the last loaded data is decoded back to HTML
        // before it is searched.
        ShadowWebView.LoadData data = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadData();
        return new String(Base64.decode(data.data, Base64.DEFAULT));
    }

    @Test
    public void usReportOfADayHoldsDriverTruckEntriesAndGraph() throws Exception {
        seedYesterday();
        // two syncs with the fleet server, as the dashboard runs them: the entries go up, then come back down
        for (int i = 0; i < 2; i++) {
            final boolean[] done = {false};
            new SyncServerData(Robolectric.buildActivity(Activity.class).setup().get(), "D7").action(() -> done[0] = true);
            waitFor(() -> done[0]);
        }
        ActionDetailActivity activity = openOfficerView(false);

        String page = shownPage(activity);
        // Entry rows hold the city and state, two numeric columns and the status text; the truck
        // cell is written with a trailing space.
        assertTrue(page.contains("<td>D7</td>"));
        assertTrue(page.contains("<td>T1 </td>"));
        assertTrue(page.contains("<td>Dallas,TX</td><td>0.0</td><td>0.0</td><td>On Duty - not driving</td>"));
        assertTrue(page.contains("<td>Dallas,TX</td><td>0.0</td><td>0.0</td><td>Driving</td>"));
        assertEquals(page.indexOf("<td>Driving</td>"), page.lastIndexOf("<td>Driving</td>")); // listed once
        // Only the prefix of the embedded data image is checked, so the graph's content does not
        // matter.
        assertTrue(page.contains("<img src=\"data:image/png;base64,iVBOR"));
    }

    @Test
    public void canadaReportHoldsItsSixTables() throws Exception {
        seedYesterday();
        ActionDetailActivity activity = openOfficerView(true);

        String page = shownPage(activity);
        // No {{ marker may be left anywhere in the Canadian page.
        assertFalse(page.contains("{{"));
        assertTrue(page.contains("Duty Status Changes"));
        assertTrue(page.contains("<td>DR</td><td>Dallas,TX</td>"));
        assertTrue(page.contains("Comments and Annotations"));
        assertTrue(page.contains("<img src=\"data:image/png;base64,iVBOR"));
    }

    @Test
    public void canadaReportListsAClearedMalfunction() throws Exception {
        long start = seedYesterday();
        // A cleared malfunction at 12:00, after the 11:00 driving entry, must be listed with its
        // truck.
        store(LogEntry.LogEntryType.MALFUNCTION_CLEARED, start + 4 * HOUR, 0);
        ActionDetailActivity activity = openOfficerView(true);

        assertTrue(shownPage(activity).contains("<td>Malfunction Cleared</td><td>T1</td>"));
    }

    @Test
    public void usReportOfADayBeforeTheLoginShowsTheEntrysTruck() throws Exception {
        // yesterday's log, and the login of today: yesterday has no login before it
        seedYesterday(LogEntry.LogEntryType.ENG_POWER_UP, LogEntry.LogEntryType.STATE_ON_DUTY, LogEntry.LogEntryType.STATE_DRIVING);
        // Today's login is stored at the current time, so yesterday's entries have no login before
        // them and the report's truck must come from the entries themselves.
        store(LogEntry.LogEntryType.LOGIN, System.currentTimeMillis(), 0);
        ActionDetailActivity activity = openOfficerView(false);

        assertTrue(shownPage(activity).contains("<td>T1 </td>"));
    }

    @Test
    public void outputFileGoesToTheServerByWebServiceWithItsCheckValues() throws Exception {
        // Name and licence details feed the file's driver line; commit() stores them before the
        // report is built.
        License licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        licence.groupSettings.lastName = "Driver";
        licence.groupSettings.licenseNo = "D1000001";
        licence.groupSettings.licenseState = "IL";
        licence.commit();
        long start = seedYesterday();
        // on duty 50 miles on, then off duty stored without an odometer
        store(LogEntry.LogEntryType.STATE_ON_DUTY, start + 4 * HOUR, 50);
        // The on-duty entry is stored at 12:00 with odometer 50 and the off-duty entry at 13:00
        // with 0, after the 11:00 driving entry.
        store(LogEntry.LogEntryType.STATE_OFF_DUTY, start + 5 * HOUR, 0);
        ActionDetailActivity activity = openOfficerView(false);

        // The send button first asks for a comment, and its positive button sends without one. The
        // next dialog's positive button chooses the web service.
        activity.findViewById(R.id.btn_send_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // send anyway, no comment
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "WEB Service", Send
        // The toast appears only once the fleet server has accepted the file; the assertion
        // follows because waitFor does not fail by itself.
        waitFor(() -> toastShown("Output file sent and validated"));
        assertTrue(toastShown("Output file sent and validated"));

        File[] sent = fleet.getOutbox().toFile().listFiles();
        assertEquals(1, sent.length);
        // Lines are split on carriage returns; lines[0] is the header segment title, so the driver
        // line and truck line sit at indexes 1 and 3.
        String[] lines = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8).split("\r");
        assertEquals("ELD File Header Segment:", lines[0]);
        assertTrue(lines[1].startsWith("Driver,,00D7,IL,D1000001,"));
        assertTrue(lines[3].startsWith("T1,1FUJGLDR12LM12345,,"));
        // The event list lies between its own title and the annotations title; both titles must be
        // present, or indexOf gives -1.
        int events = java.util.Arrays.asList(lines).indexOf("ELD Event List:");
        int comments = java.util.Arrays.asList(lines).indexOf("ELD Event Annotations or Comments:");
        String eventList = String.join("\n", java.util.Arrays.copyOfRange(lines, events + 1, comments));
        assertTrue(java.util.regex.Pattern.compile("(?m)^\\w+,1,0,1,3,").matcher(eventList).find()); // driving
        assertTrue(java.util.regex.Pattern.compile("(?m)^\\w+,1,0,1,4,").matcher(eventList).find()); // on duty
        // each duty event's miles since engine on: 50 for the on-duty entry, 0 for the others
        java.util.List<String> distances = new java.util.ArrayList<>();
        // Captures the eighth field of each event whose fourth field is 1, the same kind as the
        // driving and on-duty patterns above.
        java.util.regex.Matcher event = java.util.regex.Pattern.compile("(?m)^\\w+,\\d,\\d,1,\\d,\\d{6},\\d{6},(\\d+),").matcher(eventList);
        while (event.find())
            distances.add(event.group(1));
        // Exactly one event may carry 50 and all others must carry 0, so the off-duty entry stored
        // with odometer 0 gets no distance; the list serves as the failure message.
        assertEquals(distances.toString(), 1, java.util.Collections.frequency(distances, "50"));
        assertEquals(distances.toString(), distances.size() - 1, java.util.Collections.frequency(distances, "0"));
        // Every data line ends in its check value (ELD rule: byte sum of the characters' values,
        // rotated left 3 bits, XOR 0x96); the file ends in the check value of their sum.
        int sum = 0;
        for (int i = 1; i < lines.length - 2; i++) {
            if (lines[i].endsWith(":"))
                continue;
            int cut = lines[i].lastIndexOf(',');
            int value = 0;
            // Each letter or digit adds its code minus the code of 0, so 7 adds 7 and D adds 20; 0
            // and all other characters add nothing. For a line D7 the sum is 27 (0x1B); rotating
            // left 3 bits gives 0xD8, and XOR 0x96 gives check 4E.
            for (char c : lines[i].substring(0, cut).toCharArray())
                value += Character.isLetterOrDigit(c) && c != '0' ? c - '0' : 0;
            value &= 0xFF;
            int check = ((value << 3 | value >> 5) & 0xFF) ^ 0x96;
            // The check value is the text after the line's last comma, as two upper-case hex
            // digits.
            assertEquals(lines[i], String.format("%02X", check), lines[i].substring(cut + 1));
            sum += check;
        }
        // Only the low 16 bits of the summed line checks count, and each byte is rotated left 3
        // bits on its own. A sum of 0x1234 gives bytes 0x90 and 0xA1, that is 0x90A1, and XOR
        // 0x969C gives 063D.
        int low = sum & 0xFF, high = sum >> 8 & 0xFF;
        int fileCheck = (((high << 3 | high >> 5) & 0xFF) << 8 | ((low << 3 | low >> 5) & 0xFF)) ^ 0x969C;
        assertEquals("End of File:", lines[lines.length - 2]);
        assertEquals(String.format("%04X", fileCheck), lines[lines.length - 1]);
    }

    /** Sends the report by web service with no network: the app queues the file and says so; then the network is back. */
    private static void sendReportOffline(ActionDetailActivity activity) throws Exception {
        // The licence fields the output file needs are stored before sending.
        License licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        licence.groupSettings.licenseNo = "D1000001";
        licence.groupSettings.licenseState = "IL";
        licence.commit();
        // Keeps the current network info so it can be restored, then reports no active network
        // while sending.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_send_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // send anyway, no comment
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "WEB Service", Send
        // The offline dialog replaces the send dialog; its message must begin with the
        // no-connection text and promise the later automatic send.
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("No Internet connection!"));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("will automatically be sent"));
        // The network is back on return, so the sender can upload the queued file once it is
        // woken.
        shadowOf(network).setActiveNetworkInfo(up);
    }

    @Test
    public void outputFileQueuedOfflineIsSentPastAnEmptyQueuedFile() throws Exception {
        // An empty file is queued first. The case passes when the fleet server ends up with
        // exactly one file, so the empty one neither arrives nor keeps the report's file from
        // being sent.
        InternalStorageUtils.writeToFile(OutputFile.OUTPUT_FILES_DIR, "G1_D7_T0", ""); // an empty file left in the queue
        seedYesterday();
        ActionDetailActivity activity = openOfficerView(false);
        sendReportOffline(activity);
        OutputFileSender.instance(activity).interrupt(); // the 10 minutes before the next try have passed
        waitFor(() -> fleet.getOutbox().toFile().listFiles().length == 1);
        // Asserted after waiting, since waitFor stops silently when its rounds run out.
        assertEquals(1, fleet.getOutbox().toFile().listFiles().length);
    }

    @Test
    public void outputFileRefusedByTheServerIsNotSentAgainAtOnce() throws Exception {
        seedYesterday();
        ActionDetailActivity activity = openOfficerView(false);
        PreferenceUtil.setAuthToken("expired"); // the server answers 401 Unauthorized
        sendReportOffline(activity);
        OutputFileSender.instance(activity).interrupt(); // the sender tries now, not after its 10 minutes without network

        // A fixed 2 s real sleep gives the sender thread time for its tries; the count then comes
        // from log lines under tag OutputFie.
        Thread.sleep(2000);
        long tries = ShadowLog.getLogsForTag("OutputFie").stream().filter(item -> "Failed to upload to wli".equals(item.msg)).count();
        assertTrue("upload tries: " + tries, tries >= 1 && tries <= 2); // the queued file's notify may also have woken it
    }

    @Test
    public void wrongPasswordKeepsTheOfficerView() throws Exception {
        seedYesterday();
        ActionDetailActivity activity = openOfficerView(false);

        // Leaving the officer view asks for a password in a dialog whose own view is the password
        // field.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = (EditText) shadowOf(dialog).getView();
        password.setText("1111");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password keeps the dialog open, sets the field's error to the incorrect-password
        // string and leaves the officer fragment in the host container.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.incorrect_password), password.getError().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionPolicemanView);

        // The same dialog accepts 4321, and the host container returns to the driver log.
        password.setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionDriverLogActivity);
    }
}

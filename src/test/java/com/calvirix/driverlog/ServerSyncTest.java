/*
 * Tests the app's server jobs against a local FleetServer: two-way log sync through
 * SyncServerData, sequence numbers on a single send, a sync after a failed upload, the upload
 * started in investigator mode, GPS posting and sending an inspection output file. Before each
 * test, setUp stores a licence and starts the server, whose address and token go into preferences.
 * Each test starts a job, lets waitFor pump the main looper until a flag or some server or
 * database state holds, and then checks both the local database and what the server recorded.
 * Entries are found again by their original time.
 */
package com.calvirix.driverlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LocationEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.fragements.ActionPolicemanView;
import com.calvirix.driverlog.police.OutputFile;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.OutputFileSender;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.FleetServer;

/** The server-backed jobs through the app's classes against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * A new server is started for each test, so no test sees entries that another test posted.
     */
    FleetServer fleet;

    @Before
    public void setUp() throws Exception {
        // storeLicence writes its own server address, so the fleet server must start after it;
        // otherwise that address would replace the server's address and token.
        TestSupport.storeLicence();
        fleet = TestSupport.startFleetServer();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and discards its entries before the next test.
        fleet.stop();
    }

    /**
     * Sets the time and the original time to the same value, because the assertions look entries
     * up with getEntryByOriginTime and read timeOrig from the server.
     */
    static LogEntry entry(LogEntry.LogEntryType type, long time) {
        LogEntry entry = new LogEntry(type);
        entry.setDriverID("D7");
        entry.setTime(time);
        entry.setOrigTime(time);
        entry.setState("IL");
        return entry;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and idles the Robolectric main looper each
     * time so that callbacks posted there run. The final assert fails the test if the condition
     * never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void logEntriesSyncUpAndComeBackDown() throws Exception {
        final long now = System.currentTimeMillis();
        // The server gets an off-duty entry from two hours ago (7200000 ms), in the same JSON form
        // a sync uploads. The database gets an on-duty entry from one hour ago, so a full sync has
        // to move one entry in each direction.
        fleet.putLogEntry(JsonParser.parseString(JsonUtils.toJson(SyncServerData.LogEntrySync.createFromLogEntry(
                entry(LogEntry.LogEntryType.STATE_OFF_DUTY, now - 7200000)))).getAsJsonObject());
        final LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
        db.addLogger(entry(LogEntry.LogEntryType.STATE_ON_DUTY, now - 3600000), 0);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda set the flag, because a local variable captured by a
        // lambda must be effectively final.
        final boolean[] done = {false};
        new SyncServerData(activity, "D7").action(() -> done[0] = true);
        waitFor(() -> done[0]);

        // Checks the download: the server's entry is now stored locally under D7.
        assertEquals(LogEntry.LogEntryType.STATE_OFF_DUTY, db.getEntryByOriginTime("D7", now - 7200000).getEntryType());
        boolean up = false;
        // up becomes true if any of D7's entries on the server has the local entry's original time
        // and the on-duty type id.
        for (JsonObject e : fleet.getLogEntries("D7"))
            up |= e.get("timeOrig").getAsLong() == now - 3600000 && e.get("type").getAsInt() == LogEntry.LogEntryType.STATE_ON_DUTY.id();
        assertTrue(up);
        // After a full sync, no local entry is still waiting to be uploaded.
        assertTrue(db.getUnSyncLogs().isEmpty());
    }

    @Test
    public void sentEntrysCanadaNumberRaisesOnlyTheCanadaCounter() throws Exception {
        // Traced: the last number is 3 and the entry carries Canada number 50, so after the send
        // the entry and the stored last number are both 4, and the next Canada number is 51, one
        // past the entry's own.
        PreferenceUtil.setLastSeqNum(3);
        LogEntry logout = entry(LogEntry.LogEntryType.LOGOUT, System.currentTimeMillis());
        logout.setSeqNumberCa(50);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = {false};
        new SyncServerData(activity, "D7").sendAsync(logout, new SyncServerData.PostResponse() {
            @Override
            public void done() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);

        assertEquals(4, logout.getSeqNumber());
        assertEquals(4, PreferenceUtil.getLastSeqNum());
        assertEquals(51, PreferenceUtil.getNextSeqNumberCa());
    }

    @Test
    public void failedFuelUploadDoesNotSkipServerEntriesOnTheNextSync() throws Exception {
        final long now = System.currentTimeMillis();
        final LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
        LogEntry fuel = entry(LogEntry.LogEntryType.FUELING, now - 3600000);
        fuel.setDriverID("C8"); // a co-driver the server does not list: it answers "Driver not found"
        // The fueling entry belongs to a driver the server rejects, so the upload in the first
        // sync fails.
        db.addLogger(fuel, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // There is one flag for each sync, so the second wait cannot pass on the first sync's
        // flag.
        final boolean[] done = {false, false};
        new SyncServerData(activity, "D7").action(() -> done[0] = true);
        waitFor(() -> done[0]);

        // entered at the office meanwhile, an hour before the fueling
        fleet.putLogEntry(JsonParser.parseString(JsonUtils.toJson(SyncServerData.LogEntrySync.createFromLogEntry(
                entry(LogEntry.LogEntryType.STATE_ON_DUTY, now - 7200000)))).getAsJsonObject());
        new SyncServerData(activity, "D7").action(() -> done[1] = true);
        waitFor(() -> done[1]);

        // The on-duty entry is older than the failed fueling entry; it must still arrive in the
        // second sync.
        assertNotNull(db.getEntryByOriginTime("D7", now - 7200000));
    }

    @Test
    public void syncUpDataInInvestigatorModeUploadsTheUnsyncedEntries() throws Exception {
        final long time = System.currentTimeMillis() - 3600000;
        final LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
        db.addLogger(entry(LogEntry.LogEntryType.STATE_ON_DUTY, time), 0);
        PreferenceUtil.checkPasswd("D7", "20052017"); // the investigator's PIN, as the login screen checks it
        try {
            TestSupport.launch().setFragement(19);
            // The test waits until the local unsynced list is empty, then checks the server's
            // first D7 entry by its original time.
            waitFor(() -> db.getUnSyncLogs().isEmpty());
            assertEquals(time, fleet.getLogEntries("D7").get(0).get("timeOrig").getAsLong());
        } finally {
            // Runs in finally, so the licence PIN 4321 is checked again even when an assertion
            // fails.
            PreferenceUtil.checkPasswd("D7", "4321");
        }
    }

    @Test
    public void gpsLocationIsPosted() throws Exception {
        LocationEntry location = new LocationEntry();
        location.setDriverID("D7");
        location.setUtcTimeMs(System.currentTimeMillis());
        location.setLatitude(39.78);
        location.setLongitude(-89.65);
        location.setGpsAddress("1 Test Road");
        location.setGpsState("IL");
        // execute runs the post off the test thread, so the test polls the server's list of
        // locations below instead of reading a result.
        new ServerSendGpsData(DriverLogApplication.getApp(), "D7", 0, 0, "").execute(location);

        waitFor(() -> !fleet.getLocations().isEmpty());
        JsonObject posted = fleet.getLocations().get(0);
        assertEquals("D7", posted.get("driverId").getAsString());
        // The 1e-9 tolerance compares the latitude the server received as a double.
        assertEquals(39.78, posted.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void officerOutputFileIsSentAndItsStatusReturned() throws Exception {
        OutputFile file = new OutputFile("REG1", "ELD1", "D7", "ELD File Header Segment:\nEnd of File:\n", "inspection");
        file.setDriverId("D7");
        file.setTruckNumber("T1");
        // With the web-service method, postFileSync sends the file to the fleet server and returns
        // when the reply comes, so no waiting is needed.
        file.setSendMethod(OutputFile.SEND_METHOD_WEB_SERVICE);

        HttpClient.SyncResponse response = OutputFileSender.postFileSync(file);

        assertTrue(response.success);
        // The body of the server's reply is parsed as the status the officer screen reads.
        ActionPolicemanView.WliFmcsaStatus status = JsonUtils.fromJson(response.response, ActionPolicemanView.WliFmcsaStatus.class);
        assertTrue(status.IsSend);
        assertEquals("Valid", status.Status);
        // The server files the upload as group_driver_truck_time.csv; with group G1 from the
        // stored licence, that gives G1_D7_T1_ followed by the file's utcTime.
        assertTrue(new File(fleet.getOutbox().toFile(), "G1_D7_T1_" + file.utcTime + ".csv").exists());
    }
}

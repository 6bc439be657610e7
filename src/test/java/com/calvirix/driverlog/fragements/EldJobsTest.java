/*
 * Robolectric tests run the dashboard against a local Wi-Fi ELD unit stub and a fleet server stub,
 * then check the log entries and screen state that result. Each test builds the dashboard through
 * dashboard(), which seeds an on-duty entry and a login entry before it launches the activity.
 * Tests that need the unit call startUnit() before the activity exists, then connect() to start
 * the WifiConnector service by hand. setUp stores a licence with fixed licence fields. tearDown
 * stops the connector, the stubs and the loopers, and clears the admin flag.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.extDevices.WifiConnector;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.EldUnit;
import stubs.FleetServer;

/** The dashboard with the Wi-Fi ELD unit, and its diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class EldJobsTest {
    /**
     * One hour in milliseconds: dashboard() seeds its on-duty entry at this time and its login
     * entry one second later.
     */
    static final long HOUR = 3600000L;
    /**
     * Set only by startUnit(); tearDown stops it only when a test started it.
     */
    EldUnit unit;
    /**
     * Set only by dataTransferCheckOnTheFleetServer; every other test leaves it null.
     */
    FleetServer fleet;

    @Before
    public void setUp() {
        DashboardJobsTest.clearLogs();
        TestSupport.storeLicence();
        // The output file names the driver's licence, as the fleet's settings give it.
        com.calvirix.driverlog.License.License licence = com.calvirix.driverlog.License.LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        licence.groupSettings.licenseNo = "D1000001";
        licence.groupSettings.licenseState = "IL";
        licence.commit();
    }

    @After
    public void tearDown() {
        // getInstance() is null when no unit was connected, so this guard lets tearDown run after
        // the data-transfer and storage tests too.
        if (UnitConnectorBase.getInstance() != null)
            UnitConnectorBase.getInstance().stopService();
        if (unit != null)
            unit.stop();
        if (fleet != null)
            fleet.stop();
        // motionInAnAdministratorsSessionStartsTheNoDriverAlertOnce logs in with the administrator
        // PIN, so the admin flag is cleared here to keep later tests out of an administrator
        // session.
        DashboardJobsTest.stopLoopers();
        PreferenceUtil.setAdmin(false);
    }

    /** Screen 1 for D7, logged in on the given truck, as the login screen opens it. */
    static ActionDetailActivity dashboard(String truck) throws Exception {
        // The truck's VIN is on the entries, as the app records it with a unit.
        LogEntry onDuty = DashboardJobsTest.seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        // The seed helper only takes a type, a time and a text, so the truck and VIN are set
        // afterwards and written back with updateLogger.
        onDuty.setTruckId(truck);
        onDuty.set_vin("1HGCM82633A004352");
        DashboardJobsTest.db().updateLogger(onDuty);
        // The login entry carries the truck as "Tractor:" plus its id, for example "Tractor:T100".
        DashboardJobsTest.seed(LogEntry.LogEntryType.LOGIN, HOUR + 1000, "Tractor:" + truck);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume; the wait below then holds
        // until the login screen has filled the driver field with D7, and only then is screen 1
        // opened.
        ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        TestSupport.idleUntil(() -> "D7".equals(((android.widget.EditText) activity.findViewById(com.calvirix.driverlog.R.id.driverID)).getText().toString()));
        // Idling the main looper after the switch lets the fragment transaction and any posted
        // work run before the caller reads views.
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The Wi-Fi unit stand-in on the truck's Wi-Fi, its truck T100 selected. */
    void startUnit() throws Exception {
        // Both tests that use this helper call it before they build the activity, so the
        // connection switches and the truck are already stored when the host starts.
        unit = EldUnit.start();
        // Only the Piccolo Wi-Fi switch is on, so connect() expects WifiConnector among the
        // services the host starts.
        PreferenceUtil.setShouldConnectBlueLink(false);
        PreferenceUtil.setShouldConnectPiccoloUsb(false);
        PreferenceUtil.setShouldConnectPiccolo(true);
        WifiManager wifi = (WifiManager) DriverLogApplication.getApp().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // The shadowed WifiManager reports this DHCP gateway and this connection info to whatever
        // reads them.
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID keeps its surrounding quotes, the form Android uses for SSIDs of UTF-8
        // networks.
        shadowOf(info).setSSID("\"wli-T100\"");
        shadowOf(wifi).setConnectionInfo(info);
        TestSupport.selectTruck("T100", 100200300401L);
        PreferenceUtil.setLastID("D7"); // the driver takes the truck
    }

    /** Starts the unit's connector as the host asks for it and waits for the engine-on read. */
    static void connect(ActionDetailActivity activity) throws Exception {
        // The broadcast asks the host to start its device service. The loop then skips any other
        // started services, in order, until it reaches WifiConnector, and assertNotNull fails if
        // none was started.
        activity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        while (started != null && !WifiConnector.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(DriverLogApplication.getApp()).getNextStartedService();
        assertNotNull(started);
        // Robolectric records started services but does not run them. The test therefore builds
        // WifiConnector from the captured intent, creates it and delivers one start command with
        // flags 0 and start id 1, then waits until UnitConnectorBase reports the engine on.
        Robolectric.buildService(WifiConnector.class, started).create().startCommand(0, 1);
        TestSupport.idleUntil(UnitConnectorBase::isEngineOn);
    }

    @Test
    public void wifiUnitEngineOnLogsPowerUpAndItsSpeedStartsDriving() throws Exception {
        startUnit();
        final ActionDetailActivity activity = dashboard("T100");
        connect(activity);

        // The engine goes off and on again; the unit records both in its history.
        unit.set("State", 0);
        unit.set("State", 1);
        // latest() gives the newest ENG_POWER_UP entry; the driver id is compared ignoring case,
        // so "d7" would also pass.
        LogEntry powerUp = DashboardJobsTest.latest(LogEntry.LogEntryType.ENG_POWER_UP);
        assertNotNull(powerUp);
        assertTrue("D7".equalsIgnoreCase(powerUp.getDriverID()));

        unit.set("State", 2);
        unit.set("V", 110);
        LogEntry driving = DashboardJobsTest.latest(LogEntry.LogEntryType.STATE_DRIVING);
        assertEquals("Automatically generated on speed 55.0 MPH", driving.getOtherInfo());
        // The entry's text is checked first; the button may update later, so the test waits for
        // the button text before asserting it.
        TestSupport.idleUntil(() -> "DRIVING".equals(DashboardJobsTest.text(activity, com.calvirix.driverlog.R.id.driver_state__new_btn)));
        assertEquals("DRIVING", DashboardJobsTest.text(activity, com.calvirix.driverlog.R.id.driver_state__new_btn));
        // State 3 and speed 0 leave the unit stopped before tearDown.
        unit.set("State", 3);
        unit.set("V", 0);
    }

    @Test
    public void motionInAnAdministratorsSessionStartsTheNoDriverAlertOnce() throws Exception {
        startUnit();
        // The login goes through the real PIN field, truck field and login button, not through
        // dashboard().
        ActionDetailActivity activity = LoginJobsTest.launch();
        // the administrator's PIN: the dashboard opens with no driver logged in
        LoginJobsTest.type(activity, com.calvirix.driverlog.R.id.pin, "741776");
        LoginJobsTest.type(activity, com.calvirix.driverlog.R.id.truck, "T100");
        activity.findViewById(com.calvirix.driverlog.R.id.loginBtn).performClick();
        // The wait ends once ActionDriverLogActivity is the fragment on show.
        LoginJobsTest.until(() -> LoginJobsTest.shown(activity) instanceof ActionDriverLogActivity);
        connect(activity);
        unit.set("State", 2);
        unit.set("V", 110);

        // 10 s of motion: the dashboard's passes and the unit's reports
        Intent alert = null;
        int alerts = 0;
        // 100 passes of an idle plus a 100 ms sleep cover about 10 s. Each pass drains every
        // started activity and counts only NoRegisterActivity intents, so a second alert in that
        // window makes the count 2 and fails the test.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                if (NoRegisterActivity.class.getName().equals(started.getComponent().getClassName())) {
                    alerts++;
                    alert = started;
                }
        }
        assertEquals(1, alerts);
        // The alert starts as a separate activity, and the host still shows the dashboard.
        assertTrue(LoginJobsTest.shown(activity) instanceof ActionDriverLogActivity);

        // The last captured alert intent builds the alert activity; once the unit stops, the wait
        // holds until that activity finishes.
        NoRegisterActivity shown = Robolectric.buildActivity(NoRegisterActivity.class, alert).setup().get();
        unit.set("State", 3);
        unit.set("V", 0);
        LoginJobsTest.until(shown::isFinishing);
    }

    @Test
    public void dataTransferCheckOnTheFleetServer() throws Exception {
        // This is the only test that starts the fleet server stub. It waits for a stored success
        // time and expects no DATA_DIAG_LOGGED entry for D7.
        fleet = TestSupport.startFleetServer();
        dashboard("T1");
        TestSupport.idleUntil(() -> PreferenceUtil.getLastDataTransferSuccess() > 0);
        assertTrue(PreferenceUtil.getLastDataTransferSuccess() > 0);
        assertNull(DashboardJobsTest.db().getEntryByType("D7", LogEntry.LogEntryType.DATA_DIAG_LOGGED.id()));
    }

    @Test
    public void dataTransferFailingLogsTheDiagnostic() throws Exception {
        dashboard("T1"); // the server address leads nowhere
        LogEntry diag = DashboardJobsTest.latest(LogEntry.LogEntryType.DATA_DIAG_LOGGED);
        // The expected text is built with LogEntry.getMalfunctionDiagOtherInfo('4') rather than
        // written as a literal.
        assertEquals(LogEntry.getMalfunctionDiagOtherInfo('4'), diag.getOtherInfo());
    }

    @Test
    public void lowStorageLogsTheRecordingMalfunctionAndTurnsThePoliceIconRed() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100, 100); // 400 KB free
        TestSupport.selectTruck("T100", 100200300401L); // a truck with its unit
        PreferenceUtil.setLastID("D7");
        ActionDetailActivity activity = dashboard("T100");
        // Opening the dashboard while free space is low is enough to store a MALFUNCTION_LOGGED
        // entry with code 'R'. The looper idle lets menu work run before the icon is read.
        LogEntry logged = DashboardJobsTest.latest(LogEntry.LogEntryType.MALFUNCTION_LOGGED);
        assertEquals(LogEntry.getMalfunctionDiagOtherInfo('R'), logged.getOtherInfo());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, policeIcon(activity).getColor());

        // Space returns: the next check clears it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 10000, 10000);
        // The check is called directly instead of waiting for one; it must store
        // MALFUNCTION_CLEARED with the same 'R' code.
        ActionDetailActivity.getDriverLog().checkMalfunctionDataRecord();
        LogEntry cleared = DashboardJobsTest.latest(LogEntry.LogEntryType.MALFUNCTION_CLEARED);
        assertEquals(LogEntry.getMalfunctionDiagOtherInfo('R'), cleared.getOtherInfo());
        shadowOf(Looper.getMainLooper()).idle();
        // After the clear, the icon only has to differ from red. policeIcon gives color 0 when the
        // icon has no filter, so an untinted icon passes.
        assertNotEquals(Color.RED, policeIcon(activity).getColor());
    }

    /** The action bar's officer item, as the host prepares it when its menu is invalidated. */
    static PorterDuffColorFilter policeIcon(ActionDetailActivity activity) {
        // onCreateOptionsMenu must run before onPrepareOptionsMenu on the fresh RoboMenu, so the
        // police item exists before it is prepared.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        PorterDuffColorFilter filter = (PorterDuffColorFilter) menu.findItem(ActionDetailActivity.MENU_POLICE).getIcon().getColorFilter();
        // An untinted icon has no color filter; a filter with color 0 is returned instead, so
        // callers can compare colors without a null check.
        return filter != null ? filter : new PorterDuffColorFilter(0, android.graphics.PorterDuff.Mode.SRC_ATOP);
    }
}

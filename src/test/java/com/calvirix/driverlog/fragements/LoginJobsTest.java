/*
 * Drives the login screen and dashboard under Robolectric to check logging in, continuing a
 * session, view-only and switch-user mode, logout, and two broadcast receivers. The checks look at
 * stored log entries, preferences, dialogs and started services. The static helpers are shared:
 * launch waits until the login screen shows D7, logIn builds on launch to reach the dashboard, and
 * until, shown, shownWith and last support the assertions. TruckJobsTest reuses these helpers and
 * calls this class's setUp and tearDown. Each case needs setUp's licence and viewer-mode reset,
 * and tearDown resets the shared RPM value so one case's running engine does not reach the next.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.IDManagerChangeReceiver;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Settings;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.WLIService;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.JBusValues;
import com.calvirix.driverlog.extDevices.NoEcmDevice;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.mainMenu.MenuContent;
import com.calvirix.driverlog.utils.PreferenceUtil;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FleetServer;

import java.util.ArrayList;
import java.util.List;

/** Log in, continue a session, view-only and switch-user mode, logout; the ID-manager and boot receivers. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Typed into the login form by fillLogin and searched for in the stored login's VIN.
     */
    static final String VIN = "1HGCM82633A004352";
    /**
     * The activity under test in the current case, set by launch or logIn.
     */
    ActionDetailActivity activity;

    /**
     * Runs before every case and is also called directly by TruckJobsTest; afterwards the G1/D7
     * licence exists, which forceOnline and TruckJobsTest modify.
     */
    @Before
    public void setUp() throws Exception {
        DashboardJobsTest.clearLogs();
        // Reset here because the view-only case switches viewer mode on.
        PreferenceUtil.setViewerMode(false); // held for the process's life, as on a device
        TestSupport.storeLicence();
    }

    @After
    public void tearDown() {
        DashboardJobsTest.stopLoopers();
        // getJBusValues is a static getter, so the 1200 RPM set by the first case would otherwise
        // outlive that case.
        UnitConnectorBase.getJBusValues().setRpm(JBusValues.VEHICLE_NA);
    }

    /**
     * Starts ActionDetailActivity as the launcher intent would, then blocks until the driver ID
     * field reads D7, so callers never type into a screen that is still loading.
     */
    static ActionDetailActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        until(() -> "D7".equals(((TextView) activity.findViewById(R.id.driverID)).getText().toString()));
        return activity;
    }

    /**
     * Idles through TestSupport.idleUntil and then checks the condition once more, so a wait that
     * gives up fails the case with "timed out" instead of going on with a screen in the wrong
     * state.
     */
    static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        TestSupport.idleUntil(done);
        assertTrue("timed out", done.call());
    }

    /**
     * Sets the text directly, without key events; this works on any TextView, including the
     * EditText fields of the forms.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The fragment in the host container tells which screen is up: the assertions use
     * ActionLoginActivity for the login form and ActionDriverLogActivity for the dashboard.
     */
    static Fragment shown(ActionDetailActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.host_container);
    }

    /** The login form as a driver fills it: truck, VIN, odometer, city and state. */
    static void fillLogin(ActionDetailActivity activity, String odometer) {
        type(activity, R.id.truck, "T1");
        type(activity, R.id.et_vin, VIN);
        // The odometer is the only value callers vary: 1000 is accepted and 0 is refused.
        type(activity, R.id.odometer, odometer);
        type(activity, R.id.cityX, "Springfield");
        type(activity, R.id.state, "IL");
    }

    /**
     * Enters PIN 4321 and a full form with odometer 1000, taps login and waits for the dashboard
     * fragment; every case that needs a logged-in driver starts here.
     */
    static ActionDetailActivity logIn() throws Exception {
        final ActionDetailActivity activity = launch();
        type(activity, R.id.pin, "4321");
        fillLogin(activity, "1000");
        activity.findViewById(R.id.loginBtn).performClick();
        until(() -> shown(activity) instanceof ActionDriverLogActivity);
        return activity;
    }

    /**
     * Looks up the entry of the given type stored for D7, or null when none is stored; the refusal
     * cases assert that null.
     */
    static LogEntry last(LogEntry.LogEntryType type) {
        return LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).getEntryByType("D7", type.id());
    }

    /**
     * Drains the application's queue of started services, so a second call returns only services
     * started after the first; each service is named by its component class.
     */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes the intent it returns and gives null once the queue is
        // empty, which ends the loop.
        for (Intent i; (i = shadowOf(DriverLogApplication.getApp()).getNextStartedService()) != null; )
            names.add(i.getComponent().getClassName());
        return names;
    }

    /**
     * Taps the dashboard's duty-state button once the dashboard has made its first check for
     * unsubmitted past days, whose dialog would take the place of the one opened here.
     */
    static void tapDutyState(final ActionDetailActivity activity) throws Exception {
        // Waits for both the button's click listener and the dashboard's checkPrevSubmit flag.
        until(() -> activity.findViewById(R.id.driver_state__new_btn).hasOnClickListeners()
                && ((ActionDriverLogActivity) shown(activity)).checkPrevSubmit);
        // Idles the main looper so any dialog raised by that check is already shown before the
        // tap, not after it.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.driver_state__new_btn).performClick();
    }

    /** The newest dialog showing the view; the dashboard may show other dialogs of its own meanwhile. */
    static Dialog shownWith(int viewId) {
        // Keeps the last match in shown order, so when two dialogs hold the view the later one
        // wins; returns null while no dialog shows it, which is what until polls on.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null)
                found = dialog;
        return found;
    }

    /**
     * Gives the G1/D7 licence a fresh Settings with force_online_for_login_logout on and commits
     * it. Replacing the object drops any other settings it held. The cases call this before
     * launch.
     */
    static void forceOnline() {
        com.calvirix.driverlog.License.License licence = LicenseManager.getLicense("G1", "D7");
        licence.groupSettings.settings = new Settings();
        licence.groupSettings.settings.force_online_for_login_logout = true;
        licence.commit();
    }

    /**
     * Writes an entry for D7 on truck T1 straight to the database at the given time, as an earlier
     * session would have left it; otherInfo carries the tractor and trailers in the "Tractor:...,
     * Trailer1:..." form.
     */
    static LogEntry storeEntry(LogEntry.LogEntryType type, String otherInfo, long time) {
        LogEntry entry = new LogEntry(type);
        entry.setDriverID("D7");
        entry.setTruckId("T1");
        entry.setOtherInfo(otherInfo);
        entry.setTime(time);
        LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).addLogger(entry, "");
        return entry;
    }

    @Test
    public void logInStoresTheLoginStartsTheServicesAndOpensTheDashboard() throws Exception {
        PreferenceUtil.putLastTruckNumber("T0"); // the truck of the last session; the driver types T1
        UnitConnectorBase.getJBusValues().setRpm(1200); // the engine is already running
        activity = logIn();

        // The engine power-up entry must be stamped within 60000 ms of now, because the RPM was
        // already set before login.
        assertEquals(System.currentTimeMillis(), last(LogEntry.LogEntryType.ENG_POWER_UP).getTime(), 60000);
        LogEntry login = last(LogEntry.LogEntryType.LOGIN);
        assertEquals("T1", login.getTruckId());
        // otherInfo must name the typed truck T1, not T0 from the last session.
        assertTrue(login.getOtherInfo(), login.getOtherInfo().contains("Tractor:T1"));
        assertTrue(login.get_vin(), login.get_vin().contains(VIN));
        assertTrue(activity.findViewById(R.id.layout_driver).isShown());
        // Read only once, because startedServices empties the queue.
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(WLIService.class.getName()));
        assertTrue(services.toString(), services.contains(NoEcmDevice.class.getName()));

        // the next start continues the session
        activity.finish();
        // A fresh launch after finish finds the stored login, so the button shows the continue
        // label instead of a new login.
        activity = launch();
        Button login2 = (Button) activity.findViewById(R.id.loginBtn);
        until(() -> activity.getString(R.string._continue).equals(login2.getText().toString()));
    }

    @Test
    public void anOdometerOfZeroIsRejectedAndNothingIsStored() throws Exception {
        activity = launch();
        type(activity, R.id.pin, "4321");
        // Zero is the only difference from the form that logIn fills.
        fillLogin(activity, "0");
        activity.findViewById(R.id.loginBtn).performClick();
        // Idles once rather than using until, because a refused form leaves no screen change to
        // wait for.
        shadowOf(Looper.getMainLooper()).idle();

        // The error sits on the odometer field, no LOGIN entry is written and the login fragment
        // stays shown.
        assertEquals(activity.getString(R.string.odometer_entry_must_be_set), ((EditText) activity.findViewById(R.id.odometer)).getError().toString());
        assertNull(last(LogEntry.LogEntryType.LOGIN));
        assertTrue(shown(activity) instanceof ActionLoginActivity);
    }

    @Test
    public void aForceOnlineGroupStoresNoLoginTheServerRefuses() throws Exception {
        // The group is forced online while no fleet server is started in this case.
        forceOnline();
        activity = launch();
        type(activity, R.id.pin, "4321");
        fillLogin(activity, "1000");
        activity.findViewById(R.id.loginBtn).performClick();
        until(() -> ShadowToast.getLatestToast() != null);

        // The toast has a custom view, so its message is read from that view's textToShow field.
        TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToShow);
        assertEquals(activity.getString(R.string.login_failed_cant_access_to_server_try_again_later), message.getText().toString());
        assertNull(last(LogEntry.LogEntryType.LOGIN));
    }

    @Test
    public void aLoginFromAnotherDeviceRaisesTheDuplicateLoginDialog() throws Exception {
        // The server is stopped in finally, so it does not outlive the case even when an assertion
        // fails.
        FleetServer server = TestSupport.startFleetServer();
        try {
            // The stub holds a LOGIN for D7 on T1 from one minute ago, sent under a different
            // device identifier.
            JsonObject otherLogin = new JsonObject();
            otherLogin.addProperty("driverId", "D7");
            otherLogin.addProperty("type", LogEntry.LogEntryType.LOGIN.id());
            otherLogin.addProperty("time", System.currentTimeMillis() - 60000);
            otherLogin.addProperty("timeOrig", System.currentTimeMillis() - 60000);
            otherLogin.addProperty("truckNumber", "T1");
            otherLogin.addProperty("deviceIdentifier", "other-tablet-5.1.0");
            server.putLogEntry(otherLogin);
            forceOnline();
            activity = launch();
            type(activity, R.id.pin, "4321");
            fillLogin(activity, "1000");
            activity.findViewById(R.id.loginBtn).performClick();
            // The duplicate dialog is found by its message view rather than taken as the latest
            // dialog shown.
            until(() -> shownWith(R.id.tv_mesage) != null);

            Dialog duplicate = shownWith(R.id.tv_mesage);
            assertEquals(activity.getString(R.string.duplicate_login_message), ((TextView) duplicate.findViewById(R.id.tv_mesage)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void continuingRestoresTheTruckAndTrailersOfTheLastSwitches() throws Exception {
        // Three entries one second apart: a LOGIN on T0 with A1, a SWITCH_TRUCK to T1 with B1, and
        // a SWITCH_TRAILER with C1 and C2. Continuing must restore the newest of these, T1 with C1
        // and C2, not A1 or B1.
        long now = System.currentTimeMillis();
        PreferenceUtil.setVinManual("T1", VIN);
        storeEntry(LogEntry.LogEntryType.LOGIN, "Tractor:T0, Trailer1:A1", now - 3000);
        storeEntry(LogEntry.LogEntryType.SWITCH_TRUCK, "Tractor:T1, Trailer1:B1", now - 2000);
        storeEntry(LogEntry.LogEntryType.SWITCH_TRAILER, "Tractor:T1, Trailer1:C1, Trailer2:C2", now - 1000);
        activity = launch();
        Button login = (Button) activity.findViewById(R.id.loginBtn);
        until(() -> activity.getString(R.string._continue).equals(login.getText().toString()));
        // A continued session asks for no odometer, so the field is hidden and only the PIN is
        // typed.
        assertEquals(View.GONE, activity.findViewById(R.id.odometer).getVisibility());

        type(activity, R.id.pin, "4321");
        login.performClick();
        until(() -> shown(activity) instanceof ActionDriverLogActivity);

        assertTrue(shown(activity) instanceof ActionDriverLogActivity);
        assertEquals("T1", PreferenceUtil.getLastTruckNumber());
        assertEquals("C1", PreferenceUtil.getLastTrailer1Number());
        assertEquals("C2", PreferenceUtil.getLastTrailer2Number());
    }

    @Test
    public void logoutFromTheDashboardStoresLogoutAndReturnsToLogin() throws Exception {
        activity = logIn();
        tapDutyState(activity);
        // Logout goes through the duty-state dialog's logout button and then a form, found by its
        // state_city field, that takes PIN, odometer, city and state.
        until(() -> shownWith(R.id.btn_logout_state) != null);
        shownWith(R.id.btn_logout_state).findViewById(R.id.btn_logout_state).performClick();
        until(() -> shownWith(R.id.state_city) != null);
        shadowOf(Looper.getMainLooper()).idle(); // the form sets its OK button up once shown
        AlertDialog logout = (AlertDialog) shownWith(R.id.state_city);
        ((TextView) logout.findViewById(R.id.pin)).setText("4321");
        ((TextView) logout.findViewById(R.id.odometer)).setText("1010");
        ((TextView) logout.findViewById(R.id.state_city)).setText("Springfield");
        ((TextView) logout.findViewById(R.id.state_state)).setText("IL");
        // OK must store a LOGOUT entry and bring the host back to the login fragment.
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(activity) instanceof ActionLoginActivity);

        assertNotNull(last(LogEntry.LogEntryType.LOGOUT));
        assertTrue(shown(activity) instanceof ActionLoginActivity);
    }

    @Test
    public void addingACoDriverRegistersAndLogsInTheCoDriverInSwitchUserMode() throws Exception {
        activity = logIn();
        ListView sideMenu = (ListView) activity.findViewById(R.id.host_side_menu);
        // The item is found by comparing its id with 18 rather than by its position in the list.
        for (int i = 0; i < sideMenu.getCount(); i++)
            if (((MenuContent.MenuItem) sideMenu.getItemAtPosition(i)).id() == 18)
                sideMenu.performItemClick(null, i, i);
        // The menu asks for RegisterActivity with a result; the case reads that request and
        // answers it without ever building the activity.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent register = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());

        // The licence server refuses every registration, so the test stores D8's licence as
        // registration would and answers for RegisterActivity.
        com.calvirix.driverlog.License.License coDriver = new com.calvirix.driverlog.License.License()
                .setGroupAndDriverId("D8", "G1").setGroupSettings(LicenseManager.getLicense("G1", "D7").groupSettings).setPassword("8765");
        // Expires 24 × 60 × 60 × 1000 = 86,400,000 ms after now.
        coDriver.expires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        coDriver.commit();
        // D8 becomes the last ID with password 8765, and its first-download flag is set under the
        // key that getGroupDriverId builds.
        PreferenceUtil.setLastID("D8", false);
        PreferenceUtil.setPasswd("8765");
        PreferenceUtil.setFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId("D8"), true);
        // The result carries driver_mode 0 and the password; the login screen then shows D8 and
        // hides the PIN field.
        shadowOf(activity).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("driver_mode", 0).putExtra("password", "8765"));
        until(() -> "D8".equals(((TextView) activity.findViewById(R.id.driverID)).getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.pin).getVisibility());

        // No PIN is typed because the field is hidden; the rest of the form is filled as it is for
        // D7.
        fillLogin(activity, "1000");
        activity.findViewById(R.id.loginBtn).performClick();
        until(() -> shown(activity) instanceof ActionDriverLogActivity);

        assertTrue(shown(activity) instanceof ActionDriverLogActivity);
        // D7 stays the driver and D8 becomes co-driver; the subtitle shows driver and truck as "D7
        // - T1", and D8 gets its own LOGIN entry.
        assertEquals("D7", PreferenceUtil.getLastID());
        assertEquals("D8", PreferenceUtil.getLastCoID());
        assertEquals("D7 - T1", activity.getActionBar().getSubtitle().toString());
        assertNotNull(LogEntryDatabaseHandler.instance(activity).getEntryByType("D8", LogEntry.LogEntryType.LOGIN.id()));

        // Switch driver: D7 keeps his duty state and D8 becomes the driver
        final ActionDriverLogActivity dashboard = (ActionDriverLogActivity) shown(activity);
        // Waits for a known duty status because the button to click depends on it: OFF_DUTY takes
        // btn_off_duty_state, and any other status takes btn_on_duty_state.
        until(() -> dashboard.getCurrentDriverStatus() != LogEntry.DriverStatus.UNKNOWN);
        // The dialog opened by setFragement(14) is found among the shown dialogs by that button's
        // view.
        activity.setFragement(14);
        shadowOf(Looper.getMainLooper()).idle();
        shownWith(dashboard.getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY ? R.id.btn_off_duty_state : R.id.btn_on_duty_state)
                .findViewById(dashboard.getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY ? R.id.btn_off_duty_state : R.id.btn_on_duty_state).performClick();
        // After the switch the two IDs swap: D8 is the last ID, D7 the co-ID, and the subtitle
        // reads "D8 - T1".
        until(() -> "D8".equals(PreferenceUtil.getLastID()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("D7", PreferenceUtil.getLastCoID());
        assertEquals("D8 - T1", activity.getActionBar().getSubtitle().toString());
    }

    @Test
    public void theOfficerItemOnTheLoginScreenSwitchesToViewOnlyMode() throws Exception {
        activity = launch();
        // The MENU_POLICE item sets the button label to view_mode and hides the odometer, so only
        // the PIN is entered.
        shadowOf(activity).clickMenuItem(ActionDetailActivity.MENU_POLICE);
        Button login = (Button) activity.findViewById(R.id.loginBtn);
        assertEquals(activity.getString(R.string.view_mode), login.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.odometer).getVisibility());

        type(activity, R.id.pin, "4321");
        login.performClick();
        until(() -> shown(activity) instanceof ActionDriverLogActivity);

        assertTrue(shown(activity) instanceof ActionDriverLogActivity);
        // Viewer mode ends up on for the process, and no LOGIN entry is stored.
        assertTrue(PreferenceUtil.isViewerMode());
        assertNull(last(LogEntry.LogEntryType.LOGIN));
    }

    @Test
    public void theIdManagerBroadcastSetsTheDriverAndTruck() {
        // The receiver must write the driver and truck extras as the last ID and last truck
        // number.
        Intent intent = new Intent(IDManagerChangeReceiver.ID_CHANGED_EVENT)
                .putExtra(IDManagerChangeReceiver.DRIVER_ID_PREF, "D9").putExtra(IDManagerChangeReceiver.TRUCK_ID_PREF, "T9");
        DriverLogApplication.getApp().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast; before that the preferences still hold
        // their old values.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("D9", PreferenceUtil.getLastID());
        assertEquals("T9", PreferenceUtil.getLastTruckNumber());
    }

    @Test
    public void bootStartsTheLauncher() {
        // Boot completion must start ActionDetailActivity, which is read from the application's
        // started-activity queue.
        DriverLogApplication.getApp().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(DriverLogApplication.getApp()).getNextStartedActivity();
        assertEquals(new ComponentName(DriverLogApplication.getApp(), ActionDetailActivity.class), started.getComponent());
    }
}

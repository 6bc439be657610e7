/*
 * Runs the driver-log dashboard on top of a log database seeded for driver D7 on truck T1, then
 * checks what it shows and what it writes back. Entries are seeded first with times counted back
 * from now, and dashboard() then logs the driver in and opens screen 1. After that the tests press
 * buttons, fill dialogs or feed GPS fixes, and they wait for work that runs on other threads to
 * reach the database or the screen. The database handler and the application's loopers live for
 * the whole process, so setUp empties the logs and tearDown stops the loopers. Helpers that are
 * static and package-visible are also used by DashboardScreensTest.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The driver-log dashboard (screen 1) as the login screen opens it for a driver who is logged in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * One hour in milliseconds, which is the unit seed() and dashboard() expect for "how long
     * ago".
     */
    static final long HOUR = 3600000L;

    /**
     * Each call fetches the process-wide handler for the test application, so the tests and the
     * app share a single database.
     */
    static LogEntryDatabaseHandler db() {
        return LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
    }

    /** Stores an entry of driver D7 on truck T1 as the app stores it. */
    static LogEntry seed(LogEntry.LogEntryType type, long hoursAgoMs, String otherInfo) {
        // The entry's time is counted back from the clock. For example, 12 * HOUR places it twelve
        // hours before the moment of the call.
        long time = System.currentTimeMillis() - hoursAgoMs;
        LogEntry e = new LogEntry(type);
        e.setDriverID("D7");
        e.setTruckId("T1");
        e.setTime(time);
        // The original time is set equal to the entry time, so the entry looks as if it was never
        // edited.
        e.setOrigTime(time);
        e.setCity("Austin");
        e.setState("TX");
        e.setOtherInfo(otherInfo);
        // The entry is written straight to the database before any screen opens, so the dashboard
        // finds it when it loads.
        db().addLogger(e, 0);
        return e;
    }

    /**
     * The launcher shows the login screen for the stored licence; a driver logged in on T1 (his LOGIN
     * entry names the tractor) goes on to screen 1 as the login screen does after "continue".
     */
    static ActionDetailActivity dashboard(long loginHoursAgoMs) throws Exception {
        // Both the licence and the LOGIN entry have to exist before launch, because the login
        // screen reads them as it starts.
        TestSupport.storeLicence();
        // A LOGIN entry whose info names the tractor is what marks D7 as logged in on T1.
        seed(LogEntry.LogEntryType.LOGIN, loginHoursAgoMs, "Tractor:T1");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        // The wait ends once the login screen has filled in D7. Switching screens any earlier
        // would race with the login screen's own setup.
        TestSupport.idleUntil(() -> "D7".equals(((EditText) activity.findViewById(R.id.driverID)).getText().toString()));
        // Screen 1 is the dashboard, which is opened as driver D7.
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static LogEntry latest(final LogEntry.LogEntryType type) throws Exception {
        // Some entries are written by background work, so the wait runs until one of this type
        // exists, and then the same lookup is repeated to return it.
        TestSupport.idleUntil(() -> db().getEntryByType("D7", type.id()) != null);
        return db().getEntryByType("D7", type.id());
    }

    /** The newest showing dialog that holds the view. */
    static View inDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The list is walked from its end so that the newest dialog wins. The isShowing check
        // skips dialogs that were shown and then dismissed but still hold a view with the same id.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(id) != null)
                return d.findViewById(id);
        }
        // Returns null when no dialog that is showing holds the view. Callers that go on to click
        // the result therefore need the dialog to be up.
        return null;
    }

    /** Picks a state in the duty-state dialog and fills its place and odometer; returns its reason list. */
    static Spinner newState(ActionDetailActivity activity, int stateButton) {
        // The duty-state button opens the chooser dialog, and the idle lets that dialog appear
        // before its buttons are looked up.
        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the state's button opens a second dialog, where the place, odometer and job
        // fields live.
        inDialog(stateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) inDialog(R.id.state_city)).setText("Austin");
        ((EditText) inDialog(R.id.state_state)).setText("TX");
        ((EditText) inDialog(R.id.odometer)).setText("1000");
        // The reason or job spinner is returned so that each test can pick its own entry before
        // confirming.
        return (Spinner) inDialog(R.id.job_type);
    }

    static String text(ActionDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dashboard's looper threads outlive the test's application; stop them as exiting the app does. */
    @After
    public void tearDown() {
        stopLoopers();
    }

    /** The log database handler is a process-wide singleton: start each case from an empty log. */
    @Before
    public void setUp() {
        clearLogs();
    }

    static void clearLogs() {
        // Entries are cleared both for D7 and for "unidentified", the driver ID that
        // DashboardScreensTest uses for routes with no driver.
        db().deleteDriver("D7");
        db().deleteDriver("unidentified");
    }

    static void stopLoopers() {
        DriverLogApplication app = DriverLogApplication.getApp();
        // Each looper is stopped only when it exists, because a test may end before the dashboard
        // has started one or both.
        if (app.looper != null)
            app.looper.stop();
        if (app.looperCoDriver != null)
            app.looperCoDriver.stop();
    }

    @Test
    public void elevenHoursOfDrivingShowUsViolationAndRecordIt() throws Exception {
        // The driver goes on duty 12 hours ago and starts driving 11 hours 10 minutes ago. That is
        // ten minutes past 11 hours of driving.
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, 12 * HOUR, "");
        seed(LogEntry.LogEntryType.STATE_DRIVING, 11 * HOUR + 600000L, "");
        // The login is placed one second before the on-duty entry, so every seeded state falls
        // inside the logged-in period.
        ActionDetailActivity activity = dashboard(12 * HOUR + 1000);

        LogEntry violation = latest(LogEntry.LogEntryType.VIOLATION);
        assertNotNull(violation);
        TestSupport.idleUntil(() -> activity.findViewById(R.id.layout_violation_message).isShown());
        assertTrue(activity.findViewById(R.id.layout_violation_message).isShown());
        // With more than 11 hours driven, the time left to drive in the shift is expected to show
        // "00:00".
        assertEquals("00:00", text(activity, R.id.tv_shift_driving_remaining));
        // The violation text is written by background work, so the wait runs until both phrases
        // are stored somewhere among D7's violation entries.
        TestSupport.idleUntil(() -> violations().contains("11 total hours") && violations().contains("take 30 minutes break"));
        assertTrue(violations().contains("11 total hours"));
        assertTrue(violations().contains("take 30 minutes break"));
    }

    @Test
    public void recalculatingViolationsTwiceKeepsOneOnDutyInShiftViolation() throws Exception {
        // There are 16 hours on duty in total, the last 12 of them driving, which gives the
        // on-duty-in-shift check something to flag.
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, 16 * HOUR, "");
        seed(LogEntry.LogEntryType.STATE_DRIVING, 12 * HOUR, "");
        // The window starts 17 hours back, so it covers every seeded entry.
        java.util.Date from = new java.util.Date(System.currentTimeMillis() - 17 * HOUR), to = new java.util.Date();
        // The calculator is called directly twice over the same logs and the same window, with no
        // screen involved.
        for (int i = 0; i < 2; i++)
            com.calvirix.driverlog.ViolationCalculator.recalculateViolation(DriverLogApplication.getApp(), db().getAllLogs("D7", true), "D7", from, to);
        // Only violation entries that are not deleted are counted. A second run may therefore
        // replace an earlier violation by deleting it, as long as just one stays live.
        int found = 0;
        for (LogEntry e : db().getAllLogs("D7", true))
            if (e.getEntryType() == LogEntry.LogEntryType.VIOLATION && !e.isDeleted()
                    && e.getViolationType() == LogEntry.ViolationType.VIOLATION_MAX_ON_DUTY_IN_SHIFT.getId())
                found++;
        // Exactly one live violation of this kind must remain after both runs.
        assertEquals(1, found);
    }

    @Test
    public void offDutyThroughStateDialogNeedsCommentForOtherThenIsStored() throws Exception {
        // One hour on duty, so the dashboard opens in the ON DUTY state.
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));
        // Picks off duty in the chooser and fills in its place and odometer. The reason spinner
        // comes back.
        Spinner reasons = newState(activity, R.id.btn_off_duty_state);
        // Selects the last reason in the list, which the test expects to require a comment.
        reasons.setSelection(reasons.getAdapter().getCount() - 1);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the comment field still empty is expected to be refused.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal shows as a separate alert carrying the "add additional info" message.
        assertEquals(activity.getString(R.string.please_add_additional_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refused confirm must not have stored an off-duty entry.
        assertNull(db().getEntryByType("D7", LogEntry.LogEntryType.STATE_OFF_DUTY.id()));

        ((EditText) details.findViewById(R.id.state_comment)).setText("waiting for load");
        // The details dialog is still open after the refusal, so the same button is clicked again
        // once the comment has been filled in.
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LogEntry offDuty = latest(LogEntry.LogEntryType.STATE_OFF_DUTY);
        // The typed comment is stored inside the entry's info, after a "Comment: " prefix.
        assertTrue(offDuty.getOtherInfo().contains("Comment: waiting for load"));
        // The dashboard fragment exposes its live instance, so its status and list adapter can be
        // checked directly.
        final ActionDriverLogActivity dashboard = ActionDriverLogActivity.getInstance();
        // Both the status and the button text are updated off the click, so the wait covers both.
        // The text is compared without case here, but the assertion below expects the upper-case
        // form.
        TestSupport.idleUntil(() -> dashboard.getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY
                && text(activity, R.id.driver_state__new_btn).equalsIgnoreCase("Off Duty"));
        assertEquals(LogEntry.DriverStatus.OFF_DUTY, dashboard.getCurrentDriverStatus());
        assertEquals("OFF DUTY", text(activity, R.id.driver_state__new_btn));
        // The first group in the log list is expected to be the newest entry, which is the
        // off-duty state just added.
        assertEquals(LogEntry.LogEntryType.STATE_OFF_DUTY, ((LogEntry) dashboard.listAdapter.getGroup(0)).getEntryType());

        // Back on duty with "Fueling" as the job: the fueling screen opens.
        reasons = newState(activity, R.id.btn_on_duty_state);
        // The job is chosen by its text instead of its position. If "Fueling" were missing,
        // getPosition would return -1.
        reasons.setSelection(((android.widget.ArrayAdapter<CharSequence>) reasons.getAdapter()).getPosition("Fueling"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));
        // A confirmed on-duty change with the Fueling job is expected to start the fueling
        // activity.
        assertEquals(FuelingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void canadaRuleDayShowsItsOwnLimitsAndRecordsThirteenHoursOfShiftDriving() throws Exception {
        // The Canada rule set is switched on through the default shared preferences, and commit
        // writes it at once, before the dashboard reads it.
        PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit().putBoolean("canada_hos", true).commit();
        // The switch to Canada rules happens 14 hours ago, and driving starts 13.5 hours ago. That
        // is half an hour past a 13-hour daily driving limit.
        seed(LogEntry.LogEntryType.SWITCH_TO_CANADA, 14 * HOUR, "");
        seed(LogEntry.LogEntryType.STATE_DRIVING, 13 * HOUR + HOUR / 2, "");
        ActionDetailActivity activity = dashboard(14 * HOUR + 1000);
        // The violation is found by its type in the database and is written by background work,
        // hence the wait.
        TestSupport.idleUntil(() -> shiftDrivingViolation() != null);
        assertNotNull(shiftDrivingViolation());
        TestSupport.idleUntil(() -> activity.findViewById(R.id.daily_row).isShown());
        assertTrue(activity.findViewById(R.id.daily_row).isShown());
        assertEquals("CYCLE 1", text(activity, R.id.tv_cycle_header));
        // The limit is kept in seconds: 13 * 3600 = 46800.
        assertEquals(13 * 3600L, DriverLogApplication.getApp().getCalculateTimers().getMaxDrivingInDay());
        // Zero-padded "HH:MM" strings sort the same way as the times they show, so a string
        // comparison checks that no more than 13:00 remains.
        assertTrue(text(activity, R.id.tv_daily_driving_remaining).compareTo("13:00") <= 0);
        // the head's figures read on its black background
        int ink = ((TextView) activity.findViewById(R.id.tv_daily_driving_remaining)).getCurrentTextColor();
        // The header's background is read as a solid colour drawable. Its luminance and the text's
        // luminance must differ by more than 0.5 so the figures stand out.
        int head = ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.head_content).getBackground()).getColor();
        assertTrue(android.graphics.Color.luminance(ink) - android.graphics.Color.luminance(head) > 0.5f);
    }

    static String violations() {
        StringBuilder all = new StringBuilder();
        // All of D7's VIOLATION entries, deleted ones included, are joined one per line so that
        // phrases can be searched for across them.
        for (LogEntry e : db().getAllLogs("D7", true))
            if (e.getEntryType() == LogEntry.LogEntryType.VIOLATION)
                all.append(e.getOtherInfo()).append('\n');
        return all.toString();
    }

    static LogEntry shiftDrivingViolation() {
        // Returns the first shift-driving violation found, or null if there is none. Deleted
        // entries are not skipped.
        for (LogEntry e : db().getAllLogs("D7", true))
            if (e.getEntryType() == LogEntry.LogEntryType.VIOLATION && e.getViolationType() == LogEntry.ViolationType.VIOLATION_MAX_DRIVE_IN_SHIFT.getId())
                return e;
        return null;
    }

    /** A GPS fix as the device's location provider delivers it. */
    static void gpsFix(float metersPerSecond) {
        // A fix from the GPS provider with 5 m accuracy, at a fixed point in Austin, TX.
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(-97.74);
        fix.setAccuracy(5);
        fix.setSpeed(metersPerSecond);
        // The fix carries the current time, so the speed it reports counts as fresh.
        fix.setTime(System.currentTimeMillis());
        // The fix is passed straight to the app's location manager, in the same way the system's
        // listener callback would pass it.
        DriverLogApplication.getLocationManager().onLocationChanged(fix);
    }

    @Test
    public void gpsSpeedStartsDrivingInAobrdMode() throws Exception {
        // The "aobrd_only" preference makes the dashboard turn GPS speed into a driving state by
        // itself.
        PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit().putBoolean("aobrd_only", true).commit();
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        // A fix of 15 m/s is fed once a second, for up to ten tries, until a driving entry shows
        // up. The sleep gives time-based checks real time to pass.
        for (int i = 0; i < 10 && db().getEntryByType("D7", LogEntry.LogEntryType.STATE_DRIVING.id()) == null; i++) {
            gpsFix(15f);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LogEntry driving = latest(LogEntry.LogEntryType.STATE_DRIVING);
        // An automatically created driving entry is marked by the start of its info text.
        assertTrue(driving.getOtherInfo().startsWith("Automatically generated on speed above"));

        TestSupport.idleUntil(() -> "DRIVING".equals(text(activity, R.id.driver_state__new_btn)));
        assertEquals("DRIVING", text(activity, R.id.driver_state__new_btn));
        gpsFix(0f); // the truck stops: the location manager outlives this test's application
    }

    @Test
    public void gpsSpeedCountsWhenTheTabletClockIsAheadOfGps() throws Exception {
        // No states are seeded. Only the login, one hour ago, is needed to bring up the location
        // handling.
        dashboard(HOUR);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(-97.74);
        fix.setAccuracy(5);
        fix.setSpeed(15f);
        fix.setTime(System.currentTimeMillis() - 60_000); // the tablet clock runs a minute ahead
        DriverLogApplication.getLocationManager().onLocationChanged(fix);
        // 15 m/s * 3.6 gives 54 km/h, and 54 / 1.609 is about 33.56 mph. The value must still come
        // out even though the fix's time is a minute behind the device clock.
        assertEquals(15f * 3.6f / 1.609f, DriverLogApplication.getLocationManager().getSpeed(true), 0.01);
        gpsFix(0f);
    }

    @Test
    public void submitCertifiesTheDayWithThePinAndManifestIsAdded() throws Exception {
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));

        // The submit action is reached through the activity's options menu, by using its menu id.
        shadowOf(activity).clickMenuItem(ActionDetailActivity.MENU_SUBMIT);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog submit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.submitting_todays_log), shadowOf(submit).getTitle());
        assertTrue(((TextView) submit.findViewById(R.id.licenseText)).getText().toString().startsWith("I hereby certify that my data entries"));
        ((EditText) submit.findViewById(R.id.pin)).setText("1111");
        // With PIN 1111 the confirm is expected to fail with the password-mismatch alert.
        submit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.password_entry_does_not_match_login_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) submit.findViewById(R.id.pin)).setText("4321");
        submit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(latest(LogEntry.LogEntryType.SUBMIT));

        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser's list holds StateItem rows, and the row for ADD_MANIFEST is found by its
        // state, not by its position.
        android.widget.ListView states = (android.widget.ListView) inDialog(R.id.listView_states);
        // Every matching row is clicked, so if there were duplicate rows the manifest dialog would
        // open once for each.
        for (int i = 0; i < states.getAdapter().getCount(); i++)
            if (((ActionDriverLogActivity.StateItem) states.getAdapter().getItem(i)).getState() == LogEntry.LogEntryType.ADD_MANIFEST)
                states.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) inDialog(R.id.manifest)).setText("BOL-42");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The manifest is stored as "Manifest:" followed by the typed text, with no space between
        // them.
        assertEquals("Manifest:BOL-42", latest(LogEntry.LogEntryType.ADD_MANIFEST).getOtherInfo());
    }

    @Test
    public void messagesButtonOpensTheMessages() throws Exception {
        // The messages button is only expected to show once the "allow_messaging" preference is
        // on.
        PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit().putBoolean("allow_messaging", true).commit();
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        ActionDetailActivity activity = dashboard(HOUR + 1000);
        View messages = activity.findViewById(R.id.btn_open_email);
        assertTrue(messages.isShown());
        messages.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens the messaging module's conversation fragment in the same host
        // container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof messagingmodule.wlius.com.ui.ConversationFragment);
    }

    @Test
    public void coDriverPanelAsksTheAccessPasswordThenShowsTheCoDriversLog() throws Exception {
        // The access password the co-driver panel will check is set to "G1".
        com.calvirix.driverlog.utils.PreferenceUtil.setAccessPasswd("G1");
        com.calvirix.driverlog.utils.PreferenceUtil.setLastCoID("C8");
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        // The LOGIN entry is created under D7 and then moved to C8 by an update. That gives the
        // co-driver a login on T1.
        LogEntry coLogin = seed(LogEntry.LogEntryType.LOGIN, HOUR, "Tractor:T1");
        coLogin.setDriverID("C8");
        db().updateLogger(coLogin);
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        // The last co-driver ID is set again after the dashboard has opened, so it reads C8 when
        // the panel is clicked, whatever startup stored.
        com.calvirix.driverlog.utils.PreferenceUtil.setLastCoID("C8");
        activity.findViewById(R.id.layout_co_driver).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enter_your_password), shadowOf(password).getTitle());
        // The password dialog's custom view is the PIN field itself.
        EditText pin = (EditText) shadowOf(password).getView();
        pin.setText("wrong");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password leaves the dialog open and shows the "incorrect password" error on the
        // field.
        assertEquals(activity.getString(R.string.incorrect_password), pin.getError().toString());
        pin.setText("G1");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the right password is given, the dashboard switches to the co-driver's log.
        assertEquals("C8", ActionDriverLogActivity.getInstance().getCurrentDriverId());
    }

    @Test
    public void inspectionButtonAsksForPreOrPostTrip() throws Exception {
        // One hour on duty, so the dashboard opens in the ON DUTY state.
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));
        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        inDialog(R.id.btn_inspection_state).performClick();
        AlertDialog inspection = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.inspection), shadowOf(inspection).getTitle());
        // The inspection dialog puts "Pre trip" on its negative button and "Post trip" on its
        // neutral button.
        assertEquals("Pre trip", inspection.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Post trip", inspection.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void pastUncertifiedDayIsOfferedAndCertifiedWithThePin() throws Exception {
        // The on-duty entry is 29 hours old, and the login 30 hours old, which puts the driver's
        // activity on a past day.
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, 29 * HOUR, "");
        dashboard(30 * HOUR);
        // The dashboard offers the past day without any click, in a dialog that holds a day
        // checkbox. The wait runs until that dialog is showing.
        TestSupport.idleUntil(() -> inDialog(R.id.radioButtonDay) != null);
        android.widget.CheckBox day = (android.widget.CheckBox) inDialog(R.id.radioButtonDay);
        day.setChecked(true);
        AlertDialog submit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) submit.findViewById(R.id.pin)).setText("4321");
        submit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LogEntry certified = latest(LogEntry.LogEntryType.SUBMIT);
        // The certification must be dated in the past, which means for the offered day and not for
        // the moment of submitting.
        assertTrue(certified.getTime() < System.currentTimeMillis());
        // "Not today" is judged in the time zone taken from the preferences.
        assertTrue(!com.calvirix.driverlog.utils.Utils.isToday(certified.getTime(), com.calvirix.driverlog.utils.PreferenceUtil.getTimeZone()));
        assertTrue(!submit.isShowing());
    }

    @Test
    public void logoutWithoutInternetAsksFirstAndContinueLogsOut() throws Exception {
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the app see no internet connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout is started from the state chooser, and it opens a dialog that asks for place,
        // odometer and PIN.
        inDialog(R.id.btn_logout_state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog logout = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) logout.findViewById(R.id.state_city)).setText("Austin");
        ((EditText) logout.findViewById(R.id.state_state)).setText("TX");
        ((EditText) logout.findViewById(R.id.odometer)).setText("1000");
        ((TextView) logout.findViewById(R.id.pin)).setText("4321");
        // With no internet, confirming the logout first shows an attention alert instead of
        // logging out.
        logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog attention = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.logout_when_no_internet_attention), shadowOf(attention).getMessage());
        // No LOGOUT entry may be stored until the attention alert has been answered.
        assertNull(db().getEntryByType("D7", LogEntry.LogEntryType.LOGOUT.id()));
        attention.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(latest(LogEntry.LogEntryType.LOGOUT));
    }

    @Test
    public void syncNowSendsAnUnsentEntryToTheFleetServer() throws Exception {
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        ActionDetailActivity activity = dashboard(HOUR + 1000);
        // A stub fleet server is started after the dashboard opens. The finally block stops it
        // even when an assertion fails.
        final stubs.FleetServer fleet = TestSupport.startFleetServer();
        try {
            // A comment entry is seeded one minute ago, once the dashboard is running.
            final LogEntry comment = seed(LogEntry.LogEntryType.COMMENT, 60000L, "fuel stop");
            // The activity is switched to screen 19 for driver D7.
            activity.setFragement(19, "D7", true);
            // The server is expected to receive an entry whose "timeOrig" field equals the
            // comment's time.
            TestSupport.idleUntil(() -> fleet.getLogEntries("D7").stream().anyMatch(e -> e.get("timeOrig").getAsLong() == comment.getTime()));
            assertTrue(fleet.getLogEntries("D7").stream().anyMatch(e -> e.get("timeOrig").getAsLong() == comment.getTime()));
        } finally {
            fleet.stop();
        }
    }
}

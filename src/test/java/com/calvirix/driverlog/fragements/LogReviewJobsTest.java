/*
 * Robolectric tests act out log review on the driver's screens. They seed a fixed day of entries
 * for D7 in the shared database, open a screen, long-press rows and fill the edit, add, transfer
 * and certify forms, then read the stored entries back. open() clears drivers D7 and C8, seeds the
 * day, launches the host and waits for the dashboard's own check before it switches screens.
 * longPressAndPick and pick find rows and menu items by exact time and label; activeStates and
 * stored turn the database into the strings and entries the assertions compare. All times come
 * from yesterdayAt in the app's time zone, so rows match to the millisecond.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.utils.EditHandler;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The log review jobs as a driver does them: long-press a row of the cycle report, edit, add or
 * transfer, certify a day, pick a calendar day. The log holds yesterday: off duty from midnight,
 * driving 08-12, on duty 12-13, off duty from 13.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReviewJobsTest {

    /**
     * Builds a time on yesterday's date in the app's time zone at hour:minute, with seconds and
     * milliseconds set to zero, so it equals the seeded times exactly. For example, yesterdayAt(8,
     * 0) is yesterday at 08:00:00.000. The day is subtracted before the hour is set, so the result
     * stays on yesterday's date even when the test runs just after midnight.
     */
    static long yesterdayAt(int hour, int minute) {
        Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * instance() is static and takes the application, so every helper and test here works on the
     * same database.
     */
    static LogEntryDatabaseHandler db() {
        return LogEntryDatabaseHandler.instance(DriverLogApplication.getApp());
    }

    /**
     * Seeds a D7 entry in Austin, TX at odometer 1000.0 with empty text, stores it, and returns
     * it.
     */
    static LogEntry seed(LogEntry.LogEntryType type, long time) {
        LogEntry entry = EditHandler.addNewLogEntry("D7", type, "", time, "Austin", "TX", 1000.0);
        db().addLogger(entry, "");
        return entry;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment in host_container is cast to the common base type; tests that need a subclass
     * check it with instanceof or cast again.
     */
    static WLIBaseLogActivity shown(ActionDetailActivity activity) {
        return (WLIBaseLogActivity) activity.getSupportFragmentManager().findFragmentById(R.id.host_container);
    }

    /** Logs in as D7 with yesterday's log, then opens screen (showing yesterday on the cycle report). */
    static ActionDetailActivity open(int screen, String coDriver) throws Exception {
        TestSupport.storeLicence();
        // The server address is port 9 on the local host, where no test in this class runs a
        // server.
        PreferenceUtil.setServerAddress("http://127.0.0.1:9");
        // The database handler is a process-wide singleton: start each test from empty logs.
        db().deleteDriver("D7");
        db().deleteDriver("C8");
        seed(LogEntry.LogEntryType.STATE_OFF_DUTY, yesterdayAt(0, 0));
        LogEntry driving = EditHandler.addNewLogEntry("D7", LogEntry.LogEntryType.STATE_DRIVING, "", yesterdayAt(8, 0), "Austin", "TX", 1000.0);
        // With a co-driver, the id is stored as the last co-driver and the driving entry names it
        // as "Co Driver:" plus the id, for example "Co Driver:C8". The transfer tests depend on
        // this pairing.
        if (coDriver != null) {
            PreferenceUtil.setLastCoID(coDriver);
            driving.setCoDriver("Co Driver:" + coDriver);
        }
        // The driving entry is stored only after the co-driver is set on it, so the stored row
        // carries the name.
        db().addLogger(driving, "");
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, yesterdayAt(12, 0));
        seed(LogEntry.LogEntryType.STATE_OFF_DUTY, yesterdayAt(13, 0));
        final ActionDetailActivity activity = TestSupport.launch();
        activity.setFragement(1, "D7", true);
        idle();
        // the dashboard's own check for unsubmitted past days may open a dialog: let it come first
        TestSupport.idleUntil(() -> ((ActionDriverLogActivity) shown(activity)).checkPrevSubmit);
        activity.setFragement(screen, "D7", true);
        idle();
        // Only screen 3 is swiped right once, so that it shows yesterday, where the seeded rows
        // are.
        if (screen == 3)
            shown(activity).swipeRight();
        idle();
        return activity;
    }

    /** Long-presses the row of the entry at time and picks the item labelled label. */
    static void longPressAndPick(ActionDetailActivity activity, long time, String... labels) {
        // Searches the adapter's groups for the entry whose time equals time exactly. getChildAt
        // counts only views on screen, so the first visible position is subtracted and the row
        // must be visible. Each label is then picked in turn from the latest dialog; this lets a
        // second label choose from a follow-up list, such as the state list after "Add entry after
        // Driving". With no matching group, the error reports the group and child counts.
        WLIBaseLogActivity log = shown(activity);
        ExpandableListView list = log.logListView;
        for (int i = 0; i < log.listAdapter.getGroupCount(); i++) {
            if (((LogEntry) log.listAdapter.getGroup(i)).getTime() == time) {
                list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition()));
                idle();
                for (String label : labels)
                    pick(ShadowAlertDialog.getLatestAlertDialog(), label);
                return;
            }
        }
        throw new AssertionError("no row at " + time + " groups " + log.listAdapter.getGroupCount() + " children " + list.getChildCount());
    }

    /**
     * Clicks the first adapter item whose text equals label exactly, then idles. If none matches,
     * every item's text goes into the error message.
     */
    static void pick(AlertDialog menu, String label) {
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(label)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        throw new AssertionError("no menu item " + label + " in " + items);
    }

    /** The stored entries of driverId that are not deleted, oldest first, as "TYPE@HH:mm". */
    static List<String> activeStates(String driverId) {
        // The list is read from its last element to its first to put the oldest entry first.
        // transferOfTheLatestDrivingEntryGivesTheCoDriverTheDrivingUntilNow relies on the same
        // order when it takes index 0 as the newest entry. Deleted entries and entry types that
        // are not driver states are skipped. For example, driving at yesterday 08:00 gives
        // "STATE_DRIVING@08:00".
        List<String> states = new ArrayList<>();
        List<LogEntry> all = db().getAllLogs(driverId, true);
        for (int i = all.size() - 1; i >= 0; i--) {
            LogEntry e = all.get(i);
            if (!e.isDeleted() && e.getEntryType().isDriverState()) {
                Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
                c.setTimeInMillis(e.getTime());
                states.add(e.getEntryType().name() + "@" + String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
            }
        }
        return states;
    }

    /**
     * Returns the first entry that matches the type, the exact time and the deleted flag, or null.
     * The flag separates an edited original, stored as deleted, from its replacement at the same
     * time.
     */
    static LogEntry stored(String driverId, LogEntry.LogEntryType type, long time, boolean deleted) {
        for (LogEntry e : db().getAllLogs(driverId, true))
            if (e.getEntryType() == type && e.getTime() == time && e.isDeleted() == deleted)
                return e;
        return null;
    }

    /**
     * City and state are filled with the seeded place before Save. One test passes an empty
     * comment to check that the save is refused.
     */
    static void fillAndSave(ActionDetailActivity activity, String comment) {
        ((EditText) activity.findViewById(R.id.etCity)).setText("Austin");
        ((EditText) activity.findViewById(R.id.etState)).setText("TX");
        ((EditText) activity.findViewById(R.id.etComment)).setText(comment);
        activity.findViewById(R.id.btnSave).performClick();
        idle();
    }

    @Test
    public void editedEntryChangesTheDayTotalsAndKeepsTheOriginalAsEdited() throws Exception {
        ActionDetailActivity activity = open(3, null);
        // Before the edit, yesterday holds driving from 08:00 to 12:00: 4 h, or 14400 s.
        assertEquals(4 * 3600L, shown(activity).calculateTimers.getTodayDriving());
        assertTrue(activity.findViewById(R.id.loggerBigTable).getHeight() > 0); // the totals table shows

        longPressAndPick(activity, yesterdayAt(8, 0), "Edit Driving");
        assertTrue(shown(activity) instanceof EditLogActivity);
        // The driving row becomes On Duty with job type Loading, and its start stays at 08:00
        // because the time picker is confirmed unchanged.
        activity.findViewById(R.id.btnOnDuty).performClick();
        ((Spinner) activity.findViewById(R.id.jobTypeSpinner)).setSelection(2); // Loading
        activity.findViewById(R.id.btnStartTime).performClick(); // the start time picked as it shows, 08:00
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        fillAndSave(activity, "Was loading");

        // After the save, the screen is back on the cycle report. The driving original is still
        // stored, marked deleted, and a new on-duty entry at 08:00 holds the reason, so two
        // on-duty states show, at 08:00 and 12:00.
        assertTrue(shown(activity) instanceof ActionWeekLogActivity);
        assertNotNull(stored("D7", LogEntry.LogEntryType.STATE_DRIVING, yesterdayAt(8, 0), true));
        assertEquals("Loading", stored("D7", LogEntry.LogEntryType.STATE_ON_DUTY, yesterdayAt(8, 0), false).getReason());
        assertEquals("[STATE_OFF_DUTY@00:00, STATE_ON_DUTY@08:00, STATE_ON_DUTY@12:00, STATE_OFF_DUTY@13:00]", activeStates("D7").toString());
        // The report is swiped right again to reach yesterday, where the driving total is now 0.
        shown(activity).swipeRight();
        assertEquals(0L, shown(activity).calculateTimers.getTodayDriving());
    }

    @Test
    public void addedEntryLandsBetweenTheTwoItWasPlacedBetween() throws Exception {
        ActionDetailActivity activity = open(3, null);
        // The second label picks Sleeper Berth from the list that follows the add item.
        longPressAndPick(activity, yesterdayAt(8, 0), "Add entry after Driving", "SLEEPER BERTH");
        assertTrue(shown(activity) instanceof AddLogActivity);
        fillAndSave(activity, "Short rest");

        assertTrue(shown(activity) instanceof ActionWeekLogActivity);
        // The added entry is stored one minute after the entry it follows, at 08:01, between
        // driving at 08:00 and on duty at 12:00.
        assertEquals("[STATE_OFF_DUTY@00:00, STATE_DRIVING@08:00, STATE_SLEEP_BERTH@08:01, STATE_ON_DUTY@12:00, STATE_OFF_DUTY@13:00]",
                activeStates("D7").toString());
    }

    @Test
    public void transferMovesTheDrivingTimeToTheCoDriver() throws Exception {
        ActionDetailActivity activity = open(3, "C8");
        // the co-driver was on duty three days ago, off duty since two days ago
        db().addLogger(EditHandler.addNewLogEntry("C8", LogEntry.LogEntryType.STATE_ON_DUTY, "", yesterdayAt(8, 0) - 2 * 86400000L, "Austin", "TX", 900.0), "");
        db().addLogger(EditHandler.addNewLogEntry("C8", LogEntry.LogEntryType.STATE_OFF_DUTY, "", yesterdayAt(12, 0) - 86400000L, "Austin", "TX", 950.0), "");
        longPressAndPick(activity, yesterdayAt(8, 0), "Transfer Driving");
        assertTrue(shown(activity) instanceof TransferDrivingTimeActivity);
        // On Duty is what D7 is recorded as doing during the transferred driving time.
        activity.findViewById(R.id.btnOnDuty).performClick();
        fillAndSave(activity, "Co-driver drove");

        assertTrue(shown(activity) instanceof ActionWeekLogActivity);
        // D7 now shows on duty from 08:00 with no separate 12:00 entry, then off duty at 13:00.
        assertEquals("[STATE_OFF_DUTY@00:00, STATE_ON_DUTY@08:00, STATE_OFF_DUTY@13:00]", activeStates("D7").toString());
        List<String> coDriver = activeStates("C8");
        // Only C8's two newest active states are checked: driving from 08:00 to 12:00, the 4 h D7
        // drove, then off duty again.
        assertEquals("[STATE_DRIVING@08:00, STATE_OFF_DUTY@12:00]", coDriver.subList(coDriver.size() - 2, coDriver.size()).toString());
    }

    @Test
    public void transferOfTheLatestDrivingEntryGivesTheCoDriverTheDrivingUntilNow() throws Exception {
        ActionDetailActivity activity = open(3, "C8");
        // the driver is still driving since 14:00 yesterday with the co-driver, who was off duty before
        LogEntry driving = EditHandler.addNewLogEntry("D7", LogEntry.LogEntryType.STATE_DRIVING, "", yesterdayAt(14, 0), "Austin", "TX", 1000.0);
        driving.setCoDriver("Co Driver:C8");
        db().addLogger(driving, "");
        db().addLogger(EditHandler.addNewLogEntry("C8", LogEntry.LogEntryType.STATE_OFF_DUTY, "", yesterdayAt(12, 0) - 86400000L, "Austin", "TX", 950.0), "");
        // The screen is reopened and swiped again so the list holds the 14:00 row that was added
        // after open().
        activity.setFragement(3, "D7", true);
        idle();
        shown(activity).swipeRight();
        idle();
        longPressAndPick(activity, yesterdayAt(14, 0), "Transfer Driving");
        activity.findViewById(R.id.btnOnDuty).performClick();
        // The time taken before the save is the lower bound for the off-duty entry that ends C8's
        // driving.
        long before = System.currentTimeMillis();
        fillAndSave(activity, "Co-driver drove");

        assertTrue(shown(activity) instanceof ActionWeekLogActivity);
        // D7's 14:00 driving becomes on duty; the earlier entries stay as they were.
        assertEquals("[STATE_OFF_DUTY@00:00, STATE_DRIVING@08:00, STATE_ON_DUTY@12:00, STATE_OFF_DUTY@13:00, STATE_ON_DUTY@14:00]", activeStates("D7").toString());
        // the co-driver drove from 14:00 until the save, then is back to the status held before
        assertEquals("[STATE_OFF_DUTY@12:00, STATE_DRIVING@14:00]", activeStates("C8").subList(0, 2).toString());
        // Index 0 of getAllLogs is the newest entry. Here that is C8's return to off duty, timed
        // between before and the end of the save.
        LogEntry back = db().getAllLogs("C8", true).get(0);
        assertEquals(LogEntry.LogEntryType.STATE_OFF_DUTY, back.getEntryType());
        assertTrue(back.getTime() >= before && back.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void editedManifestKeepsTheTextAfterItsFirstColon() throws Exception {
        ActionDetailActivity activity = open(3, null);
        // The manifest's text contains two colons, "Manifest:BOL:42", so the kept text has to
        // include everything after the first colon.
        db().addLogger(EditHandler.addNewLogEntry("D7", LogEntry.LogEntryType.ADD_MANIFEST, "Manifest:BOL:42", yesterdayAt(9, 0), "Austin", "TX", 1000.0), "");
        activity.setFragement(3, "D7", true);
        idle();
        shown(activity).swipeRight();
        idle();
        longPressAndPick(activity, yesterdayAt(9, 0), "Edit New Manifest");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.et_driver_comment)).setText("Manifest retyped");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Retyping the comment in the edit dialog leaves the stored text exactly as it was.
        assertEquals("Manifest:BOL:42", stored("D7", LogEntry.LogEntryType.ADD_MANIFEST, yesterdayAt(9, 0), false).getOtherInfo());
    }

    @Test
    public void certifyingADayStoresTheCertificationEntry() throws Exception {
        ActionDetailActivity activity = open(3, null);
        // Yesterday is not yet certified, so submit is enabled; the menu click opens a dialog that
        // is answered with PIN 4321.
        assertTrue(shown(activity).isSubmitEnabled());
        shadowOf(activity).clickMenuItem(ActionDetailActivity.MENU_SUBMIT);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText("4321");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The certification entry is stored at yesterday 23:59 plus 59999 ms, which is
        // 23:59:59.999, the last millisecond of the day. Submit is disabled afterwards.
        assertNotNull(stored("D7", LogEntry.LogEntryType.SUBMIT, yesterdayAt(23, 59) + 59999, false));
        assertTrue(!shown(activity).isSubmitEnabled());
    }

    @Test
    public void pickedCalendarDayShowsThatDaysEntries() throws Exception {
        ActionDetailActivity activity = open(6, null);
        activity.findViewById(R.id.calendarButton).performClick();
        idle();
        // The chooser dialog is found by its fragment tag "calendar-choser", and item 1 is
        // clicked.
        shadowOf((AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar-choser")).getDialog()).clickOnItem(1);
        idle();

        WLIBaseLogActivity log = shown(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < log.listAdapter.getGroupCount(); i++)
            rows.add(((LogEntry) log.listAdapter.getGroup(i)).getEntryType().name());
        // Of the seeded days, only yesterday has both driving and on-duty rows.
        assertTrue(rows.toString(), rows.contains("STATE_DRIVING") && rows.contains("STATE_ON_DUTY"));
    }

    @Test
    public void editWithoutACommentIsRefusedWithTheCodesMessage() throws Exception {
        ActionDetailActivity activity = open(3, null);
        // The 12:00 on-duty row is opened for edit, btnSP is clicked, and the form is saved with
        // an empty comment.
        longPressAndPick(activity, yesterdayAt(12, 0), "Edit On Duty - not driving");
        activity.findViewById(R.id.btnSP).performClick();
        fillAndSave(activity, "");

        // The refusal keeps the edit screen open, puts the length message on the comment field as
        // its error, and stores no deleted original at 12:00.
        assertTrue(shown(activity) instanceof EditLogActivity);
        assertEquals("Your comment must be between 4 and 60 characters",
                ((EditText) activity.findViewById(R.id.etComment)).getError().toString());
        assertNull(stored("D7", LogEntry.LogEntryType.STATE_ON_DUTY, yesterdayAt(12, 0), true));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp") // a phone whose log list has room below the totals
    public void acceptedDispatcherEditReplacesTheOriginal() throws Exception {
        ActionDetailActivity activity = open(3, null);
        LogEntry driving = stored("D7", LogEntry.LogEntryType.STATE_DRIVING, yesterdayAt(8, 0), false);
        // A request is seeded as an on-duty entry at 08:00 with origin 3 and HOS status 3, linked
        // to the driving entry through its original time. The recalculate broadcast then lists it.
        LogEntry request = EditHandler.addNewLogEntry("D7", LogEntry.LogEntryType.STATE_ON_DUTY, "", yesterdayAt(8, 0), "Austin", "TX", 1000.0);
        request.setOrigin(3);
        request.setHosStatus(3);
        request.setLinkedTime(driving.getOrigTime());
        request.setDriverComment("Loading, not driving");
        db().addLogger(request, "");
        // As the server sync does after it downloads the request.
        activity.sendBroadcast(new android.content.Intent("com.calvirix.driverlog.action_recalculate"));
        idle();

        WLIBaseLogActivity log = shown(activity);
        ExpandableListView list = log.logListView;
        // The row with HOS status 3 is found, and its view-edit button is pressed through the
        // visible child view.
        for (int i = 0; i < log.listAdapter.getGroupCount(); i++)
            if (((LogEntry) log.listAdapter.getGroup(i)).getHosStatus() == 3)
                list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.btn_view_edit).performClick();
        idle();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loading, not driving", ((android.widget.TextView) review.findViewById(R.id.lbl_description)).getText().toString());
        // Accepting the review leaves the driving original stored as deleted. D7's active states
        // then match those after a manual edit to on duty.
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNotNull(stored("D7", LogEntry.LogEntryType.STATE_DRIVING, yesterdayAt(8, 0), true));
        assertEquals("[STATE_OFF_DUTY@00:00, STATE_ON_DUTY@08:00, STATE_ON_DUTY@12:00, STATE_OFF_DUTY@13:00]", activeStates("D7").toString());
    }

    @Test
    public void additionalHoursForAPickedDayAreStoredWithTheDaysTotals() throws Exception {
        // A driver on the Canadian rules: the switch is in the log and the rule stored.
        android.preference.PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit()
                .putBoolean("canada_hos", true).putBoolean("new_canada_rules", true).putString("current_rule", "canada").commit();
        // This test does its own setup instead of calling open(): it needs the Canadian rule
        // preferences and a single switch entry rather than the seeded day.
        TestSupport.storeLicence();
        db().deleteDriver("D7");
        seed(LogEntry.LogEntryType.SWITCH_TO_CANADA, yesterdayAt(7, 0));
        ActionDetailActivity activity = TestSupport.launch();
        activity.setFragement(1, "D7", true);
        idle();
        // The side-menu item is found by its string resource text and clicked by position.
        android.widget.ListView menu = (android.widget.ListView) activity.findViewById(R.id.host_side_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(activity.getString(R.string.additional_hours)))
                menu.performItemClick(null, i, i);
        idle();
        androidx.fragment.app.DialogFragment calendar = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar-choser");
        // Item 3 of the calendar chooser is clicked; the stored entry is later expected three days
        // back, at 00:00.
        shadowOf((AlertDialog) calendar.getDialog()).clickOnItem(3);
        idle();
        AdditionalHoursLogActivity screen = (AdditionalHoursLogActivity) shown(activity);
        assertEquals("canada", PreferenceUtil.getCurrentRule());
        // Any dialog on show whose positive button reads option_2 is confirmed before the add
        // button is used.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && activity.getString(R.string.option_2).equals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()))
                ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.btnAdd).performClick();
        idle();
        // In the add dialog the on-duty state is chosen and Ottawa, ON and odometer 1000 are
        // filled; the hours are then saved and signed with PIN 4321.
        screen.currentDialog.findViewById(R.id.btn_on_duty_state).performClick();
        idle();
        AlertDialog form = screen.currentDialog;
        ((EditText) form.findViewById(R.id.state_city)).setText("Ottawa");
        ((EditText) form.findViewById(R.id.state_state)).setText("ON");
        ((EditText) form.findViewById(R.id.odometer)).setText("1000");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.btnSave).performClick();
        idle();
        ((EditText) screen.currentDialog.findViewById(R.id.pin)).setText("4321");
        screen.currentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The expected day start is three days ago at 00:00:00.000 in the app's time zone.
        Calendar day = Calendar.getInstance(PreferenceUtil.getTimeZone());
        day.add(Calendar.DATE, -3);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals("Ottawa", stored("D7", LogEntry.LogEntryType.STATE_ON_DUTY, day.getTimeInMillis(), false).getCity());
        com.calvirix.driverlog.AdditionalHoursExtraData totals = com.calvirix.driverlog.utils.JsonUtils.fromJson(
                db().getEntryByType("D7", LogEntry.LogEntryType.ADDITIONAL_HOURS_NOT_RECORDED.id()).getExtraData(), com.calvirix.driverlog.AdditionalHoursExtraData.class);
        // The day's totals are read from the JSON extra data of the ADDITIONAL_HOURS_NOT_RECORDED
        // entry. A single on-duty entry at midnight fills the day: 24 h on duty, a 00:00 shift
        // start and no off-duty time.
        assertEquals(24.0, totals.TotalOnDuty, 0);
        assertEquals("00:00", totals.StartShift);
        assertEquals(0.0, totals.TotalOffDuty, 0);
    }
}

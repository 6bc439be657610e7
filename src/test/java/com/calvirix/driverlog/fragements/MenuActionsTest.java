/*
 * Checks dashboard menu actions, the register screen and the calendar picker under Robolectric.
 * Most cases start from dashboard(), which stores the licence, launches the activity and opens
 * fragment 1 for D7 with the looper idled. The assertions read the MenuContent filter flag, stored
 * log entries, the side menu's labels, the register screen's error view and the calendar button's
 * text. After every case, tearDown stops the dashboard's loopers.
 */
package com.calvirix.driverlog.fragements;

import static com.calvirix.driverlog.TestSupport.idleUntil;
import static com.calvirix.driverlog.TestSupport.storeLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.mainMenu.MenuContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    /**
     * Calls setFragement(1, "D7", true) after launch, then idles the main looper so the fragment
     * is attached before the case looks up its views.
     */
    static ActionDetailActivity dashboard() throws Exception {
        storeLicence();
        ActionDetailActivity activity = TestSupport.launch();
        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void tearDown() {
        // the dashboard's looper thread would otherwise run on into the next case
        DashboardJobsTest.stopLoopers();
    }

    @Test
    public void showEditedEntriesTogglesTheLogListFilter() throws Exception {
        ActionDetailActivity activity = dashboard();
        // The flag is read first so the check holds whichever way an earlier case left it:
        // setFragement(10) must flip the flag and keep the dashboard shown.
        boolean shown = MenuContent.showDeletedEntries();
        activity.setFragement(10);
        assertEquals(!shown, MenuContent.showDeletedEntries());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionDriverLogActivity);
    }

    @Test
    public void switchingHosRulesRecordsTheRuleChange() throws Exception {
        // canada_hos is written before dashboard() builds the activity, so the activity starts
        // with it set; item 1 of the dialog must then store a SWITCH_TO_CANADA entry for D7.
        PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit().putBoolean("canada_hos", true).commit();
        ActionDetailActivity activity = dashboard();
        activity.setFragement(15);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final LogEntryDatabaseHandler db = LogEntryDatabaseHandler.instance(activity);
        // idleUntil polls for the entry, and the assertion after it fails the case if the wait
        // gave up.
        idleUntil(() -> db.getEntryByType("D7", LogEntry.LogEntryType.SWITCH_TO_CANADA.id()) != null);
        assertNotNull(db.getEntryByType("D7", LogEntry.LogEntryType.SWITCH_TO_CANADA.id()));
    }

    @Test
    public void languagesMenuShowsTheMenuInFrench() throws Exception {
        ActionDetailActivity activity = dashboard();
        // Item 1 of the dialog from setFragement(16) must turn the side menu's first label into
        // French.
        activity.setFragement(16);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView menu = (android.widget.ListView) activity.findViewById(R.id.host_side_menu);
        assertEquals("Rapport de cycle", menu.getAdapter().getItem(0).toString());
    }

    @Test
    public void refusedRegistrationShowsTheErrorAndStoresNoLicence() throws Exception {
        LicenseServer server = LicenseServer.start(0);
        try {
            // The stub's base URL goes into license_server_uri before RegisterActivity is built.
            PreferenceManager.getDefaultSharedPreferences(DriverLogApplication.getApp()).edit()
                    .putString("license_server_uri", server.getBaseUrl()).commit();
            // Opens the register screen for group G2 and driver D9 in driver_mode 0; PIN 1111 and
            // OK then send the request that the stub refuses.
            Intent intent = new Intent(DriverLogApplication.getApp(), RegisterActivity.class)
                    .putExtra("driver_mode", 0).putExtra("groupId", "G2").putExtra("driverId", "D9");
            final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
            ((EditText) register.findViewById(R.id.register_pin)).setText("1111");
            register.findViewById(R.id.register_ok).performClick();
            final TextView error = (TextView) register.findViewById(R.id.register_error);
            // The error view must become visible with register_refused, no G2/D9 licence may be
            // stored, and the activity must stay open.
            idleUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(register.getString(R.string.register_refused), error.getText().toString());
            assertNull(LicenseManager.getLicense("G2", "D9"));
            assertFalse(register.isFinishing());
        } finally {
            // Stopped in finally, so a failed assertion leaves no server running.
            server.stop();
        }
    }

    @Test
    public void calendarPickerReturnsTheDayToTheCalendarScreen() throws Exception {
        ActionDetailActivity activity = dashboard();
        activity.setFragement(6, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 2 of the picker must move the calendar to two days before today in the app's time
        // zone, shown as "Log of yyyy-MM-dd"; for example, on the 10th of a month the button names
        // the 8th.
        Button calendarButton = (Button) activity.findViewById(R.id.calendarButton);
        calendarButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the start's location disclosure may show after it: take the picker's own dialog
        AlertDialog picker = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendar-choser")).getDialog();
        shadowOf(picker).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected day and the formatter use the same zone as the app, so near midnight the
        // expected date matches the one the screen shows.
        Calendar day = Calendar.getInstance(com.calvirix.driverlog.utils.PreferenceUtil.getTimeZone());
        day.add(Calendar.DAY_OF_YEAR, -2);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(day.getTimeZone());
        assertEquals("Log of " + format.format(day.getTime()), calendarButton.getText().toString());
    }
}

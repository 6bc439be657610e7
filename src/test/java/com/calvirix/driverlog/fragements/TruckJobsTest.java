/*
 * Covers picking a tractor on the login screen, changing truck or trailer from the dashboard
 * through ChangeTruckActivity and TractorsActivity, and the co-driver picker's list.
 * LoginJobsTest's setup, teardown and helpers are reused through a held instance. Activities asked
 * for with a result are not launched by the host: startedForResult builds the requested activity
 * from the recorded intent and the case works it. returnResult then hands that activity's result
 * code and intent back to the caller and idles the main looper so the caller acts on it. setUp
 * gives the G1/D7 licence the vehicles T1, T2 and X3, which the searches and the picker's count
 * depend on.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** Pick a tractor, change truck or trailer from the dashboard, and the co-driver picker's list. */
@RunWith(RobolectricTestRunner.class)
public class TruckJobsTest {
    /**
     * A held instance, because LoginJobsTest's setUp and tearDown are instance methods.
     */
    LoginJobsTest login = new LoginJobsTest();
    ActionDetailActivity activity;

    /** The group's vehicles T1 (the driver's), T2 and X3. */
    @Before
    public void setUp() throws Exception {
        // Run first, so the G1/D7 licence exists before its group settings are replaced.
        login.setUp();
        License licence = LicenseManager.getLicense("G1", "D7");
        licence.groupSettings.tractors = new String[]{"T1", "T2", "X3"};
        licence.groupSettings.vehicles = new ArrayList<>();
        // Each tractor number also becomes a Vehicle with that TruckNumber, so tractors and
        // vehicles hold the same three numbers in the same order.
        for (String number : licence.groupSettings.tractors) {
            Vehicle vehicle = new Vehicle();
            vehicle.TruckNumber = number;
            licence.groupSettings.vehicles.add(vehicle);
        }
        // Committed, so screens that read the licence see the three vehicles.
        licence.commit();
    }

    @After
    public void tearDown() {
        login.tearDown();
    }

    /** Starts the activity the screen asked for and returns it. */
    static <T extends Activity> T startedForResult(final Activity from, Class<T> type) throws Exception {
        LoginJobsTest.until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // peek leaves the request queued, so returnResult can still take it later with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // Takes the queued request intent and delivers the finished activity's result code and
        // data to the caller against that request.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a prefix into the tractor search and taps the first vehicle left in the list. */
    static void pickTractor(TractorsActivity tractors, String search) throws Exception {
        ((TextView) tractors.findViewById(R.id.etSearch)).setText(search);
        // The search must leave exactly one row: "t2" and "T2" each match only T2 among T1, T2 and
        // X3, so the filter ignores letter case.
        final ListView list = (ListView) tractors.findViewById(R.id.listViewTractors);
        LoginJobsTest.until(() -> list.getCount() == 1);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
    }

    /** Taps the dashboard's duty-state button and the given item of the state dialog. */
    ChangeTruckActivity openChangeTruck(LogEntry.LogEntryType type) throws Exception {
        // After the tap, the item whose state equals the given type is looked for in every shown
        // dialog's listView_states, because another dialog may be showing too; a dialog without
        // that list gives null, which the loop condition skips.
        LoginJobsTest.tapDutyState(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The dashboard may show its own lists (unsubmitted days) at the same time.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ListView states = (ListView) dialog.findViewById(R.id.listView_states);
            for (int i = 0; states != null && i < states.getCount(); i++)
                if (states.getItemAtPosition(i) instanceof ActionDriverLogActivity.StateItem
                        && ((ActionDriverLogActivity.StateItem) states.getItemAtPosition(i)).state == type)
                    states.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return startedForResult(activity, ChangeTruckActivity.class);
    }

    /**
     * Odometer 1100, which is above the 1000 entered at login, plus city and state, as the change
     * screen's OK needs them.
     */
    static void fillLocation(Activity screen) {
        ((TextView) screen.findViewById(R.id.odometer)).setText("1100");
        ((TextView) screen.findViewById(R.id.cityX)).setText("Springfield");
        ((TextView) screen.findViewById(R.id.state)).setText("IL");
    }

    @Test
    public void aTractorPickedFromTheFilteredListReturnsToLogin() throws Exception {
        activity = LoginJobsTest.launch();
        // buttonChooseTrack starts TractorsActivity with a result; picking T2 must fill the truck
        // field and become the last truck number.
        activity.findViewById(R.id.buttonChooseTrack).performClick();
        TractorsActivity tractors = startedForResult(activity, TractorsActivity.class);
        pickTractor(tractors, "t2");
        returnResult(activity, tractors);

        assertEquals("T2", ((TextView) activity.findViewById(R.id.truck)).getText().toString());
        assertEquals("T2", PreferenceUtil.getLastTruckNumber());
    }

    /** Logs in on T1, opens "change truck" and picks T2 from the tractor list. */
    ChangeTruckActivity changeTruckToT2() throws Exception {
        activity = LoginJobsTest.logIn();
        ChangeTruckActivity change = openChangeTruck(LogEntry.LogEntryType.SWITCH_TRUCK);
        // btn_change_truck starts TractorsActivity from the change screen, so the pick returns to
        // that screen rather than to the host.
        change.findViewById(R.id.btn_change_truck).performClick();
        TractorsActivity tractors = startedForResult(change, TractorsActivity.class);
        pickTractor(tractors, "T2");
        returnResult(change, tractors);
        return change;
    }

    @Test
    public void changingTheTruckStoresSwitchTruckWithTheNewTractor() throws Exception {
        ChangeTruckActivity change = changeTruckToT2();
        fillLocation(change);
        ((TextView) change.findViewById(R.id.et_vin)).setText("1M8GDM9AXKP042788");
        change.findViewById(R.id.btn_ok).performClick();
        // The change screen's own result goes back to the host, which must store a SWITCH_TRUCK
        // entry naming T2 and the previous tractor T1.
        returnResult(activity, change);
        LoginJobsTest.until(() -> LoginJobsTest.last(LogEntry.LogEntryType.SWITCH_TRUCK) != null);

        LogEntry switchTruck = LoginJobsTest.last(LogEntry.LogEntryType.SWITCH_TRUCK);
        assertTrue(switchTruck.getOtherInfo(), switchTruck.getOtherInfo().contains("Tractor:T2"));
        assertTrue(switchTruck.getOtherInfo(), switchTruck.getOtherInfo().contains("Prev Tractor:T1"));
        assertEquals("T2", PreferenceUtil.getLastTruckNumber());
    }

    @Test
    public void changingTheTrailerStoresSwitchTrailer() throws Exception {
        activity = LoginJobsTest.logIn();
        ChangeTruckActivity change = openChangeTruck(LogEntry.LogEntryType.SWITCH_TRAILER);
        ((TextView) change.findViewById(R.id.trailer1)).setText("TR9");
        fillLocation(change);
        change.findViewById(R.id.btn_ok).performClick();
        returnResult(activity, change);
        LoginJobsTest.until(() -> LoginJobsTest.last(LogEntry.LogEntryType.SWITCH_TRAILER) != null);

        LogEntry switchTrailer = LoginJobsTest.last(LogEntry.LogEntryType.SWITCH_TRAILER);
        assertTrue(switchTrailer.getOtherInfo(), switchTrailer.getOtherInfo().contains("Trailer1:TR9"));
        assertEquals("TR9", PreferenceUtil.getLastTrailer1Number());
    }

    @Test
    public void cancelKeepsTheOldTruck() throws Exception {
        ChangeTruckActivity change = changeTruckToT2();
        // Cancel stores nothing: T2 was picked, yet no SWITCH_TRUCK entry appears and the last
        // truck stays T1.
        change.findViewById(R.id.btn_cancel).performClick();
        returnResult(activity, change);

        assertEquals("T1", PreferenceUtil.getLastTruckNumber());
        assertNull(LoginJobsTest.last(LogEntry.LogEntryType.SWITCH_TRUCK));
    }

    @Test
    public void theCoDriverPickerListsTheGroupsTractors() {
        // Built directly for G1/D7; the list holds the three tractors from setUp with T2 at
        // position 1, and tapping that row finishes the picker.
        Intent intent = new Intent().putExtra("groupId", "G1").putExtra("driverId", "D7");
        PickCoDriverActivity picker = Robolectric.buildActivity(PickCoDriverActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.listViewCoDrivers);

        assertEquals(3, list.getCount());
        assertEquals("T2", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
    }
}

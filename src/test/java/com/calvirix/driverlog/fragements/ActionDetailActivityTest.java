/*
 * Drives the app's main activity from a launcher start to check how it hands out screens. A stored
 * licence makes it open the login screen first, with the driver ID already filled in. Switching to
 * screen 1 then shows the driver-log dashboard. On a phone, a side menu that is hidden at first is
 * opened with the home button, and choosing an item from it swaps the screen.
 */
package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;


@RunWith(RobolectricTestRunner.class)
public class ActionDetailActivityTest {

    @Test
    public void launcherShowsLoginWithStoredLicenceAndScreenOneShowsTheDashboard() throws Exception {
        // The licence has to be stored before the activity starts, because the login screen reads
        // it while it builds its form.
        TestSupport.storeLicence();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();

        final EditText driverId = (EditText) activity.findViewById(R.id.driverID);
        // The driver ID reaches the field later, on a later looper pass, so the checks below first
        // wait until "D7" shows in it.
        TestSupport.idleUntil(() -> "D7".equals(driverId.getText().toString()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionLoginActivity);
        assertEquals("D7", driverId.getText().toString());
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.loginBtn)).getText().toString());
        // the login screen has no side-menu items: its form has the whole width
        assertEquals(activity.getWindow().getDecorView().getWidth(), activity.findViewById(R.id.host_container).getWidth());

        // Switching to screen 1 as driver D7 is the step the login screen takes after "continue".
        activity.setFragement(1, "D7", true);
        // The fragment transaction is posted to the main looper, so it only runs once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.host_container);
        assertTrue(shown instanceof ActionDriverLogActivity);
        assertTrue(activity.findViewById(R.id.layout_driver).isShown());

        // on a phone the side menu stays closed until the home button opens it; a chosen item closes it
        ListView menu = (ListView) activity.findViewById(R.id.host_side_menu);
        assertFalse(menu.isShown());
        // A menu item carrying the home id stands in for a tap on the action bar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(menu.isShown());
        // The first row of the side menu is expected to bring up the week log.
        menu.performItemClick(null, 0, 0);
        // Idling again lets the fragment swap that the menu click asked for take place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionWeekLogActivity);
        assertFalse(menu.isShown());
    }
}

/*
 * Opens the settings screen through ActionDetailActivity, behind its PIN dialog: a wrong PIN
 * leaves the host container empty, and the settings PIN shows SettingsActivity. The test then
 * changes preferences in turn and checks each effect: the time-zone summary and time formatting,
 * the Texas switch turning on other rules, and the Wi-Fi unit switch turning off the other unit
 * connections and starting WifiConnector. Each change is made through the preference objects, and
 * the main looper is idled wherever a listener has work to post.
 */
package com.calvirix.driverlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.widget.EditText;

import com.calvirix.driverlog.extDevices.WifiConnector;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.fragements.SettingsActivity;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The settings screen behind its PIN, as the side menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Takes the most recent dialog, whose custom view is expected to be the PIN EditText, types
     * the PIN and presses OK. Idling afterwards lets the click's fragment change finish before the
     * caller looks at the container.
     */
    static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsBehindPinSaveAndRestartTheUnitConnector() {
        TestSupport.storeLicence();
        // The settings PIN 2468 differs from the licence PIN 4321 and the admin PIN, so only the
        // settings PIN can open the screen.
        PreferenceUtil.setSettingsPasswd("2468");
        // The administrator's menu offers the settings (the login screen checks the admin PIN).
        PreferenceUtil.setAdminPasswd("9999");
        assertTrue(PreferenceUtil.checkPasswd("D7", "9999"));
        ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class).setup().get();
        TestSupport.selectTruck("T100", 100200300401L);

        // setFragement(4) puts up the PIN dialog and does not open the settings yet.
        activity.setFragement(4);
        shadowOf(Looper.getMainLooper()).idle();
        enterPin("1111");
        // After a wrong PIN the host container stays empty.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.host_container));
        enterPin("2468");
        SettingsActivity settings = (SettingsActivity) activity.getFragmentManager().findFragmentById(R.id.host_container);
        assertEquals("Current speed limit: 65mph", settings.findPreference("speed_limit").getSummary().toString());
        assertNull(settings.findPreference("license_server_uri")); // not a WLI admin: no licence-server address

        // A new time zone is saved, shown and used from then on.
        ((ListPreference) settings.findPreference("time_zone")).setValue("PST");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PST", settings.findPreference("time_zone").getSummary().toString());
        // PST's raw offset is -8 × 3600 × 1000 = -28,800,000 ms.
        assertEquals(-8 * 3600 * 1000, PreferenceUtil.getTimeZone().getRawOffset());
        // Date(0) is 00:00 UTC, which is 16:00 on the previous day in PST, so this shows that
        // getTimeString formats in the saved zone.
        assertEquals("16:00", com.calvirix.driverlog.utils.StringFormater.getTimeString(new java.util.Date(0)));

        // The Texas rule makes the rule switch appear in the driver's menu.
        ((SwitchPreference) settings.findPreference("texas_hos")).setChecked(true);
        // No idle is needed here, because the switch's value is already readable through
        // PreferenceUtil.
        assertTrue(PreferenceUtil.isSupportOtherRules());

        // Choosing the Wi-Fi unit turns the others off and restarts the connector.
        ShadowApplication shadowApp = shadowOf(DriverLogApplication.getApp());
        while (shadowApp.getNextStartedService() != null) ;
        ((SwitchPreference) settings.findPreference("wli_piccolo_connect")).setChecked(true);
        // Idling lets the switch's listener clear the other unit flags and start the connector.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, PreferenceUtil.shouldConnectBlueLink());
        assertEquals(false, PreferenceUtil.shouldConnectPiccoloUsb());
        // The empty loop above drained the services started during setup, so the next service
        // started is the one this switch caused.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(WifiConnector.class.getName(), started.getComponent().getClassName());
    }
}

package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.GroupSettings;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActionDetailActivityTest {

    /**
     * A licence as registration leaves it: group G1, driver D7, PIN 4321, valid for 30 days.
     */
    static void storeLicence() {
        DriverLogApplication app = DriverLogApplication.getApp();
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
        GroupSettings groupSettings = new GroupSettings();
        groupSettings.tractors = new String[]{"T1"};
        groupSettings.vehicles = new ArrayList<>();
        License licence = new License().setGroupAndDriverId("D7", "G1").setGroupSettings(groupSettings).setPassword("4321");
        licence.expires = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        licence.commit();
        PreferenceUtil.writeLicensed("D7", "G1", licence.expires);
        PreferenceUtil.setLastID("D7");
        PreferenceUtil.setServerAddress("http://127.0.0.1:9");
        PreferenceUtil.setPasswd("4321");
        PreferenceUtil.setFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId(), true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_0", true).commit();
    }

    /**
     * The login screen fills its fields from a thread that waits for the screen to resume.
     */
    static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherShowsLoginWithStoredLicenceAndScreenOneShowsTheDashboard() throws Exception {
        storeLicence();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();

        final EditText driverId = (EditText) activity.findViewById(R.id.driverID);
        idleUntil(() -> "D7".equals(driverId.getText().toString()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.host_container) instanceof ActionLoginActivity);
        assertEquals("D7", driverId.getText().toString());
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.loginBtn)).getText().toString());

        activity.setFragement(1, "D7", true);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.host_container);
        assertTrue(shown instanceof ActionDriverLogActivity);
        assertTrue(activity.findViewById(R.id.layout_driver).isShown());
    }
}

package com.calvirix.driverlog.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ActionDetailActivityTest {

    @Test
    public void launcherShowsLoginWithStoredLicenceAndScreenOneShowsTheDashboard() throws Exception {
        TestSupport.storeLicence();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();

        final EditText driverId = (EditText) activity.findViewById(R.id.driverID);
        TestSupport.idleUntil(() -> "D7".equals(driverId.getText().toString()));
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

/*
 * Checks the screens the dashboard opens from its state chooser or by itself, each time for driver
 * D7 on duty for an hour. Every test opens the dashboard through the shared helpers in
 * DashboardJobsTest. It reads the intent the dashboard started, builds that activity from the same
 * intent, works its form, and then checks what the database holds. setUp and tearDown reuse the
 * same clearing and looper stopping.
 */
package com.calvirix.driverlog.fragements;

import static com.calvirix.driverlog.fragements.DashboardJobsTest.HOUR;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.dashboard;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.db;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.inDialog;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.latest;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.seed;
import static com.calvirix.driverlog.fragements.DashboardJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.TestSupport;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The screens the dashboard opens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardScreensTest {

    /**
     * Seeds one hour on duty and waits until the state button reads ON DUTY, so every test starts
     * from the same settled dashboard.
     */
    static ActionDetailActivity onDuty() throws Exception {
        seed(LogEntry.LogEntryType.STATE_ON_DUTY, HOUR, "");
        final ActionDetailActivity activity = dashboard(HOUR + 1000);
        TestSupport.idleUntil(() -> "ON DUTY".equals(text(activity, R.id.driver_state__new_btn)));
        return activity;
    }

    @Before
    public void setUp() {
        DashboardJobsTest.clearLogs();
    }

    @After
    public void tearDown() {
        DashboardJobsTest.stopLoopers();
        // a finished review screen built by a test is never destroyed, so the dashboard would not open the next one
        UnidentifiedActivity.isRunning = false;
    }

    @Test
    public void agButtonOpensSourcesAndPickedSourceIsStored() throws Exception {
        ActionDetailActivity activity = onDuty();
        // The agricultural cargo type is chosen here, before the chooser is opened.
        PreferenceUtil.setCurrentCagroType(Rules.CargoType.AGRICULTURAL.getId());
        // The licence is looked up by the group driver ID, and one source is added to its group
        // settings. That one source is the only row the sources screen is expected to list.
        License licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        AgSource farm = new AgSource();
        farm.name = "North Farm";
        farm.City = "Amarillo";
        farm.State = "TX";
        farm.Street = "1 Farm Rd";
        farm.lat = 35.2;
        farm.lon = -101.8;
        licence.groupSettings.AgSources = new ArrayList<>();
        licence.groupSettings.AgSources.add(farm);

        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        inDialog(R.id.btn_ag_state).performClick();
        // The intent the dashboard started is taken from the activity's shadow and is then used to
        // build the screen it points to.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgSourcesActivity.class.getName(), started.getComponent().getClassName());

        AgSourcesActivity sources = Robolectric.buildActivity(AgSourcesActivity.class, started).setup().get();
        ListView list = (ListView) sources.findViewById(R.id.listViewSources);
        // Clicking row 0 picks "North Farm". The screen then finishes, and an AG_SOURCE_SET entry
        // is stored.
        shadowOf(list).performItemClick(0);
        assertTrue(sources.isFinishing());
        LogEntry set = latest(LogEntry.LogEntryType.AG_SOURCE_SET);
        // The entry carries the source's name as its info and the source's city as its city.
        assertEquals("North Farm", set.getOtherInfo());
        assertEquals("Amarillo", set.getCity());
    }

    @Test
    public void fuelingFromStateListStoresTheFuelEntry() throws Exception {
        ActionDetailActivity activity = onDuty();
        activity.findViewById(R.id.driver_state__new_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView states = (ListView) inDialog(R.id.listView_states);
        // The first row of the state list is expected to start fueling.
        states.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FuelingActivity.class.getName(), started.getComponent().getClassName());

        FuelingActivity fueling = Robolectric.buildActivity(FuelingActivity.class, started).setup().get();
        fueling.findViewById(R.id.btnSave).performClick();
        // Saving with no quantity only sets an error on the quantity field. The screen does not
        // finish.
        assertEquals(fueling.getString(R.string.quantity_mast_be_set), ((EditText) fueling.findViewById(R.id.txtQuantity)).getError().toString());
        android.content.IntentFilter camera = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName cameraApp = new android.content.ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity is registered for the image-capture intent, so the capture intent can
        // be resolved and started.
        shadowOf(fueling.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(fueling.getPackageManager()).addIntentFilterForActivity(cameraApp, camera);
        // the device's layout: public Pictures lies under the external storage root
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        fueling.findViewById(R.id.btnTakeApicture).performClick();
        // The capture intent is started for a result, and the photo's target URI travels in
        // EXTRA_OUTPUT.
        Intent capture = shadowOf(fueling).getNextStartedActivityForResult().intent;
        android.net.Uri photo = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calvirix.driverlog.fileprovider", photo.getAuthority());
        // the camera app's part: it writes the photo into the shared file and answers OK
        try (java.io.OutputStream out = new java.io.FileOutputStream(fueling.mCurrentPhotoPath)) {
            // A 40 x 30 bitmap is written as a JPEG at quality 90, which gives the file real image
            // content.
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A RESULT_OK sent back for the same capture intent is what tells the screen a photo was
        // taken.
        shadowOf(fueling).receiveResult(capture, Activity.RESULT_OK, null);
        ((EditText) fueling.findViewById(R.id.txtQuantity)).setText("120");
        ((EditText) fueling.findViewById(R.id.txtPrice)).setText("450.50");
        // no GPS fix: the place is typed
        ((EditText) fueling.findViewById(R.id.txtCity)).setText("Weatherford");
        ((EditText) fueling.findViewById(R.id.txtState)).setText("OK");
        fueling.findViewById(R.id.btnSave).performClick();
        assertTrue(fueling.isFinishing());
        LogEntry fuel = latest(LogEntry.LogEntryType.FUELING);
        // The info joins quantity, price and a photo note with "; ". The price keeps its text just
        // as typed.
        assertEquals("Quantity:120; Price:450.50; Note:Image taken", fuel.getOtherInfo());
        assertEquals("Weatherford", fuel.getCity());
        assertEquals("OK", fuel.getState());
    }

    /** An unidentified drive three hours ago and its stop an hour later, in Austin, TX, with odometers start and start + step. */
    static void seedUnidentifiedRoute(double start, double step) {
        // One timestamp is shared by both entries, so they stay exactly one hour apart.
        long now = System.currentTimeMillis();
        int i = 0;
        // For index 0, driving starts three hours ago at the odometer reading start. For index 1,
        // on duty starts two hours ago at start + step. With 1000 and 50, those readings are 1000
        // and 1050.
        for (LogEntry e : new LogEntry[]{new LogEntry(LogEntry.LogEntryType.STATE_DRIVING), new LogEntry(LogEntry.LogEntryType.STATE_ON_DUTY)}) {
            e.setDriverID("unidentified");
            e.setTruckId("T1");
            e.setTime(now - (3 - i) * HOUR);
            e.setOrigTime(e.getTime());
            e.setCity("Austin");
            e.setState("TX");
            // The i++ runs after i has been read, so the first entry gets start and the second
            // gets start + step.
            e.setOdometer(start + step * i++);
            db().addLogger(e, 0);
        }
    }

    @Test
    public void unidentifiedRouteOpensOnDashboardAndClaimedRouteIsStored() throws Exception {
        seedUnidentifiedRoute(1000, 50);
        ActionDetailActivity activity = onDuty();
        // The review screen is started by the dashboard, apart from any click, so the wait runs
        // until some activity has been started.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnidentifiedActivity.class.getName(), started.getComponent().getClassName());

        UnidentifiedActivity review = Robolectric.buildActivity(UnidentifiedActivity.class, started).setup().get();
        ListView routes = (ListView) review.findViewById(R.id.logListView);
        // The row view is built straight from the adapter, and its "me" button claims route 0 for
        // the driver.
        routes.getAdapter().getView(0, null, routes).findViewById(R.id.btnMe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(review.isFinishing());
        // The review screen finishes with RESULT_OK once the claim has been confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        // The claimed driving entry is looked up under D7, which shows the route was moved to the
        // logged-in driver.
        LogEntry claimed = db().getEntryByType("D7", LogEntry.LogEntryType.STATE_DRIVING.id());
        assertNotNull(claimed);
        assertEquals(4, claimed.getOrigin());
        // The stored odometer matches the seeded starting reading of 1000.
        assertEquals(1000.0, claimed.getOdometer(), 0.01);
    }

    @Test
    public void claimedRouteKeepsTheOdometerTypedIntoItsEmptyField() throws Exception {
        // Both odometers are seeded as 0, which leaves the row's start field empty for typing.
        seedUnidentifiedRoute(0, 0);
        ActionDetailActivity activity = onDuty();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        UnidentifiedActivity review = Robolectric.buildActivity(UnidentifiedActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView routes = (ListView) review.findViewById(R.id.logListView);
        android.view.View row = routes.getAdapter().getView(0, null, routes);
        ((EditText) row.findViewById(R.id.et_odo_start)).setText("1234");
        row.findViewById(R.id.btnMe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The value typed into the row, 1234, is stored on the claimed driving entry instead of
        // the seeded 0.
        assertEquals(1234.0, db().getEntryByType("D7", LogEntry.LogEntryType.STATE_DRIVING.id()).getOdometer(), 0.01);
    }

    @Test
    public void noRegisterAlertStaysOnBackAndClosesWhenTheUnitIsNotConnected() throws Exception {
        TestSupport.storeLicence();
        // The alert activity is built with no intent, straight after the licence has been stored.
        NoRegisterActivity alert = Robolectric.buildActivity(NoRegisterActivity.class).setup().get();
        assertEquals(alert.getString(R.string.attention), alert.getTitle().toString());
        // The test expects onKeyDown for BACK to return false.
        assertTrue(!alert.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        // The alert is expected to finish by itself, with no click, so the wait runs until
        // isFinishing becomes true.
        TestSupport.idleUntil(alert::isFinishing);
        assertTrue(alert.isFinishing());
    }
}

/*
 * Tests the app-update flow and the login screen's logo and update prompt under Robolectric,
 * driving the real activities and services and reading results from views, dialogs, started
 * intents and ShadowLog. Each test starts with a cleared app manager singleton, a stored licence
 * and the internal update manager switched on. The HTTP client obtained in setup is written back
 * into HttpClient's static field after each test. Two helpers search the view tree for a Toolbar
 * and scan captured log lines for a tag and text.
 */
package com.calvirix.driverlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.calvirix.driverlog.appmanager.WliAppManagerActivity;
import com.calvirix.driverlog.appmanager.WliMobileApp;
import com.calvirix.driverlog.appmanager.WliMobileAppManager;
import com.calvirix.driverlog.appmanager.WliMobileAppsService;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.OkHttpClient;
import stubs.FleetServer;

/** App updates from the fixed update host (not reachable here) and the company logo from the fleet server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * The client returned by TestSupport.loopbackOnlyHttp in setup; restoreHttp puts it back into
     * HttpClient.client.
     */
    OkHttpClient http;

    @Before
    public void freshProcess() {
        http = TestSupport.loopbackOnlyHttp();
        // a new process starts without the app manager singleton (Robolectric keeps statics between tests)
        ReflectionHelpers.setStaticField(WliMobileAppManager.class, "_instance", null);
        TestSupport.storeLicence();
        // commit writes synchronously, so the flag is in place before the first screen or service
        // is built.
        PreferenceUtil.getPrefManager().edit().putBoolean("use_internal_update_manager", true).commit();
    }

    @After
    public void restoreHttp() {
        ReflectionHelpers.setStaticField(HttpClient.class, "client", http);
    }

    /**
     * Depth-first search: returns view itself if it is a Toolbar, else the first Toolbar among its
     * descendants in child order, or null when there is none; the instanceof test in the loop
     * condition ends the loop at once for views that are not groups.
     */
    static Toolbar toolbarIn(View view) {
        if (view instanceof Toolbar)
            return (Toolbar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbarIn(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * True when any captured line under tag contains text; entries with a null message are skipped
     * rather than failing.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    @Test
    public void updateServiceReachesNoUpdateHostAndListsNoApps() throws Exception {
        // create and startCommand run the service as the system would, and its foreground
        // notification is read right after.
        ServiceController<WliMobileAppsService> controller = Robolectric.buildService(WliMobileAppsService.class).create().startCommand(0, 1);
        try {
            assertEquals("Checking for Updates...", shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentText().toString());
            // The look-up finishes asynchronously, so the test idles until its log line appears;
            // the assertTrue that follows turns a wait that ended without the line into a failure.
            TestSupport.idleUntil(() -> logged("WliMobileAppsService", "mobileapps.example is not resolved"));
            assertTrue(logged("WliMobileAppsService", "mobileapps.example is not resolved"));
            assertTrue(logged("WliMobileAppsService", "Request:https://mobileapps.example/apps.ashx"));

            WliAppManagerActivity manager = Robolectric.buildActivity(WliAppManagerActivity.class).setup().get();
            // With the host unreachable no app list arrives, so the manager screen shows zero
            // rows.
            assertEquals(0, ((ListView) manager.findViewById(R.id.appsListView)).getCount());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void listOffersTheDownloadAndOffersItAgainWhenTheHostFails() throws Exception {
        // Only name, package and target version are set, and the row below must read not installed
        // and offer Download.
        WliMobileApp dvir = new WliMobileApp();
        dvir.Name = "DVIR";
        dvir.PackageName = "com.example.dvir";
        dvir.Version = 3;
        WliMobileAppManager apps = WliMobileAppManager.instance(DriverLogApplication.getApp());
        apps.Save(dvir);
        // setApps takes the app names as a JSON list; the manager activity builds its rows from
        // it, one row here.
        apps.setApps(JsonUtils.toJson(Collections.singletonList("DVIR")));

        WliAppManagerActivity manager = Robolectric.buildActivity(WliAppManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.appsListView);
        // getView with a null convertView inflates a fresh row, so the row reflects the app's
        // state at the moment of the call.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("DVIR not installed  ", ((TextView) row.findViewById(R.id.tv_app_name)).getText().toString());
        Button download = row.findViewById(R.id.btnUpdate);
        assertEquals("Download", download.getText().toString());

        download.performClick();
        // The click starts a download from the unreachable host; the test idles until the service
        // logs that it failed.
        TestSupport.idleUntil(() -> logged("WliMobileAppsService", "Download DVIR failed"));
        assertEquals(WliMobileApp.DOWNLOAD_STATE_UNKNOWN, apps.getApp("DVIR").DownloadedState);
        // The row is built again after the failure, so the assertions see the reset state and not
        // the row inflated before the click.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnUpdate).getVisibility());
        assertEquals("Download", ((Button) row.findViewById(R.id.btnUpdate)).getText().toString());
    }

    @Test
    public void loginShowsTheCompanyLogoFromTheFleetServer() throws Exception {
        FleetServer fleet = FleetServer.start(0);
        try {
            PreferenceUtil.setLogoURL(fleet.getBaseUrl() + "/FleetWebClient/Logos/G100.png");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<ActionDetailActivity> login = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup();
            ActionDetailActivity activity = login.get();

            File logo = new File(activity.getFilesDir(), "G100.png");
            Toolbar actionBar = toolbarIn(activity.getWindow().getDecorView());
            // The logo is set only after the download completes asynchronously, so the test waits
            // until the toolbar holds a bitmap.
            TestSupport.idleUntil(() -> actionBar.getLogo() instanceof BitmapDrawable);
            // The expected bytes are the seed's logoPngBase64 entry decoded from Base64; the saved
            // file must equal them byte for byte.
            byte[] png = java.util.Base64.getDecoder().decode(
                    FleetServer.readSeed(java.nio.file.Paths.get(FleetServer.DEFAULT_SEED)).get("logoPngBase64").getAsString());
            assertArrayEquals(png, Files.readAllBytes(logo.toPath()));
            // A width of 1 shows that the toolbar drawable was decoded from the served image.
            assertEquals(1, ((BitmapDrawable) actionBar.getLogo()).getBitmap().getWidth());
            // the login screen's GPS loop updates its views each second until the screen is destroyed
            login.destroy();
        } finally {
            fleet.stop();
        }
    }

    @Test
    public void loginPromptsForAnInstalledAppThatNeedsAnUpdate() throws Exception {
        WliMobileApp nav = new WliMobileApp();
        nav.Name = "Nav";
        // Installed at version 1 with version 2 available, which is the case the login prompt
        // below must report.
        nav.IsInstalled = true;
        nav.CurrentVersion = 1;
        nav.Version = 2;
        WliMobileAppManager apps = WliMobileAppManager.instance(DriverLogApplication.getApp());
        apps.Save(nav);
        apps.setApps(JsonUtils.toJson(Collections.singletonList("Nav")));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<ActionDetailActivity> login = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup();
        ActionDetailActivity activity = login.get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_update_available), shadowOf(prompt).getMessage().toString());
        // The negative button is the one that opens the app manager: after the click and an idle,
        // the next started activity must be WliAppManagerActivity.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WliAppManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        login.destroy();
    }
}

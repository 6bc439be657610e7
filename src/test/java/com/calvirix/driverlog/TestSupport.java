package com.calvirix.driverlog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calvirix.driverlog.License.GroupSettings;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.Beeper;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.ArrayList;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import stubs.FleetServer;

/** Shared test set-up: the app's state behind the licence check, and waiting for the UI. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * A licence as registration leaves it: group G1, driver D7, PIN 4321, valid for 30 days.
     */
    public static void storeLicence() {
        DriverLogApplication app = DriverLogApplication.getApp();
        // Robolectric builds a MediaPlayer on the main thread only; the dashboard first asks for its
        // beeper from a background thread, so the shared beeper is made here
        Beeper.get_beeper(app);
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
     * The fleet-server stand-in on a free loopback port, its seed's first driver being the
     * licence's D7, and the app pointed at it.
     */
    public static FleetServer startFleetServer() throws IOException {
        JsonObject seed = FleetServer.readSeed(Paths.get(FleetServer.DEFAULT_SEED));
        seed.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("driverId", "D7");
        FleetServer fleet = FleetServer.start(0, seed, null);
        PreferenceUtil.setServerAddress(fleet.getBaseUrl());
        PreferenceUtil.setAuthToken(fleet.getToken());
        return fleet;
    }

    /**
     * Starts the app as the launcher does and waits until its login screen has come up, as a
     * driver does before going on.
     */
    public static ActionDetailActivity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        idleUntil(() -> activity.findViewById(R.id.layout_root) != null && activity.findViewById(R.id.layout_root).isShown());
        return activity;
    }

    /**
     * Adds a truck with the unit id it carries to the stored licence and selects it.
     */
    public static void selectTruck(String truckNumber, long unitId) {
        License licence = com.calvirix.driverlog.License.LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
        com.calvirix.driverlog.License.Vehicle truck = new com.calvirix.driverlog.License.Vehicle();
        truck.TruckNumber = truckNumber;
        truck.MdtId = unitId;
        licence.groupSettings.vehicles.add(truck);
        licence.commit();
        PreferenceUtil.putLastTruckNumber(truckNumber);
    }

    /**
     * The login screen fills its fields from a thread that waits for the screen to resume.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the app's HttpClient resolve loopback only: a fixed outside host the code names fails as
     * an unknown host and no lookup leaves the machine. Returns the client to put back afterwards.
     */
    public static OkHttpClient loopbackOnlyHttp() {
        OkHttpClient client = ReflectionHelpers.getStaticField(HttpClient.class, "client");
        ReflectionHelpers.setStaticField(HttpClient.class, "client", client.newBuilder().dns(host -> {
            if (host.equals("127.0.0.1") || host.equals("localhost"))
                return Dns.SYSTEM.lookup(host);
            throw new UnknownHostException(host + " is not resolved in tests");
        }).build());
        return client;
    }
}

/*
 * Starts the app under Robolectric with native graphics the way the launcher does, using local
 * fleet and licence servers whose addresses, and the fleet token, are written to preferences
 * before the activity is built. After about a second of looper pumping, it prints the title and
 * the visible texts of the window, and of a showing dialog, and renders each one to a PNG.
 * Firebase is set up by hand only when no app exists yet, so this can run in the same JVM as tests
 * that already set it up.
 */
package com.calvirix.driverlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.FleetServer;
import stubs.LicenseServer;

/**
 * Starts the app under Robolectric as the launcher does, prints the texts the first screen shows
 * and saves it as target/start-screen.png (and an open dialog as target/start-dialog.png).
 * Run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        DriverLogApplication app = DriverLogApplication.getApp();
        // Firebase reads its options from google-services.json on a device; there is none here.
        if (FirebaseApp.getApps(app).isEmpty())
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setProjectId("start").setApiKey("start").build());
        // The stand-ins take the place of the fleet and licence servers; no licence is stored.
        FleetServer fleet = FleetServer.start(0);
        // Port 0 lets each server take a free port, and the base URLs are read back from the
        // servers.
        LicenseServer licenceServer = LicenseServer.start(0);
        // Written before the activity is built, so anything it reads during setup already points
        // at the local servers.
        com.calvirix.driverlog.utils.PreferenceUtil.setServerAddress(fleet.getBaseUrl());
        com.calvirix.driverlog.utils.PreferenceUtil.setAuthToken(fleet.getToken());
        com.calvirix.driverlog.utils.PreferenceUtil.setPref("license_server_uri", licenceServer.getBaseUrl());
        System.out.println("fleet server stand-in at " + fleet.getBaseUrl() + ", licence server stand-in at " + licenceServer.getBaseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActionDetailActivity activity = Robolectric.buildActivity(ActionDetailActivity.class, launcher).setup().get();
        // Ten rounds of a 100 ms sleep and a main-looper idle, about one second in all, give
        // background start-up work time to post its results to the screen before it is read.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getTitle());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        save(screen, "target/start-screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return null, or a dialog that has already been dismissed, so only a
        // showing dialog is printed and saved.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
        fleet.stop();
        licenceServer.stop();
    }

    /**
     * Walks the tree depth-first in child order and stops at any view that is not shown, so hidden
     * subtrees print nothing. Every TextView subclass with non-empty text, such as a button, is
     * printed.
     */
    static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }

    static void save(View view, String path) throws Exception {
        // Math.max(1, …) keeps both sides at least 1, because createBitmap rejects a zero width or
        // height, which a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the stream
        // even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + path);
    }
}

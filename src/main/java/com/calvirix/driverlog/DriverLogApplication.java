/*
 * Sets up process-wide services when the app process starts: multidex, a Conscrypt security
 * provider, preferences, the HTTP client, the chosen UI language, a network-usage baseline and
 * ACRA crash reporting, with this same object acting as ACRA's sender factory and sender. A static
 * reference to the running instance is stored in onCreate and refreshed on activity callbacks, so
 * any code can reach it through getApp. Uncaught exceptions first pass through uncaughtException,
 * which logs and mails a report and then hands off to the previously installed handler. The nested
 * Looper runs a runnable on a background thread about once a second, checking heap use each cycle,
 * and getIsLooperRunning acts as a watchdog over it.
 */
package com.calvirix.driverlog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.RNYLocationManager;
import com.calvirix.driverlog.utils.Utils;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import messagingmodule.calvirix.com.WliMessagingApplication;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.conscrypt.Conscrypt;

/**
 * Dialog mode shows CustomCrashReportDialog with these string resources before a report goes out;
 * onCreate passes this class to ConfigurationBuilder and adds the sender factory there.
 */
@ReportsCrashes(formUri = "", mode = ReportingInteractionMode.DIALOG, reportDialogClass = CustomCrashReportDialog.class, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, resDialogIcon = android.R.drawable.ic_dialog_info, resDialogOkToast = R.string.crash_dialog_ok_toast, resDialogText = R.string.crash_dialog_text, resDialogTitle = R.string.crash_dialog_title, resToastText = R.string.crash_toast_text)
public class DriverLogApplication extends WliMessagingApplication implements Application.ActivityLifecycleCallbacks, Thread.UncaughtExceptionHandler, ReportSender, ReportSenderFactory {
    public static final boolean DEBUG = false;

    public static final boolean USE_HISTORY = true;
    public static final boolean USE_STACK_LOCATION = false;


    /**
     * Stays -1 until onCreate assigns it a fixed millisecond value.
     */
    public static long timeHistory = -1;
    /**
     * Free-heap percentage at or below which the Looper logs every cycle and requests garbage
     * collection.
     */
    static final float LOW_MEMORY_THRESHOLD_PERCENT = 5.0f;
    /**
     * Assigned in onCreate and again on activity create, start and resume; getLocationManager
     * locks on it, so it must be set before that call.
     */
    @SuppressLint("StaticFieldLeak")
    static DriverLogApplication app;
    /**
     * Set true whenever a Looper is constructed.
     */
    static boolean looperStarting = false;
    private static RNYLocationManager _instanceLocationManager;
    /**
     * Device language captured in onCreate before the app's own language is applied.
     */
    public static String sDefSystemLanguage;
    public static String ELDIdentified = "WLI001";
    /**
     * Only this looper is checked by getIsLooperRunning; looperCoDriver is not watched here.
     */
    public Looper looper;
    public Looper looperCoDriver;
    /**
     * Read under this instance's lock by isHasHistory, so it must be assigned before that call.
     */
    public ArrayList<HistoryItem> historyQueue;
    boolean gettingHistory;
    /**
     * Handler that was installed before onCreate replaced it; uncaughtException forwards every
     * crash to it at the end.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs after super.attachBaseContext because it needs the base context, and before
        // onCreate so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    public CalculateTimers getCalculateTimers() {
        return calculateTimers;
    }

    public void setCalculateTimers(CalculateTimers calculateTimers) {
        this.calculateTimers = calculateTimers;
    }

    protected CalculateTimers calculateTimers;

    /**
     * Needs calculateTimers to be set; any rule set without its own case, for example plain US
     * rules, gets the American flag.
     */
    public int getFlagIcon() {
        switch (calculateTimers.getCalculateRules()) {
            case US_BUS:
                return R.drawable.american_bus_flag;
            case US_TX:
                return R.drawable.texas_flag;
            case US_TX_OIL:
                return R.drawable.texas_oil_flag;
            case US_CA:
                return R.drawable.california_flag;
            case US_OIL:
                return R.drawable.american_oil_flag;
            case US_OVERWEIGHT:
                return R.drawable.american_overweight_flag;
            case CANADA:
                return R.drawable.canadian_flag;
            case CANADA_N60:
                return R.drawable.canadian_nsixty_flag;
            case MEXICO:
                return R.drawable.mexico_flag;
            default:
                return R.drawable.american_flag;
        }
    }

    // The looper thread resets the count every cycle; too many checks without a reset mean it has stalled.
    public boolean getIsLooperRunning() {
        // Post-increment compares the old count: after a reset to 0, calls see 0 through 9 and
        // return true, and the eleventh call without a reset sees 10 and returns false.
        return looper != null && looper.looperRunCount++ < 10;
    }

    /**
     * Called by the Looper when free heap falls to the threshold; System.gc is only a request to
     * the runtime.
     */
    public void handleLowMemory() {
        Logger.i("App", "Execute the Garbage Collector");
        System.gc();
    }

    public static void setInstanceLocationManager(RNYLocationManager _instanceLocationManager) {
        DriverLogApplication._instanceLocationManager = _instanceLocationManager;
    }

    /**
     * Locks on the application object, the same monitor the synchronized instance methods use; if
     * no manager exists it asks ActionDetailActivity to create one, and the result can still be
     * null when no such activity instance exists.
     */
    public static RNYLocationManager getLocationManager() {
        synchronized (getApp()) {
            if (_instanceLocationManager == null) {
                if (ActionDetailActivity.instance() != null) {
                    ActionDetailActivity.instance().initLocationManager();
                }
            }
            return _instanceLocationManager;
        }
    }
    public static DriverLogApplication getApp() {
        return app;
    }

    public synchronized boolean isHasHistory() {
        return historyQueue.size() > 0;
    }

    public synchronized boolean isGettingHistory() {
        return gettingHistory;
    }

    public synchronized void setGettingHistory(boolean gettingHistory) {
        this.gettingHistory = gettingHistory;
    }

    /**
     * Returns the device language, not the language selected in preferences.
     */
    public static String getSystemLanguage() {
        return sDefSystemLanguage;
    }

    public Timer updateTimeTimer;

    public void setLanguage(String language) {
        // Sets both the JVM default locale and the locale of this context's resources, so
        // formatting and string lookup agree.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so code in the superclass's startup can already reach
        // getApp.
        app = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        // The previous handler must be saved before this object replaces it; otherwise
        // uncaughtException would have nothing to forward to.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Position 1 gives Conscrypt first priority for security-provider lookups, TLS included.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        // Read from the system resources before setLanguage changes this app's configuration.
        sDefSystemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        // PreferenceUtil must be ready before the HTTP client starts and before the selected
        // language is read.
        PreferenceUtil.init(app);
        com.calvirix.driverlog.utils.HttpClient.init(app);
        setLanguage(PreferenceUtil.getSelectedLanguage());

        try {
            final PackageManager pm = getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo("com.calvirix.driverlog", 0);
            int uid = ai.uid;
            // TrafficStats totals bytes received plus sent by this app's uid since the device
            // booted.
            long usage = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
            long now = System.currentTimeMillis();

            PreferenceUtil.setNetworkUsage(usage);

            // The baseline is written only while the start time is still 0; for example a first
            // reading of 5000 becomes the start usage, and a later reading of 8000 updates only
            // the current usage and last time.
            if (PreferenceUtil.getNetworkUsageStartTime() == 0) {
                PreferenceUtil.setNetworkStartUsage(usage);
                PreferenceUtil.setNetworkUsageStartTime(now);
            }
            PreferenceUtil.setNetworkUsageLastTime(now);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // ACRA is given this class as its sender factory, so create and send run on an object of
        // this class.
        Class[] listOfSenders = {this.getClass()};
        try {
            ACRAConfiguration config = new ConfigurationBuilder(this)
                    .setReportSenderFactoryClasses(listOfSenders)
                    .build();
            ACRA.init(this, config);
        } catch (ACRAConfigurationException e) {
             e.printStackTrace();
        }
        // The seconds value is cast to long before multiplying by 1000; multiplied as int it would
        // overflow, since int tops out near 2.1 billion.
        timeHistory = (long) 1509235200 * 1000;

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen language, since a system configuration change brings back the
        // device locale.
        getApp().setLanguage(PreferenceUtil.getSelectedLanguage());
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices the location
        // listener is not stopped here.
        super.onTerminate();
        Logger.i("App", "Terminate by Android");
        if (_instanceLocationManager != null)
            _instanceLocationManager.stopListen();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.i("App", "Android warn low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.i("App", "Android trim memory, level:" + level);
        final long max = Runtime.getRuntime().maxMemory();
        // Example: a 256 MB maximum heap with 192 MB in use gives f = 0.75, and 25.0 is logged as
        // the available percentage.
        final long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        float f = (float) used / max;
        Logger.i("App", "Available memory:%" + (1.0f - f) * 100);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Each activity callback re-points the static reference at this instance.
        app = this;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        app = this;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        app = this;
    }


    /**
     * Receives connectivity broadcasts; any exception from the check is swallowed so onReceive
     * never throws.
     */
    BroadcastReceiverBase connectionReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                isOnline(context);
            } catch (Exception e) {

            }
        }

        public boolean isOnline(Context context) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network gives null and so false; a network that exists but is not
            // connected also gives false.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }

        void notifyDvir() {
            Intent intent = new Intent("android.intent.action.OpenDvir");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("wlinotify://dvir.com"));
            PackageManager packageManager = getPackageManager();
            // The intent is started only if some activity can handle it, since starting an
            // unmatched intent throws ActivityNotFoundException.
            List activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe)
                startActivity(intent);
        }
    };

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            StackTraceElement[] trace = ex.getStackTrace();

            String threadName = thread.toString();
            String causeReport = ex.toString() + "\r\n";
            causeReport += "--------- Stack trace ---------\r\n" + threadName;
            for (int i = 0; i < trace.length; i++) {
                causeReport += "    " + trace[i].toString() + "\r\n";
            }
            causeReport += "-------------------------------\r\n";

            causeReport += "--------- Cause ---------\r\n";

            Throwable cause = ex.getCause();
            if (cause != null) {
                causeReport += cause.toString() + "\r\n";
                StackTraceElement[] st = cause.getStackTrace();
                for (int i = 0; i < st.length; i++) {
                    causeReport += "    " + st[i].toString() + "\r\n";
                }
            }
            causeReport += "-------------------------------\r\n";
            Logger.e(this, "Uncaught Exception", DeviceInfo.getDeviceInfo().toString() + "\r\n" + causeReport);
            // One-element array lets the Runnable hand back the mailing thread, because captured
            // locals must be effectively final.
            final Thread[] mail = new Thread[1];
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActionDetailActivity instance = ActionDetailActivity.instance();
                    // With no ActionDetailActivity a bare report is mailed from the application
                    // context; otherwise the activity's header and info lines are included.
                    if (instance == null) {
                        mail[0] = Logger.sendCrashMail(DriverLogApplication.this, "Uncaught Exception", "<b>Problem Report</b><br>");
                        return;
                    }
                    ActionDetailActivity.Info info = instance.getInfo(true);
                    String res = "<b>Problem Report: " + info.header + "</b><br>";
                    mail[0] = Logger.sendCrashMail(instance, "Uncaught Exception", res + info.line + info.otherInfoline);
                }
            });
            t.setDaemon(false);
            t.start();
            // Blocks the crashing thread until the helper has produced the mailing thread.
            t.join();
            // the mail is written on its own thread; the default handler ends the process
            if (mail[0] != null)
                mail[0].join(10000);
        } catch (Throwable e) {
        }
        // Forwarding keeps the platform's normal crash handling once the report has been
        // attempted.
        defaultUEH.uncaughtException(thread, ex);
    }

    public boolean isNoUp() {
        return false;
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        // Initializes preferences from the supplied context instead of relying on onCreate having
        // run on this object.
        PreferenceUtil.init(context);
        String report = getLineInfo("<br/>User Comment", errorContent.getProperty(ReportField.USER_COMMENT));
        report += "<br/>----------------<br/>";
        report += createInfoReport();
        report += createCrashReport(errorContent);

        Logger.sendCrashMail(context, "Uncaught Exception", report);
    }

    /**
     * Driver name falls back to "Unknown" when no license is found for the stored group and driver
     * IDs; the last line is an HTML anchor built from the server address and group ID.
     */
    private String createInfoReport() {
        StringBuilder sb = new StringBuilder();

        String name = "Unknown";
        License license = LicenseManager.getLicense(PreferenceUtil.getAccessGroupId(), PreferenceUtil.getLastID());
        if (license != null)
            name = license.getFullName();

        sb.append(getLineInfo("UTC Time stamp", System.currentTimeMillis() + "")).append("\r\n");
        sb.append(getLineInfo("DriverID", PreferenceUtil.getLastID())).append("\r\n");
        sb.append(getLineInfo("Driver name", name)).append("\r\n");
        sb.append(getLineInfo("Distributor", PreferenceUtil.getDistributor())).append("\r\n");
        sb.append(getLineInfo("Carrier", PreferenceUtil.getCarrier())).append("\r\n");
        sb.append(getLineInfo("Server", PreferenceUtil.getServerAddress())).append("\r\n");
        sb.append(getLineInfo("GroupID", PreferenceUtil.getAccessGroupId())).append("\r\n");
        sb.append(getLineInfo("Direct Link", String.format("<a href='https://%s/FleetWebClient/LoginForm.aspx'>%s</a>",
                PreferenceUtil.getServerAddress(), PreferenceUtil.getAccessGroupId()))).append("\r\n");

        return sb.toString();
    }


    /**
     * Wraps the label in a font element, appends a colon and the value only when the value is not
     * null or empty, and ends with a line break; for example a blank GroupID yields just the label
     * and the break.
     */
    public String getLineInfo(String info, String value) {
        String res = "<font color=\"#0\">" + info + "</font>";
        if (!Utils.isNullOrEmpty(value))
            res += ": " + value;
        res += "<br>";
        return res;
    }

    /**
     * Device is brand and model joined by a hyphen; the SDK level comes from the running device
     * rather than the report, and the stack trace goes last with no trailing line break.
     */
    private String createCrashReport(CrashReportData errorContent) {
        StringBuilder sb = new StringBuilder();
        sb.append(getLineInfo("Device", errorContent.getProperty(ReportField.BRAND) +
                "-" + errorContent.getProperty(ReportField.PHONE_MODEL))).append("\r\n");
        sb.append(getLineInfo("Android Version", errorContent.getProperty(ReportField.ANDROID_VERSION))).append("\r\n");
        sb.append(getLineInfo("SDK Version", DeviceInfo.getDeviceInfo().SdkVersion + "")).append("\r\n");
        sb.append(getLineInfo("App Version", errorContent.getProperty(ReportField.APP_VERSION_CODE))).append("\r\n");
        sb.append(getLineInfo("STACK TRACE<br/> \r\n", errorContent.getProperty(ReportField.STACK_TRACE)));

        return sb.toString();
    }

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return this;
    }

    /**
     * Each cycle resets the watchdog count, sleeps one second, checks the heap and runs the
     * runnable; the flag is checked after the sleep so stop keeps the runnable from running again
     * once the current cycle finishes.
     */
    public static class Looper {
        long lastPrint = 0;
        /**
         * Limits the routine memory log to about once a minute while memory is not low.
         */
        long printInterval = 60000;
        Runnable runner;
        boolean run;
        /**
         * Cleared at the start of every cycle and raised by the outer class's getIsLooperRunning.
         */
        private int looperRunCount;
        Thread t;

        private Looper() {
        }

        /**
         * Only prepares the loop; action must be called to start the thread.
         */
        public Looper(Runnable runner) {
            looperStarting = true;
            this.runner = runner;
            run = true;
        }

        public void stop() {
            run = false;
        }

        /**
         * Each call starts a new thread over this object's runner and flags.
         */
        public void action() {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.i("LOOPER", "START Runner");
                    while (run) {
                        looperRunCount = 0;
                        if (!run) {
                            break;
                        }
                        try {
                            // An interrupt only prints a stack trace; the cycle goes on to the
                            // runnable.
                            Thread.sleep(1000);

                            long max = Runtime.getRuntime().maxMemory();
                            long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                            final float f = (float) used / max;
                            float availableMemory = (1.0f - f) * 100;

                            // lastPrint starts at 0, so the first cycle always logs; Math.abs
                            // keeps the interval test positive if the clock moves backward.
                            if (availableMemory <= LOW_MEMORY_THRESHOLD_PERCENT || (Math.abs(lastPrint - System.currentTimeMillis()) > printInterval)) {
                                lastPrint = System.currentTimeMillis();
                                Logger.i("App", "Available memory:%" + availableMemory);

                                // Uses getApp, so the static application reference must already be
                                // set.
                                if (availableMemory <= LOW_MEMORY_THRESHOLD_PERCENT)
                                    getApp().handleLowMemory();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!run) {
                            break;
                        }
                        if (runner != null)
                            runner.run();
                    }
                    Logger.i("LOOPER", "STOP Runner");
                }
            });
            t.setDaemon(false);
            t.start();
        }
    }

    public static class DeviceInfo {
        public int SdkVersion;
        public String DeviceModel;

        public static DeviceInfo getDeviceInfo() {
            DeviceInfo di = new DeviceInfo();
            di.SdkVersion = android.os.Build.VERSION.SDK_INT;
            String model = android.os.Build.MODEL;
            // The check is case-sensitive: manufacturer "Acme" with model "X1" becomes "Acme X1",
            // while "Acme X1" stays as it is.
            if (!model.startsWith(Build.MANUFACTURER))
                model = Build.MANUFACTURER + " " + model;

            di.DeviceModel = model;
            return di;
        }

        @Override
        public String toString() {
            // Produces one bracketed line holding the model and SDK level, which uncaughtException
            // puts before the crash text.
            return String.format("[Device Model:%s, SDK Version:%s]", DeviceModel, SdkVersion);
        }
    }
}

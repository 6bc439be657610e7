/*
 * Android service base class that owns the link to an external vehicle unit and publishes its
 * readings to the rest of the app through static accessors. Subclasses supply the device-specific
 * parts: isUnitConnected, runPeriodicUpdate, readHistoryParameter and the tick period. onCreate
 * puts the service in the foreground. onStartCommand starts a Runner thread, which on each tick
 * wakes a Worker thread that calls runPeriodicUpdate. Readings live in the shared mJBusValues and
 * mLocationValues, each kind with its own read timestamp, and a getter counts a value as valid for
 * 40 seconds after that timestamp was set. History records from the unit pass through
 * historyHandler and vehicleHistoryHandler into the HistoryQueueManager queues.
 */
package com.calvirix.driverlog.extDevices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.WLIService;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.fragements.ActionDriverLogActivity;
import com.calvirix.driverlog.utils.HistoryQueueManager;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class UnitConnectorBase extends Service {
    public static final String ACTION_HISTORY_READ_START = "com.calvirix.driverlog.action.history_read_start";
    public static final String ACTION_HISTORY_READ_END = "com.calvirix.driverlog.action.history_read_end";
    public static final String DEVICE_TYPE_PICCOLO       = "Piccolo";
    public static final String DEVICE_TYPE_BLUELINK      = "BlueLink";
    /**
     * Connection state codes; connectionState holds one of these and getConnectinState exposes it
     * as an int.
     */
    public static byte CONNECTION_STATE_DISCONNECTED   = 0;
    public static byte CONNECTION_STATE_CONNECTED      = 1;
    public static byte CONNECTION_STATE_VERIFYING      = 2;
    public static byte CONNECTION_STATE_VERIFY_FAILED  = 3;
    public static byte CONNECTION_STATE_VERIFIED       = 4;
    public static final String DEVICE_TYPE_USB = "USB";
    public static final String DEVICE_TYPE_SPEC_WIFI = "Wi-Fi";
    public static final String DEVICE_TYPE_SPEC_BLUE_STX   = "BlueStx";
    public static final String DEVICE_TYPE_SPEC_BLUE_LINK  = "BlueLink";
    public static final String DEVICE_TYPE_SPEC_USB        = "USB";
    public static final String ACTION_DEVICE_CHANGES       = "com.calvirix.driverlog.action.devicechanges";
    protected static final long TIMER_NORMAL_CHECK_PERIOD = 20000;
    protected static final long TIMER_START_CHECK_PERIOD = 200;
    /**
     * Validity window in milliseconds used by every hasValid* check: a value read at time
     * 1,000,000 counts as valid until just before 1,040,000.
     */
    protected static final long VALUES_VALID_PERIOD = 40000;
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    public static boolean historyReading;
    public static boolean sendBroadcast = false;
    static long timeStampDisconnect;
    protected static Context context = null;
    /**
     * Set by the constructor, so it always refers to the most recently constructed connector;
     * every static accessor works through it and falls back to a default when it is null.
     */
    protected static UnitConnectorBase theOneandOnlyObject = null;
    /**
     * Shared reading store; its monitor is also the lock taken when reading or snapshotting the
     * location values.
     */
    public static final JBusValues mJBusValues = new JBusValues();
    protected static final LocationValues mLocationValues = new LocationValues();

    /**
     * Wall-clock times in milliseconds of the last update of each reading kind, compared against
     * VALUES_VALID_PERIOD.
     */
    protected static long lastJBusValueReadTime = 0;
    private static long lastLocationValueReadTime = 0;
    private static long lastOdometerValueReadTime = 0;
    private static long lastEngineHoursValueReadTime = 0;
    protected static Bitmap bitmapDeviceOK = null;
    protected static Bitmap bitmapDevice = null;
    protected static byte connectionState;
    /**
     * Nonzero while the unit reports more history to come; the Runner only starts its pause
     * watchdog when this is 0.
     */
    protected static int currentHistoryId;
    protected static String currentFriendlyNameConnected;
    static boolean startingApp;
    static int counter = 0;

    private static HistoryQueueManager historyQueueManager;
    private static boolean isPiccoloWifi = false;
    private static boolean mUseDemo = false;
    protected static boolean saveConf;
    protected static boolean setUtcTime;
    protected static boolean gotHost;
    protected static boolean gotUnitId;
    protected static boolean gotFmVer;
    protected static boolean sentHistoryEnable;
    private static boolean disconnectedPopupShown;
    private static boolean fastRefreshJBus;
    public static DeviceResponse prev;
    boolean lastIsConnected;

    Runner runner;

    public Queue<AtCommand> atCommandQueue = new LinkedList<>();

    public void setBleFw(String bleFw) {
        this.bleFw = bleFw;
    }

    public enum ReadMode {
        FULL,
        JBUS,
        SPEED,
    }

    protected String DeviceTypeSpec ="";
    protected String macAddress = "?";
    protected String bleFw = "?";


    /**
     * Only a BlueLink unit reports a MAC address, returned with its colons removed (for example
     * "AA:BB:CC" becomes "AABBCC"); any other case returns an empty string.
     */
    public static String getMacAddress(){
        if(theOneandOnlyObject != null) {
            if (theOneandOnlyObject.getDeviceType().equals(DEVICE_TYPE_BLUELINK)) {
                return theOneandOnlyObject.macAddress.replaceAll(":","");
            }
        }
        return "";
    }
    public static String getFWVersion(){
        if(theOneandOnlyObject != null) {
            if (theOneandOnlyObject.getDeviceType().equals(DEVICE_TYPE_BLUELINK)) {
                return theOneandOnlyObject.bleFw;
            }
        }
        return "";
    }

    public static int getConnectinState(){
        return connectionState;
    }

    public static boolean isPiccoloWifi() {
        synchronized (UnitConnectorBase.class) {
            return isPiccoloWifi;
        }
    }

    /**
     * The running state is taken from the current instance's stopService flag, so this is false
     * both before any instance exists and after stopService or onDestroy has run.
     */
    public static boolean isServiceRunning() {
        if(theOneandOnlyObject == null){
            return  false;
        }
        return !theOneandOnlyObject.stopService;
    }

    public static void setLastEngineHoursInfo() {
        lastEngineHoursValueReadTime = System.currentTimeMillis();
    }

    public static void setIsPiccoloWifi(boolean isWifi) {
        synchronized (UnitConnectorBase.class) {
            isPiccoloWifi = isWifi;
        }
    }

    public static UnitConnectorBase getInstance(){
        return theOneandOnlyObject;
    }

    /**
     * Lazily creates the manager on first use and returns the same one after that; onCreate calls
     * it early so the queues are ready before any history arrives.
     */
    public static HistoryQueueManager getHistoryQueueManager() {
        if (historyQueueManager == null)
            historyQueueManager = HistoryQueueManager.init();
        return historyQueueManager;
    }

    public static JBusValues getJBusValues() {
        return mJBusValues;
    }

    public LocationValues getLocationValues() {
        return mLocationValues;
    }

    public abstract boolean isUnitConnected() ;

    /**
     * Combines the singleton null check with the subclass's own connection test, so callers never
     * need to check for an instance first.
     */
    public static boolean isUnitConnectedBase() {
        return theOneandOnlyObject != null && theOneandOnlyObject.isUnitConnected();
    }

    /**
     * Synchronized on the instance, the same monitor the pause watchdog thread locks, so the flag
     * and its start time change together. Clearing the pause zeroes startPauseTime, which the
     * watchdog reads as a cancellation.
     */
    protected synchronized void setPause(boolean pause) {
        isPause = pause;
        if (isPause) {
            startPauseTime = System.currentTimeMillis();
        } else {
            startPauseTime = 0;
        }
    }

    protected synchronized boolean isPause() {
        return isPause;
    }

    /**
     * Stamps a log entry with the current odometer (-1 if stale), engine hours (0 if stale) and
     * the JBus value string.
     */
    public static void fillEntry(LogEntry entry) {
        entry.setOdometer(UnitConnectorBase.getLastOdometer());
        entry.setEngHoures(UnitConnectorBase.getLastEngHours());
        entry.setJBus(UnitConnectorBase.getJBusValues().getJBusValuesStr());
    }

    public static void updateDevUnitInfo(String drvNumber, String trucNumber) {
        if (theOneandOnlyObject != null)
            theOneandOnlyObject.updateUnitInfo(drvNumber, trucNumber);
    }

    public abstract void updateUnitInfo(String drvNumber, String trucNumber);

    public abstract String getDeviceType();

    public static String getUnitType() {
        if (theOneandOnlyObject != null)
            return theOneandOnlyObject.getDeviceType();
        return "";
    }

    public abstract String getServiceTypeInternal();

    public static String getServiceType() {
        if (theOneandOnlyObject != null)
            return theOneandOnlyObject.getServiceTypeInternal();
        return "none";
    }

    public  static int getRpm(){
        return mJBusValues.getRpm();
    }

    /**
     * Keeps showing the connected icon for a grace period after a drop: 15 s for USB, 60 s for
     * other units. For example, a USB unit lost at 100,000 ms still shows bitmapDeviceOK at
     * 110,000 and switches to bitmapDevice at 120,000. The disconnect time is recorded only on the
     * first call after a connected state.
     */
    public static Bitmap getDisplayIcon() {
        if(theOneandOnlyObject == null){
            return null;
        }
        if (theOneandOnlyObject.isUnitConnected() ){
            theOneandOnlyObject.lastIsConnected = true;
            timeStampDisconnect = 0;
            return bitmapDeviceOK;
        }else{
            if(theOneandOnlyObject.lastIsConnected) {
                timeStampDisconnect = System.currentTimeMillis();
                theOneandOnlyObject.lastIsConnected = false;
            }
        }
        // If no drop was ever recorded, timeStampDisconnect is 0, so the elapsed time is huge and
        // the disconnected icon is returned.
        if (getUnitType().equalsIgnoreCase(DEVICE_TYPE_USB)) {
            if(System.currentTimeMillis() - timeStampDisconnect <  15000){
                return bitmapDeviceOK;
            }
        }else {
            if(System.currentTimeMillis() - timeStampDisconnect <  60000){
                return bitmapDeviceOK;
            }
        }
        return bitmapDevice;
    }

    /**
     * Returns true only once per USB disconnection. The flag stays set while the icon shows
     * disconnected and is cleared once the icon reports connected again. Because it calls
     * getDisplayIcon, it also updates that method's disconnect tracking.
     */
    public static boolean showDisconnectPopup() {
        if (getUnitType().equalsIgnoreCase(DEVICE_TYPE_USB)) {
            if (getDisplayIcon() == bitmapDevice) {
                if (disconnectedPopupShown)
                    return false;
                disconnectedPopupShown = true;
                return true;
            } else
                disconnectedPopupShown = false;
        }
        return false;
    }


    /**
     * Parses a decimal string and returns -1 for null or unparsable input (for example "12a" logs
     * an error and gives -1). The three sibling converters below follow the same rule for their
     * own types.
     */
    public static long strToLong(String paramVal) {
        if (paramVal == null)
            return -1;
        try {
            return Long.valueOf(paramVal);
        } catch (Exception e) {
            Logger.e(context, "UnitConnectorBase", "strToLong error", e);
            return -1;
        }
    }

    public static int strToInt(String paramVal) {
        if (paramVal == null)
            return -1;
        try {
            return Integer.valueOf(paramVal);
        } catch (Exception e) {
            Logger.e(context, "UnitConnectorBase", "strToInt error", e);
            return -1;
        }
    }

    public static double strToDouble(String paramVal) {
        if (paramVal == null)
            return -1;
        try {
            return Double.valueOf(paramVal);
        } catch (Exception e) {
            Logger.e(context, "UnitConnectorBase", "strToDouble error", e);
            return -1;
        }
    }

    public static float strToFloat(String paramVal) {
        if (paramVal == null)
            return -1;
        try {
            return Float.valueOf(paramVal);
        } catch (Exception e) {
            Logger.e(context, "UnitConnectorBase", "strToFloat error", e);
            return -1;
        }
    }

    protected boolean isPause = false;
    protected long lastBLEReadTimeSec = 0;
    private boolean stopService = false;
    long startPauseTime = 0;
    /**
     * Valid only if an instance exists, the unit is connected, JBus reports a connection, and the
     * last JBus update is under 40 s old; every check must pass.
     */
    public static boolean hasValidJBusResults() {
        if(theOneandOnlyObject == null){
            return false;
        }
        if (!theOneandOnlyObject.isUnitConnected())
            return false;
        if (!mJBusValues.isJbusConnected())
            return false;
        return System.currentTimeMillis() < lastJBusValueReadTime + VALUES_VALID_PERIOD;
    }

    public static boolean hasValidLocationResults() {
        return System.currentTimeMillis() < lastLocationValueReadTime + VALUES_VALID_PERIOD;
    }

    public static boolean hasValidOdometerResults() {
        return System.currentTimeMillis() < lastOdometerValueReadTime + VALUES_VALID_PERIOD;
    }

    public static boolean hasValidEngineHoursResults() {
        return System.currentTimeMillis() < lastEngineHoursValueReadTime + VALUES_VALID_PERIOD;
    }

    public static void setLastJBusInfoTime() {
        lastJBusValueReadTime = System.currentTimeMillis();
    }

    public static void setLastLocationInfo() {
        lastLocationValueReadTime = System.currentTimeMillis();
    }

    public static void setLastOdometerInfo(){
        lastOdometerValueReadTime = System.currentTimeMillis();
    }

    /**
     * Builds a new JBusValues from the shared one while holding its lock, so the fields are not
     * read mid-update.
     */
    public static JBusValues getLastJBusResults(){
        synchronized (mJBusValues) {
            return new JBusValues(mJBusValues);
        }
    }

    /**
     * Locks mJBusValues instead of mLocationValues, so it serializes with the other reading
     * accessors in this class.
     */
    public static LocationValues getLastLocationsResults(){
        synchronized (mJBusValues) {
            return new LocationValues(mLocationValues);
        }
    }

    /**
     * With the no-ECM preference set, the stored odometer preference is returned instead of the
     * unit's reading; otherwise the unit value is returned while fresh and -1 when stale.
     */
    public static double getLastOdometer() {
        if(PreferenceUtil.isNoEcm()){
            return PreferenceUtil.getOdometer();
        }
        synchronized (mJBusValues) {
            if (hasValidOdometerResults()) {
                return mJBusValues.getOdometerMiles();
            }
        }
        return -1;
    }

    public static void clearLastOdometer() {
        synchronized (mJBusValues) {
             mJBusValues.setOdometerMiles(0);
        }
    }

    /**
     * Returns -1 when JBus data is stale, 0 when the vehicle state is anything but moving, and
     * otherwise the reported mph.
     */
    public static double getLastJbusSpeed() {
        if (hasValidJBusResults()){
            // vehicle state 2 means moving
            if(mJBusValues.getVehicleState() != 2)
                return 0;
            return mJBusValues.getMph();
        }
        return -1;
    }

    /**
     * A negative stored speed is treated like stale data and gives -1.
     */
    public static double getLastUnitGPSSpeed() {
        synchronized (mJBusValues){
            if(hasValidLocationResults()) {
                if (mLocationValues.getSpeedMps() >= 0) {
                    return mLocationValues.getSpeedMps();
                }
            }
        }
        return -1;
    }

    /**
     * Returns 255 when JBus data is not valid; neither isVehicleStateIsMoving nor isEngineOn
     * accepts that value.
     */
    public static int getLastVehicleState() {
        synchronized (mJBusValues) {
            if (hasValidJBusResults()) {
                return mJBusValues.getVehicleState();
            }
        }
        return 255;
    }

    public static boolean isVehicleStateIsMoving() {
        return getLastVehicleState() == 2;
    }

    public static boolean isEngineOn() {
        int vehState = getLastVehicleState();
        // States 1, 2 and 3 all count as engine running; the stale value 255 does not.
        return vehState == 1 || vehState == 2 || vehState == 3;
    }

    public static String getLastResultsStr() {
        synchronized (mJBusValues) {
            return mJBusValues.getJBusValuesStr();
        }
    }

    /**
     * Passing true clears the need-send flag while the lock is held, so isNeedSend turns false
     * until the values set it again.
     */
    public static String getLastDiagStr(boolean clearNeedSend) {
        synchronized (mJBusValues){
            if(clearNeedSend){
                mJBusValues.setNeedSend(false);
            }
            return mJBusValues.getDiagStr();
        }
    }

    /**
     * A send is reported only while JBus data is still valid, so a flag left over from stale data
     * is ignored.
     */
    public static boolean isNeedSend() {
        synchronized (mJBusValues) {
            return hasValidJBusResults() &&  mJBusValues.isNeedSend();
        }
    }

    /**
     * Returns 0 rather than -1 once the engine hours reading is older than 40 s.
     */
    public static long getLastEngHours() {
        synchronized (mJBusValues) {
            if (hasValidEngineHoursResults())
                return mJBusValues.getEngineHours();
        }
        return 0;
    }

    public abstract void readHistoryParameter();

    /**
     * Milliseconds the Runner sleeps between ticks.
     */
    protected abstract long getTimerFastCheckPeriod();

    abstract void runPeriodicUpdate(ReadMode fast);

    protected boolean inStopService() {
        return stopService;
    }

    /**
     * Sets this object's flag but stops the current singleton, which the Runner loop and
     * isServiceRunning both read. Any exception from stopSelf is swallowed.
     */
    public void stopService() {
        try {
            stopService = true;
            if (theOneandOnlyObject != null)
                theOneandOnlyObject.stopSelf();
        } catch (Exception e) {

        }
    }

    /**
     * Only lowers the flag; the Runner notices it at the top of its next pass, after its current
     * sleep ends.
     */
    protected void stopRunner() {
        if (runner != null) {
            Logger.i(context, BLEConnector.TAG, "Request Stop runner");
            runner.run = false;
        }

    }

    /**
     * Each new instance replaces the static singleton, so static accessors always go to the latest
     * service object.
     */
    public UnitConnectorBase() {
        theOneandOnlyObject = this;
    }
    long lastRunTime = 0;
    long i = 0;
    public static void setFastRefreshJbus(boolean doSpeed) {
        fastRefreshJBus = doSpeed;
    }

    public static boolean isFastRefreshJbus() {
        return fastRefreshJBus;
    }

    /**
     * Daemon thread that drives periodic polling, watches the app's looper, and handles pause
     * timeouts. It hands the real work to its Worker so that a slow runPeriodicUpdate does not
     * delay the loop's checks.
     */
    public class Runner extends Thread {
        public volatile boolean run = true;
        boolean startWaiting = false;
        long tik = 0;

        public Runner() {
            setDaemon(true);
        }

        Worker worker;

        @Override
        public void run() {
            Logger.e(context, "Runner", Thread.currentThread().getId() + " start");
            worker = new Worker();
            worker.start();
            while (run) {
                // If a driver is active and the activity view exists but the app's looper has
                // stopped, the detail activity is relaunched. The continue skips the sleep. On the
                // next pass startingApp makes the test fail and the else branch resets it, so a
                // relaunch can happen at most every other pass.
                if(LicenseManager.getActiveDriver(PreferenceUtil.getLastTruckNumber(), System.currentTimeMillis()) != null && ActionDriverLogActivity.getInstance() != null && ActionDriverLogActivity.getInstance().isViewCreated()&& !DriverLogApplication.getApp().getIsLooperRunning() && !startingApp){
                    startingApp = true;
                    Logger.i("Runner", "Stop looper detection restart app again");
                    Intent intent = new Intent(context, ActionDetailActivity.class);
                    intent.putExtra("reloadSettings",false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    continue;
                }else{
                    startingApp = false;
                }
                // Logs a heartbeat on ticks 0, 30, 60 and so on, not on every pass.
                if (tik++ % 30 == 0) Logger.e(context, "Runner", Thread.currentThread().getId() + " run");
                if(ActionDriverLogActivity.programIsExiting()){
                    run = false;
                    break;
                }
                lastRunTime = System.currentTimeMillis();
                if (stopService) {
                    run = false;
                    break;
                }
                // When not paused, one Worker cycle is triggered per tick. If the Worker is still
                // busy, the notify finds no waiter and that tick is dropped rather than queued.
                if (!isPause()) {
                    worker.next();
                } else {
                    Logger.v(context, "Runner", "Pause");
                    // Starts at most one watchdog at a time, and none while history reading is in
                    // progress.
                    if (!startWaiting && currentHistoryId == 0) {
                        startWaiting = true;
                        Logger.v(context, "Runner", "Pause start waiting");
                        // clears the pause on its own once it has lasted a minute
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Polls once a second until the pause is cleared or 60 s have
                                    // passed since it began. For example, a pause set at 0 s is
                                    // reset here at about 60 s unless setPause(false) zeroed
                                    // startPauseTime first.
                                    while (startPauseTime > 0 && System.currentTimeMillis() - startPauseTime < 60 * 1000) {
                                        Thread.sleep(1000);
                                    }
                                    synchronized (UnitConnectorBase.this) {
                                        if (startPauseTime == 0) {
                                            Logger.v(context, "Runner", "Pause waiting canceled");
                                        } else if (System.currentTimeMillis() - startPauseTime >= 60 * 1000) {
                                            Logger.v(context, "Runner", "Pause reset");
                                            isPause = false;
                                            startPauseTime = 0;
                                        }
                                        startWaiting = false;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ).start();
                    }
                }
                try {
                    Thread.sleep(getTimerFastCheckPeriod());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Wakes the Worker one last time; it sees run as false and exits instead of waiting
            // forever.
            worker.next();
            Logger.e(context, "Runner", Thread.currentThread().getId() + " done");
        }

        /**
         * Sleeps on its own monitor until next() notifies it, then runs a full periodic update. It
         * shares the Runner's run flag, so clearing that flag ends both threads.
         */
        class Worker extends Thread {
            @Override
            public void run() {
                while (run) {
                    synchronized (this) {
                        try {
                            // The run check inside the lock keeps the Worker from waiting after
                            // the final next() has already been sent.
                            if (run) wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!run) break;
                    runPeriodicUpdate(ReadMode.FULL);
                }
            }

            public void next() {
                synchronized (this) {
                    notify();
                }
            }
        }

    }

    /**
     * Stops the polling threads through their flags and saves the history queues so pending
     * records survive the service being destroyed.
     */
    @Override
    public void onDestroy() {
        stopService = true;
        if (runner != null)
            runner.run = false;
        getHistoryQueueManager().save();
    }

    /**
     * Runs the service in the foreground with an ongoing, minimum-priority notification that opens
     * the given intent. On API 26 and above a silent channel must be created first, because
     * notifications there require one.
     */
    void startForegroundNew(int notufyId, PendingIntent pi) {

        if (Build.VERSION.SDK_INT >= 26) {
            String CHANNEL_ID = "com.example.driverlog.unit";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "DriverLog Unit Connector",
                    NotificationManager.IMPORTANCE_MIN);
            channel.setLightColor(Color.BLUE);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("DriverLog")
                    .setContentText("DriverLog Unit Connector")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(notufyId, notification);

        } else {
            Notification notify = new Notification.Builder(this)
                    .setContentTitle("DriverLog")
                    .setContentText("DriverLog Unit Connector")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pi)
                    .build();

            startForeground(notufyId, notify);
        }

    }
    @Override
    public void onCreate() {
        // Keeps the application context in the static field that the logging and history helpers
        // use.
        context = getApplicationContext();
        stopService = false;
        isPiccoloWifi = false;
        {
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, ActionDetailActivity.class), 0);
            startForegroundNew(33333,pi);
        }
        getHistoryQueueManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Logger.d(context, "UnitConnectorBase", "onStartCommand:"+getUnitType());
        if (runner != null)
            runner.run = false;
        runner = new Runner();
        runner.start();
        return START_STICKY;
    }

    /**
     * Demo mode is on if either the in-memory flag or the stored preference is set.
     */
    public static boolean inDemoMode() {
        return mUseDemo || PreferenceUtil.isDemoMode();
    }

    public static void setmUseDemo(boolean mUseDemo) {
        UnitConnectorBase.mUseDemo = mUseDemo;
    }

    /**
     * Stored in whole seconds, unlike the millisecond timestamps used for the readings.
     */
    public void setLastBLERead() {
        lastBLEReadTimeSec = System.currentTimeMillis() / 1000;
    }

    /**
     * Unparsable results are ignored. A record with a valid time and truck number is processed;
     * anything else ends the history read and broadcasts the end. currentHistoryId tracks whether
     * more records follow, and a nonzero id triggers nextHistory.
     */
    protected void historyHandler(String result) {
        HistoryItem item = HistoryItem.Parse(result);
        if (item == null) {
            return;
        } else {
            if (item.hasNext)
                currentHistoryId = item.ID;
            else
                currentHistoryId = 0;
        }
        if (item.time >= 0 && !Utils.isNullOrEmpty(item.truckNumber)) {
            vehicleHistoryHandler(item);
        } else {
            counter=0;
            historyReading = false;
            sendBroadcast(new Intent(ACTION_HISTORY_READ_END));
        }
        if (currentHistoryId > 0)
            nextHistory();

    }

    /**
     * Empty in this class; a subclass can override it to request the following record.
     */
    protected void nextHistory() {

    }

    /**
     * Routes one history record. Records older than DriverLogApplication.timeHistory are only
     * logged. Records without a license go to the unidentified queue. Licensed records go to the
     * history queue when their delta magnitude exceeds 2 and to the ongoing queue otherwise. A
     * record with no next record ends the read.
     */
    public void vehicleHistoryHandler(HistoryItem history) {
        if (history.hasNext) {
            historyReading = true;

            if (history.time < DriverLogApplication.timeHistory) {
                if (history.time < 0) {
                    Logger.i("History", "Ignore because haven't time: " + history.toString());
                } else {
                    Logger.i("History", "Ignore old history: " + history.toString());
                }
            } else {
                if (history.license == null) {
                    Logger.i("History", "Unidentified data: " + history.toString());
                    if(PreferenceUtil.isUnidentifiedSupported()){
                        // When lat or lon is 360 and delta is below 2, the tablet's current GPS
                        // location is used instead, if the detail activity and a location are
                        // available.
                        if ((history.lat == 360 || history.lon == 360) && history.delta < 2) {
                            if (ActionDetailActivity.instance()!= null) {
                                Location location = ActionDetailActivity.getmGPS(). getLocation(false);
                                if (location != null) {
                                    Logger.i("History", "Got location from tablet");
                                    history.setLocation(location);
                                }
                            }
                        }
                        getHistoryQueueManager().addToUnIdentified(history);
                    }else{
                        Logger.i("History", "History not support by server");
                    }


                } else {
                    // For example, a delta of -3 has magnitude 3 and goes to history, while a
                    // delta of 2 stays ongoing. The history queue also requires the
                    // unidentified-supported preference.
                    if (Math.abs(history.delta) > 2) {
                        Logger.i("History", "History data: " + history.toString());
                        if(PreferenceUtil.isUnidentifiedSupported()){
                            getHistoryQueueManager().addToHistory(history);
                        }else{
                            Logger.i("History", "History not support by server");
                        }
                    }
                    else {
                        Logger.i("History", "Ongoing data: " + history.toString());
                        getHistoryQueueManager().addToOnGoing(history);
                    }
                }
                sendLocationFromUnidentifiedEntry(history);
            }
            // Counts records since the last end of reading. The start broadcast fires once, on the
            // fifth record, and readHistoryParameter asks for the next record each time.
            counter++;

            readHistoryParameter();
            if(counter == 5) {
                sendBroadcast(new Intent(ACTION_HISTORY_READ_START));
            }
        } else {
            counter=0;
            historyReading = false;
            sendBroadcast(new Intent(ACTION_HISTORY_READ_END));
        }
    }

    /**
     * Forwards only records without a license that have a truck number and a positive time, and
     * only when location sync is enabled. The call runs on a new thread so the history flow is not
     * blocked.
     */
    static void sendLocationFromUnidentifiedEntry(final HistoryItem history) {
        if (!PreferenceUtil.isSyncLocationServeiceEnabled())
            return;
        if(history == null || history.time<=0) return;
        if(history.license != null || Utils.isNullOrEmpty(history.truckNumber)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WLIService.addEntryFromUnidentified(context, history);
            }
        }).start();

    }
}

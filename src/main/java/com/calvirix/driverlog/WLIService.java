/*
 * Runs a foreground location service that, every ten seconds on a timer thread, reads the
 * logged-in driver and truck from preferences, takes a GPS fix and feeds it to a drive/stop state
 * machine. checkNextMessageState decides from speed and elapsed time whether to report drive, stop
 * or nothing. addLogEntry turns that verdict into a LocationEntry sent through ServerSendGpsData,
 * or starts that task with no entry when nothing is reported. The stop start time and its
 * confirmation are persisted in PreferenceUtil as well as held in fields, so a restarted service
 * can resume a pending stop. The notification follows the reported state, and a connectivity
 * receiver starts the same send task when the network returns.
 */
package com.calvirix.driverlog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.calvirix.driverlog.db.LocationEntry;
import com.calvirix.driverlog.extDevices.DiagnosticsHandler;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class WLIService extends Service {

    /**
     * Formats the stop start for stop entries; onStartCommand sets its zone to UTC before the
     * timer first runs.
     */
    SimpleDateFormat fullTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final String TAG = "GPS Service";
    GPSTracker gpsTracker = null;
    public static final String EXTRA_STOPPED_SINCE = "com.calvirix.location_service.stopped_since";
    public static final String EXTRA_UTC_TIME = "com.calvirix.location_service.utc_time";
    public static final String EXTRA_REASON = "com.calvirix.location_service.reason";
    public static final String ACTION_SEND_GPS = "com.calvirix.location_service.send_gps";
    String driverId = null;
    String truckNum = null;
    Timer updateTimeTimer = new Timer();
    long checkGPSInterval = 10 * 1000;
    int currentState = LocationEntry.TYPE_NONE;
    long lastSentDriveState = 0;
    long lastSentStopState = 0;
    /**
     * Intervals are refreshed each tick from minute preferences; lastSentLocation starts at 0, so
     * the first interval check after a state is set always passes.
     */
    long driveSendIntervalTime, stopSendIntervalTime, lastSentLocation = 0;
    public static final String INTENT_DRIVERID = "com.wli.trucklogger.driverid";
    public static final String INTENT_TRUCKNUM = "com.wli.trucklogger.truckNum";
    boolean serviceStart = true;
    private boolean timerStarted = false;
    Notification notification;
    /**
     * Shared by startForeground and updateNotification, so each update replaces the foreground
     * notification.
     */
    static final int myID = 1234;
    int locationLoopCounter = 0;

    static final float STOP_END_AVG_SPEED_METERS_SEC = 2.777F; //6 MPH value
    static final int STOP_DISTANCE_METERS = 30;
    static final int LOCATION_LOOP_SIZE = 10;
    Location[] locaArray = new Location[LOCATION_LOOP_SIZE]; // Size of the history loop
    Intent startIntent = null;
    int countLooper = 0;
    float ramSize = 0;
    int delay = 10; // Initial timer delay: 10 for low RAM, 1 for high RAM
    /**
     * When positive, used as the next entry's time instead of the fix time, then cleared.
     */
    long overrideTime = 0;
    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_START_MOVE = 5;
    public static final int REASON_STOP = 3;
    public static final int REASON_MOVING = 6;

    /**
     * Set by checkNextMessageState, read by addLogEntry and reset to REASON_UNKNOWN only after an
     * entry is sent.
     */
    int reason = REASON_UNKNOWN;
    /**
     * stopSince is the ms time speed first fell below 1 mph while driving, 0 when no stop is
     * pending; stopTime mirrors the persisted value.
     */
    long stopSince, stopTime = 0;
    boolean isStopTimeConfirmed = false;
    /**
     * Last state shown in the notification; updateNotification compares against it to skip
     * rebuilding an unchanged state.
     */
    int savedState = -2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startIntent = intent;
        Logger.v(TAG, "Start service");
        // Called on every start command so the service is in the foreground with the neutral
        // TYPE_NONE notification.
        startForeground(myID, getMyActivityNotification(LocationEntry.TYPE_NONE));
        gpsTracker = GPSTracker.instance();
        gpsTracker.init();
        countLooper = 0;
        fullTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ramSize = PreferenceUtil.getTotalRamSize();
        // A RAM size of 4 or more gives a 1 ms first-run delay, anything less 10 ms; the value 10
        // also lets checkNextMessageState report 5 s before an interval ends.
        delay = ramSize >= 4 ? 1 : 10;
        Logger.i(TAG, "RAM Size:" + PreferenceUtil.getTotalRamSize() + "Set delay to:" + delay);
        // Repeated start commands redo the setup above but schedule the timer and register the
        // receiver only once.
        if (timerStarted)
            return START_STICKY;
        timerStarted = true;
        updateTimeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                truckNum = PreferenceUtil.getLastTruckNumber();
                driverId = PreferenceUtil.getLastID();
                Logger.v(TAG, "Running for Driver:'" + driverId + "' Truck:'" + truckNum + "'");
                // Ticks do nothing until both a driver ID and a truck number are stored.
                if (!Utils.isNullOrEmpty(driverId) && !Utils.isNullOrEmpty(truckNum)) {
                    // Minutes to ms, e.g. a setting of 2 gives 2 * 60 * 1000 = 120,000.
                    driveSendIntervalTime = PreferenceUtil.getLocDriveUpdateInterval() * 60 * 1000;
                    stopSendIntervalTime = PreferenceUtil.getLocStopUpdateInterval() * 60 * 1000;
                    // 0 is the default timeFromGPS; addLogEntry swaps in the current time only on
                    // the tick a stop is confirmed.
                    addLogEntry(0);
                    countLooper++;
                }
            }
        }, delay, checkGPSInterval);
        connectionReceiver.register(ConnectivityManager.CONNECTIVITY_ACTION);
        return START_STICKY;
    }

    private Notification getMyActivityNotification(int state) {
        // Recorded before building, so updateNotification can tell whether the state changed.
        savedState = state;
        Intent notificationIntent = new Intent(this, ActionDetailActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        int iconNotification = LocationEntry.getDrawableOfState(state);
        String txt = LocationEntry.getStringOfState(state);


        Notification.Builder notificationBuilder;
        NotificationCompat.Builder notificationCompatBuilder;

        // From Android 8.0 a notification needs a channel, so a minimum-importance silent channel
        // with a fixed ID is created before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String myChannelId = "com.example.driverlog.gpstracking";
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = "DriverLog GPS Tracking";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(myChannelId, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setSound(null, null);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);

            // An empty state string switches the text to a logout hint.
            String notifTxt = txt.length() > 0 ? "Current GPS State is [" + txt + "]" :
                "Logout Driver in DriverLog application to close service.";

            notificationCompatBuilder = new NotificationCompat.Builder(this, myChannelId)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(iconNotification)
                    .setTicker("DriverLog location service")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle("DriverLog location service")
                    .setContentText(notifTxt)
                    .setContentIntent(pendingIntent);
            return notificationCompatBuilder.build();
        } else {
            String notifTxt = txt.length() > 0 ? "Current GPS State is [" + txt + "]" : "Logout Driver in DriverLog application to close service.";
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(iconNotification)
                    .setTicker("DriverLog location service")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .setContentTitle("DriverLog location service")
                    .setContentText(notifTxt)
                    .setContentIntent(pendingIntent);
            return notificationBuilder.build();
        }

    }

    /**
     * Starts ServerSendGpsData with no entry, reason 0 and time 0; addLogEntry calls this on every
     * tick that yields no entry.
     */
    void sendCache() {
        ServerSendGpsData data = new ServerSendGpsData(WLIService.this, driverId, 0, 0, "");
        data.execute();
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "destroyed");
        updateTimeTimer.cancel();
        if (connectionReceiver != null) {
            connectionReceiver.unRegister();
        }

    }

    /**
     * Returns the state type to report, or -1 for nothing, and updates currentState, reason,
     * stopSince and the persisted stop values; speed in m/s times 2.2369 gives mph.
     */
    int checkNextMessageState(Location loc) {
        locationLoopCounter ++;
        // Read before any branch clears the preferences, so these fields keep their earlier values
        // for addLogEntry's stop duration.
        stopTime = PreferenceUtil.getStopTime();
        isStopTimeConfirmed = PreferenceUtil.isStopTimeConfirmed();
        if(currentState == LocationEntry.TYPE_NONE) {
            {
                // e.g. 3 m/s is 6.7 mph, above 5, so the state becomes drive; the reason is
                // START_MOVE only if a persisted stop was confirmed.
                if (loc.getSpeed() * 2.2369 > 5) {
                    stopSince = 0;
                    PreferenceUtil.setStopTime(0);
                    PreferenceUtil.setStopTimeConfirmed(false);
                    Logger.i(TAG, String.format("Speed %s over 5 MPH, change state to drive and send GPS", loc.getSpeed() * 2.2369));
                    if(isStopTimeConfirmed)
                        this.reason = REASON_START_MOVE;
                    else
                        this.reason = REASON_MOVING;
                    currentState = LocationEntry.TYPE_DRIVE;
                    return LocationEntry.TYPE_DRIVE;
                } else if ((int) (loc.getSpeed() * 2.2369f) < 1) {
                    // Resumes a persisted stop: none saved sets STOP but reports TYPE_NONE, which
                    // addLogEntry still sends; saved but unconfirmed sets DRIVE so the five-minute
                    // check continues from the saved start; confirmed sets STOP.
                    stopSince = stopTime;
                    if(!isStopTimeConfirmed) {
                        if (stopSince == 0) {
                            currentState = LocationEntry.TYPE_STOP; // State equals stop, but time not confirmed yet.
                            return LocationEntry.TYPE_NONE;
                        } else {
                            currentState = LocationEntry.TYPE_DRIVE;
                            return -1;
                        }
                    }
                    else {
                        currentState = LocationEntry.TYPE_STOP;
                        return LocationEntry.TYPE_NONE;
                    }
                } else {
                    return -1;
                }
            }
        }
        else if(currentState == LocationEntry.TYPE_DRIVE) {
            // Below 1 mph the stop clock starts once, 5 mph or more clears it, and speeds in
            // between leave it as it is.
            if ((int) (loc.getSpeed() * 2.2369f) < 1) {
                if (stopSince == 0) {
                    stopSince = System.currentTimeMillis();
                    PreferenceUtil.setStopTime(stopSince);
                    PreferenceUtil.setStopTimeConfirmed(false);
                }
            }
            else if ((loc.getSpeed() * 2.2369) >= 5) {
                stopSince = 0;
                PreferenceUtil.setStopTime(0);
                PreferenceUtil.setStopTimeConfirmed(false);
            }
            // 300 * 1000 ms is five minutes, e.g. a stop starting at 10:00:00 is confirmed on the
            // first tick at or after 10:05:00.
            if (stopSince > 0 && (System.currentTimeMillis() - stopSince) >= (300 * 1000)) {
                Logger.i(TAG, String.format("Speed 0 over 5 minutes, change state to stop and send GPS"));
                stopDetected = true;
                PreferenceUtil.setStopTimeConfirmed(true);
                this.reason = REASON_STOP;
                currentState = LocationEntry.TYPE_STOP;
                return LocationEntry.TYPE_STOP;
            } else {
                // e.g. an interval of 120,000 ms reports after 120 s, or after 115 s when delay is
                // 10.
                if((System.currentTimeMillis() - lastSentLocation) >= driveSendIntervalTime ||
                    (delay == 10 && (System.currentTimeMillis() - lastSentLocation) >= (driveSendIntervalTime - 5 * 1000))) {
                    this.reason = REASON_MOVING;
                    return LocationEntry.TYPE_DRIVE;
                }
                return -1;
            }
        } else if(currentState == LocationEntry.TYPE_STOP) {
            // Leaving a stop always reports REASON_START_MOVE.
            if (loc.getSpeed() * 2.2369 > 5) {
                stopSince = 0;
                PreferenceUtil.setStopTime(0);
                PreferenceUtil.setStopTimeConfirmed(false);
                Logger.i(TAG, String.format("Speed %s over 5 MPH, change state to drive and send GPS", loc.getSpeed() * 2.2369));
                this.reason = REASON_START_MOVE;
                currentState = LocationEntry.TYPE_DRIVE;
                return LocationEntry.TYPE_DRIVE;
            }
            else if((System.currentTimeMillis() - lastSentLocation) >= (stopSendIntervalTime) ||
                (delay == 10 && (System.currentTimeMillis() - lastSentLocation) >= (stopSendIntervalTime - 5 * 1000))) {
                return LocationEntry.TYPE_STOP;
            }
            return -1;
        } // if type stop
        else return -1;
    }// checkNextMessageState

    /**
     * Runs one tick: takes a fix, asks checkNextMessageState for a verdict, and sends either a
     * full entry or an entry-less task.
     */
    public void addLogEntry(long timeFromGPS) {
        if (PreferenceUtil.isInvestMode()) {
            // Stop the service from adding logs in invest mode.
            return;
        }
        LocationEntry entry = new LocationEntry();
        if (!gpsTracker.canGetLocation()) {
            sendCache();
            return;
        }
        // The flag passed is true only while in drive state.
        Location loc = gpsTracker.getLocation(currentState == LocationEntry.TYPE_DRIVE);
        if(loc==null) {
            sendCache();
            return;
        }

        int nextState = checkNextMessageState(loc);
        // On the tick a stop is confirmed, the time sent is the current time; clearing the flag
        // limits this to one tick.
        if (stopDetected && stopSince > 0) {
           timeFromGPS = System.currentTimeMillis();
           stopDetected = false;
        }
        // Any reported state restarts the send intervals and updates the notification.
        if(nextState != -1) {
            lastSentLocation = System.currentTimeMillis();
            updateNotification(nextState);
        }
        // For REASON_STOP the -1 check and setType are skipped, so the entry keeps LocationEntry's
        // default type.
        if(reason != REASON_STOP) {
            if(nextState == -1) {
                sendCache();
                return;
            }
            entry.setType(nextState);
        }
        entry.setDriverID(driverId);
        entry.setTruckNum(truckNum);
        entry.setAltitude(loc.getAltitude());
        entry.setLongitude(loc.getLongitude());
        entry.setLatitude(loc.getLatitude());
        entry.setBearingDeg(loc.getBearing());
        if (overrideTime > 0) {
            entry.setUtcTimeMs(overrideTime);
            overrideTime = 0;
        }
        else {
            entry.setUtcTimeMs(loc.getTime());
        }
        // Speeds under 1 m/s (about 2.2 mph) are recorded as 0.
        entry.setSpeedMeterPerSec(loc.getSpeed() >= 1.0 ? loc.getSpeed() : 0.0f);
        if (UnitConnectorBase.hasValidJBusResults()) {
            entry.setJBus(UnitConnectorBase.getLastResultsStr());
            entry.setDiag(DiagnosticsHandler.getDiagnosticsString());
        }
        entry.set_reason(reason);
        String timeSince = "";
        // Stop entries carry the stop start in UTC, e.g. a stop starting at 14:03:27 UTC gives
        // "14:03:27"; other entries send an empty string.
        if(reason == REASON_STOP) {
            Calendar sinceCal = Calendar.getInstance();
            sinceCal.setTimeZone(TimeZone.getTimeZone("UTC"));
            sinceCal.setTimeInMillis(stopSince);
            timeSince = fullTimeFormat.format(sinceCal.getTime());
        }
        else if(reason == REASON_START_MOVE && isStopTimeConfirmed) {
            if(System.currentTimeMillis() - stopTime > 0)
                entry.set_stopTime((int)((System.currentTimeMillis() - stopTime)/1000));
        }
        entry.set_stoppedSince(timeSince);

        ServerSendGpsData data = new ServerSendGpsData(WLIService.this, driverId, reason, timeFromGPS, "");
        if(reason == REASON_STOP) {
            Logger.v(this, TAG, "STOP DETECTION Execute task");
        }
        Logger.i(TAG, "Add location entry:" + entry.toString());
        data.execute(entry);
        // Clears the reason so the next tick starts from REASON_UNKNOWN.
        reason = REASON_UNKNOWN;
    }

    /**
     * Thread-safe coordinate buffer: getLatest returns everything added since the last call as
     * JSON and empties the list; add(latitude, longitude) takes latitude first, while Coordinate's
     * constructor takes longitude first.
     */
    class StackLocation {
        List<Coordinate> list = new ArrayList<Coordinate>();

        StackLocation() {

        }

        public synchronized void add(Location loc) {
            if (loc == null)
                return;
            list.add(new Coordinate(loc.getLongitude(), loc.getLatitude()));
        }

        public synchronized void add(double latitude, double longitude) {
            list.add(new Coordinate(longitude, latitude));
        }

        public synchronized String getLatest() {
            String ret = JsonUtils.toJson(list);
            list.clear();
            return ret;
        }

        class Coordinate {
            double lon;
            double lat;

            public Coordinate(double lon, double lat) {
                this.lon = lon;
                this.lat = lat;
            }
        }
    }

    StackLocation stackLocation;
    boolean stopDetected;

    /**
     * The same notification ID replaces the shown notification in place.
     */
    private void updateNotification(int currentState) {
        if(savedState == currentState)
            return;
        Notification notification = getMyActivityNotification(currentState);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(myID, notification);
    }

    public static void addEntryFromUnidentified(Context context, HistoryItem hi) {
        // A coordinate of 360 marks a history item without a position, which is skipped.
        if(hi.lat == 360 || hi.lon == 360)
            return;

        LocationEntry entry = new LocationEntry();
        // Carries only latitude and longitude, so altitude and bearing are the Location defaults.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(hi.lat);
        loc.setLongitude(hi.lon);
        entry.setType(-1);
        entry.setDriverID("unidentified");
        entry.setTruckNum(hi.truckNumber);
        entry.setAltitude(loc.getAltitude());
        entry.setLongitude(loc.getLongitude());
        entry.setLatitude(loc.getLatitude());
        entry.setBearingDeg(loc.getBearing());
        entry.setUtcTimeMs(hi.time);
        // mph to m/s, e.g. 60 * 1609.344 / 3600 = 26.82.
        if(hi.speedMph > 0)
            entry.setSpeedMeterPerSec( (hi.speedMph * 1609.344f) / (3600.0f) );
        else
            entry.setSpeedMeterPerSec(0);
        entry.set_reason(REASON_MOVING);
        entry.set_stoppedSince("");
        ServerSendGpsData data = new ServerSendGpsData(context, "unidentified", REASON_MOVING, hi.time, "");
        Logger.i(TAG, "Add location entry from history:" + entry.toString());
        data.execute(entry);
    }

    /**
     * On a connectivity change with a network available, starts the entry-less send task; any
     * exception is caught and ignored.
     */
    BroadcastReceiverBase connectionReceiver = new BroadcastReceiverBase() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!GPSTracker.isNetworkAvailable(context))
                    return;
                Logger.i(TAG, "OnConnectionReceiver");
                ServerSendGpsData data = new ServerSendGpsData(context, driverId, 0, 0, "");
                data.execute();
            } catch (Exception err) {
            }

        }
    };
}

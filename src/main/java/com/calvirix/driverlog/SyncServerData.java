/*
 * Keeps the local driver log database in step with the HOS web API. It uploads unsynced entries,
 * pages down entries changed since the last stored change time, reconciles reviewed unidentified
 * driving and uploads fuel receipt images. A full pass enters through doInBackground, either as an
 * AsyncTask or through action on a plain thread. That method holds a static lock, checks
 * preferences, network, server address, driver id and auth token in order, then calls
 * syncWithServer. sendAsync, downloadAsync and downloadSixMonthAsync each run one operation on a
 * new thread and report back through a PostResponse on the UI thread. Static fields shared by all
 * instances hold the 503 back-off, the pass counter and the unidentified-check throttle.
 */
package com.calvirix.driverlog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDriverLogActivity;
import com.calvirix.driverlog.fragements.FuelingActivity;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.SpeedometerView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The LogEntry parameters are not read by doInBackground, progress strings become toasts in
 * onProgressUpdate, and the String result is always null.
 */
public class SyncServerData extends AsyncTask<LogEntry, String, String> {

    public static final String USER_PASSWD_CHANGED = "Driver Password Changed";
    public static final String ADMIN_PASSWD_CHANGED = "Admin Password Changed";
    /**
     * Broadcast after each upload pass and after each entry or fuel entry the server accepts, so
     * listeners can refresh their sync state.
     */
    public static final String ACTION_SYNC_ENTRY_DONE = "com.calvirix.driverlog.action_sync_entry_done";

    /**
     * Time of the last unidentified check that reached its final stamp or threw;
     * checkUnidentifiedFromServer skips any call made within ten minutes of it.
     */
    static long lastUnidentifiedUpdate;
    /**
     * Set only by sendRequest: reset to 0 before every GET and set to 503 when the server answers
     * 503. POSTs never change it.
     */
    static int lastResponseCode;
    public static Queue<String> messageQueue = new LinkedList<String>();

    Activity thisActivity;
    /**
     * Static lock, so only one sync body runs at a time across all instances; a second caller
     * blocks until the first finishes.
     */
    static Object syncloc = new Object();
    LogEntryDatabaseHandler db;
    String driverId;
    /**
     * Only stored and exposed through the getter and setter in this class.
     */
    Boolean noFailLoginMessage = false;
    String authToken;
    String serverAddress;
    boolean uploadData;
    /**
     * Page size for downloads; a page holding this many entries makes the download loops request
     * another page.
     */
    static int MAX_ENTRIES_IN_MESSAGE = 50;
    /**
     * Incremented once per doInBackground call that gets past the test, demo and invest-mode
     * checks. syncWithServer runs the unidentified check when it is a multiple of ten, e.g. after
     * the tenth and twentieth such calls.
     */
    static Integer counter = 0;
    /**
     * Optional dialog set through setProgressDialog; totalCount comes from the first download page
     * and downloadedCount counts entries stored so far.
     */
    ProgressDialog downloadFirstDataProgress;
    int totalCount;
    int downloadedCount;
    /**
     * Time of the most recent 503 reply; together with lastResponseCode it drives the five-minute
     * back-off in doInBackground.
     */
    static long lastTime503;


    /**
     * Downloads run on background threads, so the dialog update is posted to the UI thread.
     * Without a dialog this does nothing.
     */
    void updateProgressDialog() {
        thisActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (downloadFirstDataProgress != null) {
                    downloadFirstDataProgress.setMax(totalCount);
                    downloadFirstDataProgress.setProgress(downloadedCount);
                }
            }

        });
    }

    /**
     * Uses the last logged-in driver id. uploadData chooses the upload-only path in invest mode
     * and lets doInBackground run at all in that mode.
     */
    public SyncServerData(Activity act, boolean uploadData) {
        this(act, PreferenceUtil.getLastID());
        this.uploadData = uploadData;
    }

    /**
     * Factory form of the constructor above, with the same driver id and flag handling.
     */
    public static SyncServerData instance(Activity act, boolean uploadData) {

        SyncServerData syncData = instance(act, PreferenceUtil.getLastID());
        syncData.uploadData = uploadData;

        return syncData;
    }

    public static SyncServerData instance(Activity act, String driverId) {

        return new SyncServerData(act, driverId);
    }

    /**
     * Reports true only when an active network exists and is connected. A connecting or absent
     * network counts as unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Runs the whole doInBackground pass on a new thread outside the AsyncTask executor. done is
     * posted to the UI thread after the pass, whatever its outcome.
     */
    public void action(final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The null array is acceptable because doInBackground never reads its parameters.
                SyncServerData.this.doInBackground((LogEntry[]) null);
                if (done != null) {
                    thisActivity.runOnUiThread(done);
                }
            }
        }).start();
    }

    /**
     * Stamps one entry with sequence numbers and the device identifier, posts it, then calls
     * postResponse.done on the UI thread.
     */
    public void sendAsync(final LogEntry entry, final PostResponse postResponse) {
        // Both values are captured before the new number is drawn so a rejected post can roll the
        // counter back. Example: last number 41, the entry gets 42, the server answers "Failed",
        // and the counter is set back to 41.
        final long lastSeqNum = PreferenceUtil.getLastSeqNum();
        final boolean isNeedToSeqNum = entry.isNeedSeqNumber();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An entry without a number (0 or below) takes the next one; an entry that already
                // has one passes it to checkLowerThenSeqNumber instead.
                if (entry.isNeedSeqNumber()) {
                    if (entry.getSeqNumber() <= 0) {
                        entry.setSeqNumber(PreferenceUtil.getNextSeqNumber());
                    } else {
                        PreferenceUtil.checkLowerThenSeqNumber(entry.getSeqNumber());
                    }
                }

                // Same numbering rule for the second sequence, using its own counter in
                // PreferenceUtil.
                if (entry.isNeedSeqNumberCa()) {
                    if (entry.getSeqNumberCa() <= 0) {
                        entry.setSeqNumberCa(PreferenceUtil.getNextSeqNumberCa());
                    } else {
                        PreferenceUtil.checkLowerThenSeqNumberCa(entry.getSeqNumberCa());
                    }
                }
                entry.setDeviceIdentifier(PreferenceUtil.getDeviceIdentified());
                // postRequestGetReply fills postResponse.response. The early "noup" and no-update
                // returns leave the default "OK" in place.
                SyncServerData.this.sendEntryToServer(entry, postResponse);
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rollback needs a non-null reply other than "OK" and an entry that needed
                        // a sequence number when the method was called. A null response skips it.
                        if (postResponse.response != null &&
                                !postResponse.response.equalsIgnoreCase("OK") && isNeedToSeqNum) {
                            PreferenceUtil.setLastSeqNum(lastSeqNum);
                        }
                        postResponse.done();
                    }
                });
            }
        }).start();


    }

    /**
     * Calls show directly, so call this from the UI thread and before a download so
     * updateProgressDialog has a target. Both counters restart at zero.
     */
    public void setProgressDialog(ProgressDialog downloadFirstDataProgress) {
        this.downloadFirstDataProgress = downloadFirstDataProgress;
        totalCount = 0;
        downloadedCount = 0;
        downloadFirstDataProgress.setMax(0);
        downloadFirstDataProgress.incrementProgressBy(downloadedCount);
        this.downloadFirstDataProgress.show();

    }

    /**
     * Runs getEntriesFromServer for this instance's driver on a new thread and maps its boolean to
     * "OK" or "Failed" before calling done on the UI thread.
     */
    public void downloadAsync(final String unitID, final PostResponse postResponse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // unitID is used only to look up the group's last read time that is passed as the
                // argument.
                if (SyncServerData.this.getEntriesFromServer(PreferenceUtil.getReadlastUpdate(PreferenceUtil.getGroupDriverId(unitID)))) {
                    postResponse.response = "OK";
                } else {
                    postResponse.response = "Failed";
                }
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postResponse.done();
                    }
                });
            }
        }).start();

    }

    /**
     * Starts the six-month download on a new thread and reports nothing back to the caller.
     */
    public void downloadSixMonthAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                SyncServerData.this.getSixMonthEntriesFromServer();
            }
        }).start();

    }


    /**
     * Reads the server address and auth token once here; doInBackground reads both again on every
     * pass, so later preference changes are picked up.
     */
    public SyncServerData(Activity act, String driverId) {

        this.driverId = driverId;
        thisActivity = act;
        db = LogEntryDatabaseHandler.instance(act);

        this.noFailLoginMessage = false;

        serverAddress = PreferenceUtil.getServerAddress();
        authToken = PreferenceUtil.getAuthToken();


    }

    @Override
    protected void onPreExecute() {
    }


    /**
     * Checks run in a fixed order: test or demo id, invest mode, 503 back-off, then under the lock
     * the WLI setting, network, server address, driver id and token. Only when all pass does
     * syncWithServer run.
     */
    @Override
    protected String doInBackground(LogEntry... paramss) {

        // Driver ids starting with "test", or equal to "demo" in any case, never reach the server.
        if (PreferenceUtil.getLastID().startsWith("test") || PreferenceUtil.getLastID().equalsIgnoreCase("demo")) {
            return null;
        }


        // In invest mode only instances created with uploadData set may sync.
        if (PreferenceUtil.isInvestMode() && !uploadData) {
            return null;
        }
        // cnt is taken from the counter before the increment and only tags the log line. The
        // increment happens before the back-off check, so backed-off calls still advance the
        // counter.
        int cnt = counter++;
        // back off for five minutes after the server answered 503
        if (lastResponseCode == 503 && System.currentTimeMillis() - lastTime503 < 5 * 60 * 1000) {
            return null;
        }

        // Overlapping calls wait here instead of running two syncs against the same database and
        // preferences.
        synchronized (syncloc) {
            Logger.e(thisActivity, "Sync Server", "INSIDE SYNC:" + cnt);
            // Tracks the network indicator state. The finally block below publishes it on every
            // exit from the lock, including early returns.
            SpeedometerView.NetworkState currState = SpeedometerView.NetworkState.NONE;
            try {

                // When this preference is off, the method returns with the indicator still NONE.
                if (!PreferenceUtil.shouldConnectToWLI()) {
                    return null;
                }

                if (!isNetworkAvailable()) {
                    Logger.e(thisActivity, "Sync Server", "No internet connection");
                    return null;
                }
                // The current state is read and discarded; the indicator is then set to BUSY for
                // the rest of the pass.
                ActionDriverLogActivity.getInNewtorkUpdate();
                currState = SpeedometerView.NetworkState.BUSY;
                ActionDriverLogActivity.setInNewtorkUpdate(currState);

                serverAddress = PreferenceUtil.getServerAddress();
                // A missing address is the only path here that ends with the indicator at FAIL.
                if (serverAddress == null || serverAddress.length() == 0) {

                    currState = SpeedometerView.NetworkState.FAIL;
                    ActionDriverLogActivity.setInNewtorkUpdate(currState);
                    return null;
                } else {

                    // The returns for an empty driver id or a null token leave currState BUSY,
                    // which the finally block reports as OK.
                    if (Utils.isNullOrEmpty(driverId)) {
                        return null;

                    } else {

                        if ((authToken = PreferenceUtil.getAuthToken()) == null) {
                            return null;
                        }

                        // Any false result from syncWithServer is not passed to the indicator; the
                        // state becomes OK after the call either way.
                        syncWithServer();
                        if (currState == SpeedometerView.NetworkState.BUSY) {
                            currState = SpeedometerView.NetworkState.OK;
                        }
                    }
                }

                return null;
            } finally {
                // Turns a BUSY state into OK before publishing, so the indicator never stays BUSY
                // after a pass ends.
                if (currState == SpeedometerView.NetworkState.BUSY) {
                    currState = SpeedometerView.NetworkState.OK;
                }

                ActionDriverLogActivity.setInNewtorkUpdate(currState);
            }
        }

    }

    /**
     * Logs the cause, sets the indicator to FAIL and returns FAIL so a caller can store it in its
     * own state variable.
     */
    private SpeedometerView.NetworkState failedSync(String cause) {
        SpeedometerView.NetworkState currState;
        currState = SpeedometerView.NetworkState.FAIL;
        Logger.e(thisActivity, "Sync Server", cause);
        ActionDriverLogActivity.setInNewtorkUpdate(currState);
        return currState;
    }

    @Override
    protected void onPostExecute(String result) {
    }

    /**
     * Each publishProgress call sends one message; only the first string is shown, and a null
     * message shows nothing.
     */
    @Override
    protected void onProgressUpdate(String... text) {

        String message = text[0];
        if (message != null) {

            ActionDriverLogActivity.showToast(thisActivity, message);
        }
    }

    public static String formatUrlScheme(String serverAddress) {

        if (!serverAddress.startsWith("http")) {
            return "https://" + serverAddress;
        } else {
            return serverAddress;
        }
    }

    /**
     * In invest mode with uploadData, only the upload runs. Otherwise the download runs first,
     * then the upload, then the unidentified check on every tenth pass. Fuel receipts go last and
     * only if every earlier step succeeded. Exceptions are logged and turned into false.
     */
    public boolean syncWithServer() {

        try {
            if (PreferenceUtil.isInvestMode() && uploadData) {
                if (!writeEntriesToServer()) {
                    Logger.e(thisActivity, "Sync Server", "syncWithServer writeEntriesToServer failed");
                    return false;
                }
            } else {
                // Downloading before uploading lets the stored last-change time advance from
                // server data before local entries are pushed.
                if (!getEntriesFromServer(PreferenceUtil.getReadlastUpdate(PreferenceUtil.getGroupDriverId()))) {
                    Logger.e(thisActivity, "Sync Server", "syncWithServer getEntriesFromServer failed");
                    return false;
                }
                if (!writeEntriesToServer()) {
                    Logger.e(thisActivity, "Sync Server", "syncWithServer writeEntriesToServer failed");
                    return false;
                }
                // The counter was already incremented in doInBackground, so this check sees values
                // like 10, 20 and 30.
                if (counter % 10 == 0) {
                    checkUnidentifiedFromServer();
                }
            }
            uploadFuelReceipts();

        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "getLoginInformation exception: ", e);
            return false;
        }
        return true;

    }

    /**
     * Receipt images live in a public Pictures subfolder and are named after the fueling entry's
     * time. Each one matching a stored fuel entry is posted to the receipt endpoint, which deletes
     * the image once the server accepts it. Files that do not match are left in place.
     */
    private void uploadFuelReceipts() {

        if (UnitConnectorBase.isPiccoloWifi()) {
            return;
        }
        File storeDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DriverLogFuelReceipts");
        if (!storeDir.exists()) {
            return;
        }
        File[] listFiles = storeDir.listFiles();
        for (File imgFile : listFiles) {
            // receipt images are named after the fueling entry time
            String imgFileName = imgFile.getName();
            // The extension is stripped only when a dot appears after the first character:
            // "123456.jpg" becomes "123456", while ".nomedia" is kept whole. Its parse then fails,
            // and the file is skipped by the empty catch.
            if (imgFileName.indexOf(".") > 0) {
                imgFileName = imgFileName.substring(0, imgFileName.lastIndexOf("."));
            }
            try {
                long time = Long.parseLong(imgFileName);
                // A time with no matching fuel entry gives null, and the image is left for a later
                // pass.
                LogEntry le = db.getFuelEntryByTime(time);

                if (le != null) {
                    writeFuelingEntryToServer(le, true, new PostResponse() {
                        @Override
                        public void done() {
                            super.done();
                        }
                    });

                }

            } catch (Exception ignored) {
            }
        }


    }

    /**
     * Posts every unsynced entry one at a time. Fuel entries go to the fuel endpoint and others go
     * to the log endpoint. Accepted entries are marked synced, and the group's last-change time
     * moves up to their origTime so the next download does not fetch them back. A failed entry
     * does not stop the loop. The method returns false only when an exception escapes.
     */
    private boolean writeEntriesToServer() {

        // The no-update setting and the "noup" mode both count as success, so syncWithServer
        // carries on to the next step.
        if (PreferenceUtil.isNoUpdateToServer()) {
            return true;
        }
        if (PreferenceUtil.getModeId().equalsIgnoreCase("noup")) {
            return true;
        }
        if (Utils.isNullOrEmpty(driverId)) {
            return false;
        }
        try {
            int cnt = 0;
            List<LogEntry> log = db.getUnSyncLogs();

            for (LogEntry entry : log) {

                // The database query already returns unsynced logs; this check also skips any
                // entry already marked synced.
                if (entry.isSynced()) {
                    continue;
                }
                // A new PostResponse for each entry keeps one entry's reply text from being read
                // for the next.
                final PostResponse postResponse = new PostResponse() {
                };
                if (entry.getEntryType() == LogEntry.LogEntryType.FUELING) {
                    if (writeFuelingEntryToServer(entry, false, postResponse)) {
                        entry.setSync(1);
                        db.markLogSync(entry);
                        // Fuel entries advance the last-change time of this instance's driver
                        // group, not the group of the driver stored on the entry.
                        long lastChange = PreferenceUtil.getLastChange(PreferenceUtil.getGroupDriverId(driverId));
                        if (entry.getOrigTime() > lastChange) {
                            lastChange = entry.getOrigTime();
                        }
                        // Only positive times are written. A group with no stored time and an
                        // entry origTime of 0 leaves the preference untouched.
                        if (lastChange > 0) {
                            PreferenceUtil.setLastChange(lastChange, PreferenceUtil.getGroupDriverId(driverId), false);
                        }
                        cnt++;
                    }
                } else {


                    if (writeSingleEntryToServer(entry, postResponse)) {
                        entry.setSync(1);
                        db.markLogSync(entry);
                        String id;
                        // Unidentified entries are credited to the group of the driver currently
                        // logged in, since "unidentified" has no group of its own.
                        if (entry.getDriverID().equalsIgnoreCase("unidentified")) {
                            id = PreferenceUtil.getLastID();
                        } else {

                            id = entry.getDriverID();
                        }

                        long lastChange = PreferenceUtil.getLastChange(PreferenceUtil.getGroupDriverId(id));
                        if (entry.getOrigTime() > lastChange) {
                            lastChange = entry.getOrigTime();
                        }
                        if (lastChange > 0) {
                            PreferenceUtil.setLastChange(lastChange, PreferenceUtil.getGroupDriverId(id), false);
                        }
                        cnt++;

                    } else {
                        // An entry the server rejects with "Driver not found" is marked synced
                        // anyway, so it is not posted again on every pass. Other failures stay
                        // unsynced and are retried.
                        if ("Driver not found".equalsIgnoreCase(postResponse.response)) {
                            entry.setSync(1);
                            db.markLogSync(entry);
                        }
                        Logger.e(thisActivity, "Sync Server", "writeEntriesToServer - writeSinleEntryToServer failed:" + postResponse.response + ", count=" + cnt);
                    }
                }
            }

            // The toast wording depends on the count: 1 gives the singular message, 2 or more
            // gives the plural, and 0 shows nothing.
            if (cnt == 1) {
                publishProgress("Backup to server 1 log entry.");
            } else if (cnt > 1) {
                publishProgress("Backup to server " + cnt + " log entries.");
            }

            // Sent after every pass that completes without an exception, even when nothing was
            // uploaded.
            thisActivity.sendBroadcast(new Intent(SyncServerData.ACTION_SYNC_ENTRY_DONE));
            Logger.v(thisActivity, "Sync Server", "Backup to server " + cnt + " log entries.");
        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "writeEntriesToServer exception: ", e);
            return false;
        }

        return true;
    }

    /**
     * Fills in a missing address by reverse geocoding and saves it locally before posting, so the
     * stored row and the posted row match. Then it posts a one-entry SyncObject to the log
     * endpoint. Returns true only for an "OK" reply.
     */
    private boolean writeSingleEntryToServer(LogEntry entry,
                                             PostResponse postResponse) {
        if (PreferenceUtil.isNoUpdateToServer()) {
            return true;
        }
        try {

            boolean postResult;
            GeocodeResult gcresul;

            // 360.0 marks a missing position
            if (Utils.isNullOrEmpty(entry.getGpsAddress()) && Utils.isNullOrEmpty(entry.getState())
                    && entry.getLatitude() != 360.0 && entry.getLongitude() != 360.0) {
                gcresul = new GeocodeResult(entry.getLatitude(), entry.getLongitude());
                if (GPSTracker.reverseGeocodeFor(thisActivity, entry.getLatitude(), entry.getLongitude(), gcresul,"New entry")) {

                    entry.setGpsCountry(gcresul.Country);
                    entry.setState(gcresul.State);
                    entry.setCity(gcresul.City);
                    entry.setGpsAddress(gcresul.Address);
                    db.updateLogger(entry);
                }
            }

            String post = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + "/Log";

            LogEntrySync logEntrysync = LogEntrySync.createFromLogEntry(entry);
            if (logEntrysync == null) {
                Logger.i(thisActivity, "Sync Server", "createFromLogEntry failed");
                return false;
            } else {
                SyncObject syncObject = new SyncObject();
                syncObject.addEntry(logEntrysync);
                String postData = JsonUtils.toJson(syncObject);
                Logger.i(thisActivity, "Sync Server", "Post:" + postData);
                postResult = postRequestGetReply(post, postData, postResponse);
                if (!postResult) {
                    return false;
                }
                // Broadcast per accepted entry, in addition to the one writeEntriesToServer sends
                // at the end of its pass.
                thisActivity.sendBroadcast(new Intent(SyncServerData.ACTION_SYNC_ENTRY_DONE));
                return true;

            }
        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "writeSinleEntryToServer exception: ", e);

        }
        // An exception, including one thrown while geocoding, ends here as false; postResponse
        // keeps whatever reply text was set before it.
        return false;
    }

    /**
     * Posts a fuel entry, with its receipt image when one exists, to "/FuelReceipt" when
     * receiptOnly is set and to "/FuelLog" otherwise. The image file is deleted only after it was
     * embedded and the server answered "OK", so a failed post keeps it for the next pass.
     */
    private boolean writeFuelingEntryToServer(LogEntry entry, boolean receiptOnly, PostResponse postResponse) {

        if (PreferenceUtil.isNoUpdateToServer()) {
            return true;
        }
        if (PreferenceUtil.getModeId().equalsIgnoreCase("noup")) {
            return true;
        }
        boolean postResult;
        String post;

        // The path is derived from the entry time, matching the time-based file names that
        // uploadFuelReceipts parses.
        File imgFile = new File(FuelingActivity.getFilePath(entry.getTime()));

        try {

            GeocodeResult gcresul;
            // Unlike the log paths, this checks only the address, not the state, and uses the
            // history geocoder.
            if (Utils.isNullOrEmpty(entry.getGpsAddress())
                    && entry.getLatitude() != 360.0 && entry.getLongitude() != 360.0) {
                gcresul = new GeocodeResult(entry.getLatitude(), entry.getLongitude());
                if (GPSTracker.reverseGeocodeForHistory(thisActivity, entry.getLatitude(), entry.getLongitude(), gcresul)) {

                    entry.setGpsCountry(gcresul.Country);
                    entry.setState(gcresul.State);
                    entry.setCity(gcresul.City);
                    entry.setGpsAddress(gcresul.Address);
                    db.updateLogger(entry);
                }
            }

            post = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + (receiptOnly ? "/FuelReceipt" : "/FuelLog");

            LogEntrySync logEntrysync = LogEntrySync.createFromLogEntry(entry);
            if (logEntrysync == null) {
                Logger.i(thisActivity, "Sync Server", "createFromLogEntry failed");
                return false;
            } else {
                SyncObject syncObject = new SyncObject();
                syncObject.addEntry(logEntrysync);
                // sent records whether the image made it into the payload. If encoding throws, the
                // entry is posted without an image and the file is kept.
                boolean sent = false;
                try {
                    if (!UnitConnectorBase.isPiccoloWifi() && imgFile.exists()) {
                        syncObject.Image = Utils.encodeImage(FuelingActivity.getFilePath(entry.getTime()), 50, 75, 75);
                        sent = true;
                    }

                } catch (Exception exx) {

                }

                // With an image attached, the logged post data includes the encoded image text.
                String postData = JsonUtils.toJson(syncObject);
                Logger.i(thisActivity, "Sync Server", "Post:" + postData);
                postResult = postRequestGetReply(post, postData, postResponse);
                if (!postResult) {
                    return false;
                }
                thisActivity.sendBroadcast(new Intent(SyncServerData.ACTION_SYNC_ENTRY_DONE));
                if (imgFile.exists() && sent) {
                    imgFile.delete();
                }

                return true;

            }
        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "writeSinleEntryToServer exception: ", e);

        }
        return false;
    }

    /**
     * Used by sendAsync for a single entry. Geocoding runs only when the entry asks for address
     * resolution. After an "OK" reply, the last-change time of the entry's own driver group moves
     * forward. Unlike writeSingleEntryToServer, it sends no sync-done broadcast.
     */
    private boolean sendEntryToServer(LogEntry entry, PostResponse postResponse) {
        if (PreferenceUtil.isNoUpdateToServer()) {
            return true;
        }
        if (PreferenceUtil.getModeId().equalsIgnoreCase("noup")) {
            return true;
        }
        try {

            boolean postResult;
            GeocodeResult gcresul;

            if (entry.needResolveAddress() && (Utils.isNullOrEmpty(entry.getGpsAddress()))
                    && entry.getLatitude() != 360.0 && entry.getLongitude() != 360.0) {
                gcresul = new GeocodeResult(entry.getLatitude(), entry.getLongitude());
                if (GPSTracker.reverseGeocodeFor(thisActivity, entry.getLatitude(), entry.getLongitude(), gcresul,"Send Entry")) {

                    entry.setGpsCountry(gcresul.Country);
                    // City and state are kept only when AOBRD-only mode is on and both are already
                    // filled. In every other case the geocoder's values replace them, even when
                    // they are empty.
                    if (Utils.isNullOrEmpty(entry.getCity()) || Utils.isNullOrEmpty(entry.getState())
                            || !PreferenceUtil.isAOBRDOnly()) {
                        entry.setState(gcresul.State);
                        entry.setCity(gcresul.City);
                    }
                    entry.setGpsAddress(gcresul.Address);
                    db.updateLogger(entry);
                }
            }

            String post = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + "/Log";

            LogEntrySync logEntrysync = LogEntrySync.createFromLogEntry(entry);
            if (logEntrysync == null) {
                Logger.i(thisActivity, "Sync Server", "createFromLogEntry failed");
                return false;
            } else {
                SyncObject syncObject = new SyncObject();
                syncObject.addEntry(logEntrysync);
                String postData = JsonUtils.toJson(syncObject);
                Logger.i(thisActivity, "Sync Server", "Post:" + postData);
                postResult = postRequestGetReply(post, postData, postResponse);
                if (!postResult) {
                    return false;
                }
                // Done here because sendAsync entries bypass writeEntriesToServer, which otherwise
                // keeps this time current.
                long lastChange = PreferenceUtil.getLastChange(PreferenceUtil.getGroupDriverId(entry.getDriverID()));
                if (entry.getOrigTime() > lastChange) {
                    lastChange = entry.getOrigTime();
                }
                if (lastChange > 0) {
                    PreferenceUtil.setLastChange(lastChange, PreferenceUtil.getGroupDriverId(entry.getDriverID()), false);
                }

                return true;

            }
        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "writeSinleEntryToServer exception: ", e);

        }
        return false;
    }

    /**
     * Pages entries from the server starting at the group's stored last-change time. Each entry is
     * saved locally, and since moves up to the largest origTime seen, stored after every page.
     * Example: a full page of 50 whose latest origTime is T is followed by a request with since=T;
     * a page of 30 ends the loop. The first page asks for totalCount to size the progress dialog.
     */
    private boolean getEntriesFromServer(Long lastUpdate) {

        try {

            if (Utils.isNullOrEmpty(driverId)) {
                return false;
            }

            int cnt = 0;
            // The stored preference, not the lastUpdate argument, is what the since query value is
            // built from.
            long lastChange = PreferenceUtil.getLastChange(PreferenceUtil.getGroupDriverId(driverId));
            boolean first = true;
            SyncObject syncObj;
            do {

                String get = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + "/Log?driverId=" + driverId + "&since=" + (lastChange) + "&maxEntries=" + MAX_ENTRIES_IN_MESSAGE + "&totalCount=" + first + "&force=false";
                syncObj = sendRequest(get);
                // A 503 ends paging early. The method then runs the summary below and returns
                // true.
                if (lastResponseCode == 503) {
                    break;
                }

                // An empty page that did not fail marks the first download done and returns at
                // once. A full page followed by an empty one therefore skips the count toast and
                // the recalculate broadcast below.
                if (!syncObj.gettingDataFailed && syncObj.logEntries.size() == 0) {
                    Logger.i("Sync\u00a0Server", "No data to sync from server");
                    PreferenceUtil.setFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId(driverId), true);
                    return true;
                }
                // Failure returns false, but the last-change times saved for earlier pages stay in
                // place, so the next pass resumes after them.
                if (syncObj.gettingDataFailed) {
                    Logger.i("Sync\u00a0Server", "Getting data from server failed: " + syncObj.exception.getMessage());
                    return false;

                }
                // Only the first page asks for TotalCount, so the dialog maximum is set once and
                // the downloaded count restarts at zero.
                if (first) {
                    totalCount = syncObj.TotalCount;
                    downloadedCount = 0;
                    updateProgressDialog();
                    first = false;
                }
                if (syncObj.logEntries.size() > 0) {
                    publishProgress("Getting sync data from server.");
                }

                int size = syncObj.logEntries.size();
                Log.d("Sync Server", "Count:" + size);

                LogEntrySync logEntrysync;
                List<LogEntry> returnModifiedLogList = new ArrayList<LogEntry>();
                for (int i = 0; i < syncObj.logEntries.size(); i++) {
                    logEntrysync = syncObj.logEntries.get(i);
                    LogEntry entry = logEntrysync.getLogEntry();

                    if (entry != null) {
                        Logger.i("Sync Server", "Got entry: " + entry);
                        // An unidentified entry is added when no local unidentified row has the
                        // same origTime. Otherwise, if the server assigned it to the current
                        // driver and the review field holds that driver's "[id]" marker, the
                        // marker is removed and the row is updated as synced. Example: "[d1][d2]"
                        // becomes "[d2]" for driver d1.
                        if (entry.getDriverID().equalsIgnoreCase("unidentified")) {
                            Log.d("Sync Server un", "Got Unidentified:" + entry.toString());
                            if (!db.isEntryByOriginTimeExist("unidentified", entry.getOrigTime())) {


                                Logger.i("Sync Server un", "Add unidentified not exist");
                                db.addLoggerFromServer(entry);

                            } else {
                                Logger.i("Sync Server un", "Unidentified exist");
                                if (logEntrysync.unidentifiedAssignTo != null
                                        && logEntrysync.unidentifiedAssignTo.equals(PreferenceUtil.getLastID())
                                        && entry.getUnidentifiedReviewBy().contains(String.format("[%s]", PreferenceUtil.getLastID()))
                                        ) {
                                    Logger.i("Sync Server un", "Set Unidentified for review");
                                    entry.setUnidentifiedReviewBy(entry.getUnidentifiedReviewBy().replace(String.format("[%s]", PreferenceUtil.getLastID()), ""));
                                    entry.setSync(1);
                                    db.updateLogger(entry);
                                } else {
                                    Logger.i("Sync Server un", "Unidentified ignore");
                                }

                            }
                            // Unidentified entries also advance since, whether or not they were
                            // stored, so they are not requested again.
                            if (entry.getOrigTime() > lastChange) {
                                lastChange = entry.getOrigTime();
                            }
                        } else {

                            // Entries for named drivers go straight to addLoggerFromServer; no
                            // existence check is made here.
                            db.addLoggerFromServer(entry);
                            if (entry.getOrigTime() > lastChange) {
                                lastChange = entry.getOrigTime();
                            }

                        }


                        // cnt is not reset per page, so downloadedCount grows across pages toward
                        // totalCount.
                        cnt++;
                        downloadedCount = cnt;
                        updateProgressDialog();

                    }
                }


                if (returnModifiedLogList.size() > 0) {
                    db.markLogsDeleted(driverId, returnModifiedLogList);
                }

                // Saved after every page so a later failure or crash does not download the same
                // pages again.
                PreferenceUtil.setLastChange(lastChange, PreferenceUtil.getGroupDriverId(driverId), false);

            } while (syncObj.logEntries.size() >= MAX_ENTRIES_IN_MESSAGE);

            if (cnt == 1) {
                publishProgress("Synced back from server 1 log entry.");
            } else if (cnt > 1) {
                publishProgress("Synced back from server " + cnt + " log entries.");
            }

            // Triggers a recalculation broadcast only when at least one entry was stored.
            if (cnt > 0) {
                Logger.i("Sync Server", String.format("Download %s entries", cnt));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
            }

            // Reached after normal paging and after a 503 break, marking the driver group's first
            // download as done in both cases.
            PreferenceUtil.setFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId(driverId), true);


        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "getEntriesFromServer exception: ", e);
            return false;
        }
        return true;

    }


    /**
     * Downloads six months of history with force=true, starting from now minus 180 days. since
     * moves up only in a local variable, so the stored last-change time is untouched. Paging
     * continues only while a page holds exactly MAX_ENTRIES_IN_MESSAGE entries.
     */
    private boolean getSixMonthEntriesFromServer() {

        try {
            if (Utils.isNullOrEmpty(driverId)) {
                return false;
            }
            // 6*30*24*60*60 = 15,552,000 fits in an int, and multiplying by 1000L makes the result
            // a long, 15,552,000,000 ms, without overflow.
            long sixMonths = 6 * 30 * 24 * 60 * 60 * 1000L;

            int cnt = 0;
            long lastChange = System.currentTimeMillis() - sixMonths;
            SyncObject syncObj;
            do {

                String get = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + "/Log?driverId=" + driverId + "&since=" + (lastChange) + "&maxEntries=" + MAX_ENTRIES_IN_MESSAGE + "&force=true";
                syncObj = sendRequest(get);

                // As in getEntriesFromServer, a 503 skips to the summary and the method returns
                // true.
                if (lastResponseCode == 503) {
                    break;
                }

                if (!syncObj.gettingDataFailed && syncObj.logEntries.size() == 0) {
                    Logger.i("Sync\u00a0Server", "No data to sync from server");
                    PreferenceUtil.setFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId(driverId), true);
                    return true;
                }
                if (syncObj.gettingDataFailed) {
                    Logger.i("Sync\u00a0Server", "Getting data from server failed: " + syncObj.exception.getMessage());
                    return false;

                }

                if (syncObj.logEntries.size() > 0) {
                    publishProgress("Syncing data...");
                }

                LogEntrySync logEntrysync;
                List<LogEntry> returnModifiedLogList = new ArrayList<LogEntry>();
                for (int i = 0; i < syncObj.logEntries.size(); i++) {
                    logEntrysync = syncObj.logEntries.get(i);
                    LogEntry entry = logEntrysync.getLogEntry();

                    if (entry != null) {
                        Logger.i("Sync Server", "Got entry: " + entry);
                        if (entry.getDriverID().equalsIgnoreCase("unidentified")) {
                            if (!db.isEntryByOriginTimeExist("unidentified", entry.getOrigTime())) {

                                Logger.i("Sync Server", "Got Unidentified not exist: " + entry);
                                db.addLoggerFromServer(entry);

                            } else {

                                Logger.i("Sync Server", "Got Unidentified exist: " + entry);
                                // For existing unidentified rows, the current driver's review
                                // marker is removed with no assignment check, and the row is
                                // stored again through addLoggerFromServer.
                                if (entry.getUnidentifiedReviewBy().contains(String.format("[%s]", PreferenceUtil.getLastID()))
                                ) {

                                    entry.setUnidentifiedReviewBy(entry.getUnidentifiedReviewBy().replace(String.format("[%s]", PreferenceUtil.getLastID()), ""));
                                    entry.setSync(1);
                                    db.addLoggerFromServer(entry);
                                }
                            }
                            if (entry.getOrigTime() > lastChange) {
                                lastChange = entry.getOrigTime();
                            }
                        } else {

                            db.addLoggerFromServer(entry);
                            if (entry.getOrigTime() > lastChange) {
                                lastChange = entry.getOrigTime();
                            }

                        }


                        cnt++;
                    }
                }


                if (returnModifiedLogList.size() > 0) {
                    db.markLogsDeleted(driverId, returnModifiedLogList);
                }

            } while (syncObj.logEntries.size() == MAX_ENTRIES_IN_MESSAGE);

            if (cnt == 1) {
                publishProgress("Synced back from server 1 log entry.");
            } else if (cnt > 1) {
                publishProgress("Synced back from server " + cnt + " log entries.");
            }

            if (cnt > 0) {
                Logger.i("Sync Server", String.format("Download %s entries", cnt));
                thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.action_recalculate"));
            }


        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "getEntriesFromServer exception: ", e);
            return false;
        }
        return true;

    }


    /**
     * For unidentified driving the driver has reviewed, it asks the server which entries have
     * since been deleted and updates the local rows to match. It runs only when unidentified
     * support is on, the mode is not "noup", the Canada rule check passes, reviewed rows exist and
     * ten minutes have passed since the last stamp.
     */
    private boolean checkUnidentifiedFromServer() {

        if (PreferenceUtil.getModeId().equalsIgnoreCase("noup")) {
            return true;
        }
        // Skipped when the current rules are Canadian but the new Canadian rule set is not
        // enabled.
        if (PreferenceUtil.isCurrentCanadaRule() && !PreferenceUtil.isNewCanadaRules()) {
            return true;
        }

        if (!PreferenceUtil.isUnidentifiedSupported()) {
            return true;
        }

        try {
            // The local query runs before the ten-minute throttle, so an empty result returns true
            // without touching the stamp.
            ArrayList<LogEntry> reviewed = db.getActiveReviewedUnidentified();
            if (reviewed.size() == 0) {
                return true;
            }

            // 10 * 60 * 1000 = 600,000 ms; a stamp of 0 means no check has run yet, so the first
            // call is never throttled.
            if (lastUnidentifiedUpdate > 0 && System.currentTimeMillis() - lastUnidentifiedUpdate < 10 * 60 * 1000) {
                return true;
            }
            ArrayList<String> entries = new ArrayList<String>();
            for (LogEntry le : reviewed) {
                // Entry times are joined with commas, e.g. times 1000 and 2000 give
                // "drivingTimes=1000,2000".
                entries.add("" + le.getTime());
            }
            String reviewedStr = TextUtils.join(",", entries);
            String get = formatUrlScheme(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken +
                    "/Unidentified?drivingTimes=" + reviewedStr ;
            SyncObject syncObj = sendRequest(get);

            // An empty reply returns false without stamping lastUnidentifiedUpdate, so the next
            // tenth pass asks again.
            if (!syncObj.gettingDataFailed && syncObj.logEntries.size() == 0) {
                Logger.i("Sync Server", "No new unidentified data on server");
                return false;
            }
            if (syncObj.gettingDataFailed) {
                Logger.i("Sync\u00a0Server", "Getting unidentified data from server failed: " + syncObj.exception.getMessage());
                return false;

            }
            LogEntrySync logEntrysync;
            for (int i = 0; i < syncObj.logEntries.size(); i++) {
                logEntrysync = syncObj.logEntries.get(i);
                LogEntry entry = logEntrysync.getLogEntry();

                if (entry != null && entry.getDriverID().equalsIgnoreCase("unidentified")) {
                    // For each deleted unidentified entry in the reply, the local row with the
                    // same time gets HOS status 2 and the server's driver comment.
                    if ( entry.isDeleted() ) {
                        LogEntry le = db.getEntryByTime("unidentified",entry.getTime());
                        le.setHosStatus(2);
                        le.setDriverComment(entry.getDriverComment());
                        db.updateLogger(le);
                    }
                }
            }

            lastUnidentifiedUpdate = System.currentTimeMillis();
        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "getEntriesFromServer exception: ", e);
            // The stamp is also set on an exception, so a failing request is not repeated for ten
            // minutes.
            lastUnidentifiedUpdate = System.currentTimeMillis();
            return false;
        }


        return true;


    }


    /**
     * Builds a bare entry with the edited entry's type, taking its origTime from the edited
     * entry's time, not from its origTime.
     */
    LogEntry createDeleteEntry(LogEntry editedEntry) {
        LogEntry newLogEntry = new LogEntry();
        newLogEntry.setEntryType(editedEntry.getEntryType());
        newLogEntry.setOrigTime(editedEntry.getTime());


        return newLogEntry;
    }

    /**
     * Never throws and never returns null. Every failure comes back as a SyncObject with
     * gettingDataFailed set and a non-null exception, which callers read for its message.
     */
    private SyncObject sendRequest(String get) {
        try {
            final HttpClient.SyncResponse resp;
            // Resetting both before every GET means any reply other than 503 clears the back-off
            // that doInBackground checks.
            lastResponseCode = 0;
            lastTime503 = 0;
            resp = HttpClient.getSync(get);
            if (resp.responseCode == 503) {
                lastResponseCode = 503;
                lastTime503 = System.currentTimeMillis();
            }

            if (resp.success) {
                // A successful call with no body is treated as a failure, not as an empty page.
                if (resp.response == null) {
                    SyncObject syncObject = new SyncObject();

                    syncObject.gettingDataFailed = true;
                    syncObject.exception = new Exception("Response was Null");

                    return syncObject;
                }

                try {
                    SyncObject logEntrys = JsonUtils.fromJson(resp.response, SyncObject.class);

                    // A parse that yields null is likewise turned into a failed SyncObject.
                    if (logEntrys == null) {
                        logEntrys = new SyncObject();
                        logEntrys.gettingDataFailed = true;
                        logEntrys.exception = new Exception("Parse to Json failed");

                    }
                    return logEntrys;
                } catch (Exception exp) {
                    SyncObject logEntrys = new SyncObject();
                    logEntrys.gettingDataFailed = true;
                    logEntrys.exception = exp;

                    return logEntrys;
                }
            } else {
                // For an unsuccessful call, the response text becomes the exception message that
                // callers log.
                SyncObject logEntrys = new SyncObject();
                logEntrys.gettingDataFailed = true;
                logEntrys.exception = new Exception(resp.response);
                return logEntrys;
            }

        } catch (Exception exp) {
            SyncObject syncObject = new SyncObject();
            syncObject.gettingDataFailed = true;
            syncObject.exception = exp;
            return syncObject;
        }

    }


    /**
     * Returns true only when the call succeeds and the parsed wli_status equals "OK" ignoring
     * case. pr.response receives that status, or the raw body when the call fails, and is left
     * unchanged on an exception. Example: a reply with wli_status "Driver not found" returns false
     * and leaves that text for writeEntriesToServer to check.
     */
    private boolean postRequestGetReply(String post, String postData, PostResponse pr) {

        try {
            HttpClient.SyncResponse resp = HttpClient.postDataSync(post, postData);
            Logger.i("Sync Server", "Post response :" + resp.response);

            if (resp.success) {

                PostSyncResponse resp1 = JsonUtils.fromJson(resp.response, PostSyncResponse.class);
                Logger.i("Sync Server", "Post response after JSON:" + resp1);

                pr.response = resp1 != null ? resp1.wli_status : null;
                if (resp1 == null || !"OK".equalsIgnoreCase(resp1.wli_status)) {
                    return false;
                }

            } else {
                pr.response = resp.response;
                Logger.i("Sync Server", "Post response failed:" + resp.response);
                return false;
            }

        } catch (Exception e) {
            Logger.e(thisActivity, "Sync Server", "postRequestGetReply exception: ", e);
            return false;
        }
        return true;

    }

    public Boolean getNoFailLoginMessage() {
        return noFailLoginMessage;
    }

    public void setNoFailLoginMessage(Boolean noFailLoginMessage) {
        this.noFailLoginMessage = noFailLoginMessage;
    }

    /**
     * Flat copy of a LogEntry carried in SyncObject for both uploads and downloads.
     * createFromLogEntry and getLogEntry convert in each direction.
     */
    public static class LogEntrySync {

        public String driverId;
        public long seqNumber;
        public int type;
        public double latitude;
        public double longitude;
        public String city;
        public String state;
        public long time;
        public long timeOrig;
        public double odometer;
        public String otherInfo;
        public String gpsAddress;
        public String gpsZip;
        public String gpsCountry;
        public long gpsTime;
        public int origin;
        public int status;
        public int hosStatus;
        public int flags;
        public long engHoures;
        public String geoLocation;
        public int violationType;
        public long violationDriveId;
        public String violationRule;
        public String truckNumber;
        public String nearestCity;
        public String jbus;
        public boolean deleted;
        public String driverComment;
        public String unidentifiedReviewBy;
        /**
         * Filled only from downloaded data. createFromLogEntry never sets it, and
         * getEntriesFromServer reads it straight from this object because getLogEntry does not
         * copy it.
         */
        public String unidentifiedAssignTo;
        public long linkedTime;
        public String batteryStatus;
        public String deviceIdentifier;
        public String deviceId;
        public String vin;
        public String shippingDocument;
        public int odometerFlag;
        public String editedByPersonnelId;
        public long endAutoDriving;
        public int cargoType;
        public String trailer1;
        public String trailer2;
        public String coDriver;
        public String extraData;
        public long seqNumberCa;

        /**
         * Copies the entry field by field. For login and logout entries it also adds the Firebase
         * token as deviceId; if fetching the token throws, deviceId stays null and the copy goes
         * on.
         */
        public static LogEntrySync createFromLogEntry(LogEntry entry) {
            LogEntrySync newOne = new LogEntrySync();
            newOne.driverId = entry.getDriverID();
            newOne.seqNumber = entry.getSeqNumber();
            newOne.type = entry.getEntryType().id();
            newOne.latitude = entry.getLatitude();
            newOne.longitude = entry.getLongitude();
            newOne.city = entry.getCity();
            newOne.state = entry.getState();
            newOne.time = entry.getTime();
            newOne.timeOrig = entry.getOrigTime();
            newOne.odometer = entry.getOdometer();
            newOne.otherInfo = entry.getOtherInfo();
            newOne.gpsAddress = entry.getGpsAddress();
            newOne.gpsZip = entry.getGpsPostalCode();
            newOne.gpsCountry = entry.getGpsCountry();
            newOne.gpsTime = entry.getGpsTime();
            newOne.origin = entry.getOrigin();
            newOne.status = entry.getStatusRaw();
            newOne.hosStatus = entry.getHosStatus();
            newOne.engHoures = entry.getEngHoures();
            newOne.geoLocation = entry.getGeoLocation();
            newOne.violationType = entry.getViolationType();
            newOne.violationDriveId = entry.getDriveSeqNumber();
            newOne.violationRule = entry.getViolationRule();
            newOne.truckNumber = entry.getTruckId();
            newOne.nearestCity = entry.getNearestCity();
            newOne.jbus = entry.getJBus();
            newOne.deleted = entry.isDeleted();
            newOne.driverComment = entry.getDriverComment();
            newOne.linkedTime = entry.getLinkedTime();
            newOne.batteryStatus = entry.getBatteryStatus();
            newOne.unidentifiedReviewBy = entry.getUnidentifiedReviewBy();
            newOne.vin = entry.get_vin();
            newOne.shippingDocument = entry.getShippingDocument();
            try {
                if (entry.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id() || entry.getEntryType().id() == LogEntry.LogEntryType.LOGOUT.id()) {
                    newOne.deviceId = FirebaseInstanceId.getInstance().getToken();
                }
            } catch (Exception ex) {

            }

            newOne.deviceIdentifier = entry.getDeviceIdentifier();
            newOne.odometerFlag = entry.get_odometer_flag();
            newOne.editedByPersonnelId = entry.getEditedByPersonnelId();
            newOne.endAutoDriving = entry.get_endAutoDriving();
            newOne.cargoType = entry.getCargo_type();
            newOne.trailer1 = entry.getTrailer1();
            newOne.trailer2 = entry.getTrailer2();
            newOne.coDriver = entry.getCoDriver();
            newOne.extraData = entry.getExtraData();
            newOne.seqNumberCa = entry.getSeqNumberCa();
            newOne.flags = entry.get_flags();
            return newOne;
        }

        /**
         * Rebuilds a LogEntry from the transfer fields, with the entry type resolved through
         * LogEntryType.fromId. deviceId and unidentifiedAssignTo are not carried over.
         */
        public LogEntry getLogEntry() {
            LogEntry logEntry = new LogEntry();
            logEntry.setDriverID(this.driverId);
            logEntry.setSeqNumber(this.seqNumber);
            logEntry.setEntryType(LogEntry.LogEntryType.fromId(this.type));
            logEntry.setLatitude(this.latitude);
            logEntry.setLongitude(this.longitude);
            logEntry.setCity(this.city);
            logEntry.setState(this.state);
            logEntry.setTime(this.time);
            logEntry.setOrigTime(this.timeOrig);
            logEntry.setOdometer(this.odometer);
            logEntry.setOtherInfo(this.otherInfo);
            logEntry.setGpsAddress(this.gpsAddress);
            logEntry.setGpsPostalCode(this.gpsZip);
            logEntry.setGpsCountry(this.gpsCountry);
            logEntry.setGpsTime(this.gpsTime);
            logEntry.setOrigin(this.origin);
            logEntry.setStatusRaw(this.status);
            logEntry.setHosStatus(this.hosStatus);
            logEntry.setEngHoures(this.engHoures);
            logEntry.setGeoLocation(this.geoLocation);
            logEntry.setViolationType(this.violationType);
            logEntry.setDriveSeqNumber(this.violationDriveId);
            logEntry.setViolationRule(this.violationRule);
            logEntry.setTruckId(this.truckNumber);
            logEntry.setNearestCity(this.nearestCity);
            logEntry.setJBus(this.jbus);
            logEntry.setIsDeleted(this.deleted);
            logEntry.setDriverComment(this.driverComment);
            logEntry.setLinkedTime(this.linkedTime);
            logEntry.setBatteryStatus(this.batteryStatus);
            logEntry.setUnidentifiedReviewBy(this.unidentifiedReviewBy);
            logEntry.set_vin(this.vin);
            logEntry.setShippingDocument(this.shippingDocument);
            logEntry.setDeviceIdentifier(deviceIdentifier);
            logEntry.set_odometer_flag(odometerFlag);
            logEntry.setEditedByPersonnelId(editedByPersonnelId);
            logEntry.set_endAutoDriving(endAutoDriving);
            logEntry.setCargo_type(cargoType);
            logEntry.setTrailer1(trailer1);
            logEntry.setTrailer2(trailer2);
            logEntry.setCoDriver(coDriver);
            logEntry.setExtraData(extraData);
            logEntry.setSeqNumberCa(seqNumberCa);
            logEntry.set_flags(flags);

            return logEntry;

        }
    }

    /**
     * Reply body of the POST endpoints; only wli_status is read, and postRequestGetReply compares
     * it to "OK".
     */
    public class PostSyncResponse {

        public String wli_status;

        @Override
        public String toString() {
            return "PostSyncResponse{" +
                    "wli_status='" + wli_status + '\'' +
                    '}';
        }
    }

    /**
     * Serves both as the POST payload (entries plus an optional Image) and as the parsed GET reply
     * (entries plus TotalCount). gettingDataFailed and exception are set only locally by
     * sendRequest.
     */
    public static class SyncObject {

        public boolean gettingDataFailed;
        public Exception exception;
        public List<LogEntrySync> logEntries;
        /**
         * Read only from the first download page, where it sizes the progress dialog.
         */
        public int TotalCount;
        /**
         * Set only for fuel posts, holding the encoded receipt image.
         */
        public String Image;

        /**
         * Keeps the given list as is; addEntry then adds to that same list.
         */
        public SyncObject(List<LogEntrySync> logEntries) {
            super();
            this.logEntries = logEntries;

        }

        /**
         * Starts with an empty list so addEntry and the size checks work without a null test.
         */
        public SyncObject() {
            super();
            this.logEntries = new ArrayList<LogEntrySync>();

        }

        public void addEntry(LogEntrySync logEntrysync) {
            this.logEntries.add(logEntrysync);

        }
    }

    /**
     * response starts as "OK", so paths that return before any post, such as "noup" mode, read as
     * success. Callers override done, which sendAsync and downloadAsync call on the UI thread.
     */
    public static abstract class PostResponse {
        public String response = "OK";

        public void done() {
        }
    }
}

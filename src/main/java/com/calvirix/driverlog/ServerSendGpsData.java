/*
 * Queues GPS locations in a local database and uploads the queued entries for one driver to the
 * server. Each task first stores its own entries. After that, only one task at a time runs the
 * upload, guarded by the static isBusy flag under monitor. The upload reads every cached entry for
 * the driver and reverse-geocodes any entry missing its place. It then posts each entry as a
 * one-element JSON batch, deletes it on success and pauses five seconds before the next. Static
 * fields hold the shared database and the failure state, so a failed send holds back later tasks
 * for five minutes.
 */
package com.calvirix.driverlog;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirix.driverlog.db.LocationDatabaseHandler;
import com.calvirix.driverlog.db.LocationEntry;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSendGpsData extends AsyncTask<LocationEntry, String, String> {

    /**
     * Lock held for the whole send pass, so sends by different tasks never overlap.
     */
    static Object syncloc = new Object();

    String driverId;
    String serverAddress;
    String authToken;
    Context context;
    /**
     * Failure state shared by all tasks: whether the last pass had a failed entry, when the last
     * failure happened, and the status class of the last reply.
     */
    static boolean isLastFailed;
    static long lastTimeFailed;
    static int lastResponseCode;
    int reason;
    String stackLocations;
    long gpsTime;

    /**
     * Shared by every instance; the first constructor call that finds it null creates it.
     */
    static LocationDatabaseHandler db;
    private static Object monitor = new Object();
    /**
     * True while a task owns the upload part of doInBackground; it is tested and set under
     * monitor.
     */
    static boolean isBusy;

    public ServerSendGpsData(Context c, String driverId, int reason, long gpsTime, String stackLocations) {
        // The table check and old-entry cleanup run only when the shared handler is created, not
        // for every task.
        if (db == null) {
            db = new LocationDatabaseHandler(c);
            db.checkTablesExist();
            db.deleteOldEntries();
        }
        this.driverId = driverId;
        this.reason = reason;
        this.gpsTime = gpsTime;
        this.stackLocations = stackLocations;
        context = c;
    }

    @Override
    protected String doInBackground(LocationEntry... params) {
        // Locations are saved before the busy check, so a task that skips the upload still leaves
        // its entries queued for a later pass.
        storeToDb(params); //always run

        synchronized (monitor) {
            if (isBusy) {
                return null;
            }
            isBusy = true;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (isLastFailed) {
            // in case for failed write try to retry not more once per 5 mint even there is activity

            if ((Math.abs(System.currentTimeMillis() - lastTimeFailed) < 5 * 60 * 1000)) {
                isBusy = false;
                return null;
            }
        }


        List<LocationEntry> entries = db.getAllLocationEntries(driverId);
        // This return and the ones below leave isBusy set; onPostExecute clears it once
        // doInBackground returns.
        if (entries.size() == 0) {
            Logger.i(context, "Send Location", "no entries in cache");
            return null;
        }

        if (!GPSTracker.isNetworkAvailable(context)) {
            Logger.i(context, "Send Location", "Have " + entries.size() + " entries in cache but no internet connection");
            return null;
        }

        synchronized (syncloc) {
            if (!PreferenceUtil.shouldConnectToWLI())
                return null;

            serverAddress = PreferenceUtil.getServerAddress();
            if (serverAddress == null || serverAddress.length() == 0)
                return null;

            authToken = PreferenceUtil.getAuthToken();
            if (authToken == null) {
                return null;
            }

            Logger.i(context, "Send Location", String.format("Try to sync %s GPS entries", entries.size()));
            // Cleared at the start of a pass; any failed entry sets it again along with the
            // failure time.
            isLastFailed = false;
            for (LocationEntry le : entries) {
                boolean success = writeSingleEntryToServer(le);
                if (success) {
                    // Entries are removed one by one by driver and time, so a pass that stops
                    // early keeps the unsent rest for later.
                    db.deleteEntryDriver(driverId, le.getTime());
                } else {
                    isLastFailed = true;
                    lastTimeFailed = System.currentTimeMillis();
                    // A server error (5xx) ends the pass. Other failures, such as a 4xx reply or
                    // an exception that leaves code 0, move on to the next entry.
                    if (lastResponseCode == 5) {
                        break;
                    }
                }
                try {
                    // Pauses five seconds after each entry, sent or not, so a pass over n entries
                    // takes at least 5n seconds.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        isBusy = false;
        return null;
    }

    @Override
    protected void onPostExecute(String strResult) {
        // Runs after every doInBackground, so the flag is cleared even on paths that returned
        // while holding it.
        isBusy = false;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    public void storeToDb(LocationEntry ... locs) {
        if (locs == null)
            return;

        for(LocationEntry loc : locs) {
            // Reason 3 or an "unidentified" driver (any case) use the gps time given to the
            // constructor. Otherwise the tracker's last gps time is used, and the entry keeps its
            // own value when that is null.
            if ((reason == 3) || driverId.equalsIgnoreCase("unidentified")) {
                loc.setGpsTime(gpsTime);
            } else {
                Long currentgpstm = GPSTracker.getLastGpsTime();
                if (currentgpstm != null) {
                    loc.setGpsTime(currentgpstm);
                }
            }

            Logger.i(context, "Send Location", "Collect GPS entry:" + loc.toString());

            storeToDb(loc);
        }
    }

    public void storeToDb(LocationEntry loc) {
        db.addLocEntry(loc);
    }
    /**
     * Any exception while filling the object yields null, which writeSingleEntryToServer treats as
     * a failed send.
     */
    public static JSONObject toJSON(LocationEntry entry, String stackLocations) {
        JSONObject object = new JSONObject();
        try {
            object.put("driverId", entry.getDriverID());
            object.put("altitude", entry.getAltitude());
            object.put("longitude", entry.getLongitude());
            object.put("latitude", entry.getLatitude());
            object.put("speed", entry.getMph());
            object.put("time", entry.getTime());
            object.put("bearing", entry.getBearingDeg());
            object.put("type", entry.getType());
            object.put("truckNum", entry.getTruckNum());
            object.put("rgpsCity", entry.getGpsCity());
            object.put("rgpsState", entry.getGpsState());
            object.put("rgpsAddress", entry.getGpsAddress());
            object.put("rgpsZip", entry.getGpsPostalCode());
            object.put("rgpsCountry", entry.getGpsCountry());
            object.put("rgpsTime", entry.getGpsTime());
            object.put("jbus", entry.getJBus());
            object.put("diag", entry.getDiag());
            object.put("reason", entry.get_reason());
            object.put("stopedSince", entry.get_stoppedSince());
            object.put("stopTime", entry.get_stopTime());
            object.put("tollRoad", entry.isTollRoad());
        } catch(Exception e) {
            Logger.e(null, "Send Location", "toJSON Failed ", e);
            object = null;
        }
        return object;
    }

    /**
     * Returns true when the entry may be removed from the cache.
     */
    private boolean writeSingleEntryToServer(LocationEntry entry) {
        boolean success = false;
        String url;

        // With no-update set, or with the mode id "noup", entries count as sent and leave the
        // cache without any request.
        if (PreferenceUtil.isNoUpdateToServer()) {
            return true;
        }

        if (PreferenceUtil.getModeId().equalsIgnoreCase("noup")) {
            return true;
        }

        try {

            // Geocoding runs only when both address and state are empty. It only fills fields,
            // because success is overwritten by the post result below.
            if (Utils.isNullOrEmpty(entry.getGpsAddress()) && Utils.isNullOrEmpty(entry.getGpsState())) {
                // skip entries without a valid position (360)
                if (entry.getLatitude() != 360 && entry.getLongitude() != 360) {
                    GeocodeResult result = new GeocodeResult(entry.getLatitude(), entry.getLongitude());
                    success = GPSTracker.reverseGeocodeFor(context, entry.getLatitude(), entry.getLongitude(), result, "Location");
                    if (success) {
                        entry.setGpsCountry(result.Country);

                        String state = result.State;
                        // An empty state or "OT" is replaced by the country name.
                        if (Utils.isNullOrEmpty(state) || state.equalsIgnoreCase("OT")) {
                            state = result.Country;
                        }
                        entry.setGpsState(state);
                        entry.setGpsCity(result.City);
                        entry.setGpsAddress(result.Address);
                        entry.setTollRoad(GPSTracker.getIsTollRoad(entry.getLatitude(), entry.getLongitude()));
                    }
                }
            }
            
            // The auth token sits in the URL path, which is why the request log masks it.
            url = Utils.getHttpTag(serverAddress) + "/FleetWebClient/Api/HOS/" + authToken + "/Location?version=510";
            JSONObject json = toJSON(entry, stackLocations);
            if (json != null) {
                JSONArray array = new JSONArray();
                array.put(json);
                // The body is {"locationEntries":[entry]}, a batch holding only this entry.
                JSONObject json2 = new JSONObject();
                json2.put("locationEntries", array);
                success = postRequestGetReply(url, json2);
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.e(context, "Send Location", "writeSingleEntryToServer Failed ", e);
            return false;
        }
        if (!success) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the reply reports success; exceptions are logged and count as
     * failure.
     */
    private boolean postRequestGetReply(String URL, JSONObject json) {
        boolean success = false;
        try {
            // keep the auth token out of the log
            String loggedUrl = Utils.isNullOrEmpty(authToken) ? URL : URL.replace(authToken, "***");
            Logger.v(context, "Send Location", "Try to Send GPS: " + loggedUrl + " json=" + json.toString());
            // Reset before the request, so an exception leaves code 0, which does not end the sync
            // loop. The stored code is the status divided by 100, e.g. 503 gives 5 and 404 gives
            // 4.
            lastResponseCode = 0;
            lastTimeFailed = 0;
            HttpClient.SyncResponse response =
                    HttpClient.postDataSync(URL, json.toString());
            // status class of the reply; 5 (server error) stops the sync loop
            lastResponseCode = response.responseCode / 100;
            if (response.success) {
                Logger.v(context, "Send Location", "Send GPS: success");
                success = true;
            } else {
                Logger.v(context, "Send Location", "Send GPS: failed " + response.responseCode);
            }
        } catch (Exception e) {
            Logger.e(context, "Send Location", "Send GPS Failed ", e);
        }
        return success;
    }

}

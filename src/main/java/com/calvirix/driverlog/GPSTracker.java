/*
 * Finds the device's current position, speed and odometer-based distance, and turns coordinates
 * into a cached city, state, country, address and postal code for log entries. getLocation picks a
 * fix from the location manager or from the unit's last report and stores it in the shared
 * singleton. Reverse geocoding uses the platform Geocoder when a network is up and the nearest
 * place from ReverseGeoCode otherwise, writing results into static fields. The getLast* getters
 * return those fields only while hasValidReverseGeocode judges them fresh: looked up within 60 s
 * and less than 0.2 miles from the current location.
 */
package com.calvirix.driverlog;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.LocationValues;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.googleClasses.Rootobject;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class GPSTracker {
    /**
     * Wall-clock time in ms of the last getLocation call that found a location, not the fix's own
     * time; it stays 0 until such a call succeeds, and getLastGpsTime returns it.
     */
    static Long locationTime = (long) 0;
    public static final String ACTION_COUNTRY_STATE_CHANGED = "com.calvirix.driverlog.action_country_state_changed";
    public static final String EXTRA_ORIGIN = "com.calvirix.driverlog.extra_country_origin";
    public static final String EXTRA_HOS_RULE = "com.calvirix.driverlog.extra_hos_rule";
    /**
     * A unit-reported fix older than this many ms (60 s) is discarded in getLocation.
     */
    private static final long MAX_VALID_LOCATION = 1000 * 60;
    private final Context mContext;
    /**
     * Age limit in ms (60 s) after which the cached reverse-geocode result counts as stale.
     */
    private static final long MAX_VALID_REVERSE_GOECODING = 1000 * 60;
    /**
     * Distance limit in miles; hasValidReverseGeocode divides metres by METERS_TO_MILES_DIV before
     * comparing with it.
     */
    private static final float MAX_DISTANCE_RADIUS_VALID = 0.200f;
    private static float distanceRadius = 1.20f;
    static float lastPiccoloSpeed = -1.0f;
    public boolean isGPSEnabled = false; // flag for GPS status
    boolean isNetworkEnabled = false; // flag for network status
    boolean canGetLocation = false; // flag for location availability
    Location location = null;
    /**
     * Odometer reading taken when getLocation last found a location, or -1 when no valid JBus
     * results were present; getDistanceSinceLastGPS measures from it.
     */
    Double locationOdometer = (double) -1;
    /**
     * Age in ms of the fix getLocation last returned, or -1 when it found none.
     */
    long lastTimeDiffFromGPSTime = 0;
    public static final float METERS_TO_MILES_DIV = 1609.34f;
    float baseMps = 0;
    long lastDemoTimerChange = 0;
    float prevMps = 0;
    Location prevLocation;

    Long last = null;

    /**
     * Lazily builds the one shared tracker on the application context; the class lock keeps two
     * threads from creating separate instances.
     */
    public static GPSTracker instance() {
        synchronized (GPSTracker.class) {
            if (_instance == null)
                _instance = new GPSTracker(DriverLogApplication.getApp());
            return _instance;
        }
    }

    private static GPSTracker _instance;

    private GPSTracker(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * Copies the cached reverse-geocode fields and the last GPS time onto a log entry, skipping
     * blank values so an empty cache leaves the entry's fields as they were. Each getter re-checks
     * freshness, and the first check after a new connection clears that flag and reports stale, so
     * getLastAddress alone sees the stale result in that case.
     */
    public static void setReverseGpsInfo(LogEntry entry) {
        String lastAddress = getLastAddress();
        if (!Utils.isNullOrEmpty(lastAddress))
            entry.setGpsAddress(lastAddress);
        String lastZipCode = getZipCode();
        if (!Utils.isNullOrEmpty(lastZipCode))
            entry.setGpsPostalCode(lastZipCode);
        String lastCountry = getLastCountry();
        if (!Utils.isNullOrEmpty(lastCountry))
            entry.setGpsCountry(lastCountry);
        // Whatever the AOBRD setting, only a blank city or state is filled, so values already on
        // the entry are kept.
        if (Utils.isNullOrEmpty(entry.getCity()) || Utils.isNullOrEmpty(entry.getState()) || !PreferenceUtil.isAOBRDOnly()) {
            if (Utils.isNullOrEmpty(entry.getCity()))
                entry.setCity(getLastCity());
            if (Utils.isNullOrEmpty(entry.getState()))
                entry.setState(getLastState());
        }
        Long lastGpsTime = getLastGpsTime();
        if (lastGpsTime != null)
            entry.setGpsTime(lastGpsTime);
    }

    /**
     * Reads canGetLocation once; later changes in the location manager are not seen until init is
     * called again.
     */
    public void init() {
        try {
            if (DriverLogApplication.getLocationManager() != null)
                canGetLocation = DriverLogApplication.getLocationManager().canGetLocation();
        } catch (Exception e) {
            Logger.e(mContext, "Location", "init Error: ", e);
        }
    }

    /**
     * Returns the current location from the device, or from the unit as a fallback
     */
    public Location getLocation(boolean gpsOnly) {

        try {
            if (DriverLogApplication.getLocationManager().hasValidLocation()) {

                // Device fix from the location manager is preferred; the second location is used
                // only when gpsOnly is false.
                this.location = DriverLogApplication.getLocationManager().getLocation();

                Logger.v(mContext, "Location", String.format("Got GPS location [%s,%s] at:%s from Device", location.getLatitude(), location.getLongitude(), DriverLogApplication.getLocationManager().getLocationTime()));
            } else if (!gpsOnly && DriverLogApplication.getLocationManager().hasValidSecondLocation()) {
                this.location = DriverLogApplication.getLocationManager().getSecondLocation();
                Logger.v(mContext, "Location", String.format("Got Second location [%s,%s] at:%s from Device", location.getLatitude(), location.getLongitude(), DriverLogApplication.getLocationManager().getSecondLocationTime()));
            } else {
                Logger.v(mContext, "Location", "No valid GPS from device");
                location = null;

            }

            // fall back to the last location reported by the unit
            if (location == null) {
                // With no device fix, the unit's last reported position is used; a latitude of
                // plus or minus 360 marks it as absent, the same value fillLocation writes when
                // there is none.
                LocationValues lastLocation = UnitConnectorBase.getLastLocationsResults();
                double latitude = lastLocation.getLatitude();
                if (Math.abs(latitude) != 360) {
                    double longitude = lastLocation.getLongitude();
                    location = new Location("gps");
                    location.setTime(lastLocation.getTimeUtc());
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    // For example, a unit fix stamped 90 s ago gives 90000 ms, which exceeds
                    // 60000, so it is dropped and the method returns null.
                    if ((System.currentTimeMillis() - location.getTime()) > MAX_VALID_LOCATION) {
                        location = null;
                        Logger.v(mContext, "Location", "No valid GPS from UNIT");
                    }
                    if (location != null)
                        Logger.v(mContext, "Location", String.format("Got location [%s,%s] from UNIT", location.getLatitude(), location.getLongitude()));
                }
            }
            if (location == null) {
                Logger.v(mContext, "Location", "No location information available");
                // On an exception earlier in the try, none of these bookkeeping steps run and the
                // location field keeps whatever it held, possibly from a prior call, which is then
                // returned.
                lastTimeDiffFromGPSTime = -1;
            } else {
                lastTimeDiffFromGPSTime = Math.abs(System.currentTimeMillis() - location.getTime());

                // Records the odometer at this moment so getDistanceSinceLastGPS can measure
                // travel since this fix.
                locationTime = System.currentTimeMillis();
                setTheLastOdometer();
            }

        } catch (Exception e) {
            Logger.e(mContext, "Location", "getLocation Error", e);
        }

        return location;
    }

    /**
     * Stores the unit's odometer on the shared instance, or -1 when JBus results are not valid;
     * any exception is swallowed and leaves the previous value.
     */
    public static void setTheLastOdometer() {
        try {
            if (UnitConnectorBase.hasValidJBusResults()) {
                instance().locationOdometer = UnitConnectorBase.getLastOdometer();
            } else instance().locationOdometer = (double) -1;
        } catch (Exception e) {

        }
    }

    /**
     * Returns a speed from the ECM when one is available, else from GPS; -1 means an error or a
     * GPS reading above 120. With the no-ECM preference set, GPS is used directly, and readings
     * under 2.9 are reported as 0 to suppress drift while parked.
     */
    public float getSpeed(boolean allowOldLocation) {
        if (PreferenceUtil.isNoEcm()) {
            float speed = getSpeedFromGPS(true);
            if (speed < 2.900)
                speed = 0;
            if (speed > 120) {
                return -1;
            }
            return speed;
        }
        // A non-negative JBus speed wins outright, without the 2.9 and 120 limits applied to GPS.
        double livestatusSpeed = UnitConnectorBase.getLastJbusSpeed();
        if (livestatusSpeed >= 0)
            return (float) livestatusSpeed;
        try {
            // When speed may come only from the ECM and there is no valid JBus data, 0 is returned
            // instead of a GPS speed unless allowOldLocation is set; GPS itself is always read
            // with old locations allowed.
            if (!allowOldLocation && PreferenceUtil.isSpeedOnlyFromEcn() && !UnitConnectorBase.hasValidJBusResults())
                return 0;

            double fromGps = getSpeedFromGPS(true);
            // For example, 2.5 becomes 0 and 130 returns -1, while 60 is returned as is.
            if (fromGps < 2.900)
                fromGps = 0;
            if (fromGps > 120) {
                return -1;
            }
            return (float) fromGps;
        } catch (Exception e) {
            Logger.e(mContext, "Location", "getSpeed error", e);
        }

        return -1;
    }

    public double getOdometer() {
        return UnitConnectorBase.getLastOdometer();
    }

    /**
     * Returns -1 only when the location manager throws; a negative reading or one above 160
     * becomes 0, so callers cannot tell a discarded reading from standing still.
     */
    public float getSpeedFromGPS(boolean allowOldLocation) {
        float speed = -1;
        try {

            if ((speed = DriverLogApplication.getLocationManager().getSpeed(allowOldLocation)) < 0 || speed > 160)
                speed = 0;

        } catch (Exception e) {
            Logger.e(mContext, "Location", "getSpeed error", e);
            speed = -1;
        }

        return speed;

    }

    /**
     * Function to check GPS/wifi enabled
     *
     * @return boolean
     */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    public static String getCity() {
        return getLastCity();
    }

    public static String getState() {
        return getLastState();
    }

    /**
     * Returns an empty string when the cache is stale, else the cached city, which can still be
     * null after an internal DB lookup found no name.
     */
    public static String getLastCity() {
        if (!ActionDetailActivity.getmGPS().hasValidReverseGeocode(true))
            return "";
        return city;
    }

    /**
     * Falls back to the country when no state was cached, matching how reverseGeocode fills state.
     */
    public static String getLastState() {
        if (!ActionDetailActivity.getmGPS().hasValidReverseGeocode(false))
            return "";
        if (state != null)
            return state;
        else return country;

    }

    /**
     * Gives an empty string instead of null, so callers can test with isNullOrEmpty alone.
     */
    public static String getLastAddress() {
        if (!ActionDetailActivity.getmGPS().hasValidReverseGeocode(false))
            return "";
        if (address != null)
            return address;
        else return "";

    }

    public static String getLastZipCode() {
        if (!ActionDetailActivity.getmGPS().hasValidReverseGeocode(false))
            return "";
        if (zipCode != null)
            return zipCode;
        else return "";

    }

    public static String getLastCountry() {
        if (!ActionDetailActivity.getmGPS().hasValidReverseGeocode(false))
            return "";
        if (country != null)
            return country;
        else return "";
    }

    /**
     * Shared cache of the last reverse-geocode result, written by reverseGeocode and
     * getPalceFromInternalDB and read through the getLast* getters.
     */
    static String city = null;
    static String state = null;
    static String country = null;
    static String address = null;
    static String zipCode = null;
    /**
     * Odometer reading at the last successful Geocoder lookup.
     */
    static double lastReverseGeocodingOdometer = 0;
    /**
     * Time in ms of the last lookup, stamped by updatePrevLocation; 0 means no lookup has happened
     * yet.
     */
    static long getLastReverseGeocodingTime = 0;

    public static boolean isNewConnectionToInternet() {
        return newConnectionToInternet;
    }

    public static void setNewConnectionToInternet(boolean newConnectionToInternet) {
        GPSTracker.newConnectionToInternet = newConnectionToInternet;
    }

    /**
     * Raised from outside through setNewConnectionToInternet and cleared by the next
     * hasValidReverseGeocode call, which forces one fresh lookup.
     */
    static boolean newConnectionToInternet = false;

    /**
     * Returns false once right after a new internet connection and clears the flag, so the next
     * reverseGeocode call queries again. Otherwise it returns false when the cache is older than
     * 60 s, when either location is missing, or when the location is 0.2 miles or more from
     * where the cached place was looked up.
     */
    public boolean hasValidReverseGeocode(boolean logThis) {

        if (newConnectionToInternet) {
            newConnectionToInternet = false;
            return false;
        }
        long cur = System.currentTimeMillis();
        // The seconds value logged below is the age of the cached result, or 0 when there never
        // was one.
        if (getLastReverseGeocodingTime == 0 || (cur - getLastReverseGeocodingTime) > MAX_VALID_REVERSE_GOECODING) {
            if (logThis)
                Logger.i(DriverLogApplication.getApp(), "ReverseGeocode", "No valid location, the last one was before: " + (getLastReverseGeocodingTime != 0 ? ((cur - getLastReverseGeocodingTime) / 1000) : 0) + " Second");
            return false;
        }

        if (prevLocation == null || location == null)
            return false;

        if (logThis)
            Logger.i(DriverLogApplication.getApp(), "ReverseGeocode", "The location was before: " + (getLastReverseGeocodingTime != 0 ? (cur - getLastReverseGeocodingTime) / 1000 : 0) + " Second");
        // For example, 300 m apart gives 300 / 1609.34 = 0.19 miles, which is valid, while 500 m
        // gives 0.31 miles and forces a new lookup; the logged figure is in miles despite its
        // label.
        if ((location.distanceTo(prevLocation) / METERS_TO_MILES_DIV) < MAX_DISTANCE_RADIUS_VALID) {
            if (logThis)
                Logger.i(DriverLogApplication.getApp(), "ReverseGeocode", "The location is valid, it was from: " + (location.distanceTo(prevLocation) / METERS_TO_MILES_DIV) + " Meters");
            return true;
        }
        if (logThis)
            Logger.i(DriverLogApplication.getApp(), "ReverseGeocode", "The location is Not valid, it was from: " + (location.distanceTo(prevLocation) / METERS_TO_MILES_DIV) + " Meters");
        return false;
    }

    /**
     * Marks the cache fresh and saves the current location as the place it describes; both lookup
     * paths call this on success so the freshness check has a reference point.
     */
    public void updatePrevLocation() {
        getLastReverseGeocodingTime = System.currentTimeMillis();
        prevLocation = location;
    }

    static boolean isAsyncReverseGeocodingSuccess = false;

    public static boolean isAsyncReverseGeocodingSuccess() {
        return isAsyncReverseGeocodingSuccess;
    }

    /**
     * Runs the blocking lookup on a new thread, stores its result in
     * isAsyncReverseGeocodingSuccess, then posts done to the UI thread; done runs on failure as
     * well, so it should read that flag.
     */
    public static void reverseGeocodeAsync(final Activity activity, final Double latitude, final Double longitude, final boolean googleOnly, final Runnable done) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                isAsyncReverseGeocodingSuccess = reverseGeocode(activity, latitude, longitude, googleOnly);

                activity.runOnUiThread(done);
            }
        }).start();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Set to true after a Geocoder result and false after an internal DB result.
     */
    private static boolean theLastReverseGeocodingWasFromGoogle = false;

    /**
     * Fills the static cache for the given point and returns whether a city and state were found.
     * Unless force is set, a fresh cached country ends the call early with true. Any failure,
     * empty result or missing city or state falls back to the internal DB, unless googleOnly is
     * set, in which case it returns false.
     */
    public static boolean reverseGeocode(Context context, Double latitude, Double longitude, boolean googleOnly, boolean force) {
        if (!force && !Utils.isNullOrEmpty(getLastCountry()))
            return true;
        try {
            Logger.v(context, "ReverseGeocode", String.format("Asking google for location [%s,%s]", latitude, longitude));
            List<Address> adresses;

            if (!isNetworkAvailable(context)) {
                Logger.e(context, "ReverseGeocode", "No internet connection");
                if (googleOnly)
                    return false;
                else return getPalceFromInternalDB(context, latitude, longitude);
            }

            // US locale, up to 15 candidates; only the first is used.
            Geocoder geocoder = new Geocoder(context, Locale.US);

            adresses = geocoder.getFromLocation(latitude, longitude, 15);
            // Country is not cleared, so a result without a country name keeps the previous one,
            // which can also become the state.
            city = null;
            state = null;
            address = null;
            zipCode = null;
            if (adresses != null && adresses.size() > 0) {
                Address currentLocation = adresses.get(0);

                if (currentLocation.getCountryName() != null)
                    country = currentLocation.getCountryName();

                state = Utils.getStateCode(currentLocation);
                if (state == null)
                    state = country;
                else if (state.length() != 2) {
                    // A state that is not two letters is only logged and kept as is.
                    try {
                        Logger.i("ReverseGeocode", String.format("State length more than 2 letter:%s [%s:%s]", state, latitude, longitude));
                    } catch (Exception e) {
                        Logger.e("ReverseGeocode", e.getMessage(), e);
                    }
                }

                if (currentLocation.getLocality() != null)
                    city = currentLocation.getLocality(); //city/village/block shall be available here

                if (Utils.isNullOrEmpty(city))
                    city = currentLocation.getSubLocality();//subblock or possible name
                // The last address line is taken as the address, and the postal code is stored
                // only when the result has one.
                if (address == null && currentLocation.getMaxAddressLineIndex() >= 0)
                    address = currentLocation.getAddressLine(currentLocation.getMaxAddressLineIndex());
                if (zipCode == null && currentLocation.getPostalCode() != null)
                    zipCode = currentLocation.getPostalCode();
                Logger.i("ReverseGeocode", String.format("Google reverse geocoding response:{Country:%s, State:%s, City:%s, Address:%s}", country, state, city, address));
            } else {
                Logger.e(context, "ReverseGeocode", "Getting location returned empty address");
                if (googleOnly)
                    return false;
                else return getPalceFromInternalDB(context, latitude, longitude);
            }
        } catch (Exception e) {
            Logger.e(context, "ReverseGeocode", "Cannot get location: ", e);
            if (googleOnly)
                return false;
            else return getPalceFromInternalDB(context, latitude, longitude);
        }
        if (city == null) {
            Logger.v(context, "ReverseGeocode", "Google not response a City");
            if (googleOnly)
                return false;
            else return getPalceFromInternalDB(context, latitude, longitude);
        }
        if (state == null) {
            Logger.v(context, "ReverseGeocode", "Google not response a State");
            if (googleOnly)
                return false;
            else return getPalceFromInternalDB(context, latitude, longitude);
        }


        // Success path only: the odometer, the source flag and the freshness stamp change only
        // after both city and state are known.
        lastReverseGeocodingOdometer = UnitConnectorBase.getLastOdometer();

        Logger.v(context, "ReverseGeocode", "Got location from google, City:" + city + " State:" + state);
        theLastReverseGeocodingWasFromGoogle = true;

        // Stamps time and location on the tracker returned by ActionDetailActivity.getmGPS(),
        // which the getLast* getters later check against.
        ActionDetailActivity.getmGPS().updatePrevLocation();
        return true;
    }

    /**
     * Asks the Directions service for a route from the point to itself and returns 1 if the reply
     * text contains "toll road" in any case, 0 if not, and -1 when offline or the request fails or
     * throws.
     */
    public static int getIsTollRoad(double originLat, double originLong) {
        try {
            if (!isNetworkAvailable(DriverLogApplication.getApp()))
                return -1;
            String loc = URLEncoder.encode(String.format("%s,%s", originLat, originLong), "UTF-8");
            HttpClient.SyncResponse syncResponse = HttpClient.getSync(String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s&destination=%s&key=", loc, loc));
            if (syncResponse.success) {

                Logger.i("IsTollRoad", "Google Response:" + syncResponse.response);
                // A plain text search over the whole JSON reply, not a parsed field.
                return syncResponse.response.toLowerCase().contains("Toll road".toLowerCase()) ? 1 : 0;
            }
        } catch (Exception e) {
            Logger.i("IsTollRoad", "Error:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns the first speed limit in MPH that the Roads service gives for the point, or -1 when
     * offline, on a failed request, on an empty list or on any exception.
     */
    public static float getSpeedLimit(double latitude, double longitude) {
        try {

            if (!isNetworkAvailable(DriverLogApplication.getApp()))
                return -1;
            String loc = URLEncoder.encode(String.format("%s,%s", latitude, longitude), "UTF-8");
            HttpClient.SyncResponse syncResponse = HttpClient.getSync(String.format("https://roads.googleapis.com/v1/speedLimits?path=%s&units=MPH&key=", loc));
            if (syncResponse.success) {
                // The "lat,long" pair was URL-encoded above because the comma goes inside the path
                // parameter.
                Rootobject root = JsonUtils.fromJson(syncResponse.response, Rootobject.class);
                if ((root != null && root.speedLimits == null) || root.speedLimits.length == 0) return -1;
                return root.speedLimits[0].speedLimit;
            }
        } catch (Exception ex) {
            return -1;
        }
        return -1;
    }

    public static boolean reverseGeocode(Context context, Double latitude, Double longitude, boolean googleOnly) {
        return reverseGeocode(context, latitude, longitude, googleOnly, false);
    }

    public static boolean reverseGeocodeForHistory(Context context, Double latitude, Double longitude, GeocodeResult rslt) {
        return reverseGeocodeFor(context, latitude, longitude, rslt, "History");
    }

    /**
     * Like reverseGeocode, but writes into rslt and never touches the shared cache or freshness
     * stamp, so past points can be looked up without disturbing the current place. _for only
     * labels log lines. An existing rslt.Address is kept, and no postal code is set.
     */
    public static boolean reverseGeocodeFor(Context context, Double latitude, Double longitude, GeocodeResult rslt, String _for) {
        try {
            Logger.v(context, "ReverseGeocode", String.format("Asking google for %s location [%s,%s]", _for, latitude, longitude));
            List<Address> adresses;

            if (!isNetworkAvailable(context)) {
                Logger.e(context, "ReverseGeocode", "No internet connection");
                if (getPalceFromInternalDBForHistory(context, latitude, longitude, rslt)) {
                    // Offline, the internal DB place supplies country, state and city; the address
                    // stays as it was.
                    rslt.Country = rslt.geoName.country;
                    rslt.State = rslt.geoName.state;
                    rslt.City = rslt.geoName.name;
                    return true;
                } else return false;

            }

            // English locale here, where the live lookup uses US.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);


            adresses = geocoder.getFromLocation(latitude, longitude, 15);
            if (adresses != null && adresses.size() > 0) {
                Address currentLocation = adresses.get(0);

                if (currentLocation.getCountryName() != null)
                    rslt.Country = currentLocation.getCountryName();

                rslt.State = Utils.getStateCode(currentLocation);
                if (rslt.State == null)
                    rslt.State = rslt.Country;

                if (currentLocation.getLocality() != null)
                    rslt.City = currentLocation.getLocality(); //city/village/block shall be available here

                if (Utils.isNullOrEmpty(rslt.City))
                    rslt.City = currentLocation.getSubLocality();//subblock or possible name
                if (rslt.Address == null && currentLocation.getMaxAddressLineIndex() >= 0)
                    rslt.Address = currentLocation.getAddressLine(currentLocation.getMaxAddressLineIndex());
                Logger.i("ReverseGeocode", String.format("Google reverse geocoding response for %s:{lat:%s, long:%s, Country:%s, State:%s, City:%s, Address:%s}", _for, latitude, longitude, rslt.Country, rslt.State, rslt.City, rslt.Address));
            } else {
                Logger.e(context, "ReverseGeocode", "Getting location for " + _for + " returned empty address");
                if (getPalceFromInternalDBForHistory(context, latitude, longitude, rslt)) {
                    rslt.Country = rslt.geoName.country;
                    rslt.State = rslt.geoName.state;
                    rslt.City = rslt.geoName.name;
                    return true;
                } else return false;

            }
        } catch (Exception e) {
            Logger.e(context, "ReverseGeocode", "Cannot get location for " + _for + ": ", e);
            if (getPalceFromInternalDBForHistory(context, latitude, longitude, rslt)) {
                rslt.Country = rslt.geoName.country;
                rslt.State = rslt.geoName.state;
                rslt.City = rslt.geoName.name;
                return true;
            } else return false;

        }
        if (rslt.City == null) {
            Logger.v(context, "ReverseGeocode", "Google not response a City for " + _for);
            if (getPalceFromInternalDBForHistory(context, latitude, longitude, rslt)) {
                rslt.Country = rslt.geoName.country;
                rslt.State = rslt.geoName.state;
                rslt.City = rslt.geoName.name;
                return true;
            } else return false;

        }
        if (rslt.State == null) {
            Logger.v(context, "ReverseGeocode", "Google not response a State for " + _for);
            if (getPalceFromInternalDBForHistory(context, latitude, longitude, rslt)) {
                rslt.Country = rslt.geoName.country;
                rslt.State = rslt.geoName.state;
                rslt.City = rslt.geoName.name;
                return true;
            } else return false;
        }

        // After a Geocoder success this also sets rslt.geoName from the internal DB, keeping the
        // Geocoder fields and returning true whether or not a place was found.
        getPalceFromInternalDBForHistory(context, latitude, longitude, rslt);

        return true;
    }

    public static String getCountry() {
        return getLastCountry();
    }

    public static String getAddress() {
        return getLastAddress();
    }

    public static String getZipCode() {
        return getLastZipCode();
    }

    public static Long getLastGpsTime() {
        return locationTime;
    }

    public Double getLocationOdometer() {
        return locationOdometer;
    }

    /**
     * Returns whole units of odometer travel since the last fix, or -1 when JBus data is invalid,
     * no odometer was recorded, or the odometer went backwards.
     */
    public int getDistanceSinceLastGPS() {
        if (!UnitConnectorBase.hasValidJBusResults())
            return -1;
        if (locationOdometer < 0)
            return -1;
        double dis = UnitConnectorBase.getLastOdometer() - locationOdometer;
        if (dis < 0)
            return -1;
        // Capped at 6 and truncated: a difference of 8.7 gives 6, and 3.9 gives 3.
        if (dis > 6)
            dis = 6;
        return (int) dis;
    }


    public long getLastTimeDiffFromGPSTime() {
        return lastTimeDiffFromGPSTime;
    }

    /**
     * Looks up the nearest known place within the country chosen for HOS rules and loads it into
     * the cache. The address is set empty and the postal code is left unchanged. Returns false
     * without touching the cache when no place is found.
     */
    public static boolean getPalceFromInternalDB(Context context, double prevLatitude, double prevLongitude) {
        GeoName geo = ReverseGeoCode.getNearestPlace(prevLatitude, prevLongitude, GeocodeListBuilder.getCountryIdForHOS(context, prevLatitude, prevLongitude));
        if (geo != null) {
            ActionDetailActivity.getmGPS().updatePrevLocation();
            theLastReverseGeocodingWasFromGoogle = false;
            city = geo.name;
            state = geo.state;
            country = geo.country;
            address = "";
            Logger.i(context, "Location", String.format("Got Place [%s,%s] From Internal DB", city, state));
            return true;
        }
        return false;
    }

    /**
     * Stores the nearest place, possibly null, in rslt.geoName and reports whether one was found;
     * callers copy its fields when it was.
     */
    public static boolean getPalceFromInternalDBForHistory(Context context, double prevLatitude, double prevLongitude, GeocodeResult rslt) {
        rslt.geoName = ReverseGeoCode.getNearestPlace(prevLatitude, prevLongitude, GeocodeListBuilder.getCountryIdForHOS(context, prevLatitude, prevLongitude));
        if (rslt.geoName != null) {
            Logger.i(context, "Location", String.format("Got Place for history [%s,%s] From Internal DB", rslt.geoName.name, rslt.geoName.state));
            return true;
        }
        return false;
    }

    /**
     * Writes the current location, including the unit fallback, into the entry, or 360 for both
     * coordinates when none is found; getLocation treats a latitude of that size as absent.
     */
    public static void fillLocation(LogEntry entry) {
        Location currentLocation = instance().getLocation(false);
        if (currentLocation != null) {
            entry.setLatitude(currentLocation.getLatitude());
            entry.setLongitude(currentLocation.getLongitude());
        } else {
            entry.setLatitude(360.0);
            entry.setLongitude(360.0);
        }
    }
}

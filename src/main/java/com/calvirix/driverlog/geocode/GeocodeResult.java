package com.calvirix.driverlog.geocode;

import android.location.Location;

/**
 * Reverse geocoding result of one position, filled by GPSTracker.reverseGeocodeFor. 360/360 means
 * no fix. Stored with Gson inside police/QueueFile, so it holds plain fields only.
 */
public class GeocodeResult {
    public String Country;
    public String State;
    public String City;
    public String Address;
    public double latitude;
    public double longitude;
    public GeoName geoName;

    public GeocodeResult(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeocodeResult(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }
}

package com.calvirix.driverlog.geocode;

/**
 * A known place of the offline database (assets/places.csv). state is the state/province code
 * ("TX", "ON", "NLE"), country the country name ("United States", "Canada", "Mexico").
 */
public class GeoName {
    public String name;
    public String state;
    public String country;
    public double latitude;
    public double longitude;

    public GeoName(String name, String state, String country, double latitude, double longitude) {
        this.name = name;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * "City,State" as the log shows a place. A null geoName throws; callers fall back to "Unknown".
     */
    public static String getFormatedString(GeoName geoName) {
        return geoName.name + "," + geoName.state;
    }
}

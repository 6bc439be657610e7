/*
 * Holds one address with its coordinates as public fields and can be serialized; copy() duplicates
 * an address, and setLocation() overwrites only its coordinates from an Android Location.
 */
package com.calvirix.driverlog.utils;

import android.location.Location;

import java.io.Serializable;

public class RNYAddress implements Serializable{

    /**
     * Java serialization checks this value, so changing it makes instances serialized before the
     * change fail to deserialize.
     */
    private static final long serialVersionUID = 10000002L;

    public RNYAddress() {

    }

    RNYAddress(String name, String fullAddress, String streetNumber, String neighborhood, String route, String city, String stateCode, String postalCode, String countryName, double latitude, double longitude) {
        this.name = name;
        this.fullAddress = fullAddress;
        this.streetNumber = streetNumber;
        this.neighborhood = neighborhood;
        this.route = route;
        this.city = city;
        this.stateCode = stateCode;
        this.postalCode = postalCode;
        this.countryName = countryName;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setLocation(Location l) {
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
    }

    /**
     * Returns null for null, and otherwise a new object with every field copied; the String fields
     * are shared, and since strings can't change, the copy stays independent of the original.
     */
    public static RNYAddress copy(RNYAddress orgAdress) {
        if (orgAdress == null) {
            return null;
        }
        return new RNYAddress(orgAdress.name, orgAdress.fullAddress, orgAdress.streetNumber, orgAdress.neighborhood, orgAdress.route, orgAdress.city, orgAdress.stateCode, orgAdress.postalCode, orgAdress.countryName, orgAdress.latitude, orgAdress.longitude);
    }

    public String name;
    public String fullAddress;
    public String streetNumber;
    public String neighborhood;
    public String route;
    public String city;
    public String stateCode;
    public String postalCode;
    public String countryName;
    public double latitude;
    public double longitude;
}

package com.calvirix.driverlog.geocode;

import com.calvirix.driverlog.calculateLogic.StatesOrCountry;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;

import java.util.List;

/**
 * Offline reverse geocoding: the nearest known place. The place list is the one
 * GeocodeListBuilder loaded (every caller asks GeocodeListBuilder.getCountryIdForHOS first).
 */
public class ReverseGeoCode {

    /**
     * Nearest place whose HOS country id ("us", "canada", "mexico") is countryId; a null
     * countryId takes any country. Null when no place is loaded or matches.
     */
    public static GeoName getNearestPlace(double latitude, double longitude, String countryId) {
        List<GeoName> places = GeocodeListBuilder.getLoadedList();
        if (places == null)
            return null;
        GeoName nearest = null;
        double best = Double.MAX_VALUE;
        double cosLat = Math.cos(Math.toRadians(latitude));
        for (GeoName place : places) {
            if (countryId != null && !countryId.equalsIgnoreCase(StatesOrCountry.parseGoogleCountry(place.country)))
                continue;
            double dLat = place.latitude - latitude;
            double dLon = (place.longitude - longitude) * cosLat;
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        return nearest;
    }
}

/*
 * Loads the place table from the app's assets on first use and keeps it in one static list that
 * offline reverse geocoding reads. getList must succeed once before getLoadedList or
 * ReverseGeoCode.getNearestPlace can return anything, and getCountryIdForHOS makes that call
 * itself before searching every country.
 */
package com.calvirix.driverlog.geocode.country;

import android.content.Context;
import android.util.Log;

import com.calvirix.driverlog.calculateLogic.StatesOrCountry;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the offline place list from assets/places.csv (name,state,country,latitude,longitude,
 * one header line) once and keeps it in memory.
 */
public class GeocodeListBuilder {
    static final String PLACES_ASSET = "places.csv";
    /**
     * Null until a whole file has been read; a failed read leaves it null, so the next getList
     * call tries again.
     */
    static List<GeoName> places;

    public static synchronized List<GeoName> getList(Context context) {
        if (places == null) {
            List<GeoName> list = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getApplicationContext().getAssets().open(PLACES_ASSET), "UTF-8"));
                try {
                    reader.readLine();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] f = line.split(",");
                        // Rows that do not split into exactly five fields, such as a name holding
                        // a comma, are skipped; a bad number throws instead and drops the whole
                        // load.
                        if (f.length == 5)
                            list.add(new GeoName(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])));
                    }
                } finally {
                    reader.close();
                }
                // Set only after the reader is done, so a synchronized caller never sees a
                // half-built list.
                places = list;
            } catch (Exception e) {
                Log.e("GeocodeListBuilder", "Cannot read " + PLACES_ASSET, e);
            }
        }
        return places;
    }

    public static synchronized List<GeoName> getLoadedList() {
        return places;
    }

    /**
     * HOS country id of the nearest known place: "us", "canada" or "mexico". "us" when the
     * place list cannot be read.
     */
    public static String getCountryIdForHOS(Context context, double latitude, double longitude) {
        getList(context);
        GeoName nearest = ReverseGeoCode.getNearestPlace(latitude, longitude, null);
        if (nearest == null)
            return StatesOrCountry.US;
        return StatesOrCountry.parseGoogleCountry(nearest.country);
    }
}

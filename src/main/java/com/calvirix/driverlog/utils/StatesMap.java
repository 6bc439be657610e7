/*
 * Keeps a fixed table of state and province codes with their names and countries, filled once by
 * the static block, and turns text typed for a state into its code. formatState is the core
 * lookup, getCountryByState builds on it, and getStatesList feeds autocompletion from the same
 * table; the maps are not changed after class loading.
 */
package com.calvirix.driverlog.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-letter state and province codes of the US, Canada and Mexico, with their names and
 * countries. Canada keeps NL (Newfoundland and Labrador).
 */
public class StatesMap {

    /**
     * Returned by getCountryByState as the country of each code.
     */
    public static final String USA = "United States";
    public static final String CANADA = "Canada";
    public static final String MEXICO = "Mexico";

    /**
     * Both maps are keyed by upper-case code; LinkedHashMap keeps the order of the add calls,
     * which getStatesList and the name search rely on.
     */
    private static final Map<String, String> names = new LinkedHashMap<>();
    private static final Map<String, String> countries = new LinkedHashMap<>();

    static {
        add(USA, "AL", "Alabama", "AK", "Alaska", "AZ", "Arizona", "AR", "Arkansas", "CA", "California",
                "CO", "Colorado", "CT", "Connecticut", "DE", "Delaware", "DC", "District of Columbia",
                "FL", "Florida", "GA", "Georgia", "HI", "Hawaii", "ID", "Idaho", "IL", "Illinois",
                "IN", "Indiana", "IA", "Iowa", "KS", "Kansas", "KY", "Kentucky", "LA", "Louisiana",
                "ME", "Maine", "MD", "Maryland", "MA", "Massachusetts", "MI", "Michigan", "MN", "Minnesota",
                "MS", "Mississippi", "MO", "Missouri", "MT", "Montana", "NE", "Nebraska", "NV", "Nevada",
                "NH", "New Hampshire", "NJ", "New Jersey", "NM", "New Mexico", "NY", "New York",
                "NC", "North Carolina", "ND", "North Dakota", "OH", "Ohio", "OK", "Oklahoma", "OR", "Oregon",
                "PA", "Pennsylvania", "RI", "Rhode Island", "SC", "South Carolina", "SD", "South Dakota",
                "TN", "Tennessee", "TX", "Texas", "UT", "Utah", "VT", "Vermont", "VA", "Virginia",
                "WA", "Washington", "WV", "West Virginia", "WI", "Wisconsin", "WY", "Wyoming");
        add(CANADA, "AB", "Alberta", "BC", "British Columbia", "MB", "Manitoba", "NB", "New Brunswick",
                "NL", "Newfoundland and Labrador", "NS", "Nova Scotia", "NT", "Northwest Territories",
                "NU", "Nunavut", "ON", "Ontario", "PE", "Prince Edward Island", "QC", "Quebec",
                "SK", "Saskatchewan", "YT", "Yukon");
        add(MEXICO, "AG", "Aguascalientes", "BN", "Baja California", "BS", "Baja California Sur",
                "CP", "Campeche", "CS", "Chiapas", "CI", "Chihuahua", "CU", "Coahuila", "CL", "Colima",
                "DF", "Distrito Federal", "DG", "Durango", "GJ", "Guanajuato", "GR", "Guerrero",
                "HG", "Hidalgo", "JA", "Jalisco", "EM", "Estado de Mexico", "MH", "Michoacan",
                "MR", "Morelos", "NA", "Nayarit", "OA", "Oaxaca", "PU", "Puebla", "QA", "Queretaro",
                "QR", "Quintana Roo", "SL", "San Luis Potosi", "SI", "Sinaloa", "SO", "Sonora",
                "TB", "Tabasco", "TM", "Tamaulipas", "TL", "Tlaxcala", "VC", "Veracruz",
                "YU", "Yucatan", "ZA", "Zacatecas");
    }

    private static void add(String country, String... codesAndNames) {
        // Reads the arguments as code, name pairs; an odd count would throw on the last code, and
        // a code added twice would take the later name and country.
        for (int i = 0; i < codesAndNames.length; i += 2) {
            names.put(codesAndNames[i], codesAndNames[i + 1]);
            countries.put(codesAndNames[i], country);
        }
    }

    /**
     * Gives the upper-case code for a typed code or name, ignoring case and surrounding spaces.
     * Anything else gives "" (not recognised).
     */
    public static String formatState(String state) {
        if (state == null)
            return "";
        String typed = state.trim();
        // Codes win over names: the typed text is first tried as a code, so " tx " gives "TX"
        // without the name search.
        String code = typed.toUpperCase();
        if (names.containsKey(code))
            return code;
        // Linear, case-insensitive match on the full name only, so "texas " gives "TX" but "Quebec
        // City" gives "".
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(typed))
                return entry.getKey();
        }
        return "";
    }

    /**
     * The country name of a state code or name, or "" when it is not recognised.
     */
    public static String getCountryByState(String state) {
        // An unrecognised state becomes "", which has no entry, so get returns null and the method
        // gives "". Example: "Ontario" gives "ON", then "Canada".
        String country = countries.get(formatState(state));
        return country == null ? "" : country;
    }

    /**
     * Codes followed by names, for the autocompletion of state fields.
     */
    static List<String> getStatesList() {
        // A new list each call: every code, US then Canada then Mexico, followed by every name in
        // the same order.
        List<String> list = new ArrayList<>(names.keySet());
        list.addAll(names.values());
        return list;
    }
}

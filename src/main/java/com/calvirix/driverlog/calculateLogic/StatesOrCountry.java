/*
 * Holds the jurisdiction codes and turns a geocoder country name into one of them; only "tx" and
 * "ca" count as supported states.
 */
package com.calvirix.driverlog.calculateLogic;

public class StatesOrCountry {
    public static final String US = "us";
    public static final String MEXICO = "mexico";
    public static final String CANADA = "canada";
    public static final String TEXAS = "tx";
    public static final String CALIFORNIA = "ca";

    public static boolean isStateSupport(String state) {
        return state.equalsIgnoreCase("tx") || state.equalsIgnoreCase("ca");
    }

    /**
     * Ignores case: "canada" or "ca" gives canada, "mexico" or "mx" gives mexico, any other
     * non-empty value gives us, and null or empty input gives an empty string.
     */
    public static String parseGoogleCountry(String value) {

        if (value != null && !value.equals("")) {
            if (value.equalsIgnoreCase("canada") || value.equalsIgnoreCase("ca")) {
                return CANADA;
            } else if (!(value.equalsIgnoreCase("us") || value.equalsIgnoreCase("usa") || value.equalsIgnoreCase("United States"))) {
                if(value.equalsIgnoreCase("mexico") || value.equalsIgnoreCase("mx")) {
                    return MEXICO;
                }
                return US;
            }
            return US;
        }
        return "";
    }
}

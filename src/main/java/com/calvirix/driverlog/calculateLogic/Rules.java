/*
 * Names the rule sets as lower-case strings and maps a jurisdiction code to one of them. It also
 * defines the cargo types, each with a numeric id and a display name.
 */
package com.calvirix.driverlog.calculateLogic;

public class Rules {
    public static final String US = "us";
    public static final String US_OIL = "us oil";
    public static final String US_BUS = "us bus";
    public static final String US_OVERWEIGHT = "us overweight";
    public static final String CANADA = "canada";
    public static final String CANADA_N60 = "canada n60";
    public static final String MEXICO = "mexico";
    public static final String MEXICO_BUS = "mexico_bus";
    public static final String TEXAS = "texas";
    public static final String TEXAS_OIL = "texas oil";
    public static final String CALIFORNIA = "california";

    /**
     * Matching ignores case: "canada", "ca", "tx" and "mexico" map to their own rules, and every
     * other value falls back to the US rule.
     */
    public static String getRuleForState(String stateOrCountry) {
        if (stateOrCountry.equalsIgnoreCase("canada")) {
            return CANADA;
        } else if (stateOrCountry.equalsIgnoreCase("ca")) {
            return CALIFORNIA;
        } else if (stateOrCountry.equalsIgnoreCase("tx")) {
            return TEXAS;
        } else if (stateOrCountry.equalsIgnoreCase("mexico")) {
            return MEXICO;
        } else {
            return US;
        }
    }

    public enum CargoType {
        PROPERTY(0, "Property"),
        PASSENGER(1, "Passenger"),
        OIL(2, "Oil"),
        OVERWEIGHT(3, "Overweight"),
        AGRICULTURAL(4, "Agricultural"),
        OIL_WITH_BREAK(5, "Oil With Break"),
        /**
         * Bus uses id 100, apart from the consecutive ids 0 to 5 used by the other cargo types.
         */
        BUS(100, "Bus");

        int id;
        String name;

        CargoType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Ids that match no constant fall back to PROPERTY, so for example fromId(7) returns
         * PROPERTY.
         */
        public static CargoType fromId(int id){
            if(id == PROPERTY.id){
                return PROPERTY;
            } else {
                for (CargoType c : CargoType.values()) {
                    if (c.id == id) {
                        return c;
                    }
                }
            }
            return PROPERTY; // PROPERTY by default
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}

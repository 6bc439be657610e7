/*
 * Converts between the "Key:Value, Key:Value" text stored with a log entry and named fields for
 * tractor, trailers, manifest, cargo and driver. parse() reads that text and getOtherInfo() writes
 * it back in a fixed key order.
 */
package com.calvirix.driverlog.utils;

public class OtherInfo {
    public String Tractor;
    public String Trailer1;
    public String Trailer2;
    public String Manifest;
    public String Cargo;
    public String Driver;

    public static OtherInfo parse(String otherInfoString) {
        // Manifest, both trailers and tractor start as empty strings, while Driver and Cargo stay
        // null unless their key appears.
        OtherInfo myInfo = new OtherInfo();
        myInfo.Manifest = "";
        myInfo.Trailer2 = "";
        myInfo.Trailer1 = "";
        myInfo.Tractor = "";

        if (Utils.isNullOrEmpty(otherInfoString)) {
            return myInfo;
        }

        String[] exists = otherInfoString.split(", ");
        for (String pair : exists) {
            // A value containing a colon splits into more than two parts and is skipped here.
            // Unknown keys are ignored, and a repeated key keeps its last value.
            String[] newLog = pair.split(":");
            if (newLog.length == 2) {
                if (newLog[0].equals("Tractor")) {
                    myInfo.Tractor = newLog[1];
                } else if (newLog[0].equals("Trailer1")) {
                    myInfo.Trailer1 = newLog[1];
                } else if (newLog[0].equals("Trailer2")) {
                    myInfo.Trailer2 = newLog[1];
                } else if (newLog[0].equals("Manifest")) {
                    myInfo.Manifest = newLog[1];
                } else if (newLog[0].equals("Driver")) {
                    myInfo.Driver = newLog[1];
                } else if (newLog[0].equals("Cargo")) {
                    myInfo.Cargo = newLog[1];
                }
            }
        }

        // fallback when no Manifest pair was parsed
        if (Utils.isNullOrEmpty(myInfo.Manifest) && otherInfoString.contains("Manifest")) {
            // This takes all the text after the first colon of the Manifest pair, e.g.
            // "Manifest:A:B" gives "A:B".
            for (String pair : exists) {
                String[] manifestParts = pair.split(":", 2);
                if (manifestParts.length == 2 && manifestParts[0].equals("Manifest")) {
                    myInfo.Manifest = manifestParts[1];
                    break;
                }
            }
        }
        return myInfo;
    }

    /**
     * Empty fields are left out; for example, Tractor "T1" and Manifest "M9" give "Tractor:T1,
     * Manifest:M9" once the leading ", " is cut. A value holding ", " is split apart when parsed
     * again, and only Manifest gets back a value holding ":".
     */
    public String getOtherInfo() {
        String value = "";
        value += Utils.isNullOrEmpty(Tractor) ? "" : ", Tractor:" + Tractor;
        value += Utils.isNullOrEmpty(Cargo) ? "" : ", Cargo:" + Cargo;
        value += Utils.isNullOrEmpty(Trailer1) ? "" : ", Trailer1:" + Trailer1;
        value += Utils.isNullOrEmpty(Trailer2) ? "" : ", Trailer2:" + Trailer2;
        value += Utils.isNullOrEmpty(Manifest) ? "" : ", Manifest:" + Manifest;
        value += Utils.isNullOrEmpty(Driver) ? "" : ", Driver:" + Driver;
        value = value.startsWith(", ") ? value.substring(2) : value;
        return value;
    }
}

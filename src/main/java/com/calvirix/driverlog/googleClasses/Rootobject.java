package com.calvirix.driverlog.googleClasses;

/**
 * The speed-limit reply of the Google Roads API.
 */
public class Rootobject {
    public Speedlimit[] speedLimits;

    public static class Speedlimit {
        public String placeId;
        public float speedLimit;
        public String units;
    }
}

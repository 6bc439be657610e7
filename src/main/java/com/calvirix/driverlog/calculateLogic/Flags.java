/*
 * Packs diagnostic and malfunction indicators into one int bitmask, with each constant giving a
 * bit position. For example, setFlag(0, DIAG_POWER, true) returns 2, and isSet(2, DIAG_POWER) then
 * returns true.
 */
package com.calvirix.driverlog.calculateLogic;

public class Flags {
    public static int setFlag(int flags, int bit, Boolean OnOff) {
        // Setting ORs in the bit and clearing ANDs with its complement, so repeating either call
        // leaves the value unchanged.
        return OnOff ? flags | (1 << bit) : flags & ~(1 << bit);
    }

    public static boolean isSet(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    // diagnoses
    public static final int DIAG_POWER = 1;
    public static final int DIAG_ENGINE_SYNC = 2;
    public static final int DIAG_MISSING_DATA = 3;
    public static final int DIAG_DATA_TRANSFER = 4;
    public static final int DIAG_UNIDENTIFIED_DRIVER = 5;
    public static final int DIAG_OTHER = 6;
    public static final int DIAG_OTHER_POSITION = 7;

    /**
     * Malfunction bits 8 to 14 follow the diagnostic bits 1 to 7; bit 0 is unused by these
     * constants.
     */
    public static final int MALFUNCTION_POWER = 8;
    public static final int MALFUNCTION_ENGINE_SYNC = 9;
    public static final int MALFUNCTION_TIMING = 10;
    public static final int MALFUNCTION_POSITION = 11;
    public static final int MALFUNCTION_DATA_RECORD = 12;
    public static final int MALFUNCTION_DATA_TRANSFER = 13;
    public static final int MALFUNCTION_OTHER = 14;

}

package com.calvirix.driverlog.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Odometer fields: the text shown is read back as the same number, and unparsable text counts as
 * missing (0).
 */
public class UtilsOdometerTest {

    @Test
    public void odometerTextRoundTripsAndJunkIsZero() {
        assertEquals(123456.7, Utils.odometerFromString(Utils.odometerToString(123456.7)), 0);
        assertEquals("1200", Utils.odometerToString(1200.0));
        assertEquals(0, Utils.odometerFromString("12a"), 0);
        assertEquals(0, Utils.odometerFromString(""), 0);
    }
}

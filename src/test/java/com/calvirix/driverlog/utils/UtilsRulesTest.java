/*
 * Pins down pure helper rules with plain JUnit and no Android runtime: typed state text normalised
 * to a code, a VIN judged by its check digit and length, and each listed time zone surviving the
 * round trip through its stored abbreviation.
 */
package com.calvirix.driverlog.utils;

import com.calvirix.driverlog.TimeZoneConvertor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * Rules the state fields, the VIN checks and the login time-zone choice rest on.
 */
public class UtilsRulesTest {

    @Test
    public void typedStateIsNormalisedAndUnknownGivesEmpty() {
        // Input is trimmed and upper-cased, or matched by full name; an unknown name gives an
        // empty string rather than null.
        assertEquals("NY", StatesMap.formatState(" ny "));
        assertEquals("TX", StatesMap.formatState("texas"));
        assertEquals("", StatesMap.formatState("Atlantis"));
        assertEquals("Canada", StatesMap.getCountryByState("on"));
    }

    @Test
    public void vinIsCheckedByItsCheckDigit() {
        // Status 0 means valid. Changing only the ninth character from X to 1 breaks the check
        // digit, and a 16-character VIN also fails.
        assertEquals(0, VIN.isValid("1M8GDM9AXKP042788").status);
        VIN.Result wrongDigit = VIN.isValid("1M8GDM9A1KP042788");
        assertNotEquals(0, wrongDigit.status);
        assertFalse(wrongDigit.message.isEmpty());
        assertNotEquals(0, VIN.isValid("1M8GDM9AXKP04278").status);
    }

    @Test
    public void chosenTimeZoneIsTheZoneThePreferencesRestore() {
        // PreferenceUtil.setCurrentTimeZone stores toWindowsAbbreviation() and setTimeZone maps it back.
        for (TimeZoneUtil.TimeZoneItem item : TimeZoneUtil.getList()) {
            assertEquals(item.name, TimeZoneConvertor.findZoneLongName(item.toWindowsAbbreviation()));
        }
        assertEquals(0, TimeZoneUtil.getIndex(""));
    }
}

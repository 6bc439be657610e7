/*
 * Writes the file header segment, reading nearly every value from the static output file
 * parameters. The constructor appends, in this order: the driver line, the co-driver line, and the
 * truck and trailer line. Next come a carrier line whose fields depend on Canadian rules, and the
 * exempt flag line. Then a line holds the current date and time, the configured position, odometer
 * and engine hours. The last line has the registration ID, ELD identifier, an MD5 authentication
 * value and the file comment. The static helpers turn the MD5 digest into lowercase hex and divide
 * a raw engine count by 3600.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.List;

public class HeaderSegment extends BaseSegment {

    public HeaderSegment(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        headAppender("ELD File Header Segment:");
        lineAppender(getValuesFormated(OfficerFileGenerator.getOutputFileParameters().driverLsatName
                ,OfficerFileGenerator.getOutputFileParameters().driverFirstName
                ,fixDriverId(OfficerFileGenerator.getOutputFileParameters().driverId)
                ,OfficerFileGenerator.getOutputFileParameters().licenseState
                ,OfficerFileGenerator.getOutputFileParameters().licenseNo));
        lineAppender(getLineFormated(OfficerFileGenerator.getOutputFileParameters().coDriverLsatName
                ,OfficerFileGenerator.getOutputFileParameters().coDriverFirstName
                ,fixDriverId(OfficerFileGenerator.getOutputFileParameters().coDriverId)));
        String truckNumber = OfficerFileGenerator.getOutputFileParameters().truckNumber;
        String truckVin = OfficerFileGenerator.getOutputFileParameters().vinNumber;
        String trailer1 = getString(OfficerFileGenerator.getOutputFileParameters().trailer1);
        String trailer2 = getString(OfficerFileGenerator.getOutputFileParameters().trailer2);
        // The second trailer is joined only when the first is non-empty, so a lone second trailer
        // is dropped.
        if (!OfficerFileGenerator.isNullOrEmpty(trailer1)) {
            if (!OfficerFileGenerator.isNullOrEmpty(trailer2)) {
                trailer1 += " " + trailer2;
            }
        } else {
            trailer1 = "";
        }
        lineAppender(getValuesFormated(truckNumber, truckVin, trailer1));
        String carrierLine;
        // In both carrier-line variants the engine hours field is the fixed text "000000".
        String enghours = "000000";
        int timeZone = 0;
        if (fileGenerator.calculateTimers.isRulesCanada()) {
            String carrierNameBUS = OfficerFileGenerator.getOutputFileParameters().carrierName;
            String carrierAddressBUS = OfficerFileGenerator.getOutputFileParameters().carrierAddress;
            String homeTerminalAddressBUS = OfficerFileGenerator.getOutputFileParameters().carrierAddress;
            int cycleLen = (int) fileGenerator.calculateTimers.getCycleLenDays();
            // The raw offset in milliseconds is truncated to whole hours and made positive. For
            // example, -18000000 ms gives 5, and a -3:30 offset gives 3.
            timeZone = OfficerFileGenerator.getOutputFileParameters().timeZone.getRawOffset() / 1000 / 60 / 60;
            if (timeZone < 0) {
                timeZone *= -1;
            }
            carrierLine = getValuesFormated(carrierNameBUS, carrierAddressBUS, homeTerminalAddressBUS, cycleLen, enghours, timeZone);
        } else {
            String usdotNumber = OfficerFileGenerator.getOutputFileParameters().USDTONumber;
            String carrierName = OfficerFileGenerator.getOutputFileParameters().carrierName;
            int cycleLen = (int) fileGenerator.calculateTimers.getCycleLenDays();
            timeZone = OfficerFileGenerator.getOutputFileParameters().timeZone.getRawOffset() / 1000 / 60 / 60;
            if (timeZone < 0) {
                timeZone *= -1;
            }
            carrierLine = getValuesFormated(usdotNumber, carrierName, cycleLen, enghours, timeZone);

        }
        lineAppender(carrierLine);

        // The flag is "E" whenever exemptDriverStatus is anything other than "No" (in any letter
        // case), and "0" otherwise. Only the non-Canadian line puts the generator's
        // shippingDocument before the flag.
        if (fileGenerator.calculateTimers.isRulesCanada()) {
            String isExperimental = "0";
            if (!fileGenerator.calculateTimers.exemptDriverStatus().equalsIgnoreCase("No")) isExperimental = "E";
            lineAppender(getValuesFormated(isExperimental));
        } else {
            String isExperimental = "0";
            if (!fileGenerator.calculateTimers.exemptDriverStatus().equalsIgnoreCase("No")) isExperimental = "E";
            lineAppender(getValuesFormated(fileGenerator.shippingDocument,
                    isExperimental));
        }

        // Time is read once, so date and time come from the same instant.
        long now = System.currentTimeMillis();
        String dateString = OfficerFileGenerator.getDateOfficerString(now);
        String TimeString = OfficerFileGenerator.getTimeOfficerString(now);
        double latitude = OfficerFileGenerator.getOutputFileParameters().latitude;
        double longitude = OfficerFileGenerator.getOutputFileParameters().longitude;
        String ODOMeter = odoToString(OfficerFileGenerator.getOutputFileParameters().totalMiles);
        long engineHours = OfficerFileGenerator.getOutputFileParameters().totalEngineHours;

        lineAppender(getValuesFormated(dateString, TimeString, getLatLongFormat(latitude), getLatLongFormat(longitude), ODOMeter, engHoursToString(engineHours)));
        String registrationIdBUS = OfficerFileGenerator.getOutputFileParameters().registrationId;
        String ELDIdentified = OfficerFileGenerator.getOutputFileParameters().ELDIdentified;
        // This is computed after all other lines are built, over officerFileGenerator.toString()
        // plus the registration ID. Its value depends on what that string holds at this point.
        String md5 = generateAuthenticationValue();

        lineAppender(getValuesFormated(registrationIdBUS, ELDIdentified,
                md5, OfficerFileGenerator.getOutputFileParameters().fileComment));
    }

    String generateAuthenticationValue() {
        return stringToMD5Hash(officerFileGenerator.toString() + OfficerFileGenerator.getOutputFileParameters().registrationId);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset. If digesting throws, it returns an empty string.
     */
    public static String stringToMD5Hash(String aString) {
        String retVal = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] array = md.digest(aString.getBytes());

            retVal = intsToHex(convertBytesToUnsignedInt(array));
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * Each value is printed as at least two lowercase hex digits, e.g. 10 gives "0a" and 255 gives
     * "ff".
     */
    public static String intsToHex(int[] lst) {
        StringBuilder sb = new StringBuilder();

        for (int i : lst) {
            sb.append(String.format("%02x", i));
        }
        return sb.toString();
    }

    /**
     * Masking with 0xff maps signed bytes to 0..255, e.g. byte -1 becomes 255.
     */
    public static int[] convertBytesToUnsignedInt(byte[] from) {
        int[] to = new int[from.length];

        for (int i = 0; i < from.length; i++) {
            to[i] = from[i] & 0xff;
        }
        return to;
    }

    /**
     * Positive input is divided by 3600, wrapped at 9999999 and rounded half-even to a whole
     * number. For example, 9000 gives 2.5, which prints "2". Zero or negative input prints "0".
     */
    public static String engHoursToString(long engHoures) {
        DecimalFormat df = new DecimalFormat("0");
        return df.format(engHoures > 0 ? (double)engHoures/60/60 % 9999999: 0);
    }

    /**
     * The header uses no log entries, so this returns null instead of a list.
     */
    @Override
    List<LogEntry> getList() {
        return null;
    }
}

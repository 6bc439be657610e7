/*
 * Base for each section of the inspection output file. A subclass does all its work in its
 * constructor, appending a title and then data lines to sb, and toString returns the finished
 * text. Each data line is cleaned by getValuesFormated and written by lineAppender, which adds a
 * check value and keeps a running total. The static helpers format positions, engine hours and
 * driver IDs the same way in every section.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.Flags;
import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public abstract class BaseSegment {

  StringBuilder sb = new StringBuilder();
  protected String driverId;
  OfficerFileGenerator officerFileGenerator;
  protected List<LogEntry> list;


  protected int lineDataCheckValue;
  protected int eventDataCheckValue;


  public BaseSegment(OfficerFileGenerator officerFileGenerator) {
    this.officerFileGenerator = officerFileGenerator;
    driverId = officerFileGenerator.get_outputFileParameters().driverId;
  }

  /**
   * Changes the caller's array in place. A null becomes "", commas become semicolons so a value
   * cannot add a field, and then replaceToValidCharacters runs on each value.
   */
  String getValuesFormated(Object... values) {
    for (int i = 0; i < values.length; i++) {

      if (values[i] == null) {
        values[i] = "";
      } else {
        values[i] = values[i].toString().replace(",", ";");
      }
      // omit invalid characters (comma separator replaced above)
      values[i] = OfficerFileGenerator.replaceToValidCharacters(values[i].toString());
    }

    return join(",", values);
  }

  String getLineFormated(Object... values) {

    return join(",", values);
  }

  public int getlineDataCheckValue() {
    return lineDataCheckValue;
  }

  abstract List<LogEntry> getList();

  /**
   * Adds getDecimalValue for every character and keeps the low 8 bits. For "A1," the sum is 17 + 1
   * + 0 = 18.
   */
  int calculateLineDataCheckValue(String str) {
    int esum = 0;
    int ch;
    for (int i = 0; i < str.length(); i++) {
      ch = getDecimalValue(str.charAt(i));
      esum += ch;
    }

    return esum & 0xFF;
  }

  @Override
  public String toString() {
    return sb.toString();
  }

  /**
   * A "\r" token gets no delimiter before it, so a line ends "...,7F\r" rather than "...,7F,\r".
   */
  public static String join(CharSequence delimiter, Object[] tokens) {
    StringBuilder sb = new StringBuilder();
    boolean firstTime = true;
    for (Object token : tokens) {

      if (firstTime) {
        firstTime = false;
      } else if (!"\r".equals(token)) {
        sb.append(delimiter);
      }
      sb.append(token);
    }
    return sb.toString();
  }

  protected String toHex(int value) {
    return String.format("%02X", value);
  }

  static DecimalFormat engAccumFormaster;

  static {
    engAccumFormaster = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    engAccumFormaster.applyLocalizedPattern("#0.0");
  }


  static DecimalFormat locationFormaster = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

  static {
    locationFormaster.applyLocalizedPattern("##.##");
  }


  /**
   * A negative reading becomes 0 and any fraction is dropped, so 1234.9 gives "1234".
   */
  protected String odoToString(double odo) {
    if (odo < 0) {
      odo = 0;
    }
    return "" + (int) (odo);
  }

  protected void headAppender(String data) {
    sb.append(data + "\r");
  }

  /**
   * Writes the data, a comma, the check value as at least two uppercase hex digits, and then "\r".
   */
  protected void lineAppender(String data) {
    int dataToParity = calculateLineDataCheckValue(data);
    int dataCheckValue = officerFileGenerator.getLineDataCheckCalculation(dataToParity, 150);
    sb.append(getLineFormated(data, toHex(dataCheckValue), "\r"));
    lineDataCheckValue += dataCheckValue;
  }

  /**
   * A latitude of 360 means no position. The result is "E" when a position malfunction flag is
   * set, otherwise "M" when state and city are both present, otherwise "X". Longitude below
   * follows the same rule.
   */
  public static String getLatitudeForEntry(LogEntry entry) {
    if (entry.getLatitude() == 360) {

      if (entry.hasMalfunction() && Flags.isSet(entry.get_flags(), Flags.MALFUNCTION_POSITION)) {
        return "E";
      }

      if (!OfficerFileGenerator.isNullOrEmpty(entry.getState()) && !OfficerFileGenerator.isNullOrEmpty(entry.getCity())) {
        return "M";
      }

      return "X";
    }
    return getLatLongFormat(entry.getLatitude());

  }

  public static String getLongitudeForEntry(LogEntry entry) {
    if (entry.getLongitude() == 360) {

      if (entry.hasMalfunction() && Flags.isSet(entry.get_flags(), Flags.MALFUNCTION_POSITION)) {
        return "E";
      }

      if (!OfficerFileGenerator.isNullOrEmpty(entry.getState()) && !OfficerFileGenerator.isNullOrEmpty(entry.getCity())) {
        return "M";
      }

      return "X";
    }
    return getLatLongFormat(entry.getLongitude());

  }

  /**
   * Digits 1 to 9 give 1 to 9, and letters give their distance from '0', so 'A' gives 17 and 'a'
   * gives 49. '0' and every other character give 0.
   */
  public int getDecimalValue(char c) {
    int value = 0;

    if ((c >= '1') && (c <= '9') || (c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z'))
      value = (c - '0');
    else
      value = 0;

    return value;
  }

  /**
   * Converts seconds to hours, wraps at 99999.9 and prints at most one decimal, so 5400 seconds
   * gives "1.5".
   */
  public static String getEngHoures(double engHour) {
    DecimalFormat formaster = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    formaster.applyLocalizedPattern(".#");

    if (engHour <= 0) {
      return "0.0";
    } else {
      return formaster.format(engHour / 60 / 60 % 99999.9);
    }
  }


  /**
   * An empty ID gives "", and one longer than 60 characters keeps its first 59. Any other ID is
   * left-padded with zeros to at least four characters, so "12" becomes "0012".
   */
  protected String fixDriverId(String driverID) {
    if (OfficerFileGenerator.isNullOrEmpty(driverID)) {
      driverID = "";
    } else if (driverID.length() > 60) {
      driverID = driverID.substring(0, 59);
    } else {
      driverID = fixedLengthString(driverID, 4, '0');
    }

    return driverID;
  }

  public static String getLatLongFormat(double latLong) {
    if (latLong == 360) {
      return "X";
    }
    return locationFormaster.format(latLong);
  }




  public static String fixedLengthString(String string, int length, char fill) {
    if (string.length() < length) {
      return new String(new char[length - string.length()]).replace('\0', fill) + string;
    }
    return string;
  }

  public static String getString(String value) {
    return OfficerFileGenerator.isNullOrEmpty(value) ? "" : value;
  }

  /**
   * Uses the same conversion but wraps at 99.9 and uses the pattern "#0.0", so 7200 seconds gives
   * "2.0".
   */
  public static String getAccumEngHoures(double acumHour) {
    if (acumHour <= 0) {
      return "0.0";
    } else {
      return engAccumFormaster.format(acumHour / 60 / 60 % 99.9);
    }
  }
}

/*
 * Builds the "Additional Hours Records" section from ADDITIONAL_HOURS_NOT_RECORDED entries that
 * carry extra data. It parses each entry's data into a day, shift times and duty totals, then
 * writes one comma-separated line per entry through lineAppender. Truck and driver are written as
 * sequence numbers looked up in the generator's CMVIDMap and driversMap, so both maps must be
 * filled before this constructor runs. Entries whose data fails to parse, or whose truck is
 * missing from CMVIDMap, are left out.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class AdditionalHoursEventLog extends BaseSegment {


  public AdditionalHoursEventLog(OfficerFileGenerator officerFileGenerator) {
    super(officerFileGenerator);
    List<LogEntry> logEntries = getList();
    sb.append("Additional Hours Records:\r");
    // The title is written even when no entry matches, so an empty section shows only its heading.
    if (logEntries.size() == 0) {
      return;
    }

    for (LogEntry entry : getList()) {

      AdditionalHoursExtraData extra = AdditionalHoursExtraData.parse(entry.getExtraData());
      if (extra == null) {
        continue;
      }

      // Keeps only the low 16 bits of the sequence number, written as lowercase hex: 70000 &
      // 0xFFFF is 4464, which is written "1170".
      String record = Long.toHexString(entry.getSeqNumber() & 0xFFFF);
      int recordStatus = entry.getHosStatus();
      //unidentified record reviewed by this driver
      if (recordStatus == 1 && entry.getUnidentifiedReviewBy() != null && entry.getUnidentifiedReviewBy().length() > 0) {
        if (entry.getUnidentifiedReviewBy().contains(String.format("[%s]", driverId)))
          recordStatus = 4;
      }
      int recordOrigin = entry.getOrigin();
      int eventType = entry.getEntryType().getHOSEventType();
      int eventCode = entry.getEntryType().getHOSEventCode();
      String DayFormatted = extra.Day;
      String shiftStartTime = extra.StartShift;
      String shiftEndTime = extra.EndShift;
      double totalOffDutyTime = extra.TotalOffDuty;
      double totalOnDutyTime = extra.TotalOnDuty;
      CmvItem cmv;
      cmv = officerFileGenerator.CMVIDMap.get(entry.getTruckId());
      if (cmv == null) {
        continue;
      }
      int truckSequenseId = cmv.order;

      // Falls back to sequence 1 when the entry has no driver ID or its ID is not in driversMap.
      int  driverSequenseID = 1;
      if (entry.getDriverID() != null && entry.getDriverID().length() > 0 && officerFileGenerator.driversMap.containsKey(entry.getDriverID())) {
        OutputFileParameters.User driver = officerFileGenerator.driversMap.get(entry.getDriverID());
        driverSequenseID = driver.order;
      }
      lineAppender(getValuesFormated(record, recordStatus, recordOrigin, eventType, eventCode, DayFormatted, shiftStartTime, shiftEndTime, totalOffDutyTime, totalOnDutyTime, truckSequenseId, driverSequenseID));
    }
  }



  @Override
  List<LogEntry> getList() {
    // The filtered list is built on the first call and cached in the list field, so later calls,
    // including the loop in the constructor, reuse it.
    if (list == null) {
      list = new ArrayList<>();
      for (LogEntry entry : officerFileGenerator.driverLogs) {
        if (entry.getEntryType() == LogEntry.LogEntryType.ADDITIONAL_HOURS_NOT_RECORDED) {
          if (entry.getExtraData() != null && entry.getExtraData().length() > 0) {
            list.add(entry);
          }
        }
      }
    }
    return list;
  }


  public static class AdditionalHoursExtraData {
    public String Day;
    public String StartShift;
    public String EndShift;
    public double TotalOffDuty;
    public double TotalOnDuty;

    /**
     * Returns null whenever a step throws. For example, a TotalOnDuty value that is not a number
     * fails, and so does a known key with no colon after it, because par then has only one
     * element.
     */
    public static AdditionalHoursExtraData parse(String extraData) {
      try {
        AdditionalHoursExtraData obj = new AdditionalHoursExtraData();

        // Splits on commas and then on the first colon only, so a value keeps any later colons:
        // "08:00" is stored as "08:00". Unknown keys are ignored, and missing keys leave null
        // or 0.0.
        for (String s : extraData.replace("{", "").replace("}", "").replaceAll("\"", "").split(",")) {

          String[] par = s.split(":", 2);
          switch (par[0]) {
            case "Day":
              obj.Day = par[1];
              break;
            case "StartShift":
              obj.StartShift = par[1];
              break;
            case "EndShift":
              obj.EndShift = par[1];
              break;
            case "TotalOnDuty":
              obj.TotalOnDuty = Double.parseDouble(par[1]);
              break;
            case "TotalOffDuty":
              obj.TotalOffDuty = Double.parseDouble(par[1]);
              break;
          }
        }

        return obj;

      } catch (Exception e) {
      }

      return null;
    }
  }

}

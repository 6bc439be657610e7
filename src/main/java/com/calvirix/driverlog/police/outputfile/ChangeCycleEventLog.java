/*
 * Writes the "Change in Driver's Cycle Records" section from the DEFERRAL_ONE and DEFERRAL_TWO
 * entries in the generator's driverLogs. Each line holds the record number, status, origin, event
 * type and code, date and time, truck and driver sequence numbers, and a cycle label. Entries
 * whose truck is missing from CMVIDMap are skipped.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class ChangeCycleEventLog extends BaseSegment {

  public ChangeCycleEventLog(OfficerFileGenerator officerFileGenerator) {
    super(officerFileGenerator);
    List<LogEntry> logEntries = getList();
    sb.append("Change in Driver\u2019s Cycle Records:\r");
    if (logEntries.size() == 0) {
      return;
    }

    for (LogEntry entry : getList()) {

      officerFileGenerator.getLastEngineOnEntry(entry);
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
      String date = OfficerFileGenerator.getDateOfficerString(entry.getTime());
      String time = OfficerFileGenerator.getTimeOfficerString(entry.getTime());
      CmvItem cmv;
      cmv = officerFileGenerator.CMVIDMap.get(entry.getTruckId());
      if (cmv == null) {
        continue;
      }
      int truckSequenseId = cmv.order;
      int driverSequenseID = 1;
      if (entry.getDriverID() != null && entry.getDriverID().length() > 0 && officerFileGenerator.driversMap.containsKey(entry.getDriverID())) {
        OutputFileParameters.User driver = officerFileGenerator.driversMap.get(entry.getDriverID());
        driverSequenseID = driver.order;
      }
      // The label comes from the current cycle length, not from the entry, so every line carries
      // the same text. A 7-day cycle gives "Cycle 1 (7 days)", and any other length gives "Cycle 2
      // (14 days)".
      String cycle = officerFileGenerator.calculateTimers.getCycleLenDays() == 7 ? "Cycle 1 (7 days)" : "Cycle 2 (14 days)";


      lineAppender(getValuesFormated(record, recordStatus, recordOrigin, eventType, eventCode, date, time, truckSequenseId, driverSequenseID, cycle));
    }
  }

  @Override
  List<LogEntry> getList() {
    // Built once and cached in list. The constructor calls this method twice, and the second call
    // reuses the same list.
    if (list == null) {
      list = new ArrayList<>();
      for (LogEntry entry : officerFileGenerator.driverLogs) {
        if (entry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE || entry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO) {
          list.add(entry);
        }
      }
    }
    return list;
  }


}

/*
 * Writes the "ELD Event Annotations or Comments" section, one line per entry in the generator's
 * commentsAndAnnotations list. Each line holds the record number, driver ID, a combined
 * location-and-comment text, and the date and time.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.List;

class AnnotationCommentEventLog extends BaseSegment {

  public AnnotationCommentEventLog(OfficerFileGenerator officerFileGenerator) {
    super(officerFileGenerator);
    sb.append("ELD Event Annotations or Comments:\r");
    if (getList() == null) {
      return;
    }
    for (LogEntry entry : getList()) {

      String record = Long.toHexString(entry.getSeqNumber() & 0xFFFF);
      String driverID = fixDriverId(entry.getDriverID());
      String date = OfficerFileGenerator.getDateOfficerString(entry.getTime());
      String time = OfficerFileGenerator.getTimeOfficerString(entry.getTime());
      String location = "";
      // State and city go in only when the position is missing but both names are known, the case
      // getLatitudeForEntry marks "M".
      if (getLatitudeForEntry(entry).equalsIgnoreCase("M")) {
        location = entry.getState() + " " + entry.getCity();
      }


      if(!OfficerFileGenerator.isNullOrEmpty(entry.getDriverComment())){
        location +=   " " + entry.getDriverComment().trim();
      }
      // The combined text is cut to its first 60 characters and then trimmed.
      location =  location.substring(0, Math.min(location.length(), 60)).trim();

      // Under Canadian rules the date and time are written a second time, after the empty field.
      if (officerFileGenerator.calculateTimers.isRulesCanada())
        lineAppender(getValuesFormated(record, driverID, location, date, time, "", date, time));
      else
        lineAppender(getValuesFormated(record, driverID, location, date, time, ""));
    }


  }

  @Override
  List<LogEntry> getList() {
    return officerFileGenerator.commentsAndAnnotations;
  }
}

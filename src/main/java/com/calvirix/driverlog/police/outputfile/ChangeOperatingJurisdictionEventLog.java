/*
 * Builds the change-in-operating-jurisdiction section of the officer output file from the
 * generator's driver logs. getList picks entries of type DEFERRAL_ONE or DEFERRAL_TWO. The
 * constructor writes the section title, then one line for each picked entry whose truck ID maps to
 * a CmvItem. While doing so it appends entries to the generator's shared commentsAndAnnotations
 * list, so that list must be non-null when this constructor runs.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class ChangeOperatingJurisdictionEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        // The filtered list is cached in the inherited list field. Only the first call scans
        // driverLogs; later calls, including the second one in the constructor loop, return the
        // same list.
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE ||
                        logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO) {
                    list.add(logEntry);
                }
            }
        }
        return list;
    }

    public ChangeOperatingJurisdictionEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        List<LogEntry> logEntryList = getList();
        int hosStatus, jurisdictionalOrigin, hosEventType, hosEventCode, trkNo, driverNo;
        String sequenceId, eventDate, eventTime, latitude, longitude, eventTypeTxt;
        // The title is written even when no entry qualifies, which leaves a heading with no lines
        // under it.
        sb.append("Change in Operating Jurisdiction Records:\r");

        if (logEntryList.size() == 0) {
            return;
        }
        LogEntry lastEngOn;
        double totalEngineHours = 0, odometer = 0;
        for (LogEntry logEntry : getList()) {
            lastEngOn = fileGenerator.getLastEngineOnEntry(logEntry);
            if (lastEngOn != null) {
                odometer = lastEngOn.getOdometer();
                totalEngineHours = lastEngOn.getEngHoures();
            }
            // Only the low 16 bits go into the hex ID, e.g. sequence number 70000 (0x11170) gives
            // "1170".
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            hosStatus = logEntry.getHosStatus();
            // Status 1 becomes 4 when the entry's unidentified-review text contains this segment's
            // driverId in brackets, e.g. "[D42]".
            if (hosStatus == 1) {
                if (logEntry.getUnidentifiedReviewBy() != null && logEntry.getUnidentifiedReviewBy().length() > 0) {
                    if (logEntry.getUnidentifiedReviewBy().contains("[" + driverId + "]")) {
                        hosStatus = 4;
                    }
                }

            }
            jurisdictionalOrigin = logEntry.getOrigin();
            hosEventType = logEntry.getEntryType().getHOSEventType();
            hosEventCode = logEntry.getEntryType().getHOSEventCode();

            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());
            latitude = getLatitudeForEntry(logEntry);
            longitude = getLongitudeForEntry(logEntry);
            // An entry is added once when its latitude string is "M", or otherwise when its driver
            // comment is non-empty.
            if (latitude.equalsIgnoreCase("M")) {
                fileGenerator.commentsAndAnnotations.add(logEntry);
            } else {
                if (!OfficerFileGenerator.isNullOrEmpty(logEntry.getDriverComment())) {
                    fileGenerator.commentsAndAnnotations.add(logEntry);
                }
            }
            CmvItem cmvItem = fileGenerator.CMVIDMap.get(logEntry.getTruckId());
            // An entry whose truck ID is not in CMVIDMap gets no line, but the annotation step
            // above has already run for it.
            if (cmvItem == null) {
                continue;
            }
            trkNo = cmvItem.order;
            // The driver number defaults to 1. It takes the driversMap order only when the entry's
            // driver ID is non-empty and present in the map.
            driverNo = 1;
            if (logEntry.getDriverID() != null && logEntry.getDriverID().length() > 0) {
                if (fileGenerator.driversMap.containsKey(logEntry.getDriverID())) {
                    driverNo = fileGenerator.driversMap.get(logEntry.getDriverID()).order;
                }
            }
            eventTypeTxt = logEntry.getEntryType().toString();
            lineAppender(getValuesFormated(sequenceId, hosStatus, jurisdictionalOrigin, hosEventType, hosEventCode,
                    eventDate, eventTime, trkNo, driverNo, eventTypeTxt));
        }
    }

}

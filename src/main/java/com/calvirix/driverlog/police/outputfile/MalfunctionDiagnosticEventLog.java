/*
 * Builds the malfunction and data diagnostic section from the driverLogs entries of the
 * diagnostic-and-malfunction HOS event type, cached by getList. Each kept entry becomes a line
 * with its hex sequence ID, event code, malfunction/diagnostic code character, date, time,
 * odometer, engine hours and truck order number.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class MalfunctionDiagnosticEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_DIAGNOSTIC_AND_MALFUNCTION) {
                    list.add(logEntry);
                }
            }
        }
        return list;
    }

    public MalfunctionDiagnosticEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        int eventCode, trkNum;
        String sequenceId, eventDate, eventTime, eventOdometer, eventEnghours;
        char malfunctionCode;
        sb.append("Malfunctions and Data Diagnostic Events:\r");

        for (LogEntry logEntry : getList()) {
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            eventCode = logEntry.getEntryType().getHOSEventCode();
            malfunctionCode = logEntry.getMalfunctionDiagnosticCode();
            // Entries whose code is the character '0' are left out. So are entries whose truck ID
            // has no CmvItem in the check below. Neither skip changes the cached list returned by
            // getList.
            if (malfunctionCode == '0') continue;
            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());
            eventOdometer = odoToString(logEntry.getOdometer());
            eventEnghours = getEngHoures(logEntry.getEngHoures());
            CmvItem cmvItem = fileGenerator.CMVIDMap.get(logEntry.getTruckId());
            if (cmvItem == null) {
                continue;
            }
            // The line carries the truck's order from CMVIDMap, not its truck ID.
            trkNum = cmvItem.order;

            lineAppender(getValuesFormated(sequenceId, eventCode, malfunctionCode, eventDate, eventTime, eventOdometer, eventEnghours, trkNum));
        }
    }

}

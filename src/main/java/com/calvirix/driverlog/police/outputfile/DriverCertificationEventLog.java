/*
 * Builds the driver certification and recertification section. getList caches the driverLogs
 * entries whose HOS event type is the certification type. For each entry, the constructor writes
 * one line with its hex sequence ID, event code, date and time, the date of its original time, and
 * the truck's order number.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class DriverCertificationEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_CERTIFICATION) {
                    list.add(logEntry);
                }
            }
        }
        return list;
    }

    public DriverCertificationEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        int eventCode, trkNo;
        String sequenceId, eventDate, eventTime, eventOriginalDate;
        sb.append("Driver's Certification/Recertification Actions:\r");

        // Entries whose truck ID has no CmvItem in CMVIDMap are skipped, so the section can have
        // fewer lines than getList returns.
        for (LogEntry logEntry : getList()) {
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            eventCode = logEntry.getEntryType().getHOSEventCode();
            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());
            eventOriginalDate = OfficerFileGenerator.getDateOfficerString(logEntry.getOrigTime());
            CmvItem cmvItem = fileGenerator.CMVIDMap.get(logEntry.getTruckId());
            if (cmvItem == null) {
                continue;
            }
            trkNo = cmvItem.order;
            lineAppender(getValuesFormated(sequenceId, eventCode, eventDate, eventTime, eventOriginalDate, trkNo));
        }
    }

}

/*
 * Builds the login/logout report from the driverLogs entries whose HOS event type is login/logout,
 * cached by getList. Unlike the certification, jurisdiction, malfunction and ELD segments, it does
 * no truck lookup, so every listed entry produces a line. Each line holds the hex sequence ID,
 * event code, the driver ID passed through fixDriverId, date, time, odometer and engine hours.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class LoginLogoutEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_LOGIN_LOGOUT) {
                    list.add(logEntry);
                }
            }
        }
        return list;
    }

    public LoginLogoutEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        int eventCode;
        String sequenceId, eventDate, eventTime, eventOdometer, eventEnghours, driverName;
        sb.append("ELD Login/Logout Report:\r");

        for (LogEntry logEntry : getList()) {
            // Only the low 16 bits of the sequence number are shown, e.g. 65537 gives "1".
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            eventCode = logEntry.getEntryType().getHOSEventCode();
            driverName = fixDriverId(logEntry.getDriverID());
            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());
            eventOdometer = odoToString(logEntry.getOdometer());
            eventEnghours = getEngHoures(logEntry.getEngHoures());

            lineAppender(getValuesFormated(sequenceId, eventCode, driverName, eventDate, eventTime, eventOdometer, eventEnghours));
        }
    }

}

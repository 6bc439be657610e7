/*
 * Builds the off-duty time deferral section of the officer output file. The constructor writes the
 * section title, then turns each DEFERRAL_ONE or DEFERRAL_TWO entry of the generator's filtered
 * driver log into one line. Each line holds the event ID, record type and status, event type and
 * code, date, time, vehicle and user order numbers, the deferral day title and a deferral value.
 * The entry list is built lazily and cached in the inherited list field, so the constructor's two
 * getList calls share a single scan.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class OffDutyDeferralEventLog extends BaseSegment {
    @Override
    List<LogEntry> getList() {
        // Only the first call scans driverLogs; later calls return the same cached list, which
        // keeps the deferral entries in log order.
        if(list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : this.officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE || logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO) {
                    this.list.add(logEntry);
                }
            }
        }
        return list;
    }
    public OffDutyDeferralEventLog(OfficerFileGenerator officerFileGenerator) {
        super(officerFileGenerator);

        List<LogEntry> list = getList();
        sb.append("Off-Duty Time Deferral Records:\r");
        // With no deferral entries the section holds only its title line.
        if (list.size() == 0) {
            return;
        }
        for (LogEntry logEntry : getList()) {
            officerFileGenerator.getLastEngineOnEntry(logEntry);
            // Only the low 16 bits of the sequence number are kept, and toHexString gives
            // lowercase digits without padding, so 0x1002A becomes "2a".
            String eventId = Long.toHexString(logEntry.getSeqNumber() & 0xffffL);                      // converto event ID in hexadecimal value
            int recordType = logEntry.getHosStatus();
            // A record type of 1 becomes 4 when the review list contains this segment's driverId
            // in square brackets, e.g. "[D7]" inside "[D3][D7]".
            if (recordType == 1 && logEntry.getUnidentifiedReviewBy() != null && logEntry.getUnidentifiedReviewBy().length() > 0) {
                if (logEntry.getUnidentifiedReviewBy().contains(String.format("[%s]", this.driverId))) { // the driver id is on list ...
                    recordType = 4;
                }
            }

            int recordStatus = logEntry.getOrigin();
            int etype =  logEntry.getEntryType().getHOSEventType();                                         // event type
            int ecode = logEntry.getEntryType().getHOSEventCode();
            String date = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());    //Datum
            String time = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());    //Zeit
            CmvItem cmv = officerFileGenerator.CMVIDMap.get(logEntry.getTruckId());
            // Entries whose truck ID has no vehicle in CMVIDMap are left out of the section.
            if(cmv == null){
                continue;
            }
            int km = cmv.order;
            int uID = 1;
            // The user order number stays 1 when the entry has no driver ID or that ID is not in
            // driversMap.
            if(logEntry.getDriverID() != null && logEntry.getDriverID().length() > 0 && officerFileGenerator.driversMap.containsKey(logEntry.getDriverID())){
                uID = officerFileGenerator.driversMap.get(logEntry.getDriverID()).order;
            }
            String dayTitle = logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE ? "Day 1" : "Day 2";
            String dt_currentCycleTim_v = "";
            // This value comes from the calculator's current state, not from the entry, so every
            // line gets the same one. It is empty without an active deferral, "2" on deferral day
            // 1, and otherwise yesterday's on-duty seconds as hours, e.g. 5400 s gives "1.5".
            if(officerFileGenerator.calculateTimers.isDeferral()) {
                if (officerFileGenerator.calculateTimers.getDeferralDay() == 1) {
                    dt_currentCycleTim_v = "2";
                } else {
                    // day 2
                    dt_currentCycleTim_v = String.format("%s", officerFileGenerator.calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() / 3600.0);
                }
            }
            lineAppender(getValuesFormated(eventId, recordType, recordStatus, etype, ecode, date, time, km, uID, dayTitle, dt_currentCycleTim_v));
        }
    }
}

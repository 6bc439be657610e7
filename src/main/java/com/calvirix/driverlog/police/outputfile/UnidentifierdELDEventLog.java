/*
 * Builds the unidentified driver profile records section of the officer file. After the title,
 * each unidentified entry becomes one line. A line holds distance and engine hours accumulated
 * since the latest earlier engine power-up or login, the location and the vehicle order number. It
 * also carries a malfunction flag and a line check value computed over part of the fields. Entries
 * are listed only when the timer calculation reports unidentified records.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class UnidentifierdELDEventLog extends BaseSegment {
    @Override
    List<LogEntry> getList() {
        // Built once and cached; the list stays empty when the timers report no unidentified
        // records, even if the generator's list has entries.
        if(list == null) {
            list = new ArrayList<LogEntry>();
            if(this.officerFileGenerator.calculateTimers.isHasUnidentifiedRecords()) {
                for (LogEntry logEntry : this.officerFileGenerator.getUnidentifiedDriverLogs()) {
                    this.list.add(logEntry);
                }
            }
        }
        return list;
    }

    public UnidentifierdELDEventLog(OfficerFileGenerator officerFileGenerator) {
        super(officerFileGenerator);

        List<LogEntry> list = getList();
        sb.append("Unidentified Driver Profile Records:\r");
        if (list.size() == 0) {
            return;
        }
        double accumOdo = 0.0;
        for (LogEntry logEntry : getList()) {
            // Without an earlier power-up or login both baselines stay 0, so the accumulated
            // values equal the raw odometer and engine hours.
            LogEntry lastEngineOn = officerFileGenerator.getLastEngineOnEntry(logEntry);
            double lastEngineOnOdo = 0.0;
            double lastEngineOnEngHoures = 0.0;
            if(lastEngineOn != null){
                lastEngineOnOdo = lastEngineOn.getOdometer();
                lastEngineOnEngHoures = lastEngineOn.getEngHoures();
            }
            String entryId = Long.toHexString(logEntry.getSeqNumber() & 0xffffL);                      // converto event ID in hexadecimal value
            int ed_rectype = logEntry.getHosStatus();
            if (ed_rectype == 1 && logEntry.getUnidentifiedReviewBy() != null && logEntry.getUnidentifiedReviewBy().length() > 0) {
                if (logEntry.getUnidentifiedReviewBy().contains(String.format("[%s]", this.driverId))) { // the driver id is on list ...
                    ed_rectype = 4;
                }
            }

            int ed_recstatus = logEntry.getOrigin();
            int ed_etype =  logEntry.getEntryType().getHOSEventType();                                         // event type
            int ed_ecode = logEntry.getEntryType().getHOSEventCode();
            String dateStr = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());    //Datum
            String timeStr = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());    //Zeit
            // stays zero when the odometer did not increase
            accumOdo = 0.0;
            if(logEntry.getOdometer() > lastEngineOnOdo){
                accumOdo = (logEntry.getOdometer() - lastEngineOnOdo) % 9999.9;
            }
            double accumEngHoures;
            // A negative engine hours reading gives a fixed 0.1 instead of a difference.
            if(logEntry.getEngHoures() >= 0){
                accumEngHoures = ((double)logEntry.getEngHoures() - lastEngineOnEngHoures);
            } else {
                accumEngHoures = 0.1;
            }
            String accum_odo_s = odoToString(accumOdo);
            String accum_eng_hours_s = getAccumEngHoures(accumEngHoures);
            String latitudeFormated = BaseSegment.getLatitudeForEntry(logEntry);
            String longitudeFormated = getLongitudeForEntry(logEntry);
            String distanceFromLastGpsPos = "" + logEntry.getDistanceSinceLastGPS();

            CmvItem cmv = officerFileGenerator.CMVIDMap.get(logEntry.getTruckId());
            // Entries whose truck has no registered vehicle are skipped after their values are
            // computed, so they produce no line.
            if(cmv == null){
                continue;
            }
            int km = cmv.order;
            int malfunIndicatorValue = 0;
            // The flag is the same on every line: 1 when hasMalfunctionIndicators returns "Yes" in
            // any case, else 0.
            malfunIndicatorValue = officerFileGenerator.calculateTimers.hasMalfunctionIndicators().equalsIgnoreCase("Yes") ? 1 : 0;
            // The check value covers only event type and code, date, time, accumulated values,
            // location, truck ID and driver ID, not the record ID, status, distance, vehicle order
            // or flag. It then goes through the line calculation with offset 0xC3 and is written
            // as four hex digits.
            String dataValue = getValuesFormated(ed_etype, ed_ecode, dateStr, timeStr, accum_odo_s, accum_eng_hours_s, latitudeFormated, longitudeFormated, logEntry.getTruckId(), logEntry.getDriverID());
            int eD = calculateLineDataCheckValue(dataValue);
            int eE = officerFileGenerator.getLineDataCheckCalculation(eD, 0xc3);
            lineAppender(getValuesFormated(entryId, ed_rectype, ed_recstatus, ed_etype, ed_ecode, dateStr, timeStr, accum_odo_s, accum_eng_hours_s,  latitudeFormated, longitudeFormated, distanceFromLastGpsPos, km, malfunIndicatorValue, toHex(eE)));
        }
    }
}

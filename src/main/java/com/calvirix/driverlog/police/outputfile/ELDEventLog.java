/*
 * Builds the main ELD event list for the driver set in driverId. getList caches that driver's
 * entries (matched ignoring case) whose HOS event type is driver state, intermediate or drive
 * indication. The constructor turns each entry into a line. The line carries distance and engine
 * hours measured from the last engine-on entry, location, truck and driver order numbers,
 * malfunction and diagnostic flags, and a data check value. It also replaces the generator's
 * shared commentsAndAnnotations list before filling it, so entries other segments added earlier
 * are discarded.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class ELDEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getDriverID().equalsIgnoreCase(driverId)) {
                    if ((logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_DRIVER_STATE) ||
                            (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_INTERMEDIATE) ||
                            (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_DRIVE_INDICATION)) {
                        list.add(logEntry);
                    }
                }
            }
        }
        return list;
    }

    public ELDEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        List<LogEntry> logEntryList = getList();
        int hosStatus, jurisdictionalOrigin, hosEventType, hosEventCode, trkNo, driverNo;
        String sequenceId, eventDate, eventTime, distanceSinceLastValidLocation, latitude, longitude;
        sb.append("ELD Event List:\r");

        // With no matching entries only the title is written, and commentsAndAnnotations is left
        // as it was.
        if (logEntryList.size() == 0) {
            return;
        }
        // Starts as the configured truck number and is overwritten by each entry's non-empty truck
        // ID. An entry without a truck ID is therefore looked up under the most recent earlier
        // truck ID, or under the configured one.
        String shippingDocument = OfficerFileGenerator.getOutputFileParameters().truckNumber;
        LogEntry lastEngOn;
        double totalEngineHours = 0, odometer = 0, engineHour, enghour;
        fileGenerator.commentsAndAnnotations = new ArrayList<>();
        enghour = 0;
        // zero when an entry's odometer does not exceed the engine-on odometer
        double odometerDiff = 0;
        for (LogEntry logEntry : logEntryList) {
            lastEngOn = fileGenerator.getLastEngineOnEntry(logEntry);
            // With no earlier engine-on entry, both baselines are 0, so the full odometer and
            // engine-hour readings are used.
            if (lastEngOn != null) {
                odometer = lastEngOn.getOdometer();
                totalEngineHours = lastEngOn.getEngHoures();
            } else {
                odometer = 0;
                totalEngineHours = 0;
            }
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            hosStatus = logEntry.getHosStatus();
            jurisdictionalOrigin = logEntry.getOrigin();
            hosEventType = logEntry.getEntryType().getHOSEventType();
            hosEventCode = logEntry.getEntryType().getHOSEventCode();

            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());

            // Distance is the odometer gain since engine-on, wrapped at 9999.9. For example,
            // 10050.0 - 40.0 = 10010.0 gives 10.1. A gain that is not positive gives 0.
            if (logEntry.getOdometer() > odometer) {
                odometerDiff = (logEntry.getOdometer() - odometer) % 9999.9;
            } else {
                odometerDiff = 0;
            }

            // A non-negative reading gives the hours since engine-on, e.g. 1250.5 - 1248.0 = 2.5.
            // A negative reading is reported as 0.1.
            if (logEntry.getEngHoures() >= 0) {
                enghour = logEntry.getEngHoures() - totalEngineHours;
            } else {
                enghour = 0.1;
            }
            distanceSinceLastValidLocation = odoToString(odometerDiff);
            engineHour = enghour;
            latitude = getLatitudeForEntry(logEntry);
            longitude = getLongitudeForEntry(logEntry);

            if (latitude.equalsIgnoreCase("M")) {
                fileGenerator.commentsAndAnnotations.add(logEntry);
            } else {
                if (!OfficerFileGenerator.isNullOrEmpty(logEntry.getDriverComment())) {
                    fileGenerator.commentsAndAnnotations.add(logEntry);
                }
            }

            // The distance since the last GPS fix is turned into text by plain string
            // concatenation, with no formatting.
            String Distance = "" + logEntry.getDistanceSinceLastGPS();


            String trkNumber = logEntry.getTruckId();
            if (!OfficerFileGenerator.isNullOrEmpty(trkNumber)) shippingDocument = trkNumber;
            CmvItem cmvItem = fileGenerator.CMVIDMap.get(shippingDocument);
            if (cmvItem == null) continue;
            trkNo = cmvItem.order;
            driverNo = 1;
            if (logEntry.getDriverID() != null && logEntry.getDriverID().length() > 0) {
                if (fileGenerator.driversMap.containsKey(logEntry.getDriverID())) {
                    driverNo = fileGenerator.driversMap.get(logEntry.getDriverID()).order;
                }
            }
            int iMalfuntionInd = 0, iFault = 0;

            // Each flag is 1 when calculateTimers answers "Yes" in any letter case, and 0
            // otherwise.
            if (fileGenerator.calculateTimers.hasMalfunctionIndicators().equalsIgnoreCase("Yes")) iMalfuntionInd = 1;
            if (fileGenerator.calculateTimers.hasDataDiagnosticIndicators().equalsIgnoreCase("Yes")) iFault = 1;

            // The data check covers only event type, code, date, time, distance, engine hours,
            // latitude, longitude, truck ID and driver ID. That value is passed with 0xc3 to
            // getLineDataCheckCalculation, and the result is written in hex as the last field.
            int eventDataCheck = calculateLineDataCheckValue(getValuesFormated(hosEventType, hosEventCode, eventDate, eventTime, distanceSinceLastValidLocation, getAccumEngHoures(engineHour),
                    latitude, longitude, logEntry.getTruckId(), logEntry.getDriverID()));
            int dataCheckValue = fileGenerator.getLineDataCheckCalculation(eventDataCheck, 0xc3);
            lineAppender(getValuesFormated(sequenceId, hosStatus, jurisdictionalOrigin, hosEventType, hosEventCode,
                    eventDate, eventTime, distanceSinceLastValidLocation, getAccumEngHoures(engineHour), latitude, longitude, Distance, trkNo, driverNo, iMalfuntionInd,
                    iFault, toHex(dataCheckValue)));
        }
    }

}

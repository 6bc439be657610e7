/*
 * Builds the engine power-up and shut-down section from the driverLogs entries whose HOS event
 * type is engine on/off, cached by getList. Each entry becomes one line with its hex sequence ID,
 * event code, date, time, odometer, engine hours, location, truck ID, VIN and trailers. Outside
 * Canadian rules the line also ends with the shipping document.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.ArrayList;
import java.util.List;

class EnginePowerEventLog extends BaseSegment {

    @Override
    List<LogEntry> getList() {
        if (list == null) {
            list = new ArrayList<LogEntry>();
            for (LogEntry logEntry : officerFileGenerator.driverLogs) {
                if (logEntry.getEntryType().getHOSEventType() == LogEntry.LogEntryType.HOS_EVENT_TYPE_ENGINE_ON_OFF) {
                    list.add(logEntry);
                }
            }
        }
        return list;
    }

    public EnginePowerEventLog(OfficerFileGenerator fileGenerator) {
        super(fileGenerator);
        int eventCode;
        String sequenceId, eventDate, eventTime, eventOdometer, eventEnghours, latitude, longitude, truckNumber, vinNum, trailer1, trailer2, shippingDocument;
        sb.append("CMV Engine Power-Up and Shut Down Activity:\r");

        for (LogEntry logEntry : getList()) {
            sequenceId = Long.toHexString(logEntry.getSeqNumber() & 0xffff);
            eventCode = logEntry.getEntryType().getHOSEventCode();
            eventDate = OfficerFileGenerator.getDateOfficerString(logEntry.getTime());
            eventTime = OfficerFileGenerator.getTimeOfficerString(logEntry.getTime());
            eventOdometer = odoToString(logEntry.getOdometer());
            eventEnghours = getEngHoures(logEntry.getEngHoures());
            latitude = getLatitudeForEntry(logEntry);
            longitude = getLongitudeForEntry(logEntry);
            truckNumber = logEntry.getTruckId();

            vinNum = logEntry.get_vin();

            // An empty VIN is replaced by the configured VIN for that truck, prefixed with "-". If
            // the truck has no configured VIN, a fixed dash-and-zeros string is used instead.
            if (OfficerFileGenerator.isNullOrEmpty(vinNum)) {
                if (OfficerFileGenerator.getOutputFileParameters().truckVins.containsKey(logEntry.getTruckId())) {
                    vinNum = "-" + OfficerFileGenerator.getOutputFileParameters().truckVins.get(logEntry.getTruckId());
                } else {
                    vinNum = "-00000000000000000";
                }
            }
            // Each trailer ID is cut to 10 characters and the two are joined by one space. For
            // example, "ABCDEFGHIJKL" and "T2" become "ABCDEFGHIJ T2". A lone second trailer
            // appears without the space.
            trailer1 = "";
            if (logEntry.getTrailer1() != null) {
                trailer1 = logEntry.getTrailer1().substring(0, Math.min(logEntry.getTrailer1().length(), 10));
            }

            trailer2 = "";
            if (logEntry.getTrailer2() != null) {
                trailer2 = logEntry.getTrailer2().substring(0, Math.min(logEntry.getTrailer2().length(), 10));
            }
            if (trailer2.length() > 0) {
                if (trailer1.length() > 0) {
                    trailer1 += " ";
                }
                trailer1 += trailer2;
            }
            shippingDocument = logEntry.getShippingDocument();
            if (shippingDocument == null) {
                shippingDocument = "";
            }

            // Under Canadian rules the line ends at the trailers and has no shipping document.
            // Otherwise the document, with null treated as empty, is cut to 40 characters and
            // appended.
            if (fileGenerator.calculateTimers.isRulesCanada()) {
                lineAppender(getValuesFormated(sequenceId, eventCode, eventDate, eventTime, eventOdometer, eventEnghours, latitude, longitude, truckNumber, vinNum, trailer1));
            } else {
                shippingDocument = shippingDocument.substring(0, Math.min(shippingDocument.length(), 40));
                lineAppender(getValuesFormated(sequenceId, eventCode, eventDate, eventTime, eventOdometer, eventEnghours, latitude, longitude, truckNumber, vinNum, trailer1, shippingDocument));
            }
        }
    }

}

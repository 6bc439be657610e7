/*
 * Wraps one LogEntry as a node in a doubly linked chain (prev/next) owned by a DetailLogList. The
 * node places the entry on a daily status graph and fills template placeholders for tabular log
 * screens. parseDriverLog builds a node, stamps its start time in the preferred time zone and maps
 * the entry type to a graph row. Start and end offsets are measured in seconds from
 * root.startOfTheDay, and a node's end is its successor's start, so prev/next must be linked
 * before lengths are read. loadData selects one of several fillers by raw table id and rebuilds
 * the shared data map on each call; the duty-state filler also reads the CalculateTimers passed
 * in.
 */
package com.calvirix.driverlog.log;

import com.calvirix.driverlog.AdditionalHoursExtraData;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.VehicleInfo;
import com.calvirix.driverlog.police.outputfile.BaseSegment;
import com.calvirix.driverlog.police.outputfile.OfficerFileGenerator;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;
import com.calvirix.driverlog.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DetailLogItem {
    /**
     * Owning list; supplies startOfTheDay and endOfTheDay (epoch millis) that all second offsets
     * are measured against.
     */
    DetailLogList root;
    public LogEntry logEntry;
    /**
     * Neighbours in the chain; parseDriverLog never sets them, so the caller must link nodes
     * before getEndSeconds, length or the driver-state walks give meaningful results.
     */
    public DetailLogItem prev;
    public DetailLogItem next;
    /**
     * Entry time held in the preferred time zone; read by the time and date strings and by
     * getStartSeconds.
     */
    Calendar start;
    /**
     * When true, every table filler puts the date in {{Time}} and leaves its other placeholders
     * empty, producing a separator row instead of an event row.
     */
    boolean forHeadLine;
    /**
     * How many days back the displayed day is; 0 means the current day, which changes how the last
     * node's end is computed.
     */
    int daysBefor = 0;
    boolean graphOnly;
    public HashMap<String, String> data;
    public GraphItemType graphType;

    /**
     * Walks backward over non-driver-state entries and returns the nearest driver-state node, or
     * null when the chain start is reached first.
     */
    public DetailLogItem getPrevDriverState(){
        DetailLogItem p = prev;
        while(p!=null){
            if(p.logEntry.isDriverState()){
                return p;
            }
            p = p.prev;
        }

        return null;
    }



    /**
     * Same walk as getPrevDriverState but forward along next, returning null past the last node.
     */
    public DetailLogItem getNextDriverState(){
        DetailLogItem p = next;
        while(p!=null){
            if(p.logEntry.isDriverState()){
                return p;
            }
            p = p.next;
        }

        return null;
    }

    /**
     * Rebuilds a node from the same entry and settings; the copy has no prev/next links and no
     * loaded data until the caller sets them.
     */
    public DetailLogItem newCopy(){
        return parseDriverLog(root, logEntry, false, daysBefor, graphOnly);
    }

    /**
     * Same as newCopy but flagged as a headline, so its loadData output carries only the date.
     */
    public DetailLogItem newHeadLine(){
        return parseDriverLog(root, logEntry,true, daysBefor, graphOnly);
    }

    /**
     * Duration in whole seconds on the displayed day, e.g. start 3600 and end 5400 give 1800; the
     * end depends on next, so an unlinked node runs to end of day or now.
     */
    public long length(){
        return (long)(getEndSeconds() - getStartSeconds());
    }

    public String getLengthString(){
        return StringFormater.getLengthString((int)length());
    }

    /**
     * Factory used by newCopy and newHeadLine; the start Calendar is created from entry.getTime()
     * in the preference time zone before the type mapping.
     */
    public static DetailLogItem parseDriverLog(final DetailLogList root, final LogEntry entry, boolean forHeadLine, int daysBefor, boolean graphOnly) {
        DetailLogItem item = new DetailLogItem();
        item.root = root;
        item.daysBefor = daysBefor;
        item.logEntry = entry;
        item.forHeadLine = forHeadLine;
        item.graphOnly = graphOnly;

        Calendar t = Calendar.getInstance(PreferenceUtil.getTimeZone());

        t.setTimeInMillis(entry.getTime());
        item.setStart(t.getTime());

        // Only duty-status entry types get a graph row; e.g. STATE_SLEEP_BERTH maps to
        // SLEEPER_BERTH (row 2), while every other type, such as engine or diagnostic events,
        // falls to NULL.
        if(entry.getEntryType()== LogEntry.LogEntryType.STATE_ON_DUTY){
            item.graphType = GraphItemType.ON_DUTY;
        } else if(entry.getEntryType()== LogEntry.LogEntryType.STATE_DRIVING){
            item.graphType = GraphItemType.DRIVING;
        }else if(entry.getEntryType()== LogEntry.LogEntryType.STATE_ADVERSE_DRIVING){
            item.graphType = GraphItemType.ADVERSE_DRIVING;
        }else if(entry.getEntryType()== LogEntry.LogEntryType.STATE_OFF_DUTY) {
            item.graphType = GraphItemType.OFF_DUTY;
        }else if(entry.getEntryType()== LogEntry.LogEntryType.STATE_SLEEP_BERTH) {
            item.graphType = GraphItemType.SLEEPER_BERTH;
        } else if(entry.getEntryType()== LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE) {
            item.graphType = GraphItemType.PERSONAL_USE;
        } else if(entry.getEntryType()== LogEntry.LogEntryType.AG_EXEMPTION_USE){
            item.graphType = GraphItemType.AG_EXEMPT_USE;
        }else if(entry.getEntryType()== LogEntry.LogEntryType.YARD_MOVES){
            item.graphType = GraphItemType.YARD_MOVE;
        } else{
            item.graphType = GraphItemType.NULL;
        }

        return item;
    }


    /**
     * the possible types of each (status) item in the graph
     */
    public enum GraphItemType{
        /**
         * The number is the graph row; several types share a row: off duty, ag exempt and personal
         * use all use 1, both driving kinds use 3, and on duty and yard move use 4.
         */
        NULL(-1),
        OFF_DUTY(1),
        AG_EXEMPT_USE(1),
        SLEEPER_BERTH(2),
        DRIVING(3),
        ADVERSE_DRIVING(3),
        ON_DUTY(4),
        PERSONAL_USE(1),
        YARD_MOVE(4);

        String name;
        int index;

        GraphItemType(int idx) {
            index = idx;
            this.name = name;
        }

        /**
         * NULL's -1 is reported as row 5, so callers always receive a non-negative row.
         */
        public int getIndex(){
            if (index == -1)
                return 5;

            return index;
        }

    }

    /**
     * Kept from the last loadData call; loadCanadaDutySatesData depends on it being set there
     * first.
     */
    CalculateTimers calculateTimers;
    /**
     * Replaces data with a fresh map on every call, so earlier values never leak between tables;
     * an id with no matching case returns an empty map.
     */
    public HashMap<String, String> loadData(int tableDataId, CalculateTimers calculateTimers) {
        data = new HashMap<>();
        this.calculateTimers = calculateTimers;

        switch (tableDataId){
            case R.raw.canada_additional_hours:
                loadCanadaAdditionalHoursData();
                break;
            case R.raw.canada_comment:
                loadCanadaCommentsData();
                break;
            case R.raw.canada_engine_on_off:
                loadCanadaEngineOnOffData();
                break;
            case R.raw.canada_login_logout_cert_diag_mal:
                loadCanadaLoginLogoutCertDiagMalData();
            case R.raw.canada_cycle_juris_deferral:
                loadCanadaCycleJurisdictionDeferralData();
                break;
            case R.raw.canada_duty_states:
                loadCanadaDutySatesData();
                break;
            case R.raw.logentry:
                loadUSLogData();
                break;
        }

        return data;
    }

    private void loadCanadaAdditionalHoursData() {
        // All placeholders here come from the JSON extra data parsed into
        // AdditionalHoursExtraData, not from the entry's own timestamp; this filler has no
        // headline branch.
        AdditionalHoursExtraData extraData = JsonUtils.fromJson(logEntry.getExtraData(), AdditionalHoursExtraData.class);
        data.put("{{Date}}", extraData.Day);
        data.put("{{StartTime}}", extraData.StartShift);
        data.put("{{EndTime}}", extraData.EndShift);
        data.put("{{TotalOnDuty}}", "" + extraData.TotalOnDuty);
        data.put("{{TotalOffDuty}}", "" + extraData.TotalOffDuty);

        data.put("{{CMV}}", logEntry.getTruckId());

        data.put("{{Status}}", "" + logEntry.getHosStatus());
        data.put("{{Origin}}", "" + logEntry.getOrigin());
        // Keeps only the low 16 bits and prints them as unpadded lowercase hex, e.g. 65626
        // (0x1005A) becomes "5a"; every filler formats {{Seq}} this way.
        data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));
    }

    private void loadCanadaCommentsData() {
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{Username}}", "");
            data.put("{{Seq}}", "");
            data.put("{{Comment}}", "");
            data.put("{{EditDate}}", "");
            data.put("{{EditTime}}", "");
        }else{
            data.put("{{Time}}", getTimeString());
            data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));

            // Get auto comment
            String comment = "";
            // An automatic state-and-city prefix is built only when BaseSegment returns "M" as the
            // latitude for this entry.
            if(BaseSegment.getLatitudeForEntry(logEntry).equalsIgnoreCase("M"))
            {
                comment = logEntry.getState()+" "+logEntry.getCity();
            }

            // Get exists comment
            if(!OfficerFileGenerator.isNullOrEmpty(logEntry.getDriverComment()))
            {
                // With no automatic prefix the result begins with a space; the trim after
                // truncation removes it.
                comment += " "+logEntry.getDriverComment();
            }

            // Caps the text at 60 characters before trimming, e.g. a 75-character comment keeps
            // its first 60; an empty comment is stored as is.
            if(!OfficerFileGenerator.isNullOrEmpty(comment))
                comment = comment.substring(0, Math.min(comment.length(),60)).trim();

            data.put("{{Comment}}", comment );
            data.put("{{EditDate}}", getDateString());
            data.put("{{EditTime}}", getTimeString());
            data.put("{{Username}}", "" + logEntry.getDriverID());

        }
    }

    private void loadCanadaEngineOnOffData(){
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{EventType}}", "");
            data.put("{{Location}}", "");
            data.put("{{Latitude}}", "");
            data.put("{{Longitude}}", "");
            data.put("{{DistanceFromLastValidCoordinate}}", "");
            data.put("{{CMV}}", "");
            data.put("{{Odometer}}", "");
            data.put("{{EngHours}}", "");
            data.put("{{Seq}}", "");
        }else{
            data.put("{{Time}}", getTimeString());
            data.put("{{EventType}}", logEntry.getEntryType().lowerString());
            // Uses "city,state" only when the GPS address, city and state are all non-empty;
            // otherwise falls back to the nearest city, or "Unknown" when that is empty too. The
            // other event fillers repeat this rule.
            if( !Utils.isNullOrEmpty(logEntry.getGpsAddress()) && !Utils.isNullOrEmpty(logEntry.getCity()) && !Utils.isNullOrEmpty(logEntry.getState())){
                data.put("{{Location}}", logEntry.getCity()+","+logEntry.getState());
            }else{
                data.put("{{Location}}", Utils.isNullOrEmpty( logEntry.getNearestCity()) ? "Unknown" : logEntry.getNearestCity() );
            }

            data.put("{{Latitude}}", logEntry.getLatitudeOfficerScreenString());
            data.put("{{Longitude}}", logEntry.getLongitudeOfficerScreenString());
            data.put("{{DistanceFromLastValidCoordinate}}", "" + logEntry.getDistanceSinceLastGPS());

            data.put("{{CMV}}", logEntry.getTruckId());

            // Odometer is converted by the country-specific rule and printed with one decimal in
            // the default locale.
            data.put("{{Odometer}}", String.format("%.1f", Utils.odometerPerCountry(logEntry.getOdometer())));
            // Engine hours are divided by 3600 before being turned into text, with no further
            // formatting.
            data.put("{{EngHours}}", "" + logEntry.getEngHoures()/3600);

            data.put("{{Status}}", "" + logEntry.getHosStatus());
            data.put("{{Origin}}", "" + logEntry.getOrigin());
            data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));
        }
    }

    private void loadCanadaCycleJurisdictionDeferralData() {
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{EventType}}", "");
            data.put("{{Location}}", "");
            data.put("{{Latitude}}", "");
            data.put("{{Longitude}}", "");
            data.put("{{DistanceFromLastValidCoordinate}}", "");
            data.put("{{CMV}}", "");
            data.put("{{Status}}", "");
            data.put("{{Origin}}", "");
            data.put("{{Seq}}", "");
        }else{
            data.put("{{Time}}", getTimeString());

            // Deferral events get a fixed day label; only day 2 may carry the deferral time,
            // appended in parentheses when it is non-empty.
            if (logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO || logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE ) {
                String eventTypeText = "";
                if(logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_ONE){
                    eventTypeText = "Off-Duty time Deferral Day 1";
                }else if(logEntry.getEntryType() == LogEntry.LogEntryType.DEFERRAL_TWO){
                    eventTypeText = "Off-Duty time Deferral Day 2";
                    String deferralTime = logEntry.getDeferralTime();
                    if(!deferralTime.isEmpty()){
                        eventTypeText += String.format(" (%s)", deferralTime);
                    }
                }
                data.put("{{EventType}}", eventTypeText);
            }else if(logEntry.getEntryType()==LogEntry.LogEntryType.SWITCH_TO_CYCLE_1){
                data.put("{{EventType}}", "Cycle 1 (7 days)");
            }
            else if(logEntry.getEntryType()==LogEntry.LogEntryType.SWITCH_TO_CYCLE_2){
                data.put("{{EventType}}", "Cycle 2 (14 days)");
            }
            else {
                data.put("{{EventType}}", logEntry.getEntryType().lowerString());
            }

            if( !Utils.isNullOrEmpty(logEntry.getGpsAddress()) && !Utils.isNullOrEmpty(logEntry.getCity()) && !Utils.isNullOrEmpty(logEntry.getState())){
                data.put("{{Location}}", logEntry.getCity()+","+logEntry.getState());
            }else{
                data.put("{{Location}}", Utils.isNullOrEmpty(logEntry.getNearestCity()) ? "Unknown" : logEntry.getNearestCity() );
            }

            data.put("{{Latitude}}", logEntry.getLatitudeOfficerScreenString());
            data.put("{{Longitude}}", logEntry.getLongitudeOfficerScreenString());
            data.put("{{DistanceFromLastValidCoordinate}}", "" + logEntry.getDistanceSinceLastGPS());

            data.put("{{CMV}}", logEntry.getTruckId());

            data.put("{{Status}}", "" + logEntry.getHosStatus());
            data.put("{{Origin}}", "" + logEntry.getOrigin());
            data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));
        }
    }


    private void loadCanadaLoginLogoutCertDiagMalData() {
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{EventType}}", "");
            data.put("{{CMV}}", "");
            data.put("{{AdditionalInfo}}", "");
            data.put("{{Odometer}}", "");
            data.put("{{EngHours}}", "");
            data.put("{{Status}}", "");
            data.put("{{Origin}}", "");
            data.put("{{Seq}}", "");
        }else{
            data.put("{{Time}}", getTimeString());
            data.put("{{EventType}}", logEntry.getEntryType().lowerString());


            data.put("{{CMV}}", logEntry.getTruckId());

            // If event is diag event or mal event add "code:value" to additional info
            if((logEntry.getEntryType()== LogEntry.LogEntryType.DATA_DIAG_LOGGED) ||( logEntry.getEntryType() == LogEntry.LogEntryType.MALFUNCTION_LOGGED)){
                // Diagnostic and malfunction rows show the code character and its description
                // joined by a colon; all other events leave {{AdditionalInfo}} empty.
                final char code = logEntry.getMalfunctionDiagnosticCode();
                data.put("{{AdditionalInfo}}", String.format("%s:%s",code, LogEntry.getMalfunctionDiagStr(code)));
            }else{
                data.put("{{AdditionalInfo}}", "");
            }

            data.put("{{Odometer}}", String.format("%.1f", Utils.odometerPerCountry(logEntry.getOdometer())));
            data.put("{{EngHours}}", "" + logEntry.getEngHoures()/3600);

            data.put("{{Status}}", "" + logEntry.getHosStatus());
            data.put("{{Origin}}", "" + logEntry.getOrigin());
            data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));
        }
    }

    private void loadCanadaDutySatesData() {
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{EventType}}", "");
            data.put("{{Location}}", "");
            data.put("{{Latitude}}", "");
            data.put("{{Longitude}}", "");
            data.put("{{DistanceFromLastValidCoordinate}}", "");
            data.put("{{CMV}}", "");
            data.put("{{OdometerAcc}}", "");
            data.put("{{EngHoursAcc}}", "");
            data.put("{{Odometer}}", "");
            data.put("{{Status}}", "");
            data.put("{{Origin}}", "");
            data.put("{{Seq}}", "");
        }else{
            data.put("{{Time}}", getTimeString());
            data.put("{{EventType}}", logEntry.getEntryType().getShortNameForCanadaOfficer());

            if( !Utils.isNullOrEmpty(logEntry.getGpsAddress()) && !Utils.isNullOrEmpty(logEntry.getCity()) && !Utils.isNullOrEmpty(logEntry.getState())){
                data.put("{{Location}}", logEntry.getCity()+","+logEntry.getState());
            }else{
                data.put("{{Location}}", Utils.isNullOrEmpty(logEntry.getNearestCity()) ? "Unknown" : logEntry.getNearestCity() );
            }


            data.put("{{Latitude}}", logEntry.getLatitudeOfficerScreenString());
            data.put("{{Longitude}}", logEntry.getLongitudeOfficerScreenString());
            data.put("{{DistanceFromLastValidCoordinate}}", "" + logEntry.getDistanceSinceLastGPS());

            data.put("{{CMV}}", logEntry.getTruckId());

            // Get engine on event
            LogEntry engineOnEvent = calculateTimers.getLastEngineOn(logEntry.getTruckId(), logEntry.getTime());
            // Check if engine on Odometer exists
            if(engineOnEvent!=null && engineOnEvent.getOdometer() > 0){
                // Distance since engine on, without personal use
                VehicleInfo info = calculateTimers.getMilesFromLastEngineOn(engineOnEvent, logEntry.getTime());
                // The accumulated distance is the engine-on-to-now total minus personal-use
                // distance, e.g. 120 total and 20 personal give 100 before country conversion. It
                // is left blank when there is no prior engine-on for this truck, that event's
                // odometer is not positive, or no info is returned.
                if(info!=null)
                    data.put("{{OdometerAcc}}", String.format("%.1f", Utils.odometerPerCountry(info.getTotal() - info.getPersonalUsed())));
                else
                    data.put("{{OdometerAcc}}", "");
            }else{
                data.put("{{OdometerAcc}}", "");
            }

            // EngHrAcc =  EH(current) - EH(last engine on event)
            if(engineOnEvent!=null && engineOnEvent.getEngHoures() > 0 ) {
                // The accumulated engine hours are the current reading minus the last engine-on
                // reading, divided by 3600, and only when the engine-on reading is positive.
                data.put("{{EngHoursAcc}}", "" + (logEntry.getEngHoures() - engineOnEvent.getEngHoures()) / 3600);
            }else{
                data.put("{{EngHoursAcc}}", "");
            }


            data.put("{{Odometer}}", String.format("%.1f", Utils.odometerPerCountry(logEntry.getOdometer())));

            data.put("{{Status}}", "" + logEntry.getHosStatus());
            data.put("{{Origin}}", "" + logEntry.getOrigin());
            data.put("{{Seq}}", Long.toHexString(logEntry.getSeqNumberForOfficerScreen()& 0xFFFF));
        }
    }

    private void loadUSLogData() {
        if(forHeadLine) {
            data.put("{{Time}}", getDateString());
            data.put("{{Location}}", "");
            data.put("{{Odometer}}", "");
            data.put("{{EngHours}}", "");
            data.put("{{EventType}}", "");
            data.put("{{Origin}}", "");
        }else{
            data.put("{{Time}}", getTimeString());
            if( !Utils.isNullOrEmpty(logEntry.getGpsAddress()) && !Utils.isNullOrEmpty(logEntry.getCity()) && !Utils.isNullOrEmpty(logEntry.getState())){
                data.put("{{Location}}", logEntry.getCity()+","+logEntry.getState());
            }else{
                data.put("{{Location}}", Utils.isNullOrEmpty(logEntry.getNearestCity()) ? "Unknown" : logEntry.getNearestCity() );
            }
            // The US table uses odometerPerRules and StringFormater for engine hours, while the
            // Canadian tables use odometerPerCountry and a bare division.
            data.put("{{Odometer}}", String.format("%.1f",Utils.odometerPerRules(logEntry.getOdometer())));
            data.put("{{EngHours}}", StringFormater.getEngHoures(logEntry.getEngHoures()));
            // The four malfunction and diagnostic types append a code taken from the entry's
            // other-info tokens.
            if (logEntry.getEntryType()==LogEntry.LogEntryType.MALFUNCTION_LOGGED ||
                logEntry.getEntryType()==LogEntry.LogEntryType.DATA_DIAG_LOGGED ||
                logEntry.getEntryType()==LogEntry.LogEntryType.MALFUNCTION_CLEARED ||
                logEntry.getEntryType()==LogEntry.LogEntryType.DATA_DIAG_CLEARED){
                String code = "";
                // Takes the value of the first token whose name ends in "Code"; if none matches,
                // code stays empty and the label ends in " - ".
                for(CalculateTimers.Tuple token:CalculateTimers.breakToTokens(logEntry.getOtherInfo())) {
                    if(((String) token.name).endsWith("Code")) {
                        code = (String) token.value;
                        break;
                    }
                }

                data.put("{{EventType}}", logEntry.getEntryType().lowerString()+" - "+code);
            }else{
                data.put("{{EventType}}", logEntry.getEntryType().lowerString());
            }
            data.put("{{Origin}}", logEntry.getOriginStr());
        }
    }

    public String getTimeString() {
        return StringFormater.getTimeString(start.getTime());
    }

    public String getDateString() {
        return StringFormater.getDateString(start.getTime());
    }

    /**
     * Copies the instant into a new Calendar in the preference time zone, so later changes to the
     * passed Date do not affect this node.
     */
    public void setStart(Date start) {
        Calendar t = Calendar.getInstance(PreferenceUtil.getTimeZone());
        t.setTime(start);

        this.start = t;
    }

    /**
     * Offset of the start from root.startOfTheDay in seconds, clamped to 0, e.g. 06:30 on the
     * displayed day gives 23400. It is also 0 whenever Utils.isYesterday holds for the start and
     * daysBefor.
     */
    public float getStartSeconds() {
        if (Utils.isYesterday(start.getTimeInMillis(),daysBefor))
            return 0;

        long d = (start.getTimeInMillis() - root.startOfTheDay) / 1000;

        // An entry that began before the day's start (negative difference) is drawn from the left
        // edge at 0.
        if (d >= 0)
            return d;

        return 0;
    }

    /**
     * Minutes for the graph, e.g. 5400 seconds give 90.
     */
    public float getStartMinuts() {
        return getStartSeconds()/60;
    }

    public float getEndSeconds() {
        // Nodes are contiguous: each one ends where the next begins, so reordering or unlinking
        // nodes changes lengths.
        if (next != null) {
            return next.getStartSeconds();
        }

        // For the last node the end is the current time when daysBefor is 0, otherwise
        // root.endOfTheDay.
        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        calendar.add(Calendar.DATE, daysBefor*-1);


        // Example: on the current day, with start of day at midnight and the clock at 14:00, the
        // last node ends at 50400 seconds.
        return ((daysBefor == 0 ? calendar.getTimeInMillis() : root.endOfTheDay) - root.startOfTheDay) / 1000;
    }

    public float getEndMinuts() {
        return getEndSeconds()/60;
    }
}

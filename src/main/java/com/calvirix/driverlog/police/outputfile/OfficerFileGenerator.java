/*
 * Assembles the complete officer output file inside the constructor. It filters the raw log into
 * driverLogs, collects manifest numbers into shippingDocument and runs the timer calculations. It
 * then numbers vehicles and users and indexes engine power-up and login entries by time. Next it
 * builds each segment in a fixed order, passing this generator so the segments can read its
 * fields, and appends their text while summing their line check values. An end-of-file line and a
 * four-digit hex file check value close the text, which getStringFile returns; getFileName builds
 * a name from a last name, license digits, today's date and a sequence ID.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OfficerFileGenerator {
    static final String CR = "\r";
    protected ArrayList<CmvItem> truckList;
    protected CalculateTimers calculateTimers;
    public  String shippingDocument = null;
    /**
     * The character class is negated, so it matches any character outside the listed printable
     * ASCII set; replaceToValidCharacters turns each match into "?".
     */
    public static String ValidCharactersRegExPattern = "[^!\\\"#$%&'()*+,-./0123456789: ;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ\\[\\\\\\]\\^_`abcdefghijklmnopqrstuvwxyz\\{|\\}~]";
    private  boolean eightDaysCicle = true;
    /**
     * Static and overwritten by every constructor call; the static date, time and file name
     * helpers read it, so the most recently constructed generator's parameters apply to all of
     * them.
     */
    static OutputFileParameters outputFileParameters;
    public static OutputFileParameters getOutputFileParameters(){
        return outputFileParameters;
    }
    public OfficerFileGenerator(List<LogEntry> logEntries, List<LogEntry> unidentifiedLog, CalculateTimers calculateTimers, OutputFileParameters outputFileParameters) {
        eightDaysCicle = true;
        // This must be set before any segment is built, because the segments and the static date
        // helpers read it.
        this.outputFileParameters = outputFileParameters;
        this._outputFileParameters = outputFileParameters;
        this.logEntries = logEntries;
        this.unidentifiedLog =  unidentifiedLog;
        // logEntries must be assigned first because getLog reads it; getLog also sets
        // shippingDocument, and calculateTimers below needs driverLogs.
        this.driverLogs = getLog();
        this.calculateTimers = calculateTimers;
        // calculate timers
        this.calculateTimers.calculateTimers(this.driverLogs);
        // The unidentified timers run on the raw unidentified list, and the flag they set decides
        // whether the unidentified section gets any entries.
        this.calculateTimers.calculateUnidentifiedTimers(getUnidentifiedDriverLogs());

        loadTrucks();

        // Without any vehicle that has a VIN the constructor stops here: no maps or segments are
        // built and file stays empty.
        if(this.truckList == null || this.truckList.size() == 0){
            return;
        }
        // The vehicle registered last in loadTrucks becomes currentTruck.
        this.currentTruck = this.truckList.get(this.truckList.size()-1);
        int checkSum = 0;
        // Power-ups come from the unfiltered logEntries and logins from the filtered driverLogs;
        // both maps are keyed by time, so of two entries with the same time only the later one
        // remains.
        for(LogEntry log : this.logEntries){
            if(log.getEntryType() == LogEntry.LogEntryType.ENG_POWER_UP) {
                this.engineOns.put(log.getTime(), log);
            }
        }
        for(LogEntry log : this.driverLogs){
            if(log.getEntryType() == LogEntry.LogEntryType.LOGIN) {
                this.logins.put(log.getTime(), log);
            }
        }
        this.driversMap = new HashMap<String, OutputFileParameters.User>();
        // Users are numbered from 1 in list order, and the number is written into each User for
        // the segments to read; with a duplicate driver ID the map keeps the later user.
        int order = 1;
        for(OutputFileParameters.User user : outputFileParameters.users){
            user.order = order;
            this.driversMap.put(user.driverId, user);
            order++;
        }
        // The order of this list is the order of the sections in the file; the deferral, cycle,
        // jurisdiction and additional-hours sections appear only under Canadian rules.
        List<BaseSegment> segments = new ArrayList<BaseSegment>();
        segments.add(new HeaderSegment(this));
        segments.add(new UserList(this));
        segments.add(new CMVList(this));
        segments.add(new ELDEventLog(this));
        segments.add(new AnnotationCommentEventLog(this));
        segments.add(new DriverCertificationEventLog(this));
        segments.add(new MalfunctionDiagnosticEventLog(this));
        segments.add(new LoginLogoutEventLog(this));
        segments.add(new EnginePowerEventLog(this));
        segments.add(new UnidentifierdELDEventLog(this));
        if(calculateTimers.isRulesCanada()) {
            segments.add(new OffDutyDeferralEventLog(this));
            segments.add(new ChangeCycleEventLog(this));
            segments.add(new ChangeOperatingJurisdictionEventLog(this));
            segments.add(new AdditionalHoursEventLog(this));
        }
        for (BaseSegment segment : segments){
            file.append(segment.toString());
            // The sum can grow past 16 bits, but getFileDataCheckCalculation uses only its low 16
            // bits.
            checkSum += segment.getlineDataCheckValue();
        }
        file.append("End of File:" + CR);
        int fileCheckValue = this.getFileDataCheckCalculation(checkSum);
        file.append(toHex(fileCheckValue) + CR);
    }

    /**
     * Four uppercase hex digits, zero padded: 42 gives "002A"; values above 0xFFFF give more
     * digits.
     */
    protected String toHex(int value){
        return String.format("%04X", value);
    }

    StringBuilder file = new StringBuilder();
    HashMap<String, CmvItem> CMVIDMap;
    ArrayList<LogEntry> commentsAndAnnotations;
    HashMap<String, OutputFileParameters.User> driversMap;
    OutputFileParameters _outputFileParameters;
    public  OutputFileParameters get_outputFileParameters() {
        return _outputFileParameters;
    }

    HashMap<Long, LogEntry> engineOns = new HashMap<Long, LogEntry>();
    HashMap<Long, LogEntry> logins = new HashMap<Long, LogEntry>();

    /**
     * Walks the sorted power-up times and keeps the latest one at or before the entry's time; the
     * first time is the starting value even when it is later than the entry. With power-ups at 100
     * and 300, an entry at 250 gets 100, and so does an entry at 50. If no power-up is found the
     * logins are searched the same way, and null comes back when both maps are empty.
     */
    protected LogEntry getLastEngineOnEntry(LogEntry entry){
        Long lastTime = 0L;
        Long[] etms = engineOns.keySet().toArray(new Long[0]);
        Arrays.sort(etms);

        if(etms.length > 0) {
            lastTime = etms[0];
            for (int i=1; i < etms.length; i++) {
                long etm = etms[i];
                if (entry.getTime() >= etm) {
                    lastTime = etm;
                } else {
                    break;
                }
            }
        }

        // A found time of 0 or less counts as none, so the search moves on to logins.
        if(lastTime > 0) {
            return engineOns.get(lastTime);
        }
        Long[] ltms = logins.keySet().toArray(new Long[0]);
        Arrays.sort(ltms);
        if(ltms.length > 0) {
            lastTime = ltms[0];
            for (int i=1; i < ltms.length; i++) {
                long etm = ltms[i];
                if (entry.getTime() >= etm) {
                    lastTime = etm;
                } else {
                    break;
                }
            }
        }

        if(lastTime > 0) {
            return logins.get(lastTime);
        }

        return null;
    }

    /**
     * Numbers vehicles from 1 in order of first appearance in logEntries, keyed by truck ID.
     * Entries with an empty VIN are skipped, but a later entry of the same truck that has a VIN
     * can still register it. Trailers come from the registering entry.
     */
    private void loadTrucks() {
        this.truckList = new ArrayList<CmvItem>();
        ArrayList<CmvItem> truckList = new ArrayList<CmvItem>();
        this.CMVIDMap = new HashMap<String, CmvItem>();

        int cnt = 1;
        for (LogEntry logEntry : this.logEntries) {
            String truckId = logEntry.getTruckId();
            String vin = logEntry.get_vin();
            if(!this.CMVIDMap.containsKey(truckId)) {
                if(isNullOrEmpty(vin)){
                    continue;
                }
                CmvItem cmv = new CmvItem(cnt, logEntry.getTruckId(), logEntry.get_vin(), logEntry.getTrailer1(), logEntry.getTrailer2());
                this.truckList.add(cmv);
                this.CMVIDMap.put(logEntry.getTruckId(), cmv);
                cnt++;
            }
        }

        return ;
    }
    CmvItem currentTruck;

    public static boolean isNullOrEmpty(String string){
        return string == null || string.length() == 0;
    }
    List<LogEntry> logEntries;
    List<LogEntry> unidentifiedLog;
    protected List<LogEntry> driverLogs = null;
    /**
     * Keeps entries whose driver ID is not "unidentified" in any case, drops those with HOS status
     * 3 and origin 3, and keeps the rest only when their HOS event type is positive. Each entry
     * needs a non-null driver ID. Manifest numbers are gathered only until the first LOGIN,
     * SWITCH_TRUCK, SWITCH_TRAILER or CLEAR_MANIFEST entry; a LOGIN or switch entry's own manifest
     * is included.
     */
    List<LogEntry> getLog(){

        List<String> manifests = new ArrayList<String>();;
        List<LogEntry> logs = new ArrayList<LogEntry>();

        boolean manifestOK = false;
        for(LogEntry entry : this.logEntries){
            if(entry.getDriverID().equalsIgnoreCase("unidentified") ) {
                continue;
            }
            if(!manifestOK) {
                if (entry.getEntryType() == LogEntry.LogEntryType.LOGIN || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK || entry.getEntryType() == LogEntry.LogEntryType.SWITCH_TRAILER) {
                    String manifestNumber = entry.getManifest();
                    if (!isNullOrEmpty(manifestNumber) && !manifests.contains(manifestNumber)) {
                        manifests.add(manifestNumber);
                    }
                    manifestOK = true;
                } else if (entry.getEntryType() == LogEntry.LogEntryType.ADD_MANIFEST) {
                    // Unlike the login branch, this adds the manifest value without checking for
                    // empty or null.
                    if (!manifests.contains(entry.getManifest())) {
                        manifests.add(entry.getManifest());
                    }
                } else if (entry.getEntryType() == LogEntry.LogEntryType.CLEAR_MANIFEST) {
                    manifestOK = true;
                }
            }
            if(entry.getHosStatus() == 3 && entry.getOrigin() == 3) {
                continue;
            } else if(entry.getEntryType().getHOSEventType() > 0) {
                logs.add(entry);
            }
        }
        // Manifests are joined with single spaces, e.g. "M1 M2", or left as "" when none were
        // found.
        if(manifests.size() > 0){
            this.shippingDocument = join(manifests, " ");
        } else {
            this.shippingDocument = "";
        }
        return logs;
    }
    /**
     * The delimiter goes only between items, so one item gives itself and an empty list gives "".
     */
    public static String join(List<String> list, String delim) {

        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if(first){
                first = false;
            } else {
                buf.append(delim);
            }
            buf.append(item);
        }
        return (buf.toString());
    }
    public String getStringFile() {
        return this.file.toString();
    }

    /**
     * Example: last name "Li" gives "Li___", license "AB12-345" gives digits summing to 15, then
     * the date as MMddyy, "-", and sequence "7f" gives "00000007F". Both driverLastName and
     * licenseNo must be non-null.
     */
    public String getFileName(String driverLastName, String fileSequenceId){
        StringBuilder sb = new StringBuilder();
        // LastNameID
        String lastNamePart = driverLastName.substring(0, Math.min(driverLastName.length(), 5));
        if(lastNamePart.length() < 5){
            char[] fullAliases = new char[5-lastNamePart.length()];
            Arrays.fill(fullAliases, '_');
            sb.append(lastNamePart + new String(fullAliases));
        } else {
            sb.append(lastNamePart);
        }
        // License
        String licenseComprised = outputFileParameters.licenseNo.replaceAll("\\D+","");
        int sum = 0;
        for (int i = 0; i < licenseComprised.length(); i++) {
            int singleVal = Character.getNumericValue(licenseComprised.charAt(i));
            if (singleVal >= 0) {
                sum += singleVal;
            }
        }
        // A sum above 99 keeps its last two digits, so 123 gives "23"; a sum below 10 is zero
        // padded, so 7 gives "07".
        if(sum > 99) {
            sb.append(("" + sum).substring(("" + sum).length() -2, ("" + sum).length()));
        } else if(sum < 10) {
            sb.append("0" + sum);
        } else {
            sb.append(sum);
        }
        // current date
        Calendar cal = Calendar.getInstance(outputFileParameters.timeZone); // convert date with defined timezone
        cal.setTimeInMillis(System.currentTimeMillis());
        // convert date ...
        sb.append(getFilenameString(cal.getTime()));
        sb.append("-");
        // A null sequence ID gives nine zeros; a longer one is cut to its first nine characters.
        if(fileSequenceId == null){
            sb.append("000000000");
        } else {
            String finalSeqnumber = fileSequenceId.substring(0, Math.min(fileSequenceId.length(), 9));
            if(finalSeqnumber.length() < 9){
                char[] fullAliases = new char[9-finalSeqnumber.length()];
                Arrays.fill(fullAliases, '0');
                sb.append(new String(fullAliases) + finalSeqnumber.toUpperCase());
            } else {
                sb.append(finalSeqnumber.toUpperCase());
            }
        }
        return sb.toString();
    }

    public List<LogEntry> getUnidentifiedDriverLogs(){
        return this.unidentifiedLog;
    }


    //MMddyy
    static SimpleDateFormat dateOfficerFormater = new SimpleDateFormat("MMddyy", Locale.US);
    /**
     * These formatters are shared static objects whose time zone is set on each call, so the
     * latest parameters' zone applies.
     */
    static SimpleDateFormat timeOfficerFormater = new SimpleDateFormat("HHmmss", Locale.US);
    /**
     * Produces the same MMddyy form as getDateOfficerString, in the output time zone.
     */
    public static String getFilenameString(Date date){
        dateOfficerFormater.setTimeZone(outputFileParameters.timeZone);
        return dateOfficerFormater.format(date);
    }

    /**
     * Formats the given time as 'MMddyy' in the output time zone.
     * @param time - time in milliseconds
     * @return string in format 'MMddyy'
     */
    public static String getDateOfficerString(long time) {
        // The Calendar only carries the instant; the formatter's time zone decides which date is
        // printed.
        Calendar cal = Calendar.getInstance(outputFileParameters.timeZone); // convert date with defined timezone
        cal.setTimeInMillis(time);
        dateOfficerFormater.setTimeZone(outputFileParameters.timeZone);
        return dateOfficerFormater.format(cal.getTime());
    }

    /**
     * 24-hour HHmmss in the output time zone, e.g. 14:05:09 gives "140509".
     */
    public static String getTimeOfficerString(long time) {
        Calendar cal = Calendar.getInstance(outputFileParameters.timeZone); // convert date with defined timezone
        cal.setTimeInMillis(time);
        timeOfficerFormater.setTimeZone(outputFileParameters.timeZone);
        return timeOfficerFormater.format(cal.getTime());
    }

    /**
     * Diacritics are removed first, so "é" becomes "e" rather than "?"; value must be non-null,
     * because a null from removeDiacritics cannot be passed to replaceAll.
     */
    public static String replaceToValidCharacters(String value){
        String ureplaced = removeDiacritics(value);
        return ureplaced.replaceAll(ValidCharactersRegExPattern, "?");
    }

    public static String removeDiacritics(String str) {
        if (str == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // removes those marks.
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Compute the data check code of a single line.
     * @param lineDataCheckValue
     * @return
     */
    public int getLineDataCheckCalculation(int lineDataCheckValue, int offset){
        // Exact for inputs 0 to 255: 0x81 rotates to 0x0C, and XOR with offset 0xC3 gives 0xCF;
        // bits above the low byte leak in through the right shift.
        int result = 0;
        // rotate the low byte left by 3 bits
        result = ((lineDataCheckValue << 3|lineDataCheckValue >> 5) & 0xff);
        result =result ^ offset;
        return result;
    }

    /**
     * Compute the file data check code from the sum of all line data check codes.
     * @param value
     * @return
     */
    public int getFileDataCheckCalculation(int value){
        // Example: 0x0181 splits into bytes 0x81 and 0x01, which rotate to 0x0C and 0x08, combine
        // to 0x080C and XOR with 0x969C to give 0x9E90.
        int result = 0;
        int v1 = (value & 0xFF);
        int v2 = ((value >> 8 & 0xFF));
        // rotate each byte left by 3 bits
        int v11 = (v1 << 3|v1 >> 5) & 0xff;
        int v12 = (v2 << 3|v2 >> 5) & 0xff;
        v12=(v12 << 8) & 0xff00;
        v12 = v12 | v11;
        result = v12 ^ 0x969c;
        return result;
    }
}

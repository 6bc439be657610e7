/*
 * Builds a map from placeholder keys such as "{{USDOT}}" to header values for a driver's daily
 * log, then substitutes them into a text template. loadHeaderData must run first. It gathers
 * license details, carrier and ELD preferences and today's last truck session from
 * CalculateTimers. It then formats the record date, odometers, engine hours and distance into the
 * items map. populate copies the template and replaces every occurrence of each key, with null
 * values written as empty text. If today has no truck sessions, loading returns early and the map
 * is not rebuilt.
 */
package com.calvirix.driverlog.police;

import android.content.Context;
import android.text.TextUtils;

import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.LoginInfo;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DailyHeader {
    Context ctx;
    /**
     * Rebuilt from scratch on each load that gets past the truck-list check. It stays null until
     * then, and populate reads it directly.
     */
    HashMap<String, String>  items;

    public class DailyHeaderItem {
        public String Key;
        public String Data;
    }


    public DailyHeader(Context ctx) {
        this.ctx = ctx;
    }


    // Fills the placeholder values used by populate() for the daily log header
    public void loadHeaderData( License mainLicence, CalculateTimers timer, String currentCity, String currentRegion , String licenseId , String coLicenseId) {
        String CanadaOrUSA = PreferenceUtil.getCarrier();


        // The license is looked up by the group driver id mapped from licenseId, not by licenseId
        // itself. The name, license number and state all come from it.
        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(licenseId));
        String driverName = license.getFullName();
        String DriverLicenseID = license.groupSettings.licenseNo;
        String DriverLicenseState = license.groupSettings.licenseState;
        String USDOTNumber = PreferenceUtil.getCompanyUSDOTNum();
        String ELDID = PreferenceUtil.getEldID();
        // The group's distributor name wins. The preference value is used only when that name is
        // null or empty.
        String ELDManufacturer = Utils.isNullOrEmpty(license.groupSettings.distributorName) ? PreferenceUtil.getEldManufacturer() : license.groupSettings.distributorName;
        String FileComment = PreferenceUtil.getFileComment();


        ArrayList<CalculateTimers.TruckSession> listTrucks = timer.getTodayTruckList();
        // This return comes before items is reassigned, so populate would still see the map from
        // an earlier load, or null if none succeeded.
        if ((listTrucks == null) || (listTrucks.size() == 0))
            return;

        // The last session in today's list supplies the time zone, the odometers and the engine
        // minutes.
        CalculateTimers.TruckSession lastTruckSession = listTrucks.get(listTrucks.size() - 1);
        String CoDriver = timer.getLastCoDriver();

        String LastVin = "";
        String unitNumber = "";
        String plateNumber = "";

        // Vehicle identity prefers the timer's last truck. Otherwise it falls back to the last log
        // entry's truck id, replaced by the license's TruckNumber and PlateNumber when the license
        // knows that truck. In the fallback branch the VIN always comes from the log entry.
        LoginInfo.Vehicle truck = timer.getLastTrack();
        if(truck != null){
            unitNumber = truck.getID();
            LastVin = truck.Vin;
            plateNumber = truck.getPlateNumber();
        }else{
            LogEntry  lastLogEntry = timer.getLastLogEntry();
            Vehicle truckVehicle = license.getVehicleByTruckNumber(lastLogEntry.getTruckId()) ;
            unitNumber = lastLogEntry.getTruckId();
            if (truckVehicle != null) {
                unitNumber = truckVehicle.TruckNumber;
                plateNumber = truckVehicle.PlateNumber;
            }
            LastVin = lastLogEntry.get_vin();
        }

        String LastTrailer1 = timer.getLastTrailer1();
        String LastTrailer2 = timer.getLastTrailer2();
        String TimeZone = lastTruckSession.timeZone;



        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
        // The record date is the start of the back day chosen by the timer, formatted in the
        // preferred time zone, e.g. "20-Nov-16".
        calendar.setTimeInMillis( timer.timeOfBackDay( timer.getStartBackDay()));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
        sdf.setTimeZone(PreferenceUtil.getTimeZone());
        String mDateString = sdf.format(calendar.getTime());
        String shippingdocument = TextUtils.join(" ",timer.getShippingDocument());
        String dataDiagnostic = timer.hasDataDiagnosticIndicators();
        double startTruckOdometre = Utils.odometerPerRules(lastTruckSession.firstOdometer);
        double endTruckOdometre = Utils.odometerPerRules( lastTruckSession.lastOdometer);
        long startTruckHours = lastTruckSession.firstEngineMinutes;
        long endTruckHours = lastTruckSession.lastEngineMinutes;

        // Distance is end minus start after odometerPerRules, with one decimal. For example 1200.0
        // and 1325.5 give "125.5".
        String miles = String.format("%.1f", endTruckOdometre - startTruckOdometre);

        items = new HashMap<>();

        String mySignature  = (mainLicence == null)? "" : mainLicence.getFullName();

        // The plate appears only under the Canada rule, only when the last truck was found, and
        // only when its plate is non-empty. A plate found through the fallback branch is never
        // shown. For example plate ABC123 gives "(ABC123)" with title "/Plate"; otherwise both
        // keys become empty.
        boolean showPlate = PreferenceUtil.isCurrentCanadaRule() && (truck != null) && !Utils.isNullOrEmpty(plateNumber);
        if(showPlate){
            items.put("{{PlateNumber}}" , "("+plateNumber+")");
            items.put("{{PlateTitle}}" , "/Plate");
        }else{
            items.put("{{PlateNumber}}" , "");
            items.put("{{PlateTitle}}" , "");
        }
        items.put("{{RecordDate}}", mDateString);
        items.put("{{USDOT}}", USDOTNumber);
        items.put("{{DriverlicenseNumber}}", DriverLicenseID);
        items.put("{{DriverLicenseState}}", DriverLicenseState);
        items.put("{{ELDID}}", ELDID);
        items.put("{{TrailerID}}", LastTrailer1 + " " + LastTrailer2 );
        items.put("{{TimeZone}}", TimeZone);
        items.put("{{DriverName}}", driverName);

        items.put("{{DriverID}}", licenseId);
        // When a co-driver exists, CoDriverName is filled with mainLicence's full name (empty if
        // mainLicence is null), not looked up from the co-driver id.
        if(Utils.isNullOrEmpty(CoDriver)){
            items.put("{{CoDriverID}}", "");
            items.put("{{CoDriverName}}", "");
        }else{
            items.put("{{CoDriverID}}", CoDriver);
            items.put("{{CoDriverName}}", mySignature);
        }
        items.put("{{ELDManufacturer}}", ELDManufacturer);
        items.put("{{ShippingID}}", shippingdocument);
        items.put("{{DataDiagnosticsIndicators}}", dataDiagnostic);
        items.put("{{24PeriodStartingTime}}", "Midnight");
        items.put("{{TruckTractorID}}", unitNumber );
        items.put("{{UnidentifierDriverRecord}}", timer.isHasUnidentifiedRecords() ? "Yes" : "No");
        items.put("{{ELDMalfunctionIndicator}}", timer.hasMalfunctionIndicators());
        items.put("{{Carrier}}", CanadaOrUSA);
        // Each odometer gets one decimal and the two are joined by " - ", e.g. "1200.0 - 1325.5".
        items.put("{{StartEndOdometer}}", String.format("%.1f", startTruckOdometre) + " - " + String.format("%.1f", endTruckOdometre));
        items.put("{{TruckTractorVIN}}", LastVin);
        items.put("{{ExemptDriverStatus}}", timer.exemptDriverStatus());
        // The raw engine-minute counts are joined by "-" with no unit conversion, e.g. 600 and 720
        // give "600-720".
        items.put("{{StartEndEngineHours}}", startTruckHours + "-" + endTruckHours);
        items.put("{{CurrentLocation}}", currentCity + ", " + currentRegion);
        items.put("{{FileComment}}", FileComment);
        items.put("{{PrintDisplayDate}}", StringFormater.getDateString(  new Date(PreferenceUtil.getCurrentUniqueTime())       ));
        items.put("{{MilesToday}}", miles);
        // Only the label changes with the Canada rule; the MilesToday value itself is not
        // converted here.
        items.put("{{MilesTodayTitle}}", PreferenceUtil.isCurrentCanadaRule() ? "KM" : "Miles");
    }


    /**
     * Each key is replaced literally at every occurrence. Keys absent from the template have no
     * effect, and template placeholders missing from items are left as written. HashMap order is
     * unspecified, which would matter only if a value contained another key's text.
     */
    public String populate(String template) {
        String result = template;

        for (Map.Entry<String, String> entry : items.entrySet()) {
            if (entry.getValue() == null) {

                    result = result.replace(entry.getKey(), "");

            } else
                result = result.replace(entry.getKey(), entry.getValue());

        }

        return result;

    }


    /**
     * Fixed sample values for the header placeholders. It has no entries for PlateNumber,
     * PlateTitle or MilesTodayTitle, so those placeholders would stay unreplaced if this map were
     * used.
     */
    private Map<String, String> testMap() {
        return new HashMap<String, String>() {{
            put("{{RecordDate}}", "20-Nov-16");
            put("{{USDOT}}", "123456789");
            put("{{DriverlicenseNumber}}", "D000225252");
            put("{{DriverLicenseState}}", "IL");
            put("{{ELDID}}", "132321");
            put("{{TrailerID}}", "Unit #");
            put("{{TimeZone}}", "CST");
            put("{{DriverName}}", "Alex Carter");
            put("{{CoDriverName}}", "Sam Miller");
            put("{{ELDManufacturer}}", "Acem ELDs");
            put("{{ShippingID}}", "BL887737728");
            put("{{DataDiagnosticsIndicators}}", "Yes");
            put("{{24PeriodStartingTime}}", "Midnight");
            put("{{DriverID}}", "123456");
            put("{{CoDriverID}}", "456789");
            put("{{TruckTractorID}}", "Unit #");
            put("{{UnidentifierDriverRecord}}", "No");
            put("{{ELDMalfunctionIndicator}}", "Yes");
            put("{{Carrier}}", "Acerm Trucking");
            put("{{StartEndOdometer}}", "2525255-55968664");
            put("{{TruckTractorVIN}}", "1MILOL88UJUJ8889DFRF4");
            put("{{ExemptDriverStatus}}", "No");
            put("{{StartEndEngineHours}}", "785.2-899.2");
            put("{{CurrentLocation}}", "Truckee,CA");
            put("{{FileComment}}", "");
            put("{{MilesToday}}", "120");
            put("{{PrintDisplayDate}}", "20-Nov-16");
        }};
    }




}

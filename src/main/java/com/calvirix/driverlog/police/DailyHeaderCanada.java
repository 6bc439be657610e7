/*
 * Builds a map from template tokens to text for a Canadian daily log header, then substitutes
 * those values into an HTML template. loadHeaderData collects driver, carrier, ELD, vehicle,
 * trailer, cycle and deferral values from preferences, the license manager, the unit connector and
 * the given CalculateTimers, and stores them in items. populate reads that map, so loadHeaderData
 * must run first on the same instance. Each call to loadHeaderData replaces the map completely.
 */
package com.calvirix.driverlog.police;

import android.content.Context;
import android.text.TextUtils;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.VehicleInfo;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.police.outputfile.HeaderSegment;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DailyHeaderCanada {

    /**
     * Null until loadHeaderData runs. Keys are the literal template tokens, braces included.
     * Values may be null, and populate turns a null value into an empty string.
     */
    HashMap<String,String> items ;
    Context ctx;

    public DailyHeaderCanada  (Context ctx){
        this.ctx = ctx;
    }


    /**
     * A plain key/data pair. Being a non-static inner class, each instance is bound to an
     * enclosing DailyHeaderCanada.
     */
    public class DailyHeaderItem {
        public String Key;
        public String Data;
    }


    /**
     * driverId is used twice: to look up the driver's license and as the {{DriverID}} value. city
     * and state are joined as "city, state". The license parameter supplies vehicles by truck
     * number and the carrier address.
     */
    public void loadHeaderData(License license, CalculateTimers calc, String city, String state,String driverId,String coDriverId){
        String carrierName = PreferenceUtil.getCarrier();



        // The driver's name and license number come from the group-driver license resolved from
        // driverId, not from the license parameter.
        License licenseToEditCB =  LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(driverId));

        String driverName =  licenseToEditCB.getFullName();
        String driverLicenseNim = licenseToEditCB.groupSettings.licenseNo;
        String driverLicenseState = licenseToEditCB.groupSettings.licenseState;

        String carrierUSDOT = PreferenceUtil.getCompanyUSDOTNum();

        String eldId = PreferenceUtil.getEldID();
        String eldProviderName;
        // A non-empty distributor name on the driver's license takes precedence over the ELD
        // manufacturer stored in preferences.
        eldProviderName = (Utils.isNullOrEmpty(licenseToEditCB.groupSettings.distributorName)) ? PreferenceUtil.getEldManufacturer() : licenseToEditCB.groupSettings.distributorName;

        String fileComment = PreferenceUtil.getFileComment();



        String lastCoDriver  = calc.getLastCoDriver();
        String shippingIdsString = "";

        String truckTractorsIdsString = "";
        String truckTractorsVinsString = "";
        String startEndOdometers = "";
        String truckTractorsMiles = "";

        HashMap<String, VehicleInfo> vehiclesInfo = calc.getVehiclesInfo();
        // Guarantees at least one vehicle entry, so the truck, VIN, odometer and mileage fields
        // always show one numbered line. A fallback entry carries a fresh VehicleInfo.
        if(vehiclesInfo == null || vehiclesInfo.size() == 0){
            if(vehiclesInfo == null){
                vehiclesInfo = new HashMap<>();
            }
            // No recorded vehicles: fall back to the last truck session or the last known truck number
            ArrayList<CalculateTimers.TruckSession> truckSessions = calc.getTodayTruckList();
            if(truckSessions != null && truckSessions.size()>0){
                // Only the last of today's truck sessions is used. If its tractor is empty, the
                // last truck number from preferences is used instead.
                CalculateTimers.TruckSession tckSession = truckSessions.get(truckSessions.size() - 1);
                if(! Utils.isNullOrEmpty(tckSession.tractor)){
                    vehiclesInfo.put(tckSession.tractor, new VehicleInfo());
                }else{
                    vehiclesInfo.put(PreferenceUtil.getLastTruckNumber(), new VehicleInfo());
                }
            }else{
                vehiclesInfo.put(PreferenceUtil.getLastTruckNumber(), new VehicleInfo());
            }


        }
        // Lines are numbered from 1. Two vehicles A and B give "1) A<br/>2) B" in the ID string.
        // HashMap iteration order is unspecified, so which vehicle gets which number is not fixed.
        int index = 1;
        for (Map.Entry<String, VehicleInfo> pair : vehiclesInfo.entrySet()) {
            if(pair == null){
                continue;
            }

            // Puts a line break before every entry except the first, in all four strings, so their
            // numbered lines stay aligned.
            if (index > 1){
                truckTractorsIdsString+= "<br/>";
                truckTractorsVinsString+= "<br/>";
                startEndOdometers+= "<br/>";
                truckTractorsMiles += "<br/>";
            }
            Vehicle vehicle = license.getVehicleByTruckNumber(pair.getKey());
            truckTractorsIdsString = String.format("%s%s) %s", truckTractorsIdsString, index, pair.getKey());
            // The VIN is left empty when the license has no vehicle with that truck number.
            truckTractorsVinsString = String.format("%s%s) %s", truckTractorsVinsString, index, (vehicle == null ? "" :vehicle.Vin));

            startEndOdometers = String.format("%s%s) %s - %s", startEndOdometers, index, Utils.odometerToString(pair.getValue().startOdo), Utils.odometerToString(pair.getValue().endOdo));

            // Miles exclude personal use. For example, a total of 300 with 20 personal gives "1) "
            // followed by 280 as formatted by odometerToString.
            truckTractorsMiles = String.format("%s%s) %s", truckTractorsMiles, index, Utils.odometerToString(pair.getValue().getTotal()- pair.getValue().personalUsed));

            index ++;
        }


        String trailerId1 = calc.getLastTrailer1();
        String trailerId2 =        calc.getLastTrailer2();
        Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
        // The record date is the start of the back day, formatted as "dd-MMM-yy". The calendar and
        // the formatter use the same preference time zone, so the date does not shift.
        cal.setTimeInMillis(calc.timeOfBackDay(calc.getStartBackDay()));
        SimpleDateFormat FORMAT_DR = new SimpleDateFormat("dd-MMM-yy");
        FORMAT_DR.setTimeZone(PreferenceUtil.getTimeZone());
        String startOfTheDay = FORMAT_DR.format(cal.getTime());

        // Shipping document numbers are joined with single spaces.
        shippingIdsString = TextUtils.join(" ", calc.getShippingDocument());

        String carrierAdress = license.groupSettings.companyAddress;

        String currJurisdiction = calc.getCalculatorRuleNameForOfficerScreen();


        // Any cycle length other than 7 days is reported as Cycle 2.
        String currentCycle = calc.getCycleLenDays() ==  7 ? "Cycle 1 (7 days)" : "Cycle 2 (14 days)" ;
        // Seconds are converted to decimal hours by CalculateTimers and formatted to two decimals.
        // String.format without a Locale uses the default locale, so the decimal separator follows
        // the device settings.
        String totalHoursInShift = String.format("%.2f",CalculateTimers.convertSecToHoursDec(calc.getTotalOnDutyInShift()));
        String totalHoursInCycle =  String.format("%.2f",CalculateTimers.convertSecToHoursDec(calc.getTotalOnDutyInCycle()));
        String remainingHoursInCycle =  String.format("%.2f",CalculateTimers.convertSecToHoursDec(calc.getCycleRemainingTimeSec()));

        String offDutyTimeDeferral;
        if(calc.isDeferral()){


            // Day 1 shows the deferral time taken today; otherwise yesterday's on-duty time is
            // shown. Both are in hours printed through %s: 7200 seconds gives "Day 1 (2.0)".
            if(calc.getDeferralDay() == 1){
                offDutyTimeDeferral = String.format("Day 1 (%s)",calc.getDeferralTimeSecTakenToday() / 3600.0)  ;
            }else{
                offDutyTimeDeferral = String.format("Day 2 (%s)",calc.getDeferralOnDutyTimeSecTakenYesterday() / 3600.0)  ;
            }
        }else{
            offDutyTimeDeferral = "";
        }

        // A fresh map on every call, so values from a previous call never leak into this one.
        items = new HashMap<>();
        items.put("{{RecordDate}}",startOfTheDay);
        items.put("{{DriverlicenseNumber}}",driverLicenseNim);
        items.put("{{DriverLicenseState}}",driverLicenseState);
        items.put("{{ELDID}}",eldId);
        items.put("{{TrailerID}}",trailerId1+" "+trailerId2);
        items.put("{{TimeZone}}", PreferenceUtil.getTimeZone().getID());
        items.put("{{DriverName}}",driverName);
        items.put("{{DriverID}}",driverId);
        // Both co-driver fields are blank when there is no last co-driver.
        if(!Utils.isNullOrEmpty(lastCoDriver)) {
            items.put("{{CoDriverID}}", lastCoDriver);
            items.put("{{CoDriverName}}", (license == null ? "" : license.getFullName()));
        }else{
            items.put("{{CoDriverID}}", "");
            items.put("{{CoDriverName}}", "");
        }
        items.put("{{ELDManufacturer}}",eldProviderName);
        items.put("{{ShippingID}}",shippingIdsString);
        items.put("{{DataDiagnosticsIndicators}}", calc.hasDataDiagnosticIndicators());
        items.put("{{24PeriodStartingTime}}","Midnight");
        items.put("{{TruckTractorID}}", truckTractorsIdsString);
        items.put("{{UnidentifierDriverRecord}}",calc.isHasUnidentifiedRecords() ? "Yes" : "No");
        items.put("{{ELDMalfunctionIndicator}}",calc.hasMalfunctionIndicators());
        items.put("{{Carrier}}",carrierName);
        items.put("{{StartEndOdometer}}",startEndOdometers);
        items.put("{{TruckTractorVIN}}",truckTractorsVinsString);
        items.put("{{ExemptDriverStatus}}",calc.exemptDriverStatus());
        items.put("{{CurrentLocation}}",city+", "+state);
        items.put("{{FileComment}}", fileComment);
        items.put("{{PrintDisplayDate}}",StringFormater.getDateString(new Date(PreferenceUtil.getCurrentUniqueTime())));
        items.put("{{MilesToday}}",truckTractorsMiles);

        items.put("{{CarrierAdress}}", carrierAdress);
        items.put("{{CurrentJurisdiction}}", currJurisdiction);
        items.put("{{CurrentCycle}}", currentCycle);
        items.put("{{TotalHoursInWorkshift}}", totalHoursInShift);
        items.put("{{TotalHoursInCycle}}", totalHoursInCycle);
        items.put("{{RemainingHoursInCycle}}", remainingHoursInCycle);
        items.put("{{OffDutyTimeDeferral}}", offDutyTimeDeferral);


        items.put("{{ELDCert}}",DriverLogApplication.ELDIdentified);
        items.put("{{ELDAuth}}",generateAuthenticationValue());

        // The current odometer and engine hours come from the unit connector's last static
        // readings, not from calc.
        items.put("{{CurrentOdometer}}", Utils.odometerToString(UnitConnectorBase.getLastOdometer()));
        items.put("{{TotalEngineHours}}",HeaderSegment.engHoursToString(UnitConnectorBase.getLastEngHours()).toUpperCase());



    }

    // MD5 of a fixed prefix plus the registration id
    String generateAuthenticationValue() {
        String authV = "some string" + PreferenceUtil.getRegistrationId();
        String ans = HeaderSegment.stringToMD5Hash(authV);
        return ans;
    }


    /**
     * Replaces every occurrence of each key in the template. A token with no entry in items is
     * left unchanged. items must already be filled by loadHeaderData; otherwise iterating it
     * throws NullPointerException.
     */
    public String populate(String dailyHeaderString){

        String answer  = dailyHeaderString;
        for(Map.Entry<String,String> item:items.entrySet()){
            if(item.getValue() == null){
                answer = answer.replace(item.getKey(),"");
            }else{
                answer = answer.replace(item.getKey(),item.getValue());
            }
        }
        return answer;
    }

    /**
     * Fixed sample values keyed by the same template tokens. It also holds {{USDOT}} and
     * {{StartEndEngineHours}}, which loadHeaderData never sets.
     */
    private Map<String,String> testMap() {
        final Map<String, String> ret = new HashMap<String, String>(){
            {
                put("{{RecordDate}}","20-Nov-16");
                put("{{USDOT}}","123456789");
                put("{{DriverlicenseNumber}}","D000225252");
                put("{{DriverLicenseState}}","IL");
                put("{{ELDID}}","132321");
                put("{{TrailerID}}","Unit #");
                put("{{TimeZone}}","CST");
                put("{{DriverName}}","Alex Sample");
                put("{{CoDriverName}}","Sam Example");
                put("{{ELDManufacturer}}","Acem ELDs");
                put("{{ShippingID}}","BL887737728");
                put("{{DataDiagnosticsIndicators}}","Yes");
                put("{{24PeriodStartingTime}}","Midnight");
                put("{{DriverID}}","123456");
                put("{{CoDriverID}}","456789");
                put("{{TruckTractorID}}","Unit #");
                put("{{UnidentifierDriverRecord}}","No");
                put("{{ELDMalfunctionIndicator}}","Yes");
                put("{{Carrier}}","Acerm Trucking");
                put("{{StartEndOdometer}}","2525255-55968664");
                put("{{TruckTractorVIN}}","1MILOL88UJUJ8889DFRF4");
                put("{{ExemptDriverStatus}}","No");
                put("{{StartEndEngineHours}}","785.2-899.2");
                put("{{CurrentLocation}}","Truckee,CA");
                put("{{FileComment}}","");
                put("{{MilesToday}}","120");
                put("{{PrintDisplayDate}}","20-Nov-16");


            }};

        return ret;
    }
}

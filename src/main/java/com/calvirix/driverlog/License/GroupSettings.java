/*
 * Holds a driver's group configuration: identity, company details, vehicles, personnel,
 * facilities, DVIR forms and a nested Settings object. It is filled from outside, or with fixed
 * sample values by loadDemo or loadDev. writeToPreference then copies it into PreferenceUtil. Most
 * company-level values are applied only when manual settings are off. groupDriverId keys the
 * per-driver preference writes, so it must be set before writeToPreference runs;
 * License.setGroupSettings does that.
 */
package com.calvirix.driverlog.License;

import android.app.Activity;

import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.BoundaryUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.util.ArrayList;

public class GroupSettings {
    public String name;
    public String coFirstName;
    public String coLastName;
    public String midleName;
    public String hiredOn;
    public String groupDriverId;
    /**
     * Written to preferences on every writeToPreference call, even when false.
     */
    public boolean isAllowMessaging;
    public String[] tractors;
    public String companyName;
    public String distributorName;
    public String distributorPhone;
    public String companyPhone;
    public String companyLogo;
    public String companyLocation;
    public String companyAddress;

    public boolean allowPersonalUse;
    public boolean allowYardMoves;
    public boolean UseAgriculturalRule;

    public String firstName;
    public String lastName;
    public String company;
    public String pin;
    public String licenseNo;
    public String licenseState;
    public String timezoneOlson;
    public String timezone;
    public String accountType;
    public String exemptComment;

    public String USDOT;

    /**
     * Stored together with groupDriverId, so each driver keeps its own last-update value.
     */
    public long lastUpdatedOn;
    public ArrayList<Vehicle> vehicles;
    public Settings settings;
    String rawData;
    public String distanceUnit;
    /**
     * Each entry is an array of points; License.getFacilities returns this list as it is.
     */
    public ArrayList<BoundaryUtils.LatLng[]> facilities;
    public ArrayList<Personnel> personnels;
    public ArrayList<AgSource> AgSources;

    public ArrayList<DvirForm> dvirForms;

    public String ststus;

    public GroupSettings() {
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    /**
     * Returns the matching vehicle's MdtId as text, comparing truck numbers without regard to
     * case. For example, "DEMO" finds the demo vehicle and returns "134743556". It returns "" for
     * an empty or null truck number, a null vehicle list or no match.
     */
    public String getMdtId(String truckNumber) {
        if (!Utils.isNullOrEmpty(truckNumber) && this.vehicles != null) {
            for (Vehicle vehicle : this.vehicles) {
                if (vehicle.TruckNumber.equalsIgnoreCase(truckNumber)) {
                    return "" + vehicle.MdtId;
                }
            }
        }

        return "";
    }

    /**
     * Fills driver, licence, company, one tractor, one personnel entry and one vehicle with fixed
     * sample values. It then lets Settings load its own demo values; settings is created first so
     * that call has an object.
     */
    public void loadDemo() {
        this.firstName = "Demo";
        this.lastName = "Demo";
        this.pin = "demo";
        this.licenseNo = "NY123456";
        this.licenseState = "NY";
        USDOT = "#123456";
        companyName = "Example Carrier";
        companyPhone = "(123)4567891";
        this.tractors = new String[]{"demo"};
        settings = new Settings();

        this.personnels = new ArrayList<>();
        Personnel p = new Personnel();
        p.Id = "1";
        p.FirstName = "Jane";
        p.LastName = "Sample";
        this.personnels.add(p);

        this.vehicles = new ArrayList<>();
        Vehicle v = new Vehicle();
        v.TruckNumber = "demo";
        v.PlateNumber = "demo";
        v.MdtId = 134743556;
        v.Vin = "2T2BK1BA6DC216277";
        this.vehicles.add(v);
        settings.loadDemo();
    }

    /**
     * Same sample identity as loadDemo, with a different VIN, and it also turns on personal use
     * and yard moves.
     */
    public void loadDev() {
        this.firstName = "John";
        this.lastName = "Tester";
        this.pin = "dev";
        this.licenseNo = "NY123456";
        this.licenseState = "NY";
        USDOT = "#123456";
        companyName = "Example Carrier";
        companyPhone = "(123)4567891";
        this.tractors = new String[]{"demo"};

        this.personnels = new ArrayList<>();
        Personnel p = new Personnel();
        p.Id = "1";
        p.FirstName = "Jane";
        p.LastName = "Sample";
        this.personnels.add(p);

        this.vehicles = new ArrayList<>();
        Vehicle v = new Vehicle();
        v.TruckNumber = "demo";
        v.PlateNumber = "demo";
        v.Vin = "2HSCDAPR65C072758";

        v.MdtId = 134743556;
        this.vehicles.add(v);

        allowPersonalUse = true;
        allowYardMoves = true;

        // The company location goes straight into preferences, not into companyLocation, so it
        // takes effect without writeToPreference.
        PreferenceUtil.setCompanyLocation("34.291561,36.419641");
        (settings = new Settings()).loadDev();
    }

    /**
     * The driver's own values are always considered. Company, PIN, distance unit, Settings and
     * time zone values are written only when manual settings are off.
     */
    public void writeToPreference(Activity thisActivity) {
        // The three name fields need only be non-null, so an empty string is still written. The
        // later fields must pass isLegalValue.
        if (this.firstName != null) {
            PreferenceUtil.setDriverFirstName(firstName);
        }
        if (this.midleName != null) {
            PreferenceUtil.setDriverMidleName(midleName);
        }
        if (this.lastName != null) {
            PreferenceUtil.setDriverLastName(lastName);
        }
        if (PreferenceUtil.isLegalValue(licenseNo)) {
            PreferenceUtil.setDriverLicenseNumber(licenseNo);
        }
        if (PreferenceUtil.isLegalValue(licenseState)) {
            PreferenceUtil.setDriverLicenseState(licenseState);
        }
        if (PreferenceUtil.isLegalValue(USDOT)) {
            PreferenceUtil.setCompanyUSDOTNum(USDOT);
        }
        // These three are written on every call whatever their value. Last update and the
        // agricultural rule are keyed by groupDriverId.
        PreferenceUtil.setAllowMessaging(isAllowMessaging);
        PreferenceUtil.setReadlastUpdate(lastUpdatedOn, groupDriverId);
        PreferenceUtil.SetUseAgriculturalRule(UseAgriculturalRule, groupDriverId);

        // Company and settings values are applied only when settings are not manual
        if (!PreferenceUtil.isManualSettings()) {


            if (PreferenceUtil.isLegalValue(companyName)) {
                PreferenceUtil.setCarrier(companyName);
            }
            if (PreferenceUtil.isLegalValue(companyPhone)) {
                PreferenceUtil.setPhone(companyPhone);
            }
            if (PreferenceUtil.isLegalValue(companyAddress)) {
                PreferenceUtil.setAddress(companyAddress);
            }
            if (PreferenceUtil.isLegalValue(companyLocation)) {
                PreferenceUtil.setCompanyLocation(companyLocation);
            }
            if (PreferenceUtil.isLegalValue(companyLogo)) {
                ActionDetailActivity.checkLogoChanged(thisActivity, companyLogo);
            }
            if (PreferenceUtil.isLegalValue(distributorName)) {
                PreferenceUtil.setDistributorName(distributorName);
            }
            if (PreferenceUtil.isLegalValue(pin)) {
                String existingPin = PreferenceUtil.getPasswd();
                // The PIN is rewritten only when none is stored or it differs; compareTo is
                // case-sensitive, so "Demo" replaces "demo".
                if (existingPin == null || existingPin.compareTo(pin) != 0) {
                    PreferenceUtil.setPasswd(pin);
                }
            }
            if (PreferenceUtil.isLegalValue(distanceUnit)) {
                PreferenceUtil.setString("distanceUnit", distanceUnit);
            }
            // Settings writes its own values; a null settings object is skipped.
            if (settings != null) {
                settings.writeToPreference();
            }
            if (PreferenceUtil.isLegalValue(timezone)) {
                PreferenceUtil.setString("time_zone", timezone);
            }
            if (PreferenceUtil.isLegalValue(timezoneOlson)) {
                PreferenceUtil.setString("time_zone_olson", timezoneOlson);
            }
            // Runs after both time zone strings have been stored.
            PreferenceUtil.setTimeZone();
        }
    }
}

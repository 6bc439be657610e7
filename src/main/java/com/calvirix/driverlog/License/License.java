/*
 * Represents one driver's licence: group and driver ids, server address, auth token, expiry and
 * the GroupSettings carrying names, PIN, vehicles and forms. Most getters read through
 * groupSettings and fall back to "", null, false or "D" when it is absent. Setters return this for
 * chaining. Call setGroupAndDriverId before setGroupSettings so the combined id carries over;
 * commit then stores the licence in LicenseManager's map. Per truck, a timestamped log of
 * active/inactive changes lets isActive and LicenseManager find who was driving at a given moment.
 */
package com.calvirix.driverlog.License;

import android.app.Activity;

import com.calvirix.driverlog.utils.BoundaryUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.TimeZoneUtil;
import com.calvirix.driverlog.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class License {

    public String groupId;
    public String driverId;
    public String groupDriverId;
    public String hostAddress;
    /**
     * Compared with System.currentTimeMillis(); zero or a negative value counts as expired.
     */
    public long expires;
    public long lastUpdate;
    public String AuthToken;
    public GroupSettings groupSettings;
    public int driverAuthenticationStatus;
    /**
     * Outer key is the truck number; the inner map goes from a millisecond timestamp to the state
     * set at that moment.
     */
    private HashMap<String, HashMap<Long, Boolean>> activitis; // this is per truck

    public License() {
    }

    @Override
    public String toString() {
        return "License{" +
                "groupId='" + groupId + '\'' +
                ", driverId='" + driverId + '\'' +
                ", groupDriverId='" + groupDriverId + '\'' +
                ", hostAddress='" + hostAddress + '\'' +
                ", expires=" + expires +
                ", AuthToken='" + AuthToken + '\'' +
                ", groupSettings=" + groupSettings +
                ", activitis=" + activitis +
                '}';
    }

    /**
     * groupSettings must be non-null. Group settings go first, then server and token. The PIN is
     * then set from getPin even when manual settings made GroupSettings skip it, and the licence
     * record is written last.
     */
    public void writeToPreference(Activity activity) {
        groupSettings.writeToPreference(activity);
        PreferenceUtil.setServerAddress(hostAddress);
        PreferenceUtil.setAuthToken(AuthToken);
        PreferenceUtil.setPasswd(getPin());
        PreferenceUtil.writeLicensed(driverId, this.groupId, expires);
    }

    /**
     * Writes only the licence record and leaves the group settings, server and token untouched.
     */
    public void writeCoDriverPreference() {
        PreferenceUtil.writeLicensed(this.driverId, this.groupId, expires);
    }

    /**
     * @return whether this is the demo licence
     */
    public boolean isDemo() {
        return driverId.equalsIgnoreCase("demo") && groupId.equalsIgnoreCase("demo");
    }

    public boolean isDev() {
        // The "test" prefix is case-sensitive but the group match is not. Driver "tester1" in
        // group "DEV" counts; "Tester1" does not.
        return driverId.startsWith("test") && groupId.equalsIgnoreCase("dev");
    }

    /**
     * @return check if stored licence is valid for logging in
     */
    public boolean isValid(String pin) {
        // Demo and dev licences skip both the expiry and the PIN check. An "unidentified" driver
        // can never log in.
        if (isDemo() || isDev()) {
            return true;
        }
        if (driverId.equalsIgnoreCase("unidentified")) {
            return false;
        }
        // The PIN is compared without case, so a stored "AbC" accepts "abc".
        return expires > 0 && expires > System.currentTimeMillis() && pin.equalsIgnoreCase(getPin());
    }

    public boolean isExpired() {
        // Checks time only, not the PIN or the demo/dev status.
        return expires <= 0 || expires <= System.currentTimeMillis();
    }

    /**
     * Never returns null, so callers can compare or store the result directly.
     */
    public String getPin() {
        if (groupSettings == null) {
            return "";
        }
        if (groupSettings.pin == null) {
            return "";
        }
        return groupSettings.pin;
    }

    /**
     * @return the date the user was hired on, parsed as dd/MM/yyyy. Null if the value is not set or invalid
     */
    public Date hiredOn() {
        if (groupSettings == null || Utils.isNullOrEmpty(groupSettings.hiredOn)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            // A text that does not fit dd/MM/yyyy throws here and leads to null.
            return sdf.parse(groupSettings.hiredOn);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getGroupId() {
        // Reads group_id from the nested settings, not this.groupId. It requires groupSettings and
        // its settings to be non-null.
        return groupSettings.settings.group_id;
    }

    public License setAuthToken(String auth_token) {
        this.AuthToken = auth_token;
        return this;
    }

    //region activity
    /*
        Records, per truck, the times at which this driver became active or inactive.
     */
    private HashMap<Long, Boolean> getActivityByTruck(String truckNumber) {

        // Creates the outer map and the truck's inner map on first use, so callers always get a
        // map they can write into.
        if (activitis == null) {
            activitis = new HashMap<>();
        }
        if (!activitis.containsKey(truckNumber)) {
            activitis.put(truckNumber, new HashMap<Long, Boolean>());
        }
        return activitis.get(truckNumber);
    }
    //endregion

    public License setPassword(String password) {
        if (groupSettings == null) {
            return this;
        }
        groupSettings.pin = password;
        return this;
    }

    public License setTimeZone(TimeZoneUtil.TimeZoneItem timeZone) {
        if (groupSettings == null) {
            return this;
        }
        // Stores both forms of the zone; GroupSettings.writeToPreference later writes them as
        // "time_zone" and "time_zone_olson".
        groupSettings.timezone = timeZone.toWindowsAbbreviation();
        groupSettings.timezoneOlson = timeZone.name;
        return this;
    }

    public void setActive(boolean active, String truckNumber) {

        // Adds an entry only when the state changes. Two calls of setActive(true, "T1") in a row
        // log a single change.
        if (isActive(truckNumber) != active) {
            getActivityByTruck(truckNumber).put(System.currentTimeMillis(), active);
        }
    }

    public boolean isActive(String truckNumber) {
        HashMap<Long, Boolean> mapByTruck = getActivityByTruck(truckNumber);
        if (mapByTruck.isEmpty()) {
            return false;
        }
        // The newest timestamp's value is the current state.
        List<Long> list = Arrays.asList(mapByTruck.keySet().toArray(new Long[0]));
        Collections.sort(list);

        return mapByTruck.get(list.get(list.size() - 1));
    }

    public boolean isActive(long timeStamp, String truckNumber) {
        HashMap<Long, Boolean> mapByTruck = getActivityByTruck(truckNumber);
        if (mapByTruck.isEmpty()) {
            return false;
        }
        List<Long> list = Arrays.asList(mapByTruck.keySet().toArray(new Long[0]));
        Collections.sort(list);
        // Walks back from the newest change to the first one at or before timeStamp. With {100:
        // true, 200: false}, time 150 gives true, time 250 gives false, and time 50 finds nothing
        // and gives false.
        for (int i = list.size() - 1; i >= 0; i--) {
            Long item = list.get(i);
            if (item <= timeStamp) {
                return mapByTruck.get(item);
            }
        }
        return false;
    }


    public String getFirstName() {
        if (groupSettings == null) {
            return "";
        }
        return !Utils.isNullOrEmpty(groupSettings.firstName) ? groupSettings.firstName : "";
    }

    public boolean isAllowPersonalUse() {
        if (groupSettings == null) {
            return false;
        }
        return groupSettings.allowPersonalUse;
    }

    public boolean isAllowYardMoves() {
        if (groupSettings == null) {
            return false;
        }
        return groupSettings.allowYardMoves;
    }

    public String getLastName() {
        if (groupSettings == null) {
            return "";
        }
        return !Utils.isNullOrEmpty(groupSettings.lastName) ? groupSettings.lastName : "";
    }

    public String getFullName() {
        if (groupSettings == null) {
            return "";
        }
        // With both names empty the result is a single space, " ".
        return getFirstName() + " " + getLastName();
    }

    public License setGroupAndDriverId(String driverId, String groupId) {
        this.driverId = driverId;
        this.groupId = groupId;
        // Driver "d7" in group "g1" gives "g1*d7", the key LicenseManager stores and finds
        // licences under.
        this.groupDriverId = groupId + "*" + driverId;
        return this;
    }

    public License setGroupSettings(GroupSettings groupSettings) {

        if (groupSettings == null) {
            return this;
        }
        this.groupSettings = groupSettings;
        // Copies whatever groupDriverId holds now; it is null if setGroupAndDriverId has not run
        // yet.
        this.groupSettings.groupDriverId = this.groupDriverId;
        return this;
    }

    public void commit() {
        // Puts this licence in LicenseManager's map under groupDriverId and saves the whole map.
        LicenseManager.setLicense(this);
    }

    public String getVinForTruckNumber(String truckNumber) {
        if (Utils.isNullOrEmpty(truckNumber)) {
            return "";
        }
        if (groupSettings == null) {
            return "";
        }
        // Requires groupSettings.vehicles to be non-null; GroupSettings.getMdtId checks for that
        // itself.
        for (Vehicle v : groupSettings.vehicles) {
            if (v.TruckNumber.equalsIgnoreCase(truckNumber)) {
                return v.Vin;
            }
        }
        return "";
    }

    public Vehicle getVehicleByTruckNumber(String truckNumber) {
        if (Utils.isNullOrEmpty(truckNumber)) {
            return null;
        }
        if (groupSettings == null) {
            return null;
        }
        for (Vehicle v : groupSettings.vehicles) {
            if (v.TruckNumber.equalsIgnoreCase(truckNumber)) {
                return v;
            }
        }
        return null;
    }


    public DvirForm getDvirFormByTruckNumber(String truckNumber) {
        // The truck must map to a known vehicle first. The form returned is the one whose id
        // equals that vehicle's DvirFormId.
        Vehicle vehicle = getVehicleByTruckNumber(truckNumber);
        if (vehicle == null) {
            return null;
        }

        if (Utils.isNullOrEmpty(truckNumber)) {
            return null;
        }
        if (groupSettings == null) {
            return null;
        }
        if (groupSettings.dvirForms == null || groupSettings.dvirForms.size() == 0) {
            return null;
        }
        for (DvirForm form : groupSettings.dvirForms) {
            if (form.id == vehicle.DvirFormId) {
                return form;
            }
        }
        return null;
    }

    public String getAccountType() {
        if (groupSettings == null) {
            // "D" is the account type when none is configured.
            return "D";
        }
        if (Utils.isNullOrEmpty(groupSettings.accountType)) {
            return "D";
        }
        return groupSettings.accountType;
    }

    public String getExemptComment() {
        if (groupSettings == null) {
            return "";
        }

        if (Utils.isNullOrEmpty(groupSettings.exemptComment)) {
            return "";
        }
        return groupSettings.exemptComment;
    }


    public ArrayList<BoundaryUtils.LatLng[]> getFacilities() {
        if (groupSettings == null) {
            return null;
        }
        return groupSettings.facilities;
    }

    public String getUnitIdForTruckNumber(String truckNumber) {
        if (Utils.isNullOrEmpty(truckNumber)) {
            return "";
        }
        if (groupSettings == null) {
            return "";
        }
        for (Vehicle v : groupSettings.vehicles) {
            if (v.TruckNumber.equalsIgnoreCase(truckNumber)) {
                // Gives the same result as GroupSettings.getMdtId for a truck found here.
                return "" + v.MdtId;
            }
        }
        return "";
    }

    public boolean isForceOnline() {
        try {
            if (this.groupSettings == null) {
                return false;
            }
            // The catch also covers a null nested settings object, which yields false.
            return this.groupSettings.settings.force_online_for_login_logout;
        } catch (Exception ex) {
            return false;
        }
    }
}

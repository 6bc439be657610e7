package com.calvirix.driverlog.License;

import com.google.gson.reflect.TypeToken;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseManager {

    /* We hold multiple licenses
     * as devices allow multiple accounts.
     *
     * Every change of the data (a user added or removed
     * and so on) is saved to the preference.
     */

    /* The map is keyed by GroupId*DriverID
     * and holds the License of that driver.
     */

    /**
     * This variable should not be accessed directly in any Case
     */
    static Map<String, License> userGroups;

    /**
     * Gets the licences map. If not loaded previously, reads it from the preferences
     *
     * @return map of licences
     */
    private synchronized static Map<String, License> getLicenses() {
        // Loads once, from the licence file, then the legacy preferences, else an empty map. Parse
        // failures fall through to the next source.
        if (userGroups == null) {
            Type t = new TypeToken<Map<String, License>>() {
            }.getType();
            String t1 = LicenseFileManager.getPref("wli_licenses");
            try {
                userGroups = JsonUtils.fromJson(t1, t);
            } catch (Exception ex) {
            }

            if (userGroups == null) { // try legacy registry

                try {
                    String t2 = PreferenceUtil.getPref("wli_licenses");
                    userGroups = JsonUtils.fromJson(t2, t);
                } catch (Exception ex) {
                }
            }
            if (userGroups == null) {
                userGroups = new HashMap<>();
            }
        }
        return userGroups;
    }

    /**
     * @param groupChoosen groupID to filter by
     * @return all the licences that belong to the chosen group
     */
    public static List<License> getLicenses(String groupChoosen) {
        // Group match ignores case; every stored licence needs a non null groupId.
        List<License> list = new ArrayList<>();
        Map<String, License> licences = getLicenses();
        //iterate through licences
        for (License a : licences.values()) {
            if (a.groupId.equalsIgnoreCase(groupChoosen)) {
                list.add(a);
            }
        }

        return list;
    }

    /**
     * If several licences are active on the truck, the one returned depends on map order.
     */
    public static License getActiveDriver(String truckNumber, long timeStamp) {
        Map<String, License> licences = getLicenses();
        //iterate through licences
        for (License a : licences.values()) {
            if (a.isActive(timeStamp, truckNumber)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Writes userGroups as it is and does not load it, so it must already be loaded.
     */
    private synchronized static void save() {
        LicenseFileManager.setPref("wli_licenses", JsonUtils.toJson(userGroups));
    }

    /**
     * @param groupId  Group id
     * @param driverId driver id
     * @return the License Object, or if not found, null
     */
    public static synchronized License getLicense(String groupId, String driverId) {
        // generate id and return through next method
        return getLicense(groupId + "*" + driverId);
    }

    /**
     * @param userGroupId unique id <groupID>*<driverID>
     * @return the License Object, or if not found, null
     */
    public static synchronized License getLicense(String userGroupId) {
        return getLicenses().get(userGroupId);
    }

    /**
     * Removes the licence and saves
     *
     * @param licence
     */
    static synchronized void removeLicense(License licence) {

        getLicenses().remove(licence.groupDriverId);
        save();
    }

    /**
     * Sets a new Licence to the active set of driver accounts
     *
     * @param licence
     */
    static synchronized void setLicense(License licence) {
        if (licence == null) {
            return;
        }
        // Replaces any licence with the same groupDriverId.
        getLicenses().put(licence.groupDriverId, licence);
        save();
    }

    /**
     * Changes are in memory only; callers save afterwards.
     */
    static void clearOldActiveUsersBut(String groupDriverId, String truckNumber) {
        for (License license : getLicenses().values()) {
            if (!license.groupDriverId.equalsIgnoreCase(groupDriverId)) {
                license.setActive(false, truckNumber);
            }
        }

    }

    /**
     * Whoever is active on the truck now is first set inactive. An empty newId only deactivates
     * current. Saves at the end.
     */
    public static void ChangeUserActiveHandler(String truckNumber, String current, String newId) {
        //Before handle who active we will check if any driver is active
        License activeDriver = getActiveDriver(truckNumber, System.currentTimeMillis());
        if (activeDriver != null) {
            activeDriver.setActive(false, truckNumber);
        }

        if (!Utils.isNullOrEmpty(current)) {
            if (!Utils.isNullOrEmpty(newId)) {
                // Same driver again, so the reset above is undone with a fresh change entry.
                if (current.equalsIgnoreCase(newId)) {
                    //Mark active
                    License actUser = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(current));
                    if (actUser != null) {
                        actUser.setActive(true, truckNumber);
                    }
                } else {
                    //If the new user differs from the current user - unmark current user
                    License prevUser = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(current));
                    if (prevUser != null) {
                        prevUser.setActive(false, truckNumber);
                    }
                    //clear old active users
                    LicenseManager.clearOldActiveUsersBut(PreferenceUtil.getGroupDriverId(newId), truckNumber);

                    //mark new user
                    License act = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(newId));
                    if (act != null) {
                        act.setActive(true, truckNumber);
                    }
                }
            } else {
                License presentUser = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(current));
                if (presentUser != null) {
                    presentUser.setActive(false, truckNumber);
                }
            }
        } else //if we don't have a current user the truck has been empty so just set the new active user
        {

            if (!Utils.isNullOrEmpty(newId)) {
                //clear old active users
                LicenseManager.clearOldActiveUsersBut(PreferenceUtil.getGroupDriverId(newId), truckNumber);
                License act = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(newId));
                if (act != null) {
                    act.setActive(true, truckNumber);
                }
            }

        }
        LicenseManager.save();
    }

    /**
     * Each setActive adds an entry only if the state changes; saves at the end.
     */
    public static void switchTruckActiveDriverHandler(String prevTruck, String newTruck, String driverId) {
        License activeDriver = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(driverId));

        if (activeDriver != null) {
            activeDriver.setActive(false, prevTruck);
            activeDriver.setActive(true, newTruck);
        }
        LicenseManager.save();
    }


}

/*
 * Holds the values that the officer file generator and its segments read: carrier, driver,
 * co-driver, vehicle and license details, the output time zone and the user list. All fields are
 * public and filled by the caller, and only the co-driver strings, truckVins and the totals have
 * defaults.
 */
package com.calvirix.driverlog.police.outputfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OutputFileParameters {
    public List<User> users;
    public String driverId;
    public String coDriverId = "";
    public String coDriverFirstName = "";
    public String coDriverLsatName = "";
    public String fileComment;
    public String carrierName;
    public String carrierAddress;
    public String vinNumber;
    public String truckNumber;
    public Map<String, String> truckVins = new HashMap<String, String>();
    public String trailer1;
    public String trailer2;
    public double totalMiles = 0;
    public long totalEngineHours = 0;
    public double latitude;
    public double longitude;
    public String driverFirstName;
    public String driverLsatName;
    public String licenseNo;
    public String licenseState;
    public String ELDIdentified;
    public String registrationId;
    public String USDTONumber;
    /**
     * Used for every date and time in the file and for the file name, so it must be set before
     * generation.
     */
    public TimeZone timeZone;
    /**
     * One listed account; order stays 0 here until OfficerFileGenerator numbers the users from 1
     * in list order.
     */
    public static class User {
        public int order;
        public String lastName;
        public String firstName;
        public String accountType;
        public String driverId;
        public User(String driverId, String lastName, String firstName, String accountType){
            this.driverId = driverId;
            this.lastName = lastName;
            this.firstName = firstName;
            this.accountType = accountType;
        }
    }
}

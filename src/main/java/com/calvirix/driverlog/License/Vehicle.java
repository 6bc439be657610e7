/*
 * Vehicle record whose instances sort by truck number and print as the truck number plus an
 * optional plate.
 */
package com.calvirix.driverlog.License;

import com.calvirix.driverlog.utils.Utils;

public class Vehicle  implements Comparable<Vehicle> {
    public  String TruckNumber;
    public String PlateNumber;
    public String Vin;
    public long MdtId;
    public int DvirFormId;
    public String UnitType;

    @Override
    public int compareTo(Vehicle another) {
        return TruckNumber.compareTo(another.TruckNumber);
    }

    @Override
    public String toString(){
        // Example: truck "12" with plate "ABC" prints "12 (ABC)". When Utils.isNullOrEmpty is true
        // for the plate, it prints just "12".
        return TruckNumber + (Utils.isNullOrEmpty(PlateNumber)?"":" (" + PlateNumber + ")");

    }
}

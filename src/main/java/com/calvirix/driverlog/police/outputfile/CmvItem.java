/*
 * Holds a vehicle's order, truck number, VIN and trailers; the event logs write order as each
 * line's truck number.
 */
package com.calvirix.driverlog.police.outputfile;

public class CmvItem {

    public int order;
    public String TruckNumber, Vin, trailer1, trailer2;

    public CmvItem(int order, String truckNumber, String vin, String trailer1, String trailer2) {
        this.order = order;
        TruckNumber = truckNumber;
        Vin = vin;
        this.trailer1 = trailer1;
        this.trailer2 = trailer2;
    }
}

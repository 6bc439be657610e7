/*
 * Holds odometer readings for one vehicle; getTotal returns distance as end minus start reading.
 */
package com.calvirix.driverlog.calculateLogic;

public class VehicleInfo {
    public double endOdo;
    public double lastOdoPersonalUsed;
    public double startOdo;
    public double personalUsed;

    public double getPersonalUsed(){
        return personalUsed;
    }

    public double getTotal(){
        return endOdo - startOdo;
    }

}

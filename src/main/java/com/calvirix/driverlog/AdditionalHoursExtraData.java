/*
 * Plain data holder for one day's on-duty and off-duty totals and its shift start and end.
 */
package com.calvirix.driverlog;

public class AdditionalHoursExtraData {
    public double TotalOnDuty;
    public double TotalOffDuty;
    public String Day;
    public String StartShift;
    public String EndShift;
}

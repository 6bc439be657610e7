/*
 * Holds one parsed combined-state reply from the unit and prints it as a delta against a previous
 * reply for logging. convertToJsone reshapes the raw "KEY=value" text so a JSON parser can fill
 * the fields, and clone takes the snapshot used in the next comparison.
 */
package com.calvirix.driverlog.extDevices;

public class DeviceResponse {

    public long CLOST, RPM, ENGRUN;
    public float Lat, Lon;
    public int V, Flg;
    public int State;
    public double ODO;

    /**
     * For example, "State=2,RPM=4800\r\nOK" becomes "{State:2,RPM:4800}".
     */
    public static String convertToJsone(String json) {
        json = json.replace("OK", "");
        json = json.replace("\n", "");
        json = json.replace("\r", "");
        json = json.replace("=", ":");
        return String.format("{%s}", json);
    }

    @Override
    public DeviceResponse clone() {
        DeviceResponse cl = new DeviceResponse();
        cl.State = State;
        cl.V = V;
        cl.ENGRUN = ENGRUN;
        cl.RPM = RPM;
        cl.CLOST = CLOST;
        cl.ODO = ODO;
        cl.Flg = Flg;
        cl.Lat = Lat;
        cl.Lon = Lon;
        return cl;
    }

    /**
     * With a null prev every field is printed; otherwise State, Flg, CLOST and V print only when
     * changed, Lat/Lon print unless unchanged or both have a fix other than 360, and RPM, ENGRUN
     * and ODO print only when switching to or from -1.
     */
    public String toString(final DeviceResponse prev) {
        StringBuilder sbJbus = new StringBuilder();
        sbJbus
                .append("{")
                .append((prev != null && State == prev.State)?"":"State=" + State)
                .append((prev != null && Flg == prev.Flg)?"":", Flg=" + Flg)
                .append((prev != null && CLOST == prev.CLOST)?"":", CLOST=" + CLOST)
                .append(((prev != null && Lon == prev.Lon) || ((prev != null) && Lat != 360.0f && prev.Lat != 360.0f))?"":", Lon=" + Lon)
                .append(((prev != null && Lat == prev.Lat) || ((prev != null) && Lat != 360.0f && prev.Lat != 360.0f))?"":", Lat=" + Lat)
                .append((prev != null && V == prev.V)?"":", V=" + V)
                .append((prev != null && ((RPM == -1 && prev.RPM == -1) || (RPM != -1 && prev.RPM != -1)))?"":", RPM=" + RPM)
                .append((prev != null && ((ENGRUN == -1 && prev.ENGRUN == -1) || (ENGRUN != -1 && prev.ENGRUN != -1)))?"":", ENGRUN=" + ENGRUN)
                .append((prev != null && ((ODO == -1 && prev.ODO == -1) || (ODO != -1 && prev.ODO != -1)))?"":", ODO=" + ODO)
        .append('}');
        return sbJbus.toString();
    }


}

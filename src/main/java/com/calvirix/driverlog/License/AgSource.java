/*
 * Plain record of one named point: latitude, longitude, name and state, city and street address
 * fields.
 */
package com.calvirix.driverlog.License;

public class AgSource {
    public double lat;
    public double lon;
    public String name;
    public String State;
    public String City;
    public String Street;
    /**
     * Lists every field as name=value, quoting the string fields.
     */
    @Override
    public String toString() {
        return "AgSource{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", name='" + name + '\'' +
                ", State='" + State + '\'' +
                ", City='" + City + '\'' +
                ", Street='" + Street + '\'' +
                '}';
    }
}

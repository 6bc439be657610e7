/*
 * Plain record of one person's id and first and last name.
 */
package com.calvirix.driverlog.License;

public class Personnel {
    public String Id;
    public String FirstName;
    public String LastName;

}

/*
 * Describes one form item by type, id, name and description.
 */
package com.calvirix.driverlog.License;

public class Field {
    public int type;
    public int id;
    public String name;
    public String description;
}

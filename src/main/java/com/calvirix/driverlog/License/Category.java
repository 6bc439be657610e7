/*
 * Groups inspection fields under an id, name and document name.
 */
package com.calvirix.driverlog.License;

import java.util.ArrayList;

public class Category {
    public int id;
    public String name;
    public String documentName;
    public ArrayList<Field> fields;
}

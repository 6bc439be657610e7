/*
 * Names an inspection form made up of an ordered category list.
 */
package com.calvirix.driverlog.License;

import java.util.ArrayList;

public class DvirForm {
    public int id;
    public String name;
    public ArrayList<Category> categories;
}

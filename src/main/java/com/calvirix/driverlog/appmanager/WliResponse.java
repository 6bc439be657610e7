/*
 * Gson target for the server's app catalogue and its status code.
 */
package com.calvirix.driverlog.appmanager;

import java.util.ArrayList;

public class WliResponse {
     public ArrayList<WliMobileApp> WliMobileApps;
     public int Status;
}

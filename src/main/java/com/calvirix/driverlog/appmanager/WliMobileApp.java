/*
 * A record of one app as sent by the server and stored as JSON, with download-state constants and
 * an up-to-date test.
 */
package com.calvirix.driverlog.appmanager;

public class WliMobileApp {
    public static final int DOWNLOAD_STATE_UNKNOWN = 0;
    public static final int DOWNLOAD_STATE_NEEDED = 1;
    public static final int DOWNLOAD_STATE_PROCESS = 2;
    public static final int DOWNLOAD_STATE_DONE = 3;
    public static final int DOWNLOAD_STATE_ERROR = -1;
    public String Name;
    public String PackageName;
    public int Version;
    public boolean IsInstalled;
    public int CurrentVersion;
    public int DownloadedState;

    /**
     * A Version of 0 counts as up to date. CurrentVersion 4 with Version 5 gives false, and a
     * not-installed app always gives false.
     */
    public boolean isUpToDate() {
        return IsInstalled && (Version == 0 || (CurrentVersion >= Version));
    }
}

package com.calvirix.driverlog.utils;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtils {

    /**
     * Free bytes on the external storage (true) or on the internal data partition (false).
     */
    public static long freeSpace(boolean external) {
        String path = external ? Environment.getExternalStorageDirectory().getPath()
                : Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(path);
        return statFs.getAvailableBytes();
    }
}

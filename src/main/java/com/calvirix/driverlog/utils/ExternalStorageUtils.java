/*
 * Stores and reads files in a DriverLog folder at the root of external storage, and getDir creates
 * that folder on demand before any file method uses it. Write and read failures are printed and
 * swallowed, so writes report nothing and reads return null. A second path builder produces the
 * app's Android/data/<package>/files directory under the same root. It uses the application
 * context captured when the class loads, and returns null when that context is missing or storage
 * is not mounted.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.os.Environment;

import com.calvirix.driverlog.DriverLogApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class ExternalStorageUtils {

    public static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_CACHE = "cache";
    private static final String DIR_FILES = "files";

    /**
     * Assigned from the application only once, when the class is first loaded;
     * getExternalStorageAppFilesFile checks it for null before use.
     */
    static Context context = DriverLogApplication.getApp();

    /**
     * Creates or truncates the file and writes the text in the PrintWriter's default charset; an
     * unwritable path only prints a stack trace.
     */
    public static void writeToFile(String filename, String text) {
        File file = new File(getDir(), filename);
        try {
            PrintWriter pw = new PrintWriter(file);
            pw.print(text);
            pw.flush();
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any existing file with every byte of data.
     */
    public static void writeToFile(String filename, byte[] data) {
        File file = new File(getDir(), filename);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
            fileOutputStream.write(data, 0 , data.length);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the file is absent, and the boolean returned by delete is not passed on.
     */
    public static void delete(String filename) {
        File file = new File(getDir(), filename);
        if (file.exists())
            file.delete();
    }

    /**
     * mkdir creates only the last level, so the DriverLog folder is made directly under the
     * storage root; its result is not checked.
     */
    public static File getDir() {
        File sdCard = Environment.getExternalStorageDirectory();
        File appDir = new File(sdCard, "DriverLog");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        return appDir;
    }

    /**
     * Returns the absolute path only for an existing file, otherwise null.
     */
    public static String readFilePath(String filename) {
        File externalFile = new File(getDir(),filename);
        if(!externalFile.exists())
            return null;
        return externalFile.getAbsolutePath();
    }

    public static String readFromFile(String filename) {
        File externalFile = new File(getDir(),filename);
        if(!externalFile.exists())
            return null;
        return readAllText(externalFile);
    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1, then decodes all bytes with the
     * platform default charset.
     */
    private static String readAllText(File file){
        try {
            ByteArrayOutputStream strBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            FileInputStream input = new FileInputStream(file);
            while ((length = input.read(buffer,0,buffer.length)) > 0) {
                strBuffer.write(buffer, 0, length);
            }
            input.close();
            return strBuffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized File getExternalStorageAppFilesFile(){
        if(context == null)
            return null;

        String packageName = context.getPackageName();
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File externalStorageRoot = Environment.getExternalStorageDirectory();
            File appFilesDirs = ExternalStorageUtils.buildExternalStorageAppFilesDirs(externalStorageRoot.getAbsolutePath(), packageName);
            if(!appFilesDirs.exists()){
                appFilesDirs.mkdirs();
            }
            return appFilesDirs;
        }
        return null;
    }

    /**
     * For root /sd and package p this yields /sd/Android/data/p/files.
     */
    public static synchronized File buildExternalStorageAppFilesDirs(String storageRootPath, String packageName){
        return buildPath(storageRootPath, DIR_ANDROID, DIR_DATA, packageName, DIR_FILES);
    }

    public static synchronized File buildPath(String base, String... segments){
        File cur = new File(base);
        for (String segment : segments){
            cur = new File(cur, segment);
        }
        return cur;
    }
}

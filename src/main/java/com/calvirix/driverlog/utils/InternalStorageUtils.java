/*
 * Reads and writes text files in the app's private files directory, either directly in it or one
 * subdirectory deep, using the application context captured when the class loads. Missing files or
 * directories yield null from the readers. I/O errors are printed and swallowed, so writers return
 * nothing. HistoryQueueManager keeps its JSON state here.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;

import com.calvirix.driverlog.DriverLogApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class InternalStorageUtils {

    static Context context = DriverLogApplication.getApp();

    /**
     * Creates or truncates the file; text is written in the default charset, which readAllText
     * also uses to decode.
     */
    public static void writeToFile(String filename, String text) {
        File file = new File(context.getFilesDir(), filename);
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
     * mkdir makes only the one named subdirectory inside the files directory, so directoryname
     * must not name several missing levels.
     */
    public static void writeToFile(String directoryname, String filename, String text) {
        File directory = new File(context.getFilesDir(), directoryname);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File file = new File(directory, filename);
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
     * Opens the file at that path under the files directory; the caller closes the stream, and a
     * missing file gives null.
     */
    public static InputStream getInputStreamForFile(String directoryname){
        try {
            return new FileInputStream(new File(context.getFilesDir(), directoryname));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readFromFile(String filename) {
        File file = new File(context.getFilesDir(), filename);
        if (!file.exists()) return null;

        return readAllText(file);
    }

    public static String readFromFile(String directorname, String filename) {
        File directory = new File(context.getFilesDir(), directorname);
        if (!directory.exists())
            return null;

        File file = new File(directory, filename);
        if (!file.exists())
            return null;

        return readAllText(file);
    }

    /**
     * Accepts any File, not only one under the files directory, and returns null for a null or
     * missing file.
     */
    public static String readFromFile(File file) {
        if(file == null)
            return null;
        if (!file.exists())
            return null;

        return readAllText(file);
    }

    /**
     * A missing directory gives an empty array; File.listFiles itself returns null when the path
     * exists but is not a directory.
     */
    public static File[] getFiles(String directoryName){
        File directory = new File(context.getFilesDir(), directoryName);
        if (!directory.exists())
            return new File[0];

        return directory.listFiles();
    }

    /**
     * Reads in 1024-byte chunks until end of file, then decodes with the platform default charset.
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
}

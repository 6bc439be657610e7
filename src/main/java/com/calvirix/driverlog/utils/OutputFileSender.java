/*
 * Uploads saved output files to the fleet server from one background thread and records each
 * successful upload as an OUTPUT_FILE log entry. queueFile() writes a QueueFile into the
 * "OutputFilesInspection" folder and wakes the thread. run() scans that folder, posts each file
 * with the sync method for its type, and deletes a file only after a successful response. The
 * thread waits while the folder is empty and sleeps ten minutes when there is no network or a file
 * is kept. The static post methods and downloadPublicCert() take the server address and auth token
 * from preferences and can also be called directly.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionPolicemanView;
import com.calvirix.driverlog.police.OutputFile;
import com.calvirix.driverlog.police.QueueFile;

import java.io.File;

public class OutputFileSender extends Thread {
    static OutputFileSender _outputfile_sender;
    Context context;
    /**
     * Creates and starts the thread on the first call only; later calls return it and ignore their
     * context, so the first context is the one used for log entries.
     */
    public static OutputFileSender instance(Context context) {
        if (_outputfile_sender == null) {
            _outputfile_sender = new OutputFileSender();
            _outputfile_sender.context = context;
            _outputfile_sender .start();
        }

        return _outputfile_sender;
    }

    File[] files;
    String fileName;

    /**
     * Returns a new thread that is neither started nor stored as the shared instance.
     */
    public static OutputFileSender create() {
        return new OutputFileSender();
    }

    @Override
    public void run() {
        super.run();

        // Runs until the application object is gone; each pass rescans the folder, so files added
        // during a pass are picked up on the next one.
        while (DriverLogApplication.getApp() != null) {
            File[] files = InternalStorageUtils.getFiles("OutputFilesInspection");
            if (files.length == 0) {
                try {
                    synchronized (this) {
                        // Blocks until queueFile() notifies on this same object. A file saved
                        // since the scan above has notified already, so the folder is scanned
                        // again under the lock first.
                        if (InternalStorageUtils.getFiles("OutputFilesInspection").length == 0)
                            wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // 10 * 60 * 1000 ms is ten minutes, after which the folder is scanned again from
                // the start.
                if (!GPSTracker.isNetworkAvailable(DriverLogApplication.getApp())) {
                    try {
                        sleep(10 * 60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                boolean failed = false;
                for (int i=0; i<files.length; i++) {
                    File file = files[i];
                    QueueFile qFile = JsonUtils.fromJson(InternalStorageUtils.readFromFile(file), QueueFile.class);
                    HttpClient.SyncResponse resp = null;
                    // A file that can't be read is kept and skipped, so the files after it are
                    // still sent.
                    if (qFile == null) {
                        failed = true;
                        continue;
                    }

                    // The file type picks the endpoint: US and Canada files are posted with their
                    // file name, while AOBRD files go to the e-mail endpoint without one.
                    if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_US) {
                        resp = postFileSync(qFile.outputFile);
                    } else if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_AOBRD) {
                        resp = postFileAOBRDSync(qFile.outputFile);
                    } else if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_CANADA) {
                        resp = postFileCanadaSync(qFile.outputFile);
                    }

                    if (resp.success) {
                        // The server reply is read as a status that gives the send method and
                        // whether the file was sent and validated.
                        ActionPolicemanView.WliFmcsaStatus status = JsonUtils.fromJson(resp.response, ActionPolicemanView.WliFmcsaStatus.class);
                        String otherInfo = "";
                        if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_US) {
                            // For US files the method is matched ignoring case; any method other
                            // than web service is reported as e-mail.
                            if (status.Method.equalsIgnoreCase("web_service")) {
                                if (status.IsSend && status.Status.equals("Valid")) {
                                    otherInfo = "Send Method:Web service, Result: sent and validated by FMCSA";
                                } else if (status.IsSend) {
                                    otherInfo = "Send Method:Web service, Result: sent to FMCSA and validation failed";
                                } else {
                                    otherInfo = "Send Method:Web service, Result: failed to send to FMCSA";
                                }
                            } else {
                                if (status.IsSend) {
                                    otherInfo = "Send Method:E-Mail, Result: sent to FMCSA";
                                } else {
                                    otherInfo = "Send Method:E-Mail, Result: failed to send to FMCSA";
                                }
                            }
                        }

                        else if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_AOBRD) {
                            // Appends the output file's content field after "to", then the send
                            // result.
                            otherInfo = "Send Method:E-Mail custom to " + qFile.outputFile.fileContent;
                            if (status.IsSend) {
                                otherInfo += ", Result: sent";
                            } else {
                                otherInfo += ", Result: failed to send";
                            }
                        }

                        else if (qFile.outputFileType == OutputFile.OUTPUT_FILE_TYPE_CANADA) {

                        }

                        // Both time fields get the same upload time, and the location comes from
                        // the geocode stored in the queued file rather than from a current fix.
                        LogEntry logEntry = new LogEntry(LogEntry.LogEntryType.OUTPUT_FILE);
                        long currentTimeMillis = System.currentTimeMillis();
                        logEntry.setOtherInfo(otherInfo);
                        logEntry.setGpsAddress(qFile.geocodeResult.Address);
                        logEntry.setCity(qFile.geocodeResult.City);
                        logEntry.setState(qFile.geocodeResult.State);
                        logEntry.setDriverID(qFile.outputFile.driverId);
                        logEntry.setTruckId(qFile.outputFile.truckNumber);
                        logEntry.setTime(currentTimeMillis);
                        logEntry.setOrigTime(currentTimeMillis);
                        logEntry.setLatitude(qFile.geocodeResult.latitude);
                        logEntry.setLongitude(qFile.geocodeResult.longitude);
                        // The odometer is the last one the unit connector reported, not a value
                        // saved with the queued file.
                        logEntry.setOdometer(UnitConnectorBase.getLastOdometer());
                        LogEntryDatabaseHandler.instance(context).addLogger(logEntry, 0);

                        Logger.i("OutputFie", resp.response);
                    } else {
                        Logger.i("OutputFie", "Failed to upload to wli");
                    }

                    // failed files are kept and sent again
                    if (resp.success) {
                        file.delete();
                    } else {
                        failed = true;
                    }
                }
                // Kept files are tried again after the same 10 minutes as without network.
                if (failed) {
                    try {
                        sleep(10 * 60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static class Resp {
        public String cert;
    }

    public static abstract class PostOutputFileResponse {
        public abstract void response(boolean success);
    }

    /**
     * Posts on a new thread for each call, to the same endpoint as postFileSync(), and reports
     * only the success flag. The callback runs on that background thread, so any UI work in it has
     * to be posted to the main thread.
     */
    public static void postFileAsync(final OutputFile outputFile, final PostOutputFileResponse postResponse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName = outputFile.getFileName();
                String content = outputFile.getFile();
                HttpClient.SyncResponse resp =  HttpClient.postDataSync(String.format("%s/FleetWebClient/Api/HOS/%s/OutputFile/?fileName=%s",
                        Utils.getHttpTag(PreferenceUtil.getServerAddress()),
                        PreferenceUtil.getAuthToken(), fileName), content);

                postResponse.response(resp.success);
            }
        }).start();
    }

    void handleResponse(HttpClient.SyncResponse resp) {

    }

    /**
     * Posts the file body only; the server gets no file name for this type.
     */
    public static HttpClient.SyncResponse postFileAOBRDSync(final OutputFile outputFile) {
        String content = outputFile.getFile();
        return HttpClient.postDataSync(String.format("%s/FleetWebClient/Api/HOS/%s/OutputFileToEmail/",
                Utils.getHttpTag(PreferenceUtil.getServerAddress()),
                PreferenceUtil.getAuthToken()), content);
    }

    public static HttpClient.SyncResponse postFileCanadaSync(final OutputFile outputFile) {
        String fileName = outputFile.getFileName();
        String content = outputFile.getFile();
        return HttpClient.postDataSync(String.format("%s/FleetWebClient/Api/HOS/%s/CanadaOutputFile/?fileName=%s",
                Utils.getHttpTag(PreferenceUtil.getServerAddress()),
                PreferenceUtil.getAuthToken(), fileName), content);
    }

    /**
     * Blocks the calling thread until the server answers, so it belongs off the main thread, as in
     * run().
     */
    public static HttpClient.SyncResponse postFileSync(final OutputFile outputFile) {
        String fileName = outputFile.getFileName();
        String content = outputFile.getFile();
        return HttpClient.postDataSync(String.format("%s/FleetWebClient/Api/HOS/%s/OutputFile/?fileName=%s",
                Utils.getHttpTag(PreferenceUtil.getServerAddress()),
                PreferenceUtil.getAuthToken(), fileName), content);
    }

    /**
     * The file is saved before notify() so the woken thread finds it on disk. notify() must hold
     * this object's monitor, which the synchronized block provides, or it throws
     * IllegalMonitorStateException.
     */
    public void queueFile(QueueFile qFile) {
        qFile.saveToFile();
        synchronized (this) {
            notify();
        }
    }

    /**
     * Fetches the server's public certificate and stores its cert field as "wli.crt" in internal
     * storage. A failed request or an unparseable reply is only logged and leaves any earlier file
     * as it was.
     */
    public static void downloadPublicCert() {
        HttpClient.SyncResponse resp = HttpClient.getSync(String.format("%s/FleetWebClient/Api/HOS/%s/GetPublicCert",
                Utils.getHttpTag(PreferenceUtil.getServerAddress()),
                PreferenceUtil.getAuthToken()));

        if (resp.success) {
            Resp fromjson = JsonUtils.fromJson(resp.response, Resp.class);
            if (fromjson != null) {
                InternalStorageUtils.writeToFile("wli.crt", fromjson.cert);
                Logger.i("CERT", "download success");
            } else {
                Logger.i("CERT", "failed get cert from response");
            }
        } else {
            Logger.i("CERT", "download failed");
        }
    }
}

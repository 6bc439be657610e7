/*
 * Buffers log lines from any thread in a static queue and has a background thread, started when
 * the class is first initialized, append them to a per-day HOS-*.log file in the app's files
 * directory while pruning older dated files. Each time that thread wakes, it also looks for zipped
 * problem-report archives in external storage and mails each one with the JSON report stored under
 * the same name, backing off ten minutes after a failure. The send* methods either build those
 * archives (logs, preference dumps and the database) on worker threads, or mail or share a report
 * at once. Enqueuing through the logging methods and most file work share the Logger class lock.
 */
package com.calvirix.driverlog.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.LicenseFileManager;
import com.calvirix.driverlog.dateTimePicker.BoundDateTimePickerDialog;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.fragements.ActionDriverLogActivity;
import com.calvirix.driverlog.mail.Mail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Logger implements Runnable{

	/**
	 * Chunk size in bytes for copying files into a zip, also used as the buffered input stream
	 * size.
	 */
	private static final int BUFFER= 2048;
    /**
     * Number of dated HOS-*.log files that checkDeleteOldFiles keeps.
     */
    static final int MAX_LOG_BACK_DAYS = 3;
    /**
     * True while a worker thread is building a report zip and its JSON; sendProblemReports skips
     * its pass meanwhile, so it does not pick up an archive whose report is not yet written.
     */
    static boolean isCreateZippedLogfileBusy = false;
    /**
     * Lock the logger thread waits on when the queue is empty; notifyQueue wakes it.
     */
    static Object monitor = new Object();
    /**
     * Stops a second send thread from starting while one is still working through the report
     * files; set on the logger thread and cleared by the send thread.
     */
    boolean isBusy = false;
    // after a failed send, the kept reports wait until this time before the next try
    static long nextSendTime = 0;
	/**
	 * Pending lines; every access is synchronized on the list itself.
	 */
	static LinkedList<LogItem> queue = new LinkedList<LogItem>();
    
    /**
     * Enqueues under the queue lock, then notifies under the monitor after releasing it, so this
     * method never holds both locks at once; run takes them in monitor-then-queue order, so no
     * lock cycle arises.
     */
    public static void add(LogItem pNotification)
    {
        synchronized(queue)	{queue.add(pNotification);}
        notifyQueue();
    }

    public static void notifyQueue()
    {
        synchronized (monitor) {
               monitor.notify();
        }
    }

    public static LogItem poll()
    {
        synchronized(queue)	{
        	if(queue.isEmpty()){return null;}
        	else {return queue.poll();}
        }
    }

    @Override
    public void run() {

        // Each pass first tries to send reports, so a retry after the backoff happens only when
        // the loop wakes, which is whenever a line is queued; while the log is idle the thread
        // waits and sends nothing.
        while (true){

        	sendProblemReports();
            LogItem item = Logger.poll();

            if (item == null) {
                // wait until someone notifies us instead of busy-looping
                synchronized(Logger.monitor){
                    try {
                        boolean empty;
                        // Rechecking emptiness while holding the monitor closes the gap after
                        // poll: an add that lands in between is seen here and the wait is skipped,
                        // and a later add blocks on the monitor until wait releases it, so its
                        // notify is not lost.
                        synchronized(queue) { empty = queue.isEmpty(); }
                        if (empty) Logger.monitor.wait();
                    } catch (InterruptedException ex) {
                           // An interrupt only prints the trace; the loop carries on.
                           ex.printStackTrace();
                    }
                }
            } else {
            	// The timestamp was taken when the line was queued, so the file shows when the log
            	// call was made, not when it was written.
            	logToFile(DriverLogApplication.getApp(),item.timeStamp, item.tag, item.message);
            }
        }
    }
    
    /**
     * Runs on the logger thread and returns at once unless no send is running, no archive is being
     * built, the backoff time has passed, the network is up and at least one archive exists; the
     * mailing itself happens on a new thread.
     */
    void sendProblemReports(){
    	if(isBusy || isCreateZippedLogfileBusy || System.currentTimeMillis() < nextSendTime) return;
    	if(!GPSTracker.isNetworkAvailable(DriverLogApplication.getApp())) return;
    	final ArrayList<File> files = getProblemReportFiles();
    	if(files == null || files.size() == 0) return;
    	isBusy = true;
    	
    	Thread sendThread = new Thread(new Runnable(){
			@Override
			public void run() {
		    	// Files are sent one by one; a failure sets the backoff, but the loop still tries
		    	// the remaining files in this pass.
		    	for(File fileObject : files){
			    	final String fileName = fileObject.getName();
			    	final File file = new File(fileObject.getAbsolutePath());
			        if (file.exists()) {
			        	// The report is read by the zip's bare file name through
			        	// ExternalStorageUtils, the same name the builder methods used to store
			        	// it.
			        	ProblemReport problemReport = JsonUtils.fromJson(ExternalStorageUtils.readFromFile(fileName), ProblemReport.class);
			        	try{
			        		// An archive without a readable report is deleted and skipped, so it
			        		// is never mailed.
			        		if(problemReport == null){
			        			file.delete();
			        			continue;
			        		}
			        		
			        		Mail m = new Mail();
			        		m.addAttachment(file,String.format("HOSLog_%s_%s.zip", PreferenceUtil.getGroupDriverId(), Utils.getDateTimeNowForEmail()));
			        	    m.setBody(problemReport.interactivePart + problemReport.errorContent + 
			        	    		String.format("<font color=\"#FF0000\">Device info</font>: %s<br>",DriverLogApplication.DeviceInfo.getDeviceInfo().toString()));	        	    
			        	    m.setSubject(problemReport.subject);		        	    
			        	    m.setTo(recipients);
			        	    // action sends synchronously on this thread and throws when sending
			        	    // fails, which jumps to the catch before either delete runs, so the
			        	    // archive and its report stay for the next try.
			        	    new SendMailTask(ActionDetailActivity.instance()).action(m);
			                file.delete();
			                ExternalStorageUtils.delete(fileName);
			        	} catch (Exception e) {
			        		// Example: a failure at time t blocks every pass until t + 600000 ms,
			        		// ten minutes later.
			        		nextSendTime = System.currentTimeMillis() + 10 * 60 * 1000;
			        		Logger.e(DriverLogApplication.getApp(),"sendErrorMail", "Exception: ", e);
			        	}	        
			        }
		    	}
				// Cleared only after every file was tried, which lets a later pass start a new
				// send thread.
				isBusy = false;
				
	        }});
    	sendThread.start();
    }
    
    
    /**
     * Returns an empty list, never null, when the directory is missing, cannot be listed or any
     * exception occurs; only names of the form HOSLogs_<id>.zip, which compressLogs writes, are
     * picked up.
     */
    ArrayList<File> getProblemReportFiles(){
    	ArrayList<File> logFiles = new ArrayList<File>();
    	try{
    		File dir = ExternalStorageUtils.getExternalStorageAppFilesFile();
    		if (dir != null) 
    		{    
    		    for (File file : dir.listFiles()) 
    		    {   
    		        if (file.getName().matches("HOSLogs_.*\\.zip"))
    		            logFiles.add(file);
    		    }
    		}    	
    	}
    	catch(Exception e){
    		}
    	return logFiles;
    }

    /**
     * One queued line: tag, text, and the HH:mm:ss time of the log call.
     */
    static class LogItem{
          public String tag;
          public String message;
          public String timeStamp;
    }

	/**
	 * doInBackground returns null on success and "failed" on failure; progress texts are shown as
	 * toasts on the activity given to the constructor.
	 */
	private static class SendMailTask extends AsyncTask<Mail, String, String> {
		private Activity sendMailActivity;
		public SendMailTask(Activity activity) {
			sendMailActivity = activity;
		}
		 /**
		  * Calls doInBackground directly on the calling thread instead of through execute, so the
		  * send is synchronous and a failure becomes an IllegalStateException the caller can
		  * catch.
		  */
		 public void action(Mail mail) {
		        Mail[] argas = new Mail[1];
		      argas[0] = mail;
		      if (this.doInBackground(argas) != null) throw new IllegalStateException("Mail not sent");
		  }
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(Mail... args) {
			try {
				Mail m = args[0];
				Logger.i(DriverLogApplication.getApp(),"SendMailTask", "About to instantiate email...");
				this.publishProgress("Sending Problem Report...");
				m.send();
			    this.publishProgress("Problem Report was sent successfully.");
				Logger.i(DriverLogApplication.getApp(),"SendMailTask", "Mail sent.");
			} catch (Exception e) {
				      this.publishProgress("Failed to send Bug Report, please check your internet connection");
				      Logger.e(DriverLogApplication.getApp(),"SendMailTask", "Failed to send logs:" + e.getMessage(), e);
				      return "failed";
			}
			return null;
		}
		  public void onProgressUpdate(String... progress) {
			  ActionDriverLogActivity.showToast(sendMailActivity,progress[0]);
		  }
		  public void onPostExecute(String result) {
		  }
	}

	/**
	 * Addresses that problem reports go to, used both for direct mail and in the share intent.
	 */
	static String[] recipients = null;
	static {
          recipients = new String[] { "problem-reports@example.com", "problem-reports-backup@example.com" };
		   // Runs once, at class initialization, so the first use of Logger starts the writer
		   // thread; that thread's static accesses wait until initialization finishes, so the
		   // fields declared below are already set when it uses them.
		   Thread logThread = new Thread(new Logger());
           logThread.start();
	}
	/**
	 * Shared formatter; it is used only inside methods that hold the Logger class lock, so two
	 * threads never use it at the same time.
	 */
	public static final SimpleDateFormat shortMilTimeFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Writer for the current file in internal storage; null until the first line is written and
	 * after closeLog.
	 */
	static BufferedWriter writer = null;
	static BufferedWriter debugWriter = null;
	/**
	 * File time stamp the open writers were created for; when the current stamp differs, closeLog
	 * runs and a new file is opened. Both writers share it.
	 */
	static String saveTimeStamp = "";
	
	public static void e(Context context, String pTag, String pMessage) {
		if(pMessage == null )return;
		// CRLF becomes LF only for Logcat; the file keeps the original text.
		Log.e(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}

	/**
	 * Example: caption "Save failed" with new IOException("disk full") logs "Save failed
	 * Exception:disk fulljava.io.IOException: disk full"; with a null exception only the caption
	 * is logged.
	 */
	public static void e(Context context, String pTag, String pExceptionCaption, Exception pException) {
		if(pExceptionCaption == null )return;
		String msg = "";
		if (pException != null) {
			msg = (pException.getMessage() != null && pException.getMessage().length() > 0) ? 
					" Exception:" + pException.getMessage() : " Exception:" ;
			msg += pException.toString();
		}
		Log.e(pTag, (pExceptionCaption + msg).replace("\r\n", "\n"));
		logToFileQueued(pTag, pExceptionCaption + msg);
	}
	
	/**
	 * Logcat gets the throwable as a separate argument; the file line gets the message, a CRLF and
	 * the full stack trace.
	 */
	public static void e(Context context, String pTag, String pMessage, Throwable pException) {
		if(pMessage == null )return;
		Log.e(pTag, pMessage.replace("\r\n", "\n"), pException);
		logToFileQueued(pTag, pMessage + "\r\n" + Log.getStackTraceString(pException));
	}

	public static void debug(String pTag, String pMessage){
		
	}
	
	public static void debug(Object obj, String pMessage){
		
	}
	
	public static void i(Context context, String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.i(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}

	public static void debug(Context context, String pTag, String pMessage){
	}
	
	public static void d(Context context, String pTag, String pMessage) {
		Log.d(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}

	public static void v(Context context, String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.v(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}
	
	public static void e(String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.e(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}

	public static void e(String pTag, String pExceptionCaption, Exception pException) {
		if(pExceptionCaption == null )return;
		String msg = "";
		if (pException != null) {
			msg = (pException.getMessage() != null && pException.getMessage().length() > 0) ? 
					" Exception:" + pException.getMessage() : " Exception:" ;
			msg += pException.toString();
		}
		Log.e(pTag, (pExceptionCaption + msg).replace("\r\n", "\n"));
		logToFileQueued(pTag, pExceptionCaption + msg);
	}

	public static void e(String pTag, String pMessage, Throwable pException) {
		if(pMessage == null )return;
		Log.e(pTag, pMessage.replace("\r\n", "\n"), pException);
		logToFileQueued(pTag, pMessage + "\r\n" + Log.getStackTraceString(pException));
	}

	public static void i(String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.i(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}
	
	public static void d(String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.d(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}

	public static void v(String pTag, String pMessage) {
		if(pMessage == null )return;
		Log.v(pTag, pMessage.replace("\r\n", "\n"));
		logToFileQueued(pTag, pMessage);
	}
	
	/**
	 * Both callers are synchronized methods. The zone is set on every call, so a changed
	 * preference applies from the next line on. Example output: 14:03:22.
	 */
	private static String getDateTimeStamp(){
		Calendar cal = Calendar.getInstance(PreferenceUtil.getTimeZone());
		Logger.shortMilTimeFormat.setTimeZone(PreferenceUtil.getTimeZone());
		return shortMilTimeFormat.format(cal.getTime());
	}
	
	/**
	 * Overwrites HOS-<name>.log in the internal files directory, or HOS-Preferences.log for a null
	 * or empty name, with one "key : value" line per entry; the name data in any case dumps the
	 * license preferences, and any other name the app preferences. These names match the pattern
	 * compressLogs zips but not the dated pattern that checkDeleteOldFiles prunes.
	 */
	public static void WritePreferenceToFile(Context context, String name){
		
		File path = context.getFilesDir();
        String fileName = String.format("HOS-%s.log", Utils.isNullOrEmpty(name) ? "Preferences" : name);
        File result = new File(path, fileName);    
        if (!result.exists()) {        
           try {
			result.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}     
        }
        BufferedWriter buffW=null;
        try {
			buffW=new BufferedWriter(new FileWriter(result));

			SharedPreferences appPref = PreferenceUtil.getPrefManager();
			SharedPreferences pref = (!Utils.isNullOrEmpty(name) && name.equalsIgnoreCase("data")) ?
					LicenseFileManager.getPrefManager(context) : appPref;
	        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
	        	String line = String.format("%s : %s\r\n", entry.getKey(),entry.getValue().toString());
	            buffW.write(line);
	        }
			buffW.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				buffW.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Synchronized on the class, so a caller blocks while compressLogs or another synchronized
	 * file method holds the lock.
	 */
	private static synchronized void logToFileQueued(String pTag, String pMessage){
		LogItem item = new LogItem();
		item.tag = pTag;
		item.message = pMessage;
		item.timeStamp = getDateTimeStamp();
		Logger.add(item);
	}

	/**
	 * Called only from the logger thread. The file name comes from
	 * BoundDateTimePickerDialog.getFileTimeStamp(); when that stamp changes, both writers are
	 * closed and a file for the new stamp is opened in append mode, so a restart continues the
	 * same file.
	 */
	private static synchronized void logToFile(Context context,String timeStamp, String pTag, String pMessage) {
		try {
			boolean isNewWriter = false;
			File fileDir = null;
			String curTimeStamp = BoundDateTimePickerDialog.getFileTimeStamp();
            if(writer != null && curTimeStamp.compareTo(saveTimeStamp) != 0){
                	closeLog();
            }
            if(writer == null){
            	isNewWriter = true;
            	fileDir = context.getFilesDir();
            	String fileName = "HOS-" + curTimeStamp + ".log";
                File result = new File(fileDir, fileName);    
                if (!result.exists()) {        
                   result.createNewFile();      
                }
                saveTimeStamp = curTimeStamp;
                writer = new BufferedWriter(new FileWriter(result, true));
            }
            // %1s, %2s and %3s only set minimum widths of one, so a line reads like "14:03:22
            // [Tag]:text" followed by CRLF. Flushing each line keeps the file complete for
            // compressLogs.
            writer.write(String.format("%1s [%2s]:%3s\r\n", timeStamp, pTag, pMessage));
            writer.flush();
            // Pruning runs only when a new file was opened. Its own log lines are only queued, and
            // a later pass writes them.
            if(isNewWriter){
            	checkDeleteOldFiles(context,fileDir);
            }
        } catch (Exception e) {
            // On failure the line is dropped and only a Logcat error remains.
            Log.e("Logger", "Unable to log exception to file.");
        }
	}
	
	/**
	 * Writes the bytes to DriverLog/<fileName> at the root of external storage, replacing any
	 * earlier file; errors are printed, not thrown.
	 */
	public static void saveDataToFile(byte[] array, String fileName) {
	    File sdCard = new File(Environment.getExternalStorageDirectory(),"DriverLog");
	    if(!sdCard.exists()){
	    	sdCard.mkdir();
	    }
	    File file = new File(sdCard,fileName);
	    FileOutputStream os = null;
	    try {
	      os = new FileOutputStream(file);
	      os.write(array);
	      os.flush();
	      os.close();
	    } catch (FileNotFoundException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } finally {
	      if (os != null) try { os.close(); } catch (IOException e) { e.printStackTrace(); }
	    }
	}
	
	private static synchronized void logToDebugFile(String pTag, String pMessage) {
		logToDebugFile(DriverLogApplication.getApp(), pTag, pMessage);
	}

	/**
	 * Rotates the same way as logToFile but writes into DriverLog on external storage and stamps
	 * the time at write rather than at call; it shares saveTimeStamp, so a rotation closes both
	 * writers, and nothing prunes these files.
	 */
	private static synchronized void logToDebugFile(Context context, String pTag, String pMessage) {
		try {
			String curTimeStamp = BoundDateTimePickerDialog.getFileTimeStamp();
            if(debugWriter != null && curTimeStamp.compareTo(saveTimeStamp) != 0){
                	closeLog();
            }
            if(debugWriter == null){
            	File fileDir = new File(Environment.getExternalStorageDirectory(),"DriverLog");
        	    if(!fileDir.exists()){
        	    	fileDir.mkdir();
        	    }
            	String fileName = "HOS-" + curTimeStamp + ".log";
                File result = new File(fileDir, fileName);    
                if (!result.exists()) {        
                   result.createNewFile();      
                }
                saveTimeStamp = curTimeStamp;
                debugWriter = new BufferedWriter(new FileWriter(result, true));
            }
            debugWriter.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), pTag, pMessage));
            debugWriter.flush();
        } catch (Exception e) {
            Log.e("Logger", "Unable to log exception to file.");
        }
	}

	/**
	 * Only names of the form HOS-yyyy-m-d.log count; they are sorted case-insensitively as strings
	 * and those that sort first are deleted until MAX_LOG_BACK_DAYS remain. Example: five matching
	 * names give nbDelete 2, so the first two in that order are deleted.
	 */
	public static void checkDeleteOldFiles(Context activity, final File fileDir){
		try{
			if(fileDir.exists() && fileDir.isDirectory()){
				String[] files;
				 ArrayList<String> fileList = new ArrayList<String>();
			    files = fileDir.list();
			    // With fewer than three entries in the directory, more than three matching names
			    // cannot exist, so the scan is skipped.
			    if(files == null || files.length < MAX_LOG_BACK_DAYS){return;}
			    for(int i = 0; i < files.length; i++){
			    	if(files[i].matches("HOS-[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\\.log")){
			    		fileList.add(files[i]);
					}
			    }
			    if(fileList.size() <= MAX_LOG_BACK_DAYS){return;}		    
			    Collections.sort(fileList,String.CASE_INSENSITIVE_ORDER);	    
			    int nbDelete = fileList.size() - MAX_LOG_BACK_DAYS;
				for(String file: fileList){
					if(nbDelete <= 0){break;}
				    boolean deleted = new File(fileDir, file).delete();
		            Logger.v(activity,"Logger", "File : " + file + " was deleted : " + deleted);
		            nbDelete--;
				}
			}
		}
		catch(Exception e){
			Logger.e(activity,"Logger", "Exception: " + e.getMessage());
		}
	}

	/**
	 * Nulls both writers so the next write opens a file for the current stamp.
	 */
	public synchronized static void closeLog(){
		try
		{
			if (writer != null) { writer.close(); writer = null;}
			if (debugWriter != null) { debugWriter.close(); debugWriter = null;}
		}
        catch(Exception e)
        {
            Log.e("Logger", "Unable to log exception to file.");
        }
	}
	
	/**
	 * Builds the archive and stores the report JSON under the zip's name on a new thread; the
	 * logger thread's sendProblemReports mails them later, and the busy flag keeps it away until
	 * both exist.
	 */
	public static void sendErrorMailAsync (final Activity activity, final String errorContent, final String interactivePart){
		Thread sendMailThread = new Thread(new Runnable(){
			@Override
			public void run() {
				isCreateZippedLogfileBusy = true;
				File file = compressLogs(activity);
	        	ProblemReport problemReport = new ProblemReport();
	        	problemReport.subject = "HOS Problem Report";
	        	problemReport.errorContent = errorContent;
	        	problemReport.interactivePart = interactivePart;
	        	String problemString = JsonUtils.toJson(problemReport);
	        	ExternalStorageUtils.writeToFile(file.getName(), problemString);
				isCreateZippedLogfileBusy = false;
	        }});
		sendMailThread.start();
	}
	
	public static void sendErrorMail (Activity activity, String errorContent, String interactivePart){
		File file = compressLogs(activity);
	    if (PreferenceUtil.useDirectEmail()) {
	        try {
	    	    Mail m = new Mail();
	    	    m.addAttachment(file,String.format("HOSLog_%s_%s.zip", PreferenceUtil.getGroupDriverId(), Utils.getDateTimeNowForEmail()));
	    	    m.setBody(interactivePart + errorContent + 
	    	    		String.format("<font color=\"#FF0000\">Device info</font>: %s<br>",DriverLogApplication.DeviceInfo.getDeviceInfo().toString()));	        	    
	    	    m.setSubject("HOS Problem Report");		        	    
	    	    m.setTo(recipients);
	    	    new SendMailTask(activity).execute(m);
	    	} catch (Exception e) {
	    		Logger.e(DriverLogApplication.getApp(),"sendErrorMail", "Exception: ", e);
	    	}	
	    } else {
	            final Intent intent = new Intent(Intent.ACTION_SEND);
	            
				Spanned BodyContent = Html.fromHtml(interactivePart + errorContent);

				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
	            intent.putExtra(Intent.EXTRA_TEXT, BodyContent);
	            intent.putExtra(Intent.EXTRA_SUBJECT, "HOS Problem Report");
	            if(file != null && file.exists()){
	            	intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
	            }    
	            intent.setType("message/rfc822");
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            activity.startActivity(Intent.createChooser(intent , "Title:"));
	    }
	}
	
	/**
	 * Sends the caption plus the stack trace only when direct email is on; otherwise nothing is
	 * sent. No logs are attached.
	 */
	public static void sendErrorMailNoAttachment (Activity activity, String subject, String caption, Exception ex){
		StringWriter swriter = new StringWriter();
		PrintWriter pwriter = new PrintWriter(swriter);
		pwriter.println(caption); 
		ex.printStackTrace(pwriter); 
		String content = swriter.toString();
	    if (PreferenceUtil.useDirectEmail()) {
	        try {
	    	    Mail m = new Mail();	    	    
	    	    m.setBody(content + String.format("<br/><font color=\"#FF0000\">Device info</font>: %s<br>",DriverLogApplication.DeviceInfo.getDeviceInfo().toString()));
	    	    m.setSubject(subject);		        	    
	    	    m.setTo(recipients);
	    	    new SendMailTask(activity).execute(m);
	    	} catch (Exception e) {
	    		Logger.e(DriverLogApplication.getApp(),"sendErrorMail", "Exception: ", e);
	    	}	
	    }
	}
	
	/**
	 * Works like sendErrorMailAsync, but the report body is the caption plus the stack trace when
	 * ex is not null, and the interactive part is empty.
	 */
	public static void sendOutputFileErrorMailWithAttachment(final Activity activity, final String subject, final String caption , final Exception ex){

		Thread sendMailThread = new Thread(new Runnable(){
			@Override
			public void run() {
				isCreateZippedLogfileBusy = true;
				StringWriter swriter = new StringWriter();
				PrintWriter pwriter = new PrintWriter(swriter);
				pwriter.println(caption);
				if(ex != null) ex.printStackTrace(pwriter);
				pwriter.flush();
				File file = Logger.compressLogs(activity);
	        	ProblemReport problemReport = new ProblemReport();
	        	problemReport.subject = subject;
	        	problemReport.errorContent = swriter.toString();
	        	problemReport.interactivePart = "";
	        	String problemString = JsonUtils.toJson(problemReport);
	        	ExternalStorageUtils.writeToFile(file.getName(), problemString);
				isCreateZippedLogfileBusy = false;
	        }});
		sendMailThread.start();
		
	}
	
	/**
	 * Mails the given file to a fixed address asynchronously; only errors while building the Mail
	 * reach the caller, and the task handles send failures.
	 */
	public static void sendOutputFile(Activity activity, String subject, String caption, File outputFile) throws Exception{		
	    Mail m = new Mail();
	    m.addAttachment(outputFile);
	    m.setBody(caption);	        	    
	    m.setSubject(subject);
	    m.setTo(new String[]{"developer@example.com"});
	    new SendMailTask(activity).execute(m);
	} 		
	
	/**
	 * Returns the started thread so a caller can join it and wait until the archive and its report
	 * are on disk.
	 */
	public static Thread sendCrashMail(final Context context, final String subject, final String errorContent){
		Thread sendMailThread = new Thread(new Runnable(){
			@Override
			public void run() {
				isCreateZippedLogfileBusy = true;
				File file = compressLogs(context);
	        	ProblemReport problemReport = new ProblemReport();
	        	problemReport.subject = subject;
	        	problemReport.errorContent = errorContent;
	        	problemReport.interactivePart = "";
	        	String problemString = JsonUtils.toJson(problemReport);
	        	ExternalStorageUtils.writeToFile(file.getName(), problemString);
				isCreateZippedLogfileBusy = false;
	        }});
		sendMailThread.start();
		return sendMailThread;
	}
	
	/**
	 * The %s receives PreferenceUtil.getNextZipFileId(); the resulting HOSLogs_ prefix is what
	 * getProblemReportFiles matches.
	 */
	static final String HOS_ZIP_NAME = "HOSLogs_%s.zip";
	/**
	 * Holds the Logger class lock for the whole run, so no other thread can queue or write a log
	 * line while the files are read.
	 */
	public synchronized static File compressLogs(Context activity) {

		try{
			// Both preference sets are dumped first so they are zipped with the logs; any failure
			// there is ignored.
			WritePreferenceToFile(activity,null);
			WritePreferenceToFile(activity,"Data");
		}
        catch(Exception e){}
        
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        File file = null;
        try {
        	File fileDir = activity.getFilesDir();
        	File dir = ExternalStorageUtils.getExternalStorageAppFilesFile();
        	file = new File(dir, String.format(HOS_ZIP_NAME, PreferenceUtil.getNextZipFileId()));
            // An existing zip with the same name is replaced.
            if(file.exists()) file.delete();
        	FileOutputStream dest = new FileOutputStream(file);
        	out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte[] data = new byte[BUFFER];
            ArrayList<String> fileList = new ArrayList<String>();
            String[] files;
		    files = fileDir.list();
		    // Returns null when there is nothing to zip; finally closes the output stream that is
		    // already open.
		    if(files == null || files.length == 0){
		    	return null;
		    }
		    for(int i = 0; i < files.length; i++){
	    		if(files[i].matches("HOS-.*\\.log")){
		    		fileList.add(files[i]);
	    		}
			}
		    if(fileList.size() == 0){
		    	return null;
		    }
         
            // add the sqlite database
            File f=new File("/data/data/"+activity.getPackageName()+"/databases/contactsManager");
            // If the database file is missing, this throws, and the catch returns the partly
            // written zip rather than null.
            FileInputStream fi = new FileInputStream(f);
            origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry = new ZipEntry(f.getName() + ".sqlite");
            out.putNextEntry(entry);
            int count;
            while((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            // Each log file matched above becomes an entry under its own name, after the database
            // entry.
            for(String fileName: fileList)
            {
            	Logger.v("Compress","Adding: " + fileName);
            	File logFile = new File(fileDir, fileName);
	            FileInputStream fi2 = new FileInputStream(logFile);
	            origin = new BufferedInputStream(fi2, BUFFER);
	            ZipEntry entry2 = new ZipEntry(fileName);
	            out.putNextEntry(entry2);
	            int count2;
	            while((count2 = origin.read(data, 0, BUFFER)) != -1) {
	                out.write(data, 0, count2);
	            }
	            origin.close();
            }
            // Closing writes the zip's central directory; the archive is complete only after this.
            out.close();
            return file;
        }
        catch(Exception e)
        {
           // On failure the file is still returned, even though the archive may be incomplete.
           Logger.e("Compress", "Exception: " , e);
           return file;
        }
        finally{          
            try {
				if(origin != null) origin.close();
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}       
          
        }
    }

	/**
	 * Uses the same archive name and location as compressLogs but neither dumps preferences nor
	 * scans for logs, so the zip holds only the database entry.
	 */
	public synchronized static File compressDB(Context activity) {


		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		File file = null;
		try {
			File fileDir = activity.getFilesDir();
			File dir = ExternalStorageUtils.getExternalStorageAppFilesFile();
			file = new File(dir, String.format(HOS_ZIP_NAME, PreferenceUtil.getNextZipFileId()));
			if(file.exists()) file.delete();
			FileOutputStream dest = new FileOutputStream(file);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte[] data = new byte[BUFFER];
			ArrayList<String> fileList = new ArrayList<String>();
			File f=new File("/data/data/"+activity.getPackageName()+"/databases/contactsManager");
			FileInputStream fi = new FileInputStream(f);
			origin = new BufferedInputStream(fi, BUFFER);
			ZipEntry entry = new ZipEntry(f.getName() + ".sqlite");
			out.putNextEntry(entry);
			int count;
			while((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
			for(String fileName: fileList)
			{
				Log.v("Compress","Adding: " + fileName);
				File logFile = new File(fileDir, fileName);
				FileInputStream fi2 = new FileInputStream(logFile);
				origin = new BufferedInputStream(fi2, BUFFER);
				ZipEntry entry2 = new ZipEntry(fileName);
				out.putNextEntry(entry2);
				int count2;
				while((count2 = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count2);
				}
				origin.close();
			}
			out.close();
			return file;
		}
		catch(Exception e)
		{
			Log.e("Compress", "Exception: " , e);
			return file;
		}
		finally{
			try {
				if(origin != null) origin.close();
				if(out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The builder methods serialize it to JSON and sendProblemReports reads it back, where the
	 * mail body is interactivePart, then errorContent, then device info.
	 */
	static class ProblemReport{
		public String subject;
		public String errorContent;
		public String interactivePart;
	}
}

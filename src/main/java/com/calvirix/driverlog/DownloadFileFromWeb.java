/*
 * Downloads an image in the background into the app's private files directory and then, on the UI
 * thread, sets it as the activity's action bar icon. doInBackground passes the first URL to
 * downloadFile, which returns the stored file name or null, and onPostExecute decodes the file
 * with that name. Data is written to a temporary file first and then renamed into place, so an
 * existing file under the final name is taken as a complete earlier download.
 */
package com.calvirix.driverlog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DownloadFileFromWeb extends AsyncTask<String, String, String> {

	Activity activity;

	public DownloadFileFromWeb(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... URLs) {
		return downloadFile(URLs[0]);
	}

	synchronized String downloadFile(String fileUri) {
		try {
			String fileName = null;

			if (fileUri != null && fileUri.length() != 0) {
				String[] words = fileUri.split("/");
				// The file name is the part after the last slash: for example, a/b/logo.png gives
				// logo.png. Only names ending in .png or .jpg go on; any other name returns null.
				fileName = words[words.length - 1];
				
				if (!fileName.endsWith(".png") && !fileName.endsWith(".jpg")) {
					return null;
				}
				
				File destFile = new File(activity.getFilesDir(), fileName);
				
				if (destFile.exists()) {
					Logger.v(activity, "Download File", "File exists:" + destFile.getName());
					return fileName;
				}

				String tempFileName = fileName + ".tmp";
				
				File tempFile = new File(activity.getFilesDir(), tempFileName);
				// A partial file left by an interrupted run is removed first. A failed delete is
				// only logged, because openFileOutput in MODE_PRIVATE overwrites the file anyway.
				if (tempFile.exists()) {
					if (!tempFile.delete()) {
						Logger.v(activity, "Download File", "Failed to delete:" + tempFile.getName());
					}
				}
				
				FileOutputStream fos = activity.openFileOutput(tempFileName, Context.MODE_PRIVATE);
				InputStream is = null;
				try {
					is = HttpClient.getStreamSync(fileUri);
				
					int i = 0;
					byte[] buffer = new byte[1024];
				
					while ((i = is.read(buffer)) > 0) {
						fos.write(buffer, 0, i);
					}
				
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ignored) {
						}
					}
					fos.close();
				}
				
				if (!tempFile.renameTo(destFile)) {
					Logger.e(activity, "Download File", "Failed to rename:" + tempFile.getName() + " to:" + destFile.getName());
					return null;
				}
			}
			// A null or empty URL skips the block and also returns null, since fileName is still
			// null.
			return fileName;
		} catch (Exception e) {
			Logger.e(activity, "Download File", "Load file error", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String filename) {
		Logger.i(activity, "Download File", "onPostExecute Load Logo Called: " + filename);
		if (filename != null) {
			try {
				if (filename.length() > 0) {
					File filePath = new File(activity.getFilesDir(), filename);
					Bitmap b = Utils.decodeSampledBitmapFromFile(filePath.getAbsolutePath(), 500);
					BitmapDrawable bd = new BitmapDrawable(activity.getResources(), b);
					activity.getActionBar().setIcon(bd);
				}
			} catch (Exception e) {
			}
		}
	}
}

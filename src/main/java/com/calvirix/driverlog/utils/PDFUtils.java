/*
 * Opens a PDF bundled in the app's assets: openPDFFiles() copies it into the app's private files
 * folder, then offers it to a PDF viewer through a chooser using a content URI from the app's
 * FileProvider.
 */
package com.calvirix.driverlog.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFUtils {
    private static final String TAG = "PDF Utils";
    Context ctx;

    public PDFUtils(Context ctx) {
        this.ctx = ctx;
    }

    public void openPDFFiles(String fileName) {
        AssetManager assetManager = this.ctx.getAssets();
        // The copy keeps the asset's name, so a later call overwrites it; a failed copy is only
        // logged, and the viewer step still runs on whatever file is there.
        File outFile = new File(ctx.getFilesDir(), fileName);
        try {
            InputStream in = assetManager.open(fileName);
            OutputStream out = ctx.openFileOutput(outFile.getName(), Context.MODE_PRIVATE);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        try{
            File mypath = new File(ctx.getFilesDir() + "/" + fileName);
            mypath.exists();

            Intent target = new Intent(Intent.ACTION_VIEW);
            // getUriForFile throws IllegalArgumentException, a RuntimeException, when the path
            // isn't covered by the provider's paths, which leads to the toast below.
            target.setDataAndType(FileProvider.getUriForFile(ctx, "com.calvirix.driverlog.fileprovider", mypath),"application/pdf");
            // The read grant lets the chosen viewer open a file that is private to this app.
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = Intent.createChooser(target, "Open File");
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }catch(RuntimeException e){
            ToastCompat.makeText(ctx, "There's no PDF Reader found in your device", Toast.LENGTH_SHORT).show();
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Writes only the bytes each read returned, so the last partial buffer adds no extra
        // bytes.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }
}

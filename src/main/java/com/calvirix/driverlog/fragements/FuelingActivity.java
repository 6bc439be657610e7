/*
 * Records a fueling entry. The user types quantity and price and may photograph a receipt, while a
 * background thread fills city and state once a GPS fix is reverse-geocoded. The photo path and
 * the entry time both come from timeStamp, which is fixed when the activity object is created, so
 * each retake overwrites the same file. Save checks the two required fields, packs them into an
 * Info string and writes a FUELING LogEntry through LogEntryDatabaseHandler; Cancel and Back
 * delete the photo file instead. The polling thread and the UI share geocodeResult, and onDestroy
 * sets isPollingStopped to end that thread.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;

import java.io.File;

public class FuelingActivity extends Activity implements View.OnClickListener{

    EditText txtQuantity;
    EditText txtPrice;
    EditText txtCity;
    AutoCompleteTextView txtState;
    Button btnTakePicture;
    ImageView imageView;
    Button btnSave;
    Button btnCancel;
    /**
     * Target file for the camera output; it is set in onCreate from timeStamp and deleted on
     * Cancel or Back.
     */
    File mCurrentPhotoPath;
    /**
     * Captured once when the object is constructed; it is used as the photo file name and as both
     * time fields of the saved entry.
     */
    long timeStamp = System.currentTimeMillis();
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Replaced by the polling thread as soon as any location arrives; until then Save stores the
     * latitude and longitude of this starting object, built from 360.0, 360.0.
     */
    GeocodeResult geocodeResult = new GeocodeResult(360.0, 360.0);
    /**
     * Set by setPic after a successful capture; its only effect is adding the Note to the saved
     * Info.
     */
    boolean isImageTaken = false;
    /**
     * Declared volatile so the polling thread sees the value that onDestroy writes on the UI
     * thread.
     */
    volatile boolean isPollingStopped = false;

    /**
     * Builds Pictures/DriverLogFuelReceipts/<timeStamp>.jpg in public external storage and creates
     * the folder if needed; the camera creates the file itself, so timeStamp 12345 yields a path
     * ending in 12345.jpg.
     */
    public static String getFilePath(long timeStamp){
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File file = new File(path, "DriverLogFuelReceipts");
        if (!file.exists()) {
            file.mkdirs();
        }

        File image = new File(file,  timeStamp+ ".jpg");
        return image.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fueling);
        setTitle(getString(R.string.fueling_activity));
        isImageTaken = false;
        mCurrentPhotoPath = new File(getFilePath(timeStamp));

        txtQuantity = (EditText) findViewById(R.id.txtQuantity);
        txtPrice = (EditText) findViewById(R.id.txtPrice);
        txtCity = (EditText)findViewById(R.id.txtCity);
        txtState = (AutoCompleteTextView) findViewById(R.id.txtState);
        Utils.setStatesFiledAutoComplete(txtState);
        btnTakePicture = (Button) findViewById(R.id.btnTakeApicture);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnTakePicture.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        imageView = (ImageView)findViewById(R.id.imageViewReciept);


        // Polls once a second until a reverse geocode succeeds or onDestroy stops the loop. Every
        // non-null fix replaces geocodeResult even if geocoding then fails, so Save uses the
        // newest coordinates. On success the UI thread fills City and State and locks both fields,
        // and the loop breaks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isPollingStopped){
                    Location iLocation = ActionDetailActivity.getmGPS().getLocation(false);
                    if(iLocation != null){
                        geocodeResult =
                                new GeocodeResult(iLocation);
                        if(GPSTracker.reverseGeocodeFor(FuelingActivity.this, iLocation.getLatitude(), iLocation.getLongitude(), geocodeResult, "Fueling"))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txtCity.setText(geocodeResult.City);
                                    txtState.setText(geocodeResult.State);
                                    txtState.setEnabled(false);
                                    txtCity.setEnabled(false);
                                }
                            });
                            break;
                        }
                    }
                    // Runs after every pass that did not break, including null fixes; an interrupt
                    // is only logged and polling continues.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        isPollingStopped = true;
        super.onDestroy();
    }

    /**
     * super finishes the activity first, and then any receipt photo is removed, so an unsaved
     * entry leaves no file behind.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(mCurrentPhotoPath.exists())
        mCurrentPhotoPath.delete();
    }

    /**
     * The camera writes the full-size image straight to mCurrentPhotoPath through a FileProvider
     * URI, so onActivityResult ignores the returned Intent and setPic reads the file. An exception
     * from building the URI or starting the camera is only logged.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Logger.i("Fueling","Try to open camera");
            try {
                if (mCurrentPhotoPath != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.calvirix.driverlog.fileprovider",
                            mCurrentPhotoPath);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
            catch (Exception e){
                Logger.i("Fueling","Open camera failed.");
                Logger.i("Take picture", e.getMessage());
            }
        }
        else {
            Logger.i("Fueling","Can't open camera, resolve Activity '"+ MediaStore.ACTION_IMAGE_CAPTURE + "' returns null");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Logger.i("Fueling","Got picture");
            setPic();
        }
        else
            Logger.i("Fueling","Didn't get picture");
    }

    /**
     * Decodes the photo twice, first reading only its bounds and then decoding at a reduced sample
     * size. For example, a 4000x3000 photo in a 400x300 view gives min(10, 10) = 10, so the
     * full-size image is never loaded into memory.
     */
    private void setPic() {
        // Get the dimensions of the View
        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(mCurrentPhotoPath.getAbsolutePath(), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        // The flag is set before the bitmap is decoded, so the note is saved whenever the camera
        // reports success.
        isImageTaken = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath.getAbsolutePath(), bmOptions);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnTakeApicture:
                Logger.i("Fueling","User clicked take a picture");
                dispatchTakePictureIntent();
                break;
            case R.id.btnSave:
                Logger.i("Fueling","User clicked save");

                // Both fields are checked before the early exit, so an error appears on every
                // empty field at once.
                boolean saveToDB = true;
                if(Utils.isNullOrEmpty(txtQuantity.getText().toString())){
                    txtQuantity.setError(getString(R.string.quantity_mast_be_set));
                    saveToDB = false;
                }
                if(Utils.isNullOrEmpty(txtPrice.getText().toString())){
                    txtPrice.setError(getString(R.string.price_mast_be_set));
                    saveToDB = false;
                }
                if(!saveToDB){
                    break;
                }
                // City and State come from the text fields and hold either the geocoded values or
                // what the user typed; the address and coordinates come from geocodeResult and the
                // odometer from the unit connector.
                LogEntry logEntry = new LogEntry(LogEntry.LogEntryType.FUELING);

                Info info = new Info(txtQuantity.getText().toString(),
                        txtPrice.getText().toString());
                if(isImageTaken){
                    info.Note = "Image taken";
                }
                logEntry.setOtherInfo(info.toString());
                logEntry.setGpsAddress(geocodeResult.Address);
                logEntry.setCity(txtCity.getText().toString());
                logEntry.setState(txtState.getText().toString());
                logEntry.setDriverID(PreferenceUtil.getLastID());
                logEntry.setTruckId(PreferenceUtil.getLastTruckNumber());
                logEntry.setTime(timeStamp);
                logEntry.setOrigTime(timeStamp);
                logEntry.setLatitude(geocodeResult.latitude);
                logEntry.setLongitude(geocodeResult.longitude);
                logEntry.setOdometer(UnitConnectorBase.getLastOdometer());

                LogEntryDatabaseHandler.instance(this).addLogger(logEntry, 0);
                this.finish();
                break;
            case R.id.btnCancel:
                Logger.i("Fueling","User clicked cancel");
                if(mCurrentPhotoPath.exists())
                    mCurrentPhotoPath.delete();
                this.finish();
                break;
        }
    }

    /**
     * Serialized into the entry's other-info text. A Note that was never set is formatted as the
     * word null, for example "Quantity:50; Price:3.99; Note:null".
     */
    public class Info{
        public String Quantity;
        public String Price;
        public String Note;
        public Info(String iQuantity, String iPrice){
            Quantity = iQuantity;
            Price = iPrice;
        }
        public String toString(){
            return String.format("Quantity:%s; Price:%s; Note:%s", Quantity, Price, Note);
        }
    }
}

/*
 * Lets a driver switch to a new tractor (called a vehicle under the bus rule) or new trailers,
 * gathers odometer, city, state, VIN, cargo type and co-driver, checks them, and hands them back
 * to the caller as result extras. onCreate fills the form from stored preferences, the last GPS
 * position and the last odometer reading. Picking a tractor opens a chooser, and onActivityResult
 * saves the new number and then polls for its odometer and VIN in startFetchOdometer. OK runs
 * isValid, which fills the member strings that onClick packs into the result. The stored last
 * truck number acts as the current selection that all these methods read, and Cancel puts the
 * number from opening time back.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.ToastCompat;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.utils.VIN;

import java.util.ArrayList;
import java.util.List;

public class ChangeTruckActivity extends Activity {
    /**
     * Keys for the extras in the result intent sent back to the caller; EXTRA_MODE_KEY is also
     * read from the launching intent to pick the mode.
     */
    public static final String EXTRA_MODE_KEY = "extra_mode";
    /**
     * Request codes for the co-driver registration screen and the tractor chooser, matched again
     * in onActivityResult.
     */
    public static final int ACTIVITY_REGISTRATION = 61000;
    public static final int ACTIVITY_TRACTORS = 62000;

    public static final int MODE_SWITCH_TRACTOR = 1;
    public static final int MODE_SWITCH_TRAILER = 2;

    public static final String EXTRA_TRUCK = "extra_truck";
    public static final String EXTRA_PREV_TRUCK = "extra_prev_truck";
    public static final String EXTRA_TRAILER1 = "extra_trailer1";
    public static final String EXTRA_TRAILER2 = "extra_trailer2";
    public static final String EXTRA_ODO = "extra_odo";
    public static final String EXTRA_CITY = "extra_city";
    public static final String EXTRA_STATE = "extra_state";
    public static final String EXTRA_LONG_SHORT_HAUL = "extra_long_short_haul";
    public static final String EXTRA_MANIFEST = "extra_manifest";
    public static final String EXTRA_CO_DRIVER_ID = "extra_co_driver_id";
    public static final String EXTRA_CARGO_TYPE = "extra_cargo_type";
    EditText tractorField, trailer1Field, trailer2Field, cityField, odometerField, coDriverIDField, manifestField;
    Spinner haulTypeField;

    Spinner cargoTypeField;
    AutoCompleteTextView stateField;
    TextView truckTitle, trailer1Title, trailer2Title, manifestTitle, haulTypeTitle,coDriverTitle;

    EditText vinField;
    TextView vinTitle;

    TextView cargoTypeTitle;

    Button chooseCoDriver;
    Button btnCancel, btnOk;
    /**
     * Truck number stored when the screen opened. It is sent back as the previous truck and
     * restored by Cancel, while the stored preference may be changed to a newly chosen tractor.
     */
    String theLastTruckNumber;

    /**
     * Filled by isValid from the form and read by onClick when building the result, so isValid
     * must run before they are used.
     */
    String tractorStr;
    String trailer1Str;
    String trailer2Str;
    String citystr;
    String statestr;
    String odometerTxt;
    /**
     * Set to -1 before parsing in isValid; after a successful check it is either the parsed
     * reading or 0 when no odometer is required.
     */
    double odometer;

    /**
     * Progress dialog of the latest odometer fetch; the polling thread compares against it to tell
     * whether a newer fetch has replaced it.
     */
    ProgressDialog dialog;
    ProgressBar progressOdo;
    View cargoTypeContainer;
    int mode = MODE_SWITCH_TRACTOR;
    Button chooseTrackButton;
    /**
     * Loaded in onResume and used by the polling thread to look up a VIN for the chosen truck
     * number.
     */
    License license;

    /**
     * Offers BUS alone under the bus rule; otherwise offers PROPERTY plus each optional cargo type
     * whose rule is switched on. The spinner is only enabled when there is a real choice: under
     * the bus rule the list has one entry, so it is disabled, while PROPERTY plus OIL gives two
     * entries and enables it.
     */
    private void setCargoTypes() {
        List<Rules.CargoType> availableCargo = new ArrayList<>();
        if (!PreferenceUtil.isBusRule()) {
            availableCargo.add(Rules.CargoType.PROPERTY);
            if (PreferenceUtil.isOilRuleEnabled()) {
                availableCargo.add(Rules.CargoType.OIL);
            }
            if(PreferenceUtil.isOverweightRuleEnabled()){
                availableCargo.add(Rules.CargoType.OVERWEIGHT);
            }
            if(PreferenceUtil.isAgriculturalRuleEnabled()) {
                availableCargo.add(Rules.CargoType.AGRICULTURAL);
            }
            if(PreferenceUtil.isNonExemptOilEnabled()){
                availableCargo.add(Rules.CargoType.OIL_WITH_BREAK);
            }
        } else {
            availableCargo.add(Rules.CargoType.BUS);
        }

        cargoTypeField.setEnabled(availableCargo.size() > 1);
        ArrayAdapter<Rules.CargoType> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, availableCargo);
        adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
        cargoTypeField.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to landscape; tablets keep their normal orientation.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_change_truck);
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing extra falls back to tractor-switch mode.
            mode = getIntent().getExtras().getInt(EXTRA_MODE_KEY, MODE_SWITCH_TRACTOR);
        }

        theLastTruckNumber = PreferenceUtil.getLastTruckNumber();

        truckTitle = findViewById(R.id.truckText);
        trailer1Title = findViewById(R.id.trailer1Title);
        trailer2Title = findViewById(R.id.trailer2Title);
        manifestTitle = findViewById(R.id.manifestTitle);
        haulTypeTitle = findViewById(R.id.haulTypeTitle);


        cityField = findViewById(R.id.cityX);

        stateField = findViewById(R.id.state);
        Utils.setStatesFiledAutoComplete(stateField);
        odometerField = findViewById(R.id.odometer);
        vinField = findViewById(R.id.et_vin);
        vinTitle = findViewById(R.id.vinText);
        manifestField = findViewById(R.id.manifest);
        tractorField = findViewById(R.id.truck);
        trailer1Field = findViewById(R.id.trailer1);
        trailer2Field = findViewById(R.id.trailer2);

        coDriverIDField = findViewById(R.id.coDriverID);
        coDriverTitle = findViewById(R.id.coDriverIDText);
        chooseTrackButton = findViewById(R.id.btn_change_truck);
        chooseCoDriver = findViewById(R.id.btn_choose_co_driver);

        haulTypeField = findViewById(R.id.haulType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.haul_type, R.layout.login_haul_type_spinner);
        adapter.setDropDownViewResource(R.layout.login_haul_type_spinner_item);
        haulTypeField.setAdapter(adapter);

        progressOdo = findViewById(R.id.progress_bar_odometer);
        btnCancel = findViewById(R.id.btn_cancel);
        // Cancel is only usable when there was a truck number to go back to.
        btnCancel.setEnabled(!Utils.isNullOrEmpty(theLastTruckNumber));
        btnOk = findViewById(R.id.btn_ok);
        // The bus rule has no trailers, manifest or haul type, so those inputs are hidden;
        // otherwise they are shown.
        if (PreferenceUtil.isBusRule()) {
            trailer1Field.setVisibility(View.GONE);
            trailer1Title.setVisibility(View.GONE);
            trailer2Field.setVisibility(View.GONE);
            trailer2Title.setVisibility(View.GONE);
            manifestField.setVisibility(View.GONE);
            manifestTitle.setVisibility(View.GONE);
            haulTypeField.setVisibility(View.GONE);
            haulTypeTitle.setVisibility(View.GONE);
        } else {
            trailer1Field.setVisibility(View.VISIBLE);
            trailer1Title.setVisibility(View.VISIBLE);
            trailer2Field.setVisibility(View.VISIBLE);
            trailer2Title.setVisibility(View.VISIBLE);
            manifestField.setVisibility(View.VISIBLE);
            manifestTitle.setVisibility(View.VISIBLE);
            haulTypeField.setVisibility(View.VISIBLE);
            haulTypeTitle.setVisibility(View.VISIBLE);


        }
        cargoTypeContainer = findViewById(R.id.cargoTypeContainer);
        // Switching trailers keeps the current tractor: its field is read-only, the chooser is
        // hidden, and cargo, VIN, haul type and co-driver are not asked for.
        if (mode == MODE_SWITCH_TRAILER) {
            cargoTypeContainer.setVisibility(View.GONE);
            setTitle(getString(R.string.switch_trailer));
            vinField.setVisibility(View.GONE);
            vinTitle.setVisibility(View.GONE);
            tractorField.setEnabled(false);
            chooseTrackButton.setVisibility(View.GONE);
            haulTypeField.setVisibility(View.GONE);
            haulTypeTitle.setVisibility(View.GONE);
            chooseCoDriver.setVisibility(View.GONE);
            coDriverTitle.setVisibility(View.GONE);
            coDriverIDField.setVisibility(View.GONE);
        } else if (mode == MODE_SWITCH_TRACTOR && PreferenceUtil.isBusRule()) {
            setTitle(getString(com.calvirix.driverlog.R.string.switch_vehicle));
            // The replace is case-sensitive, so only a lowercase "truck" in the button label is
            // changed.
            String btnTitle = chooseTrackButton.getText().toString().replace("truck", "Vehicle");
            chooseTrackButton.setText(btnTitle);
            truckTitle.setText(getString(com.calvirix.driverlog.R.string.vehicle_number));
        }


        // These locals share names with fields, so the fields keep their own values; in particular
        // theLastTruckNumber still holds the number read at the top of onCreate.
        String citystr = GPSTracker.getLastCity();
        if (citystr != null)
            cityField.setText(citystr);

        String statestr = GPSTracker.getLastState();
        if (statestr != null)
            stateField.setText(statestr);

        double odometer = UnitConnectorBase.getLastOdometer();
        // Only a positive reading is prefilled, so a zero or missing value leaves the field empty
        // for the driver.
        if (odometer > 0)
            odometerField.setText(Utils.odometerToString(odometer));

        String theLastTruckNumber = PreferenceUtil.getLastTruckNumber();
        if (theLastTruckNumber != null)
            tractorField.setText(theLastTruckNumber);

        theLastTruckNumber = PreferenceUtil.getLastTrailer1Number();
        if (theLastTruckNumber != null)
            trailer1Field.setText(theLastTruckNumber);
        theLastTruckNumber = PreferenceUtil.getLastTrailer2Number();
        if (theLastTruckNumber != null)
            trailer2Field.setText(theLastTruckNumber);


        // A fresh reverse geocode is started when a location is available; its callback overwrites
        // city and state, including anything typed before it returns.
        Location location = ActionDetailActivity.getmGPS().getLocation(false);
        if (location != null) {
            GPSTracker.reverseGeocodeAsync(this, location.getLatitude(), location.getLongitude(), false, new Runnable() {
                @Override
                public void run() {
                    stateField.setText(GPSTracker.getLastState());
                    cityField.setText(GPSTracker.getLastCity());
                }
            });
        }

        // Cargo views are looked up only in this mode, so cargoTypeField stays null in trailer
        // mode and must not be used there.
        if(mode == MODE_SWITCH_TRACTOR) {
            cargoTypeContainer.setVisibility(View.VISIBLE);
            cargoTypeTitle = findViewById(R.id.cargoText);
            cargoTypeField = findViewById(R.id.spCargoType);
            setCargoTypes();

            // VIN prefill: a VIN stored for the truck fills the field and locks it; otherwise the
            // field stays editable and a manually saved VIN is filled in only when the field is
            // empty. The same rule is applied again in startFetchOdometer and onActivityResult.
            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                if (!Utils.isNullOrEmpty(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vinField.setText(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
                            vinField.setEnabled(false);
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vinField.setEnabled(true);

                        }
                    });

                    if (!Utils.isNullOrEmpty(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (Utils.isNullOrEmpty(vinField.getText().toString())) {
                                    vinField.setText(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()));
                                }
                            }
                        });
                    }


                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The license is looked up again on each resume for the current group driver id.
        license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());

        // Listens for the device-not-found broadcast only while in the foreground and answers it
        // with an alert.
        onBleDeviceNotFound.register("com.calvirix.ble_device_not_found");
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // onDestroy repeats this unregister; any exception from unregistering is ignored in
            // both places.
            onBleDeviceNotFound.unRegister();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            onBleDeviceNotFound.unRegister();
        } catch (Exception ignored) {
        }
    }

    BroadcastReceiverBase onBleDeviceNotFound = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(ChangeTruckActivity.this).setMessage(com.calvirix.driverlog.R.string.device_not_found_message)
                    .setPositiveButton(getString(R.string.ok), null).create().show();
        }
    };

    /**
     * Back is swallowed, so the screen can only be left through OK, Cancel or a finish elsewhere.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Locks the form and shows a non-cancelable progress dialog, then a background thread runs up
     * to 60 one-second passes. fetchDialog keeps this call's dialog so that a later fetch, which
     * replaces the dialog field, is not dismissed by this thread.
     */
    private void startFetchOdometer() {
        setEnableFields(false);
        dialog = ProgressDialog.show(this, "", getString(R.string.try_connecting), true, false);
        final ProgressDialog fetchDialog = dialog;

        // Poll once a second for the new truck's odometer and VIN; the fields are re-enabled after 20 tries
        new Thread(new Runnable() {
            int count;

            public void run() {
                count = 0;
                // count is incremented before the body runs, so passes are numbered 1 to 60 and
                // the check for 20 hits on the twentieth pass, after roughly 19 seconds of
                // sleeping.
                while (count++ < 60) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Fills the odometer only while the field is still empty, which
                            // onActivityResult makes sure of by clearing it before the fetch. The
                            // first reading above zero unlocks the form and closes the dialog, so
                            // later passes no longer change it.
                            if (Utils.isNullOrEmpty(odometerField.getText().toString()) && UnitConnectorBase.getLastOdometer() > 0) {
                                odometerField.setText(Utils.odometerToString(UnitConnectorBase.getLastOdometer()));
                                setEnableFields(true);
                                dialog.dismiss();
                            }
                        }
                    });

                    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                        // A VIN known to the license for this truck is saved as its manual VIN on
                        // every pass, so the prefill below can pick it up.
                        String str = license.getVinForTruckNumber(PreferenceUtil.getLastTruckNumber());
                        if (!Utils.isNullOrEmpty(str)) {
                            PreferenceUtil.setVinManual(PreferenceUtil.getLastTruckNumber(), str);
                        }

                        if (!Utils.isNullOrEmpty(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    vinField.setText(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
                                    vinField.setEnabled(false);
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    vinField.setEnabled(true);

                                }
                            });

                            if (!Utils.isNullOrEmpty(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()))) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (Utils.isNullOrEmpty(vinField.getText().toString())) {
                                            vinField.setText(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()));
                                        }
                                    }
                                });
                            }
                        }
                    }

                    try {
                        // After pass 20 the thread keeps polling the VIN until pass 60; only the
                        // unlocking happens at this point, and only when no newer fetch has taken
                        // over.
                        if (count == 20) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (dialog == fetchDialog) {
                                        setEnableFields(true);
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The odometer field, tractor chooser and OK button are locked together and the progress bar
     * is shown, so no result can be sent while a fetch runs.
     */
    void setEnableFields(boolean enable) {
        if (enable) {
            odometerField.setEnabled(true);
            progressOdo.setVisibility(View.GONE);
            chooseTrackButton.setEnabled(true);
            btnOk.setEnabled(true);
        } else {
            odometerField.setEnabled(false);
            progressOdo.setVisibility(View.VISIBLE);
            chooseTrackButton.setEnabled(false);
            btnOk.setEnabled(false);
        }
    }

    /**
     * Handles the buttons by view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // isValid both checks the form and fills tractorStr, citystr, statestr and
                // odometer, which the extras below depend on.
                if (isValid()) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_TRUCK, tractorStr);
                    intent.putExtra(EXTRA_PREV_TRUCK, theLastTruckNumber);
                    intent.putExtra(EXTRA_ODO, odometer);
                    intent.putExtra(EXTRA_CITY, citystr);
                    intent.putExtra(EXTRA_STATE, statestr);
                    intent.putExtra(EXTRA_TRAILER1, trailer1Field.getText().toString());
                    intent.putExtra(EXTRA_TRAILER2, trailer2Field.getText().toString());
                    intent.putExtra(EXTRA_MANIFEST, manifestField.getText().toString());
                    intent.putExtra(EXTRA_CO_DRIVER_ID, coDriverIDField.getText().toString());
                    intent.putExtra(EXTRA_LONG_SHORT_HAUL, (String) haulTypeField.getSelectedItem());

                    if(mode == MODE_SWITCH_TRACTOR)
                        intent.putExtra(EXTRA_CARGO_TYPE, ((Rules.CargoType)cargoTypeField.getSelectedItem()).getId());

                    intent.putExtra(EXTRA_MODE_KEY,mode);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.btn_choose_co_driver:
                loadRegisterCoDriver(PreferenceUtil.getAccessGroupId());
                break;
            case R.id.btn_change_truck:
                loadChooseTrack(PreferenceUtil.getAccessGroupId(), PreferenceUtil.getLastID());
                break;
            case R.id.btn_cancel:
                // Restores the truck number from opening time, since choosing a tractor has
                // already overwritten the stored value.
                if (!Utils.isNullOrEmpty(theLastTruckNumber)) {
                    PreferenceUtil.putLastTruckNumber(theLastTruckNumber);
                    finish();
                }
                break;
        }
    }

    /**
     * Opens the registration screen in co-driver mode; the returned co-driver id is handled in
     * onActivityResult.
     */
    void loadRegisterCoDriver(String groupId) {

        Intent intent = new Intent(this, com.calvirix.driverlog.fragements.RegisterActivity.class);
        intent.putExtra("driver_mode", 1);
        intent.putExtra("groupId", groupId);
        intent.putExtra("driverId", PreferenceUtil.getLastID());
        intent.setFlags(0);
        startActivityForResult(intent, ACTIVITY_REGISTRATION);

    }

    /**
     * Opens the tractor chooser for the group and driver; its "tractor" extra comes back through
     * onActivityResult.
     */
    void loadChooseTrack(String groupId, String driverId) {
        Intent intent = new Intent(this, com.calvirix.driverlog.fragements.TractorsActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("driverId", driverId);
        intent.putExtra(EXTRA_MODE_KEY, MODE_SWITCH_TRACTOR);
        intent.setFlags(0);
        startActivityForResult(intent, ACTIVITY_TRACTORS);
    }

    /**
     * The truck-number, same-tractor and trailer checks return at the first failure, while the
     * VIN, odometer, city and state checks gather into valid so that several field errors can show
     * at once.
     */
    public boolean isValid() {


        tractorStr = tractorField.getText().toString();
        trailer1Str = trailer1Field.getText().toString();
        this.trailer2Str = trailer2Field.getText().toString();

        // Under the bus rule the word "truck" in the message is replaced with the vehicle string.
        if (PreferenceUtil.requireTruckNumber() && (tractorStr == null || tractorStr.length() == 0)) {
            String message = getString(R.string.truck_number_entry_must_be_set);
            if(PreferenceUtil.isBusRule()) {
                message = message.replace("truck", getString(R.string.vehicle));
            }
            tractorField.setError(message);
            return false;
        }

        // Compares the number from opening time with the stored one, which only changes when a
        // different tractor is picked in the chooser. Typing a new number by hand does not count
        // as a switch, so in tractor mode the chooser must be used.
        if (mode == MODE_SWITCH_TRACTOR && theLastTruckNumber != null
                && theLastTruckNumber.equalsIgnoreCase(PreferenceUtil.getLastTruckNumber())) {
            if(PreferenceUtil.isBusRule())
                showToast(this, getString(R.string.new_vehicle_and_previous_vehicle_are_same));
            else
                showToast(this, getString(R.string.new_tractor_and_previous_tractor_are_same));
            return false;
        }
        if (mode == MODE_SWITCH_TRAILER) {
            if (trailer1Str == null || trailer1Str.length() == 0) {
                trailer1Field.setError(getString(R.string.trailer_entry_must_be_set));
                return false;
            }

            // Rejected only when both trailers match the previous ones, compared without case;
            // changing either one is enough to pass.
            if (trailer1Str.equalsIgnoreCase(PreferenceUtil.getLastTrailer1Number())
                    && trailer2Str.equalsIgnoreCase(PreferenceUtil.getLastTrailer2Number())) {
                showToast(this, getString(R.string.new_trailer_and_previous_trailer_are_same));
                return false;
            }
        }
        boolean valid = true;
        odometer = -1;
        odometerTxt = odometerField.getText().toString();
        if (odometerTxt != null && odometerTxt.length() >= 0) {
            try {
                // If parsing throws, odometer stays -1 and is handled as not set below.
                odometer = Utils.odometerFromString(odometerTxt);
            } catch (Exception e) {
            }
        }

        if(mode == MODE_SWITCH_TRACTOR) {
            // A VIN is only asked for when none is stored for the chosen truck; status 0 from
            // VIN.isValid means it is accepted and saved as the manual VIN for that truck, and any
            // other status shows its message on the field.
            if(Utils.isNullOrEmpty(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()))) {
                if (Utils.isNullOrEmpty(vinField.getText().toString())) {
                    vinField.setError(getString(R.string.vin_entry_must_be_set));
                    valid = false;
                }
                else {
                    if(VIN.isValid( vinField.getText().toString()).status ==0) {
                        PreferenceUtil.setVinManual(PreferenceUtil.getLastTruckNumber(), vinField.getText().toString());
                    }else{
                        vinField.setError(VIN.isValid( vinField.getText().toString()).message );
                        valid = false;
                    }
                }
            }
        }

        // With the odometer not required, an empty, unparsable or zero reading is sent as 0; when
        // it is required, the same cases fail.
        if (odometer <= 0) {
            if (PreferenceUtil.isRequiredOdometer(LogEntry.LogEntryType.LOGIN)) {
                odometerField.setError(getString(R.string.odometer_entry_must_be_set));
                valid = false;
            } else //not set, to be 0
                odometer = 0;
        }
        citystr = cityField.getText().toString().trim();
        if (citystr == null || citystr.length() == 0) {
            cityField.setError(getString(R.string.city_entry_must_be_set));
            valid = false;
        }

        statestr = stateField.getText().toString().trim();
        if (statestr == null || statestr.length() == 0) {
            stateField.setError(getString(R.string.state_entry_must_be_set));
            valid = false;
        }

        // The state is normalised through StatesMap; when no match comes back the field is cleared
        // and marked invalid, otherwise the normalised form is written back and returned.
        String state = StatesMap.formatState(statestr);
        if (Utils.isNullOrEmpty(state)) {
            stateField.setText("");
            stateField.setError(getString(R.string.state_invalid_state));
            valid = false;
        } else {
            statestr = state;
            stateField.setText(statestr);
        }

        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_TRACTORS && resultCode == RESULT_OK && data != null) {
            // Without a "tractor" extra the current stored number is used, which makes the check
            // below false and leaves everything unchanged.
            String tractorNo = (data.getExtras().getString("tractor", PreferenceUtil.getLastTruckNumber()));
            tractorField.setText(tractorNo);


            // A different tractor is stored at once as the last truck number, the device service
            // is told by broadcast to restart, and odometer and VIN are cleared so the fetch can
            // fill them for the new truck.
            if (!tractorNo.equalsIgnoreCase(PreferenceUtil.getLastTruckNumber())) {
                PreferenceUtil.putLastTruckNumber(tractorNo);
                Intent startIntent = new Intent("com.calvirix.driverlog.start_device_service");
                startIntent.putExtra("forceRestart", true);
                sendBroadcast(startIntent);
                odometerField.setText("");
                vinField.setText("");
                startFetchOdometer();

                // Same VIN prefill as in onCreate, now run for the newly stored truck number.
                if(mode == MODE_SWITCH_TRACTOR && !Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                    if(!Utils.isNullOrEmpty(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vinField.setText(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
                                vinField.setEnabled(false);
                            }
                        });

                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vinField.setEnabled(true);

                            }
                        });

                        if(!Utils.isNullOrEmpty(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(Utils.isNullOrEmpty( vinField.getText().toString())) {
                                        vinField.setText(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()));
                                    }
                                }
                            });
                        }


                    }
                }

            }

        }

        if (requestCode == ACTIVITY_REGISTRATION && resultCode == RESULT_OK && data != null) {
            // The co-driver id returned by the registration screen fills the co-driver field.
            String coDriverId = (data.getExtras().getString("co_driverId"));
            coDriverIDField.setText(coDriverId);
        }
    }

    /**
     * Shows a long custom toast at the top centre, and does nothing when the activity is null,
     * finishing or destroyed, or the message is null. The message is read as HTML, so tags in it
     * are rendered rather than shown as text.
     */
    public static void showToast(Activity activity, String msg) {
        if (activity == null) {
            return;
        }
        if (!activity.isFinishing() && !activity.isDestroyed() && msg != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
            TextView text = layout.findViewById(R.id.textToShow);
            text.setText(Html.fromHtml(msg));
            Toast toast = ToastCompat.makeText(activity, "", Toast.LENGTH_LONG);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setView(layout);
            toast.show();
        }
    }
}

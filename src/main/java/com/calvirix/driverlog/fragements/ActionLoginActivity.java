/*
 * Runs the driver sign-in screen. It gates entry behind a one-time license agreement, makes sure a
 * valid stored license and the driver's first server download exist, fills the form from
 * preferences, the local log and a background poller, and then either resumes the open session or
 * builds a new LOGIN log entry before handing control to the next screen. Control runs from
 * showEULA or onActivityResult to initApp, which waits for resume, then to
 * tryToInitAppAfterRegistration and initAfterRegister. Meanwhile GPSAsyncTask feeds odometer,
 * city, state, driver ID and VIN into the form through onProgressUpdate. executeUserLogin
 * validates the form and, depending on force-online mode and connectivity, sends the entry, stores
 * it or both; tasksAfterContinue then stops the poller and switches fragments. The licence,
 * continueLastSession, the city/state/odometer values and the exitBgTasks and isRun stop flags are
 * shared by the UI thread and the poller thread.
 */
package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.GroupSettings;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.appmanager.WliAppManagerActivity;
import com.calvirix.driverlog.appmanager.WliMobileAppManager;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.db.LogEntryDatabaseHandler;
import com.calvirix.driverlog.extDevices.LocationValues;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.utils.BroadcastReceiverBase;
import com.calvirix.driverlog.utils.ExternalStorageUtils;
import com.calvirix.driverlog.utils.HttpClient;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.OtherInfo;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.TimeZoneUtil;
import com.calvirix.driverlog.utils.ToastCompat;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.utils.VIN;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import messagingmodule.calvirix.com.WliMessagingApplication;

/**
 * Fragment shown inside ActionDetailActivity; the host is cast to that type in onAttach and
 * onCreateView, so it cannot be hosted by any other activity.
 */
public class ActionLoginActivity extends WLIFragement {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult; REGISTRATION is used
     * both for the driver and for the co-driver registration screen, which are told apart by the
     * returned driver_mode extra.
     */
    public static final int ACTIVITY_REGISTRATION = 61000;
    public static final int ACTIVITY_TRACTORS = 62000;
    public static final int ACTIVITY_PICK_CO_DRIVER = 63000;
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Compared with switchMode in onResume and onActivityResult: value 1 resets the form for a
     * different driver and makes a cancelled registration go back, while 0 retries initApp.
     */
    public static int SWITCH_USER_MODE = 1;
    /**
     * Host activity, set in onAttach and again in onCreateView; nearly every method dereferences
     * it for strings, dialogs and services.
     */
    ActionDetailActivity thisActivity;
    TextView vinTitle;
    EditText vinField, driverIDField, cityField,
            odometerField, manifestField, tractorField, pinField,
            trailer1Field, trailer2Field;

    TextView cityTitle, stateTitle, manifestTitle,
            driverIDTitle, odometerTitle, pinTitle, tractorTitle, trailer1Title, trailer2Title, headerText;

    TextView tvGroupId;
    Button btnReplaceGroup;
    Button loginButton, chooseTrackButton, newLoginButton;
    Spinner haulTypeField;
    TextView haulTypeTitle;
    View cargoTypeContainer, rootView;
    Spinner cargoTypeField;
    TextView cargoTypeTitle;
    AutoCompleteTextView stateField;
    View timeZoneLayout, layout_root;
    LinearLayout newLoginLayout;
    ProgressBar progressBarState, progressBarCity, progressBarOdo;
    Spinner timeZoneSpinner;
    ProgressDialog dialog;
    ProgressDialog downloadFirstDataProgress;
    /**
     * Kept by tryToInitAppAfterRegistration so the retry dialog and the download-finished path can
     * pass the same value on to initAfterRegister later.
     */
    boolean fromRegister;
    /**
     * Current background poller; onDestroy clears its isRun flag, which makes the loop end within
     * about one second.
     */
    GPSAsyncTask gpsTask;
    /**
     * Written by the poller thread from the last location fix and read by executeUserLogin; both
     * stay null until a fix arrives, in which case the login entry carries no coordinates.
     */
    Double latitude;
    Double longitude;
    private Handler mHandler;
    Runnable mStatusChecker;

    LogEntryDatabaseHandler databaseHandler;
    /**
     * True when the local log shows an open LOGIN with a VIN; it hides the entry fields, turns the
     * button into Continue and lets executeUserLogin skip field validation.
     */
    boolean continueLastSession = false;
    boolean isInViewMode = false, loginWindowOpen = false;
    /**
     * Set through setSwitchMode before the fragment resumes; onResume only acts on it once per
     * onActivityCreated.
     */
    int switchMode = 0;
    /**
     * Raised by onActivityCreated and lowered by the first onResume, so the switch-user reset runs
     * once per creation rather than on every resume.
     */
    boolean onActivityCreated = false;
    /**
     * Read from preferences in initAfterRegister; the Cancel button of askPicolloConnect sets it
     * false.
     */
    Boolean wliConnect;
    /**
     * License of the current group/driver; reassigned in onResume, initApp and checkLicense, and
     * dereferenced without a null check by moveToContinueSessionLogin and executeUserLogin.
     */
    License licence;

    int timerFrame = 0;
    /**
     * Only cancelled in tasksAfterContinue; a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer updateTimeTimer = new Timer();
    /**
     * Filled by the poller thread from reverse geocoding and copied once into the form by
     * onProgressUpdate; getGPSFromBgX resets the odometer but not these values, so they carry over
     * when the poller restarts.
     */
    String city = null;
    String state = null;
    /**
     * Driver ID reported by the connected unit, read once by the poller; onProgressUpdate copies
     * it into an empty driver field.
     */
    String driverId = null;
    /**
     * -1 means no distance is known; executeUserLogin copies it into the entry only when it is 0
     * or more.
     */
    int distanceSinceLastGPS = -1;
    boolean gaveLicenseGoingToExpireMsg = false;
    /**
     * Set by executeUserLogin and consumed by tasksAfterContinue, which stores the driver ID and
     * restarts the GPS service with both values.
     */
    String m_driverId = null;
    String m_tractorId = null;
    /**
     * Preference key holding whether the agreement was accepted; changing the string makes
     * getBoolean fall back to false, so every device would show the agreement again.
     */
    private String EULA_PREFIX = "eula_0";

    /**
     * Runs the same completion step as the Runnable given to SyncServerData in
     * startDownloadFirstData; actionAfterDownloadDone ignores the call when no progress dialog
     * exists.
     */
    BroadcastReceiverBase downloadDataFinishReceiver = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            actionAfterDownloadDone();
        }
    };

    /**
     * Must be called before onResume, because onResume reads the value right after
     * onActivityCreated.
     */
    public void setSwitchMode(int switchMode) {
        this.switchMode = switchMode;
    }

    /**
     * Registered in onResume and unregistered in both onPause and onDestroy, so the second
     * unregister finds it already removed; the empty catch blocks swallow whatever that raises.
     */
    BroadcastReceiverBase onBleDeviceNotFound = new BroadcastReceiverBase() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog alertDialog = new AlertDialog.Builder(ActionLoginActivity.this.thisActivity)
                    .setMessage(R.string.device_not_found_message)
                    .setPositiveButton(thisActivity.getString(R.string.ok), null)
                    .create();
            alertDialog.show();
        }
    };

    /**
     * The passed EditText is never used; the result is only the view found by fieldId, which
     * callers assign back to their field.
     */
    private EditText initField(View rootView, EditText theTextView, int fieldId) {
        theTextView = (EditText) rootView.findViewById(fieldId);
        return theTextView;
    }

    /**
     * Returns the trimmed driver ID, or null after showing an alert that focuses the field, so
     * callers must handle null.
     */
    public String getDriverId() {
        String driverId = driverIDField.getText().toString().trim();
        if (driverId == null || driverId.length() == 0) {
            showAlert("Missing Input", "Driver ID entry must be set", driverIDField);
            return null;
        }
        return driverId;
    }

    /**
     * thisActivity is already set here because onAttach runs before onCreate in the fragment
     * lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity.sendBroadcast(new Intent("com.calvirix.driverlog.start_device_service"));
    }

    AlertDialog alertDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        exitBgTasks = false;
        onActivityCreated = true;
    }

    /**
     * Clears exitBgTasks first; otherwise a poller started after tasksAfterContinue had set it
     * would return on its first check.
     */
    private void getGPSFromBg() {
        exitBgTasks = false;
        getGPSFromBgX();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only flags the loop; the running pass finishes, and the flag is seen after the next
        // one-second sleep.
        if (gpsTask != null)
            gpsTask.isRun = false;
        try {
            onBleDeviceNotFound.unRegister();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionDetailActivity) this.getActivity()).setCaption("");
        ((ActionDetailActivity) this.getActivity()).setPoliceViewMenuItem();

        thisActivity.sendBroadcast(new Intent("com.calvirix.devusbconnect.onresume"));

        // Switch-user path: drops any continued session, reloads the license of the last driver,
        // shows the full form with empty location fields and spinners, starts the poller and opens
        // registration for a new driver.
        if (onActivityCreated && (switchMode == SWITCH_USER_MODE)) {
            onActivityCreated = false;
            continueLastSession = false;
            licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastID()));
            moveToContinueSessionLogin();
            orientationFix(thisActivity.getResources().getConfiguration().orientation);

            cityField.setText("");
            tractorField.setText(PreferenceUtil.getLastTruckNumber());
            stateField.setText("");
            odometerField.setText("");
            vinField.setText("");
            cityField.setEnabled(false);
            stateField.setEnabled(false);
            odometerField.setEnabled(false);
            progressBarCity.setVisibility(View.VISIBLE);
            progressBarState.setVisibility(View.VISIBLE);
            progressBarOdo.setVisibility(View.VISIBLE);
            getGPSFromBg();

            // An empty driver ID is passed, so the registration screen starts without a prefilled
            // driver.
            loadRegisterDialog(PreferenceUtil.getAccessGroupId(), "");
        }

        // Refresh rules: with intent extras, reload unless reloadSettings is false (the default is
        // true); with no extras and not returning from a child screen, reload only when the last
        // update is a day old; when returning, only clear the flag and rebuild time zones.
        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastID())) {
            if (thisActivity.getIntent().getExtras() != null) {
                Boolean reload = thisActivity.getIntent().getExtras().getBoolean("reloadSettings", true);
                licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastID()));
                if (licence != null && reload) {
                    reloadSettings(licence, false);
                }
            } else if (!backFromRegistration) {
                licence = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(PreferenceUtil.getLastID()));
                if (licence != null && licence.lastUpdate > 0) {
                    // 1000*60*60*24 = 86,400,000 ms, which still fits in an int; for example, a
                    // license updated 25 hours ago is reloaded and one updated 3 hours ago is not.
                    if (System.currentTimeMillis() - licence.lastUpdate >= 1000 * 60 * 60 * 24) {
                        reloadSettings(licence, false);
                    }
                }
            } else {
                backFromRegistration = false;
                setTimeZones();
            }
        }
        // Manual refresh shows the blocking progress dialog and passes true so a missing network
        // is reported with a toast; reloadSettings hides the dialog on every exit path.
        thisActivity.imageRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                reloadSettings(licence, true);
            }
        });
        thisActivity.imageRefresh.setVisibility(View.VISIBLE);
        PreferenceUtil.setCurrentVersion();
        onBleDeviceNotFound.register("com.calvirix.ble_device_not_found");
    }

    @Override
    public void onPause() {
        // Mirrors onResume: hides the refresh button, closes the keyboard and unregisters the
        // receiver registered there.
        super.onPause();
        thisActivity.imageRefresh.setVisibility(View.GONE);
        thisActivity.hideKeyboard();
        try {
            onBleDeviceNotFound.unRegister();
        } catch (Exception ex) {
        }
    }


    GPSTracker mGPS;

    /**
     * Resets the odometer state and the ECM's last reading so the poller starts from a fresh value
     * and onProgressUpdate fills the odometer field again; mGPS is taken from the host activity's
     * static tracker.
     */
    private void getGPSFromBgX() {
        mGPS = ActionDetailActivity.getmGPS();
        UnitConnectorBase.clearLastOdometer();
        odometer = 0;
        setOdometer = false;
        odometerField.setText("");
        vinField.setText("");

        gpsTask = new GPSAsyncTask();
        // Its polling loop lasts while the login screen is shown; on the serial executor it held
        // back every other AsyncTask of the app (location uploads among them).
        gpsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts an AsyncTask whose three callbacks have empty bodies.
     */
    private void updatePicolloFromBg() {
        AsyncTask updatePicollo = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... arg0) {

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };
        updatePicollo.execute((Void[]) null);
    }

    /**
     * getActivity() is cast instead of the parameter; onCreateView assigns the same reference
     * again.
     */
    @Override
    public void onAttach(Activity activity) {
        thisActivity = (ActionDetailActivity) getActivity();
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.view_login, container, false);

        layout_root = rootView.findViewById(R.id.layout_root);
        Logger.v(thisActivity = (ActionDetailActivity) this.getActivity(), "Login", "View create");

        // initField returns only the view found by id, so the field passed in here, and on the PIN
        // line below, has no effect on the result.
        driverIDField = initField(rootView, driverIDField, R.id.driverID);

        tvGroupId = (TextView) rootView.findViewById(R.id.tv_groupId);
        btnReplaceGroup = (Button) rootView.findViewById(R.id.btn_replace_group);
        // Clears the location and odometer fields and reopens registration with an empty driver
        // ID, so the driver can register under a different group.
        btnReplaceGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cityField.setText("");
                odometerField.setText("");
                stateField.setText("");
                loadRegisterDialog(PreferenceUtil.getAccessGroupId(), "");
            }
        });


        pinField = initField(rootView, driverIDField, R.id.pin);
        cityField = initField(rootView, cityField, R.id.cityX);

        stateField = (AutoCompleteTextView) rootView.findViewById(R.id.state);
        Utils.setStatesFiledAutoComplete(stateField);

        odometerField = initField(rootView, odometerField,
                R.id.odometer);

        vinField = initField(rootView, vinField, R.id.et_vin);

        manifestField = initField(rootView, manifestField, R.id.manifest);

        tractorField = initField(rootView, tractorField, R.id.truck);
        chooseTrackButton = (Button) rootView.findViewById(R.id.buttonChooseTrack);
        trailer1Field = initField(rootView, trailer1Field, R.id.traker1);
        trailer2Field = initField(rootView, trailer2Field, R.id.traker2);

        driverIDTitle = (TextView) rootView.findViewById(R.id.driverIDTxt);
        pinTitle = (TextView) rootView.findViewById(R.id.pinText);
        trailer1Title = (TextView) rootView.findViewById(R.id.traker1Text);

        manifestTitle = (TextView) rootView.findViewById(R.id.manifestTxt);

        odometerTitle = (TextView) rootView
                .findViewById(R.id.odometerText);

        vinTitle = (TextView) rootView.findViewById(R.id.vinText);

        cityTitle = (TextView) rootView.findViewById(R.id.cityTxt);

        stateTitle = (TextView) rootView.findViewById(R.id.stateText);

        tractorTitle = (TextView) rootView.findViewById(R.id.truckText);
        trailer1Title = (TextView) rootView.findViewById(R.id.traker1Text);
        trailer2Title = (TextView) rootView.findViewById(R.id.traker2Text);

        progressBarCity = (ProgressBar) rootView
                .findViewById(R.id.progress_bar_city);
        progressBarState = (ProgressBar) rootView
                .findViewById(R.id.progress_bar_state);
        progressBarOdo = (ProgressBar) rootView
                .findViewById(R.id.progress_bar_odometer);

        haulTypeTitle = (TextView) rootView.findViewById(R.id.haulTypeText);
        haulTypeField = (Spinner) rootView.findViewById(R.id.haulType);
        // Haul-type entries come from a resource array; the code elsewhere depends on index 1
        // being the "Short Haul" item and compares the selected text with "Short Haul".
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(thisActivity, R.array.haul_type,
                R.layout.login_haul_type_spinner);
        adapter.setDropDownViewResource(R.layout.login_haul_type_spinner_item);
        haulTypeField.setAdapter(adapter);

        cargoTypeContainer = rootView.findViewById(R.id.cargoTypeContainer);
        cargoTypeTitle = (TextView) rootView.findViewById(R.id.cargoText);
        cargoTypeField = (Spinner) rootView.findViewById(R.id.spCargoType);

        // setCargoTypes and setHaulTypeField read rule and license preferences; reloadSettings
        // calls them again after new group settings are written.
        setCargoTypes();
        setHaulTypeField();

        timeZoneLayout = rootView.findViewById(R.id.layout_time_zone);
        timeZoneSpinner = (Spinner) rootView.findViewById(R.id.spinnerTimeZone);

        setTimeZones();

        databaseHandler = LogEntryDatabaseHandler.instance(thisActivity);

        // Old entries are purged from the local log every time the view is created.
        databaseHandler.deleteOldEntries();

        loginButton = (Button) rootView.findViewById(R.id.loginBtn);
        headerText = (TextView) rootView.findViewById(R.id.headerText);

        newLoginButton = (Button) rootView.findViewById(R.id.newloginBtn);
        newLoginLayout = (LinearLayout) rootView
                .findViewById(R.id.alternateLogin);

        chooseTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChooseTrack(PreferenceUtil.getAccessGroupId(), PreferenceUtil.getLastID());
            }
        });

        // Truck numbers "demo" and "dev" are dropped so they are not carried into a normal login;
        // executeUserLogin itself uses "demo" as the truck for dev licenses.
        if (PreferenceUtil.getLastTruckNumber() != null && (PreferenceUtil.getLastTruckNumber().equalsIgnoreCase("demo") || PreferenceUtil.getLastTruckNumber().equalsIgnoreCase("dev"))) {
            Logger.i("TruckNumber","lost number 2");
            PreferenceUtil.putLastTruckNumber("");
        }

        // The keyboard action on the PIN field submits directly in continue mode, because the
        // other fields are hidden then; otherwise it moves on to the odometer. Returning true
        // consumes the action.
        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (v.getId() == R.id.pin) {
                    if (continueLastSession) {
                        loginButton.performClick();
                    } else {
                        odometerField.requestFocus();
                    }

                    return true;
                }
                return false;
            }
        });

        showEULA();

        // Offers an update either through the in-app manager or through the store page.
        checkForUpdate();

        return rootView;
    }

    private void setHaulTypeField() {
        // Under the newer Canada rules, an account of type "E" hides the haul-type spinner and
        // turns its title into a red "Exempt Driver" label; nothing here makes the spinner visible
        // again, except moveToContinueSessionLogin, which then calls this method last to hide it
        // again.
        if (PreferenceUtil.isCanadaRuleEnabled() && PreferenceUtil.isNewCanadaRules()) {
            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
            if (license != null) {
                if (license.getAccountType().equals("E")) {
                    haulTypeField.setVisibility(View.GONE);
                    haulTypeTitle.setText("Exempt Driver");
                    haulTypeTitle.setTextColor(Color.RED);
                }
            }
        }
    }

    private void setCargoTypes() {
        // A bus rule offers BUS only; otherwise PROPERTY always comes first and each enabled rule
        // adds one type. The spinner is locked when just one type remains.
        List<Rules.CargoType> cargoTypes = new ArrayList<>();
        if (PreferenceUtil.isBusRule()) {
            cargoTypes.add(Rules.CargoType.BUS);
        } else {
            cargoTypes.add(Rules.CargoType.PROPERTY);
            if (PreferenceUtil.isOilRuleEnabled()) {
                cargoTypes.add(Rules.CargoType.OIL);
            }
            if (PreferenceUtil.isOverweightRuleEnabled()) {
                cargoTypes.add(Rules.CargoType.OVERWEIGHT);
            }
            if (PreferenceUtil.isAgriculturalRuleEnabled()) {
                cargoTypes.add(Rules.CargoType.AGRICULTURAL);
            }
            if (PreferenceUtil.isNonExemptOilEnabled()) {
                cargoTypes.add(Rules.CargoType.OIL_WITH_BREAK);
            }
        }
        cargoTypeField.setEnabled(cargoTypes.size() > 1);
        ArrayAdapter<Rules.CargoType> adapter = new ArrayAdapter<Rules.CargoType>(thisActivity, android.R.layout.simple_dropdown_item_1line, cargoTypes);
        adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
        cargoTypeField.setAdapter(adapter);

        // Restores the stored cargo type; when its id is not in the list, the spinner keeps its
        // default first item.
        selectSpinnerItemByValue(PreferenceUtil.getCurrentCagroType());
    }

    private void setTimeZones() {
        // The spinner is filled from TimeZoneUtil, the stored Olson name chooses the selection,
        // and the driver may change it only when custom time zones are allowed.
        List<TimeZoneUtil.TimeZoneItem> timeZones = TimeZoneUtil.getList();
        ArrayAdapter<TimeZoneUtil.TimeZoneItem> adapter = new ArrayAdapter<TimeZoneUtil.TimeZoneItem>(thisActivity, android.R.layout.simple_dropdown_item_1line, timeZones);
        adapter.setDropDownViewResource(R.layout.spinner_item_small_text);
        timeZoneSpinner.setAdapter(adapter);

        String timeZoneStr = PreferenceUtil.getOlsonTimeZoneName();
        timeZoneSpinner.setSelection(TimeZoneUtil.getIndex(timeZoneStr));

        timeZoneSpinner.setEnabled(PreferenceUtil.isAllowCustomTimeZone());
    }

    /**
     * Skips the alert when the fragment is hidden or the host is finishing or destroyed, since
     * showing a dialog on such a window throws.
     */
    public void showAlert(String title, String text) {
        if (!isVisible() || thisActivity.isDestroyed() || thisActivity.isFinishing()) {
            return;
        }
        alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                thisActivity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

    void checkForUpdate() {
        // The internal-manager path only checks for a pending app update and opens
        // WliAppManagerActivity on "update now". The other path asks checkIsNeedUpdate over the
        // network and posts its answer to the UI thread before building any dialog.
        if (PreferenceUtil.useInternalUpdateManager()) {
            if (!continueLastSession && WliMobileAppManager.instance(thisActivity).hasAppForUpdate()) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this.getActivity())
                                .setTitle(R.string.update)
                                .setMessage(R.string.message_update_available).setCancelable(false)
                                .setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        thisActivity.startActivity(new Intent(thisActivity, WliAppManagerActivity.class));
                                    }
                                })
                                .setIcon(R.drawable.ic_launcher);
                builder.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.show();
            }
        } else {
            if (!continueLastSession && GPSTracker.isNetworkAvailable(thisActivity)) {
                checkIsNeedUpdate(new OnNeedUpdateCompleate() {
                    @Override
                    public void result(final boolean isNeeded, final boolean isObsolete) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Obsolete means the update is required: the dialog then has no
                                // Later button and cannot be cancelled. When
                                // UnitConnectorBase.isPiccoloWifi() reports true, only a plain
                                // alert is shown instead.
                                if (isNeeded || isObsolete) {
                                    if (UnitConnectorBase.isPiccoloWifi()) {
                                        showAlert(thisActivity.getString(R.string.new_version_available), thisActivity.getString(R.string.new_version_available_message_whene_connect_to_piccolo_wifi));

                                    } else {
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(ActionLoginActivity.this.getActivity())
                                                        .setTitle(R.string.update)
                                                        .setMessage(isObsolete ? R.string.message_must_update : R.string.message_need_update).setCancelable(false)
                                                        .setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // Tries the store app URI first, then the web URL,
                                                                // and shows a toast only when neither resolves to an
                                                                // activity.
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DriverLogApplication.getApp().getPackageName()));
                                                                // Verify it resolves
                                                                if (intent.resolveActivity(thisActivity.getPackageManager()) != null) {
                                                                    startActivity(intent);
                                                                } else {
                                                                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + DriverLogApplication.getApp().getPackageName()));
                                                                    if (intent2.resolveActivity(thisActivity.getPackageManager()) != null) {
                                                                        startActivity(intent2);
                                                                    } else {
                                                                        showToast(thisActivity.getString(R.string.cant_access_play_store));
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .setIcon(R.drawable.ic_launcher);
                                        if (!isObsolete) {
                                            builder.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                        }
                                        AlertDialog dialog = builder.create();
                                        dialog.setIcon(R.drawable.ic_launcher);
                                        dialog.show();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    ProgressDialog pd;

    /**
     * Dismisses any earlier dialog before creating a new one, so at most one is held in the field;
     * the new one is indeterminate and cannot be cancelled by the user.
     */
    void showProgress(final boolean show) {
        if (thisActivity.isFinishing() || thisActivity.isDestroyed()) {
            return;
        }
        if (show) {
            if (dialog != null)
                dialog.dismiss();
            dialog = ProgressDialog.show(thisActivity,
                    thisActivity.getString(R.string.loading),
                    thisActivity.getString(R.string.please_wait), true, false);
        } else {
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Chains two requests: getLicense refreshes expiry, authentication status and lastUpdate (the
     * timestamp onResume's one-day check reads); getSettings then applies group settings,
     * validates the stored truck, rebuilds the spinners and restarts the services. Every path,
     * success or failure, ends with showProgress(false).
     */
    void reloadSettings(final License licence, boolean showToast) {
        String accessGroupId = PreferenceUtil.getAccessGroupId();
        String driverId = PreferenceUtil.getLastID();
        String passwd = PreferenceUtil.getPasswd();
        // Without a license, an auth token or a license driver ID, there is nothing to ask the
        // server for, so the dialog is closed and nothing else happens.
        if (licence == null || Utils.isNullOrEmpty(PreferenceUtil.getAuthToken()) || Utils.isNullOrEmpty(licence.driverId)) {
            showProgress(false);
            return;
        }
        if (!isNetworkAvailable()) {
            showProgress(false);
            if (showToast) {
                showToast(getString(R.string.no_network));
            }
            Logger.v(DriverLogApplication.getApp(), "Reload settings", "No Network.");
            return;
        }

        HttpClient.getLicense(accessGroupId, driverId, passwd, new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean ok, String response) {
                if (ok) {
                    License licensePost = JsonUtils.fromJson(response, License.class);
                    // Only these fields are copied into the local license; the rest of the parsed
                    // response is dropped.
                    licence.expires = licensePost.expires;
                    licence.driverAuthenticationStatus = licensePost.driverAuthenticationStatus;
                    licence.lastUpdate = System.currentTimeMillis();
                    licence.commit();
                    HttpClient.getSettings(licence.hostAddress, PreferenceUtil.getAuthToken(), licence.driverId, null, new HttpClient.OnRequestDone() {
                        @Override
                        public void done(boolean ok, String response) {
                            if (!ok) {
                                showProgress(false);
                                showToast(thisActivity.getString(R.string.download_settings_failed));
                                Logger.v(DriverLogApplication.getApp(), "Reload settings", "Get Settings failed.");
                                return;
                            }
                            Logger.v(DriverLogApplication.getApp(), "Reload settings", "Get Settings response: " + response);
                            GroupSettings groupSettings = JsonUtils.fromJson(response, GroupSettings.class);
                            // The response status field is named ststus in GroupSettings; any
                            // value other than "ok", compared case-insensitively, is reported as
                            // an unknown driver ID.
                            if (groupSettings != null && groupSettings.ststus.equalsIgnoreCase("ok")) {
                                licence.setGroupSettings(groupSettings).commit();
                                // writeToPreference runs before the spinner rebuilds below,
                                // because they read the bus, oil and Canada rule preferences it
                                // writes.
                                licence.writeToPreference(thisActivity);
                                ActionDetailActivity.checkLogoChanged(thisActivity);
                                String tractorNumber = PreferenceUtil.getLastTruckNumber();
                                if (PreferenceUtil.isBusRule()) {
                                    trailer1Field.setVisibility(View.GONE);
                                    trailer1Title.setVisibility(View.GONE);
                                    trailer2Field.setVisibility(View.GONE);
                                    trailer2Title.setVisibility(View.GONE);
                                    manifestField.setVisibility(View.GONE);
                                    manifestTitle.setVisibility(View.GONE);
                                    tractorTitle.setText(R.string.vehicle_number);
                                }
                                // The stored truck must be one of the group's tractors: with
                                // tractors ["12","15"], a stored "20" is cleared along with the
                                // truck and VIN fields, and so is any truck when the list is
                                // empty.
                                if (groupSettings.tractors == null || groupSettings.tractors.length == 0 || !Arrays.asList(groupSettings.tractors).contains(tractorNumber)) {
                                    tractorField.setText("");
                                    Logger.i("TruckNumber","lost number 1");
                                    PreferenceUtil.putLastTruckNumber("");
                                    vinField.setText("");
                                }
                                setCargoTypes();
                                setTimeZones();
                                setHaulTypeField();
                                thisActivity.tryStartWliMobileService();
                                thisActivity.startDeviceService(false);
                                thisActivity.updateTitle(false);
                                showProgress(false);
                            } else {
                                showProgress(false);
                                showToast(thisActivity.getString(R.string.download_settings_driver_id_doesnt_exist));
                            }
                        }
                    });
                } else {
                    showProgress(false);
                }
            }
        });
    }


    private boolean backFromRegistration;

    /**
     * Shows a long top-centred toast built from a custom layout, with the message rendered as
     * HTML. It returns quietly when the fragment is detached, the host is closing or the text is
     * null, and any exception is swallowed.
     */
    public void showToast(String str) {
        try {
            if (thisActivity == null) {
                return;
            }
            if (thisActivity.isFinishing() || thisActivity.isDestroyed() || !isAdded() || str == null)
                return;
            LayoutInflater inflater = thisActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) rootView.findViewById(R.id.custom_toast_layout));
            TextView strtext = (TextView) layout.findViewById(R.id.textToShow);
            strtext.setText(Html.fromHtml(str)); //Set the Text to show in TextView
            Toast toast = ToastCompat.makeText(thisActivity, "", Toast.LENGTH_LONG);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setView(layout);//setting the view of custom toast layout
            toast.show();
        } catch (Exception ex) {
        }
    }

    /**
     * A worker thread polls isResumed every 300 ms, because callers (onCreateView,
     * onActivityResult, the agreement dialog) run before the fragment is resumed. The license
     * decision then runs on the UI thread.
     */
    public void initApp(final boolean fromRegister) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isResumed()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout_root.setVisibility(View.VISIBLE);
                        String driverId = PreferenceUtil.getLastID();
                        String groupId = PreferenceUtil.getAccessGroupId();
                        licence = LicenseManager.getLicense(groupId, driverId);
                        // Registration is required when no license is stored, when it fails
                        // isValid for the stored password, or when a license that is neither dev
                        // nor demo has the same stored password that onActivityResult puts in the
                        // PIN field when none is returned.
                        if (licence == null ||
                                !licence.isValid(PreferenceUtil.getPasswd()) ||
                                (!licence.isDev() && !licence.isDemo() && PreferenceUtil.getPasswd().equalsIgnoreCase("2014"))) {
                            loadRegisterDialog(groupId, driverId);
                        } else {
                            // A stored truck that is not in the license's tractor list is cleared,
                            // so initAfterRegister does not prefill it.
                            if (!Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber()) && !Arrays.asList(licence.groupSettings.tractors).contains(PreferenceUtil.getLastTruckNumber())) {
                                Logger.i("TruckNumber","lost number 3");
                                PreferenceUtil.putLastTruckNumber("");
                            }
                            tryToInitAppAfterRegistration(fromRegister);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Fills the form from preferences and the local log, subscribes to the group's push topic, and
     * decides whether the previous session can be continued. It logs in on its own when continuing
     * and the PIN field is hidden.
     */
    void initAfterRegister(boolean fromRegister) {
        if (PreferenceUtil.isAllowMessaging())
            WliMessagingApplication.getApp().initMessagingModule(false);
        initLoginButton();
        String groupId = PreferenceUtil.getAccessGroupId();
        if (groupId == null) {
            groupId = "";
        }
        tvGroupId.setText(groupId);
        String driverId = PreferenceUtil.getLastID();
        if (driverId != null) {
            driverIDField.setText(driverId);
        }
        String tractorNumber = PreferenceUtil.getLastTruckNumber();
        if (tractorNumber != null) {
            tractorField.setText(tractorNumber);
        }
        String trailer1Number = PreferenceUtil.getLastTrailer1Number();
        if (trailer1Number != null) {
            trailer1Field.setText(trailer1Number);
        }
        String trailer2Number = PreferenceUtil.getLastTrailer2Number();
        if (trailer2Number != null) {
            trailer2Field.setText(trailer2Number);
        }
        PreferenceUtil.getLastCoID();
        // The topic is groupId_authToken; for example, group G1 with token abc subscribes to
        // "G1_abc". Only the outcome is logged.
        FirebaseMessaging.getInstance().subscribeToTopic(String.format("%s_%s", PreferenceUtil.getAccessGroupId(), PreferenceUtil.getAuthToken()))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.d("GCM Registration topic", task.isSuccessful() ? "Subscribed" : "Failed");
                    }
                });


        LogEntry oldLoginEntry = thisActivity.getLoginStateFormLog(PreferenceUtil.getLastID());
        LogEntry truckChanged = thisActivity.getLastSwitchTruckFormLog(PreferenceUtil.getLastID());
        LogEntry trailerChanged = thisActivity.getLastSwitchTrailerFormLog(PreferenceUtil.getLastID());

        // The session is continued only when the last login-state entry is a LOGIN, and its time
        // equals the last login this device recorded for that driver or the license does not force
        // online logins.
        if (oldLoginEntry != null
                && oldLoginEntry.getEntryType() == LogEntry.LogEntryType.LOGIN
                && (PreferenceUtil.getLastLogin(oldLoginEntry.getDriverID()) == oldLoginEntry.getTime() || !licence.isForceOnline())) {
            // A later truck-switch entry takes precedence over the login entry for truck,
            // trailers, cargo type and VIN; a trailer-switch entry then overrides the trailers
            // again.
            OtherInfo otherInfo = OtherInfo.parse(truckChanged != null ? truckChanged.getOtherInfo() : oldLoginEntry.getOtherInfo());
            PreferenceUtil.putLastTruckNumber(otherInfo.Tractor);
            PreferenceUtil.putLastTrailer1Number(otherInfo.Trailer1);
            PreferenceUtil.putLastTrailer2Number(otherInfo.Trailer2);
            PreferenceUtil.setCurrentCagroType(truckChanged != null ? truckChanged.getCargo_type() : oldLoginEntry.getCargo_type());
            if (trailerChanged != null) {
                OtherInfo trailerInfo = OtherInfo.parse(trailerChanged.getOtherInfo());
                PreferenceUtil.putLastTrailer1Number(trailerInfo.Trailer1);
                PreferenceUtil.putLastTrailer2Number(trailerInfo.Trailer2);
            }
            String vin;
            if (truckChanged != null) {
                vin = truckChanged.get_vin();
            } else {
                vin = oldLoginEntry.get_vin();
            }
            // Without a VIN the session cannot be continued and the full form is shown. A leading
            // "-" marks a manually entered VIN, stored without the dash: "-ABC" is saved as "ABC".
            if (Utils.isNullOrEmpty(vin)) {
                continueLastSession = false;
            } else {
                if (vin.startsWith("-")) {
                    PreferenceUtil.setVinManual(otherInfo.Tractor, vin.substring(1));
                } else {
                    PreferenceUtil.setVin(otherInfo.Tractor, vin);
                }
                continueLastSession = true;
            }
        } else {
            continueLastSession = false;
        }

        moveToContinueSessionLogin();

        ActionDetailActivity.checkLogoChanged(thisActivity);
        orientationFix(thisActivity.getResources()
                .getConfiguration().orientation);

        // Selects index 1 of the haul-type spinner when the last LOGIN entry's info text contains
        // "Short Haul", and index 0 otherwise.
        LogEntry loginEntry = databaseHandler.getEntryByType(PreferenceUtil.getLastID(), LogEntry.LogEntryType.LOGIN.id());
        int haulTypeIndex = 0;
        if (loginEntry != null && loginEntry.getOtherInfo() != null && loginEntry.getOtherInfo().contains("Short Haul")) {
            haulTypeIndex = 1;
        }
        haulTypeField.setSelection(haulTypeIndex);

        selectSpinnerItemByValue(PreferenceUtil.getCurrentCagroType());

        mHandler = new Handler();
        wliConnect = PreferenceUtil.shouldConnectToWLI();
        // A hidden PIN field means registration already filled in the password, so the continued
        // session starts without a tap.
        if (continueLastSession) {
            if (pinField.getVisibility() == View.GONE) {
                executeUserLogin();
            }
        }
    }

    /**
     * Linear search of the cargo adapter by id; the adapter must already be set by setCargoTypes,
     * and a value with no match leaves the current selection.
     */
    public void selectSpinnerItemByValue(long value) {
        ArrayAdapter<Rules.CargoType> adapter = (ArrayAdapter<Rules.CargoType>) cargoTypeField.getAdapter();

        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).getId() == value) {
                cargoTypeField.setSelection(position);
                return;
            }
        }
    }

    /**
     * driver_mode 0 asks for a driver registration; the result arrives in onActivityResult under
     * ACTIVITY_REGISTRATION.
     */
    void loadRegisterDialog(String accessGroupId, String driverId) {
        Intent intent = new Intent(thisActivity, RegisterActivity.class);
        intent.putExtra("driver_mode", 0);
        intent.putExtra("groupId", accessGroupId);
        intent.putExtra("driverId", driverId);
        intent.setFlags(0);
        startActivityForResult(intent, ACTIVITY_REGISTRATION);
    }

    /**
     * Same screen with driver_mode 1 and the current driver ID; a returned driver_mode of 1 is not
     * acted on in onActivityResult.
     */
    void loadRegisterCoDriver(String accessGroupId) {
        Intent intent = new Intent(thisActivity, RegisterActivity.class);
        intent.putExtra("driver_mode", 1);
        intent.putExtra("groupId", accessGroupId);
        intent.putExtra("driverId", PreferenceUtil.getLastID());
        intent.setFlags(0);
        startActivityForResult(intent, ACTIVITY_REGISTRATION);
    }

    void loadChooseTrack(String accessGroupId, String driverId) {
        Intent intent = new Intent(thisActivity, TractorsActivity.class);
        intent.putExtra("groupId", accessGroupId);
        intent.putExtra("driverId", driverId);
        intent.setFlags(0);
        startActivityForResult(intent, ACTIVITY_TRACTORS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        backFromRegistration = true;
        if (requestCode == ACTIVITY_TRACTORS) {
            // A chosen truck restarts the poller and clears the error; an empty one turns the
            // choose button red and focuses it. In both cases the location fields are locked
            // behind spinners and the device service is asked to force a restart.
            if (resultCode == Activity.RESULT_OK) {
                tractorField.setText(PreferenceUtil
                        .getLastTruckNumber());
                if (Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                    tractorField.setError(thisActivity.getString(R.string.truck_number_entry_must_be_set));
                    chooseTrackButton.setTextColor(Color.RED);
                    try {
                        chooseTrackButton.requestFocus();
                    } catch (Exception ex) {
                    }
                } else {
                    getGPSFromBg();
                    tractorField.setError(null);
                    chooseTrackButton.setTextColor(Color.WHITE);
                }
                cityField.setEnabled(false);
                stateField.setEnabled(false);
                odometerField.setEnabled(false);
                progressBarCity.setVisibility(View.VISIBLE);
                progressBarState.setVisibility(View.VISIBLE);
                progressBarOdo.setVisibility(View.VISIBLE);


                Intent intent = new Intent("com.calvirix.driverlog.start_device_service");
                intent.putExtra("forceRestart", true);
                thisActivity.sendBroadcast(intent);


            } else {
                tractorField.setText(PreferenceUtil
                        .getLastTruckNumber());
            }
        } else if (requestCode == ACTIVITY_REGISTRATION) {
            if (resultCode == Activity.RESULT_OK) {
                // Modes 3 and 2 take the same steps: hide the PIN field, put the returned password
                // into it and run initApp(true). The final else branch additionally checks that a
                // truck number is set before starting the poller.
                if (data != null && data.getExtras() != null && data.getExtras().getInt("driver_mode") == 3) {
                    pinField.setVisibility(View.GONE);
                    pinTitle.setVisibility(View.GONE);
                    Bundle bundle = data.getExtras();
                    pinField.setText(bundle.getString("password","2014"));
                    tractorField.setError(null);
                    chooseTrackButton.setTextColor(Color.WHITE);
                    initApp(true);
                } else if (data != null && data.getExtras() != null && data.getExtras().getInt("driver_mode") == 2) {
                    pinField.setVisibility(View.GONE);
                    pinTitle.setVisibility(View.GONE);
                    Bundle bundle = data.getExtras();
                    pinField.setText(bundle.getString("password","2014"));
                    tractorField.setError(null);
                    chooseTrackButton.setTextColor(Color.WHITE);
                    initApp(true);
                } else if (data != null && data.getExtras() != null && data.getExtras().getInt("driver_mode") == 1) {
                    data.getExtras();
                } else {
                    pinField.setVisibility(View.GONE);
                    pinTitle.setVisibility(View.GONE);
                    Bundle bundle = data.getExtras();
                    pinField.setText(bundle.getString("password","2014"));
                    if (Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                        tractorField.setError(thisActivity.getString(R.string.truck_number_entry_must_be_set));
                        chooseTrackButton.setTextColor(Color.RED);
                        try {
                            chooseTrackButton.requestFocus();
                        } catch (Exception ex) {
                        }
                    } else {
                        getGPSFromBg();
                        tractorField.setError(null);
                        chooseTrackButton.setTextColor(Color.WHITE);
                    }
                    initApp(true);
                }
                thisActivity.updateTitle(true);
            } else {
                // A cancelled registration returns to the previous screen when switching users. In
                // normal mode it reruns initApp, which opens registration again while the license
                // is still invalid.
                if (switchMode == SWITCH_USER_MODE) {
                    thisActivity.onBackPressed();
                } else if (switchMode == 0)
                    initApp(false);
            }
        }
    }

    /**
     * Switches the form between three layouts: view mode and continue mode hide every entry field
     * (continue also shows the new-login button), while a new login shows them, locks the location
     * fields and starts the poller. Dev licenses get fixed values and log in at once. licence must
     * be non-null here.
     */
    private void moveToContinueSessionLogin() {
        int visible, continueLoginVisible;
        visible = View.VISIBLE;
        continueLoginVisible = View.GONE;
        if (licence.isDev()) {
            odometerField.setText("1");
            cityField.setText("texas city");
            stateField.setText("TX");
            // The dev path still falls through to the visibility settings below, with every field
            // visible.
            executeUserLogin();
        } else if (isInViewMode) {
            // View Mode
            visible = View.GONE;
            loginButton.setText(R.string.view_mode);
            String driverId = PreferenceUtil.getLastID();
            if (driverId != null) {
                driverIDField.setText(driverId);
            }
        } else if (continueLastSession) {
            visible = View.GONE;
            // Continue Login
            continueLoginVisible = View.VISIBLE;
            loginButton.setText(R.string._continue);
            String driverId = PreferenceUtil.getLastID();
            if (driverId != null) {
                driverIDField.setText(driverId);
            }
        } else {
            loginButton.setText(R.string.login);
            cityField.setEnabled(false);
            stateField.setEnabled(false);
            odometerField.setEnabled(false);
            progressBarCity.setVisibility(View.VISIBLE);
            progressBarState.setVisibility(View.VISIBLE);
            progressBarOdo.setVisibility(View.VISIBLE);
            getGPSFromBg();
        }

        headerText.setVisibility(View.GONE);
        newLoginButton.setVisibility(continueLoginVisible);
        newLoginLayout.setVisibility(View.GONE);
        cityTitle.setVisibility(visible);
        cityField.setVisibility(visible);
        stateTitle.setVisibility(visible);
        stateField.setVisibility(visible);
        odometerTitle.setVisibility(visible);
        odometerField.setVisibility(visible);
        vinTitle.setVisibility(visible);
        vinField.setVisibility(visible);
        manifestTitle.setVisibility(visible);
        manifestField.setVisibility(visible);

        tractorTitle.setVisibility(visible);
        tractorField.setVisibility(visible);


        chooseTrackButton.setVisibility(visible);
        trailer1Title.setVisibility(visible);
        trailer1Field.setVisibility(visible);
        trailer2Title.setVisibility(visible);
        trailer2Field.setVisibility(visible);

        haulTypeTitle.setVisibility(visible);
        haulTypeField.setVisibility(visible);
        timeZoneLayout.setVisibility(visible);
        cargoTypeContainer.setVisibility(visible);

        // Spinners are only hidden here, never shown; a spinner already gone stays gone even when
        // visible is VISIBLE.
        if (progressBarState.getVisibility() == View.VISIBLE) {
            progressBarState.setVisibility(visible);
        }
        if (progressBarOdo.getVisibility() == View.VISIBLE) {
            progressBarOdo.setVisibility(visible);
        }
        if (progressBarCity.getVisibility() == View.VISIBLE) {
            progressBarCity.setVisibility(visible);
        }
        // Called last because the visibility settings above would otherwise show the haul spinner
        // again for exempt accounts.
        setHaulTypeField();
    }

    /**
     * Normalises the display to short and long sides and converts pixels to dp: 1080x1920 at
     * density 3 gives 360x640 dp and counts as a phone, while 1600x2560 at density 2 gives
     * 800x1280 and does not. Only a phone result is written to preferences.
     */
    public boolean checkPhoneMode(DisplayMetrics dm) {
        int wDispPixels, hDispPixels;
        if (dm.widthPixels <= dm.heightPixels) {
            wDispPixels = dm.widthPixels;
            hDispPixels = dm.heightPixels;
        } else {
            wDispPixels = dm.heightPixels;
            hDispPixels = dm.widthPixels;
        }

        float wDispDpi = wDispPixels / dm.density;
        float hDispDpi = hDispPixels / dm.density;

        // short side below 540dp or long side below 900dp counts as a phone
        if (wDispDpi < 540 || hDispDpi < 900) {
            PreferenceUtil.setPhoneMode(true);
            return true;
        }
        return false;
    }

    /**
     * Tablets in landscape get a 6-row grid with up to five columns. Tablets in portrait get an
     * 8-row grid. Phones keep the layout file's placement but are locked to portrait with 20sp
     * text instead of 22sp.
     */
    public void orientationFix(int orientation) {

        Display defaultDisplay = thisActivity.getWindowManager()
                .getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        boolean phone = checkPhoneMode(displayMetrics);
        if (!phone && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            driverIDTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(0)));
            driverIDField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(1)));
            pinTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(2)));
            pinField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(3)));

            tractorTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(0)));
            tractorField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(1)));

            chooseTrackButton.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(2)));

            odometerTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(3)));
            odometerField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(4)));
            // Each progress bar gets the same grid cell as its field, so the spinner sits on top
            // of the field it is filling.
            progressBarOdo.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(1), GridLayout.spec(4)));

            vinTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(2), GridLayout.spec(0)));
            // GridLayout.spec(1, 3) starts at column 1 and spans three columns, giving the VIN its
            // width; the cargo container's height is then set to 50 raw pixels.
            vinField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(2), GridLayout.spec(1, 3)));
            cargoTypeContainer.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(2), GridLayout.spec(3, 3)));
            ViewGroup.LayoutParams params = cargoTypeContainer.getLayoutParams();
            params.height = 50;
            cargoTypeContainer.setLayoutParams(params);

            cityTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(0)));
            cityField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(1)));
            progressBarCity.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(1)));

            stateTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(2)));
            stateField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(3)));
            progressBarState.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(3), GridLayout.spec(3)));

            manifestTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(4), GridLayout.spec(0)));
            manifestField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(4), GridLayout.spec(1)));

            haulTypeTitle.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(4), GridLayout.spec(2)));
            haulTypeField.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(4), GridLayout.spec(3)));

            trailer1Title.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(5), GridLayout.spec(0)));
            trailer1Field.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(5), GridLayout.spec(1)));
            trailer2Title.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(5), GridLayout.spec(2)));
            trailer2Field.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(5), GridLayout.spec(3)));
        } else {

            int textSize = 22;
            if (phone) {
                this.getActivity().setRequestedOrientation(
                        Configuration.ORIENTATION_PORTRAIT);
                textSize = 20;
            }

            if (!phone && orientation == Configuration.ORIENTATION_PORTRAIT) {
                driverIDTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(0), GridLayout.spec(0)));
                driverIDField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(0), GridLayout.spec(1)));
                pinTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(0), GridLayout.spec(2)));
                pinField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(0), GridLayout.spec(3)));

                tractorTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(1), GridLayout.spec(0)));
                tractorField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(1), GridLayout.spec(1)));
                chooseTrackButton.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(1), GridLayout.spec(2)));

                vinTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(2), GridLayout.spec(0)));
                vinField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(2), GridLayout.spec(1, 3)));

                odometerTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(3), GridLayout.spec(0)));
                odometerField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(3), GridLayout.spec(1)));
                progressBarOdo.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(3), GridLayout.spec(1)));

                cargoTypeContainer.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(3), GridLayout.spec(2, 3)));
                ViewGroup.LayoutParams params = cargoTypeContainer.getLayoutParams();
                params.height = 50;
                cargoTypeContainer.setLayoutParams(params);

                cityTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(0)));
                cityField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(1)));
                progressBarCity.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(1)));

                stateTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(2)));
                stateField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(3)));
                progressBarState.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(4), GridLayout.spec(3)));

                manifestTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(5), GridLayout.spec(0)));
                manifestField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(5), GridLayout.spec(1)));

                haulTypeTitle.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(5), GridLayout.spec(2)));
                haulTypeField.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(5), GridLayout.spec(3)));

                trailer1Title.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(6), GridLayout.spec(0)));
                trailer1Field.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(6), GridLayout.spec(1)));
                trailer2Title.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(7), GridLayout.spec(0)));
                trailer2Field.setLayoutParams(new GridLayout.LayoutParams(
                        GridLayout.spec(7), GridLayout.spec(1)));

            }

            driverIDTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            driverIDField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            pinTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            pinField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            odometerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            odometerField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            cityTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            stateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            stateField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            manifestTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            manifestField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            tractorTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tractorField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);


            trailer1Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            trailer1Field.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            trailer2Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            trailer2Field.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);


            haulTypeTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            loginButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // The bus-rule hiding runs only in this branch; reloadSettings applies the same hiding
            // after new settings arrive.
            if (PreferenceUtil.isBusRule()) {
                trailer1Field.setVisibility(View.GONE);
                trailer1Title.setVisibility(View.GONE);
                trailer2Field.setVisibility(View.GONE);
                trailer2Title.setVisibility(View.GONE);
                manifestField.setVisibility(View.GONE);
                manifestTitle.setVisibility(View.GONE);
                tractorTitle.setText(R.string.vehicle_number);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Manifest changes are handled here, so the grid is rebuilt for the new orientation
        // without the activity being recreated.
        orientationFix(newConfig.orientation);
    }

    private void initLoginButton() {
        // Compares the haul type of the last LOGIN entry with the current selection; a change
        // needs confirmation (the second Runnable does nothing), while a match or no previous
        // login logs in at once. The cast to String relies on the resource-backed adapter.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogEntry loginEntry = databaseHandler.getEntryByType(PreferenceUtil.getLastID(), LogEntry.LogEntryType.LOGIN.id());
                boolean loggedAsShort = loginEntry != null && loginEntry.getOtherInfo() != null && loginEntry.getOtherInfo().contains("Short Haul");
                boolean selectShort = ((String) haulTypeField.getSelectedItem()).equalsIgnoreCase("Short Haul");
                if (loginEntry != null) {
                    if (loggedAsShort == selectShort) {
                        executeUserLogin();
                    } else {
                        thisActivity.ShowAlertDialog(thisActivity.getString(R.string.drive_type_state_title), String.format(thisActivity.getString(R.string.drive_type_state_message), (loggedAsShort ? "Short" : "Long")),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        executeUserLogin();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                    }
                } else {
                    executeUserLogin();
                }
            }
        });

        // Gives up the open session: restarts the poller, shows the full form and reapplies the
        // grid for the current orientation.
        newLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                continueLastSession = false;
                getGPSFromBg();
                moveToContinueSessionLogin();
                orientationFix(thisActivity.getResources()
                        .getConfiguration().orientation);
            }
        });

    }

    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A null field leaves the text unchanged; otherwise the field's current text is appended.
     */
    public static String addFieldToOtherText(String fieldName, String otherText,
                                             EditText field
    ) {
        if (field == null) {
            return otherText;
        }
        return addFieldToOtherText(fieldName, otherText,
                field.getText().toString());
    }

    /**
     * Colons, commas and quotes are the separators of the "Key:Value, Key:Value" format, so they
     * become spaces. For example ("Tractor", "Manifest:A1", "T:5") returns "Manifest:A1, Tractor:T
     * 5", and a value empty after trimming adds nothing. OtherInfo.parse reads the Tractor and
     * Trailer keys back.
     */
    public static String addFieldToOtherText(String fieldName, String otherText, String field) {
        if (field != null && field.length() > 0) {
            field = field.replace(":", " ").replace(",", " ").replace("\"", " ").trim();
            if (field.length() > 0) {
                otherText += otherText.length() > 0 ? ", " : "";
                otherText += fieldName + ":" + field;
            }
        }
        return otherText;
    }

    /**
     * Retry only dismisses the dialog; Cancel also sets wliConnect false.
     */
    public void askPicolloConnect() {
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setTitle(getString(R.string.piccolo_not_connected));
        alertDialog.setMessage(getString(R.string.please_connect_to_piccolo_using_wifi_and_press_retry_or_press_cancel_to_enter_data_manually));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retry),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wliConnect = false;
                    }
                });
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

    /**
     * Shared with the poller thread: odometer holds the latest reading, and each set flag makes
     * onProgressUpdate fill its field only once for the life of the fragment.
     */
    double odometer = 0;
    boolean exitBgTasks = false;
    boolean setCity = false;
    boolean setState = false;
    boolean setOdometer = false;
    boolean setDriverId = false;

    /**
     * Reads the hidden android.os.SystemProperties.get through reflection, with "unknown" as the
     * default; any failure returns null, and addOtherLoginEntries then leaves out the Serial
     * field.
     */
    public static String getSerialNumber() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) (get.invoke(c, "ro.serialno", "unknown"));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * On OK it focuses the given view and, 200 ms later, sends it a synthetic tap (down then up at
     * 0,0), so the field behaves as if the driver had touched it.
     */
    public void showAlert(String title, String text, final View theView) {
        if (!isVisible())
            return;
        AlertDialog alertDialog = new AlertDialog.Builder(thisActivity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(text);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                thisActivity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (theView != null) {
                            try {
                                theView.requestFocus();
                            } catch (Exception ex) {
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    theView.dispatchTouchEvent(MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                                    theView.dispatchTouchEvent(MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_UP, 0, 0, 0));
                                }
                            }, 200);
                        }
                    }
                });
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

    int xi = 0;

    /**
     * An empty stored identifier counts as another device. Otherwise the check is a
     * case-insensitive substring test: a stored "DEV-AB12" against a local ".id" value "ab12"
     * returns false.
     */
    boolean isOtherDevice(String lastLoginDeviceIdentifier) {
        if (Utils.isNullOrEmpty(lastLoginDeviceIdentifier)) {
            return true;
        }
        PreferenceUtil.getDeviceIdentified(); // writes the ".id" file when this device has none yet
        return !lastLoginDeviceIdentifier.toUpperCase().contains(ExternalStorageUtils.readFromFile(".id").toUpperCase());
    }

    public void executeUserLogin() {
        // Validates the form, builds the LOGIN entry and sends or stores it in one of three ways.
        // Force-online mode is checked first so no work is done without a network, except when
        // continuing a session.
        if (!continueLastSession && licence.isForceOnline() && !isNetworkAvailable()) {
            showToast(String.format(thisActivity.getString(R.string.no_network_for), thisActivity.getString(R.string.login)));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("group_id", licence.groupId);
        bundle.putString("item_name", PreferenceUtil.getLastID());
        bundle.putString("content_type", licence.groupId);
        // The login is reported to Firebase Analytics with the group ID as both group and content
        // type.
        thisActivity.getmFirebaseAnalytics().logEvent("login", bundle);

        if (thisActivity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(thisActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        m_driverId = driverIDField.getText().toString().trim();
        String pin = pinField.getText().toString().trim();
        boolean hasError = false;
        // Most checks set hasError and go on, so every bad field is marked in one pass, and the
        // !hasError guards give focus to the first bad field only. A missing PIN, a wrong password
        // or a failed license check return at once instead.
        if (m_driverId == null || m_driverId.length() == 0) {
            driverIDField.setError(thisActivity.getString(R.string.driver_id_entry_must_be_set));
            hasError = true;
        }
        boolean isDemoUser = PreferenceUtil.checkDemoUser(m_driverId);
        // Demo users may leave the PIN empty; everyone else must match the stored password for the
        // typed driver ID.
        if (pin == null || (pin.length() == 0 && !isDemoUser)) {
            pinField.setError(thisActivity.getString(R.string.password_entry_must_be_set));
            try {
                pinField.requestFocus();
                openKeyboard(pinField);
            } catch (Exception ex) {
            }
            return;
        }
        if (!isDemoUser && !PreferenceUtil.checkPasswd(m_driverId, pin)) {
            showAlert(thisActivity.getString(R.string.wrong_password), getString(R.string.password_does_not_match_the_driver_id), pinField);
            pinField.setText("");
            pinField.setError(thisActivity.getString(R.string.password_entry_must_be_set));
            try {
                pinField.requestFocus();
            } catch (Exception ex) {
            }
            return;
        }
        // checkLicense may replace licence, leaving null when no license is stored; that case
        // returns here before licence is dereferenced again.
        if (!isDemoUser && !checkLicense()) {
            loadRegisterDialog(PreferenceUtil.getAccessGroupId(), m_driverId);
            return;
        }

        // Continue and view modes skip all field checks and entry building and go straight to
        // tasksAfterContinue with the stored truck.
        if ((!licence.isDev() && continueLastSession) || isInViewMode) {
            m_tractorId = PreferenceUtil.getLastTruckNumber();
            if (isInViewMode) {
                PreferenceUtil.setViewerMode(true);
                Logger.v(thisActivity, "Login", "Started View Only Login, driverId:" + m_driverId);
            }
            if (continueLastSession) {
                Logger.v(thisActivity, "Login", "Continue Previous Login, driverId:" + m_driverId);
            }
            tasksAfterContinue();
            return;
        }

        m_tractorId = tractorField.getText().toString();
        if (licence.isDev()) {
            m_tractorId = "demo";
        }
        // The VIN is only asked for when no VIN is stored yet for the truck being logged into.
        if (!PreferenceUtil.isAdmin() && !isDemoUser && Utils.isNullOrEmpty(PreferenceUtil.getVin(m_tractorId))) {
            String vin = vinField.getText().toString().replace("o", "0");
            if (Utils.isNullOrEmpty(vin)) {
                if (!hasError) {
                    try {
                        vinField.requestFocus();
                        openKeyboard(vinField);
                    } catch (Exception ex) {
                    }
                }
                vinField.setError(thisActivity.getString(R.string.vin_entry_must_be_set));
                hasError = true;
            } else if (VIN.isValid(vin).status == 0) {
                PreferenceUtil.setVinManual(m_tractorId, vin);
            } else {
                if (!hasError) {
                    try {
                        vinField.requestFocus();
                        openKeyboard(vinField);
                    } catch (Exception ex) {
                    }
                }
                vinField.setError(VIN.isValid(vin).message);
                hasError = true;
            }
        }

        double loginOdometer = Utils.odometerFromString(odometerField.getText().toString());
        // An odometer is required only when the preference asks for it; a value that parses to 0
        // or less fails.
        if (!PreferenceUtil.isAdmin() && !isDemoUser && PreferenceUtil.requireOdometerOnLoginLogout() && loginOdometer <= 0) {
            if (!hasError) {
                try {
                    odometerField.requestFocus();
                    openKeyboard(odometerField);
                } catch (Exception ex) {
                }
            }
            odometerField.setError(thisActivity.getString(R.string.odometer_entry_must_be_set));
            hasError = true;
        }

        String loginCity = cityField.getText().toString();
        if (!PreferenceUtil.isAdmin() && !isDemoUser && (loginCity == null || loginCity.length() == 0)) {
            cityField.setError(thisActivity.getString(R.string.city_entry_must_be_set));
            if (!hasError) {
                try {
                    cityField.requestFocus();
                    openKeyboard(cityField);
                } catch (Exception ex) {
                }
            }
            hasError = true;
        }

        String loginState = stateField.getText().toString();
        if (!PreferenceUtil.isAdmin() && !isDemoUser && (loginState == null || loginState.length() == 0)) {
            if (!hasError) {
                try {
                    stateField.requestFocus();
                    openKeyboard(stateField);
                } catch (Exception ex) {
                }
            }
            stateField.setError(thisActivity.getString(R.string.state_entry_must_be_set));
            hasError = true;
        }

        // The state is normalised even for admin and demo users: their else branch writes whatever
        // formatState returned, so an unknown state can leave the field empty without an error.
        String formattedState = StatesMap.formatState(loginState);
        if (!PreferenceUtil.isAdmin() && !isDemoUser && Utils.isNullOrEmpty(formattedState)) {
            stateField.setText("");
            stateField.setError(thisActivity.getString(R.string.state_invalid_state));
            hasError = true;
        } else {
            stateField.setText(formattedState);
            loginState = formattedState;
        }

        // A positive ECM reading replaces the typed odometer after validation, so the entry
        // carries the unit's value.
        if (!PreferenceUtil.isNoEcm() && UnitConnectorBase.getLastOdometer() > 0) {
            loginOdometer = UnitConnectorBase.getLastOdometer();
        }

        if (!isDemoUser && PreferenceUtil.requireTruckNumber()) {
            if (m_tractorId == null || m_tractorId.length() == 0) {
                tractorField.setError(thisActivity.getString(R.string.truck_number_entry_must_be_set));
                hasError = true;
            }
        }
        if (hasError) {
            return;
        }

        // The truck and trailers are saved before the entry is sent, so they stay stored even when
        // the server later rejects the login.
        PreferenceUtil.putLastTruckNumber(m_tractorId);
        PreferenceUtil.putLastTrailer1Number(trailer1Field.getText().toString());
        PreferenceUtil.putLastTrailer2Number(trailer2Field.getText().toString());

        final LogEntry loginEntry = new LogEntry(LogEntry.LogEntryType.LOGIN);
        loginEntry.setDriverID(m_driverId);
        loginEntry.setTruckId(m_tractorId);
        loginEntry.setOdometer(loginOdometer);
        PreferenceUtil.setOdometer((float) loginOdometer);
        // The VIN is looked up for the last truck number, which the line above has just set to
        // this login's truck.
        loginEntry.set_vin(PreferenceUtil.getVinForLog(PreferenceUtil.getLastTruckNumber()));
        if (latitude != null && longitude != null) {
            loginEntry.setLatitude(latitude);
            loginEntry.setLongitude(longitude);
        }
        if (distanceSinceLastGPS >= 0) {
            loginEntry.setDistanceSinceLastGPS(distanceSinceLastGPS);
        }
        loginEntry.setCity(loginCity);
        loginEntry.setState(loginState);
        loginEntry.setTime(PreferenceUtil.getCurrentUniqueTime());
        GPSTracker.setReverseGpsInfo(loginEntry);

        // The spinner's item id is stored as the last drive type, and the selected text is
        // appended to the info text later.
        PreferenceUtil.setLastDriveType((int) haulTypeField.getSelectedItemId());
        String selectedHaulType = (String) haulTypeField.getSelectedItem();

        String manifest = manifestField.getText().toString();
        if (manifest != null && manifest.length() > 0) {
            loginEntry.addManifestToList(manifest);
        }
        loginEntry.setCargo_type(((Rules.CargoType) cargoTypeField.getSelectedItem()).getId());
        PreferenceUtil.setCurrentCagroType(loginEntry.getCargo_type());

        Vehicle vehicle = licence.getVehicleByTruckNumber(m_tractorId);
        // The info text is built in a fixed order (Manifest, Tractor, optional PlateNumber, Cargo,
        // Trailer1, Trailer2, Drive, then the entries of addOtherLoginEntries and tz); for
        // example, "Manifest:M1, Tractor:12, Trailer1:T1".
        String otherInfo = addFieldToOtherText("Manifest", "", manifestField);
        otherInfo = addFieldToOtherText("Tractor", otherInfo, tractorField);
        if (vehicle != null && vehicle.PlateNumber != null) {
            otherInfo = addFieldToOtherText("PlateNumber", otherInfo, vehicle.PlateNumber);
        }
        otherInfo = addFieldToOtherText("Cargo", otherInfo, Rules.CargoType.fromId(loginEntry.getCargo_type()).getName());
        otherInfo = addFieldToOtherText("Trailer1", otherInfo, trailer1Field);
        otherInfo = addFieldToOtherText("Trailer2", otherInfo, trailer2Field);

        // Under the newer Canada rules, only exempt accounts get a Drive field ("Exempt") and the
        // exempt comment; otherwise non-dev licenses record the selected haul type.
        if (PreferenceUtil.isCanadaRuleEnabled() && PreferenceUtil.isNewCanadaRules()) {
            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId());
            if (license.getAccountType().equals("E")) {
                otherInfo = addFieldToOtherText("Drive", otherInfo, "Exempt");
                loginEntry.setDriverComment(license.getExemptComment());
            }
        } else if (!licence.isDev()) {
            otherInfo = addFieldToOtherText("Drive", otherInfo, selectedHaulType);
        }
        otherInfo = addOtherLoginEntries(otherInfo, m_driverId);

        // The chosen zone is written to preferences and the license and is also appended as the tz
        // field.
        TimeZoneUtil.TimeZoneItem timeZoneItem = (TimeZoneUtil.TimeZoneItem) timeZoneSpinner.getSelectedItem();
        PreferenceUtil.setCurrentTimeZone(timeZoneItem);
        licence.setTimeZone(timeZoneItem).commit();
        otherInfo = addFieldToOtherText("tz", otherInfo, timeZoneItem.name);

        // Demo logins seed the local log first: driver IDs starting with "test" get testing data,
        // and any other demo ID gets demo data. The odometer is taken from that data when none was
        // entered.
        if (isDemoUser) {
            if (m_driverId.startsWith("test")) {
                databaseHandler.insertTestingDataRoni(m_driverId);
            } else {
                databaseHandler.insertDemoData();
            }
            if (loginEntry.getOdometer() <= 0) {
                loginEntry.setOdometer(databaseHandler.getLastDemoOdometer());
            }
        }
        loginEntry.setOtherInfo(otherInfo);

        if (UnitConnectorBase.hasValidJBusResults()) {
            loginEntry.setJBus(UnitConnectorBase.getLastResultsStr());
            loginEntry.setEngHoures(UnitConnectorBase.getLastEngHours());
        }
        loginEntry.setOrigin(2);

        // When latitude is null, doubleValue throws, the catch swallows it and the nearest city
        // stays "Unknown".
        String nearestCity = "Unknown";
        try {
            String countryId = GeocodeListBuilder.getCountryIdForHOS(thisActivity, latitude, longitude);
            nearestCity = GeoName.getFormatedString(ReverseGeoCode.getNearestPlace(latitude.doubleValue(), longitude.doubleValue(), countryId));
        } catch (Exception ex) {
        }
        // When GPS gave no country, it is derived from the entered state.
        if (Utils.isNullOrEmpty(loginEntry.getGpsCountry()) && !Utils.isNullOrEmpty(loginEntry.getState())) {
            loginEntry.setGpsCountry(StatesMap.getCountryByState(loginEntry.getState()));
        }
        loginEntry.setNearestCity(nearestCity);

        double entryOdometer = loginEntry.getOdometer();
        // Flags the entry when its odometer is within 2 of a positive ECM reading; 100000.5
        // against 100001.8 differs by 1.3 and is flagged.
        if (UnitConnectorBase.getLastOdometer() > 0 && Math.abs(entryOdometer - UnitConnectorBase.getLastOdometer()) < 2) {
            loginEntry.set_odometer_flag(1);
        }

        // Admin logins build the entry but never store or send it.
        if (PreferenceUtil.isAdmin()) {
            tasksAfterContinue();
            return;
        }

        // Force-online: the driver's data is downloaded first, and the entry is stored only after
        // the server accepts it in doLogin, so a failed download or send leaves no local login.
        if (licence.isForceOnline()) {
            if (!isNetworkAvailable()) {
                showToast(String.format(thisActivity.getString(R.string.no_network_for), thisActivity.getString(R.string.login)));
                return;
            }
            final SyncServerData syncTask = SyncServerData.instance(thisActivity, loginEntry.getDriverID());
            if (!thisActivity.isFinishing() && !thisActivity.isDestroyed()) {
                downloadFirstDataProgress = ProgressDialog.show(thisActivity,
                        thisActivity.getString(R.string.downloading_driver_data),
                        thisActivity.getString(R.string.please_wait) + "...", true, false);
            }
            syncTask.downloadAsync(loginEntry.getDriverID(), new SyncServerData.PostResponse() {
                @Override
                public void done() {
                    if (downloadFirstDataProgress != null) {
                        try {
                            downloadFirstDataProgress.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                    // response belongs to the PostResponse callback; only "OK" counts as a
                    // successful download.
                    if (response != null && response.equals("OK")) {
                        LogEntry lastLoginEntry = thisActivity.getLoginStateFormLog(PreferenceUtil.getLastID());
                        // a login from another device that this device has not seen
                        boolean loggedInElsewhere = lastLoginEntry != null
                                && lastLoginEntry.getEntryType() == LogEntry.LogEntryType.LOGIN
                                && PreferenceUtil.getLastLogin(lastLoginEntry.getDriverID()) != lastLoginEntry.getTime()
                                && isOtherDevice(lastLoginEntry.getDeviceIdentifier());
                        // A login seen elsewhere needs confirmation; continuing sends the login
                        // together with an extra error entry that carries the duplicate-login
                        // note.
                        if (loggedInElsewhere) {
                            thisActivity.showAlertDialogCustomMessage(thisActivity.getString(R.string.error_title),
                                    thisActivity.getString(R.string.duplicate_login_message),
                                    thisActivity.getString(R.string.duplicate_login_sub_message),
                                    thisActivity.getString(R.string._continue),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            doLogin(loginEntry, syncTask, thisActivity.getString(R.string.duplicate_login_info));
                                        }
                                    }, thisActivity.getString(R.string.cancel), null);
                        } else {
                            doLogin(loginEntry, syncTask, null);
                        }
                    } else {
                        showToast(thisActivity.getString(R.string.login_failed_cant_access_to_server_try_again_later));
                    }
                }
            });
        } else if (!isNetworkAvailable()) {
            Logger.v(thisActivity, "Add Log Entry", loginEntry.toString());
            databaseHandler.addLogger(loginEntry, thisActivity.getBatteryStatus());
            new SyncServerData(thisActivity, m_driverId).action(null);
            tasksAfterContinue();
        } else {
            SyncServerData syncServerData = SyncServerData.instance(thisActivity, loginEntry.getDriverID());
            if (!thisActivity.isFinishing() && !thisActivity.isDestroyed()) {
                downloadFirstDataProgress = ProgressDialog.show(thisActivity,
                        thisActivity.getString(R.string.downloading_driver_data),
                        thisActivity.getString(R.string.please_wait) + "...", true, false);
            }
            syncServerData.downloadAsync(loginEntry.getDriverID(), new SyncServerData.PostResponse() {
                @Override
                public void done() {
                    if (downloadFirstDataProgress != null) {
                        try {
                            downloadFirstDataProgress.dismiss();
                        } catch (Exception ex) {
                        }
                    }
                    if (licence.isDev()) {
                        // Dev licenses date the login one day back (24*60*60*1000 = 86,400,000 ms
                        // earlier).
                        loginEntry.setTime(loginEntry.getTime() - 24 * 60 * 60 * 1000L);
                    }
                    Logger.v(thisActivity, "Add Log Entry", loginEntry.toString());
                    databaseHandler.addLogger(loginEntry, thisActivity.getBatteryStatus());
                    new SyncServerData(thisActivity, m_driverId).execute((LogEntry[]) null);
                    tasksAfterContinue();
                }
            });
        }
    }

    /**
     * Sends the entry first. Only on "OK" is the login time saved as this device's last login
     * (which initAfterRegister and the duplicate check compare against) and the entry stored as
     * already synced. On failure nothing is stored and a toast is shown.
     */
    void doLogin(final LogEntry loginEntry, final SyncServerData syncTask, final String error) {
        syncTask.sendAsync(loginEntry, new SyncServerData.PostResponse() {
            @Override
            public void done() {
                if (response != null && response.equals("OK")) {
                    Logger.v(thisActivity, "Add Log Entry", loginEntry.toString());
                    PreferenceUtil.setLastLogin(loginEntry.getDriverID(), loginEntry.getTime());
                    databaseHandler.addLoggerSynced(loginEntry, thisActivity.getBatteryStatus());
                    if (!Utils.isNullOrEmpty(error)) {
                        // The error entry copies the login, is timestamped now, is stored unsynced
                        // and is pushed by its own sync task.
                        LogEntry errorEntry = new LogEntry(loginEntry);
                        errorEntry.setEntryType(LogEntry.LogEntryType.ERROR);
                        errorEntry.setOtherInfo(error);
                        errorEntry.setOrigin(1);
                        errorEntry.setTime(System.currentTimeMillis());
                        errorEntry.setOrigTime(System.currentTimeMillis());
                        databaseHandler.addLogger(errorEntry, null);
                        new SyncServerData(thisActivity, errorEntry.getDriverID()).execute();
                    }
                    tasksAfterContinue();
                } else {
                    showToast(thisActivity.getString(R.string.login_failed_cant_access_to_server_try_again_later));
                }
            }
        });
    }

    /**
     * Leaves the login screen: stores the driver ID, stops the timer, sets exitBgTasks so the
     * poller returns on its next check, clears the PIN and restarts GPS tracking for this driver
     * and truck before switching to fragment 1.
     */
    void tasksAfterContinue() {
        PreferenceUtil.setLastID(m_driverId);
        updateTimeTimer.cancel();
        exitBgTasks = true;
        pinField.setText("");
        thisActivity.restartWliGPSService(m_driverId, m_tractorId);
        // Adds an engine power-up entry when the engine reports RPM, a truck is set and no
        // engine-on is recorded.
        if (UnitConnectorBase.getRpm() > 0 && !Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())
                && ActionDetailActivity.getLastEngineOn() == null) {
            // engine already running without a recorded power up
            LogEntry engineEntry = new LogEntry(LogEntry.LogEntryType.ENG_POWER_UP);
            UnitConnectorBase.fillEntry(engineEntry);
            thisActivity.fillEntry(engineEntry);
            GPSTracker.fillLocation(engineEntry);
            GPSTracker.setReverseGpsInfo(engineEntry);
            LogEntryDatabaseHandler.instance(DriverLogApplication.getApp()).addLogger(engineEntry, thisActivity.getBatteryStatus());
        }
        thisActivity.setFragement(1, m_driverId, true);
    }

    /**
     * Continue, view, admin and demo modes pass unchecked. Otherwise the license of the typed
     * driver must be valid for the stored password, and that driver must be the last registered
     * ID, compared case-insensitively; this also replaces the licence field.
     */
    public boolean checkLicense() {
        if (continueLastSession || isInViewMode || PreferenceUtil.isAdmin() || PreferenceUtil.isDemoMode()) {
            return true;
        }
        licence = LicenseManager.getLicense(PreferenceUtil.getAccessGroupId(), m_driverId);
        if (licence != null && licence.isValid(PreferenceUtil.getPasswd())) {
            return PreferenceUtil.getLastID().equalsIgnoreCase(m_driverId);
        }
        return false;
    }

    /**
     * Appends the login metadata in order. The license expiry is stored in milliseconds and
     * divided by 1000 for formatting (1,700,000,000,000 ms becomes 1,700,000,000 s), and the
     * serial is joined to the server address with "-".
     */
    public static String addOtherLoginEntries(String otherText, String driverId) {
        String text = addFieldToOtherText("Login As", otherText, PreferenceUtil.isAdmin() ? "Admin" : "Driver");
        Long licensed = PreferenceUtil.getLicensed(driverId);
        if (licensed != null) {
            text = addFieldToOtherText("License Expiration", text,
                    CalculateTimers.getLongDateNoTimeStrFromTimeSec(PreferenceUtil.getTimeZone(), licensed / 1000));
        }
        String serialNumber = getSerialNumber();
        if (serialNumber != null) {
            text = addFieldToOtherText("Serial", text, serialNumber + "-" + PreferenceUtil.getServerAddress());
        }
        text = addFieldToOtherText("Version", text, PreferenceUtil.getProgramVersion());
        return addFieldToOtherText("Time Zone", text, PreferenceUtil.getTimeZoneName());
    }

    /**
     * Until accepted, the form is hidden behind a dialog that cannot be cancelled. Agreeing saves
     * the flag, shows the view and asks about a license; cancelling closes the activity. Once
     * accepted, initApp starts directly.
     */
    public void showEULA() {
        final String eulaKey = EULA_PREFIX;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
        if (!hasBeenShown) {
            layout_root.setVisibility(View.GONE);
            String title = thisActivity.getString(R.string.app_name) + " - " + getString(R.string.end_user_license_agreement);
            String message = thisActivity.getString(R.string.eula);
            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(R.string.i_agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(eulaKey, true);
                            // commit writes synchronously, so the flag is saved before the screen
                            // goes on.
                            editor.commit();
                            rootView.setVisibility(View.VISIBLE);
                            dialogInterface.dismiss();
                            showIfHaveLicense();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            thisActivity.finish();
                        }
                    });
            // Consumes every key except HOME, so Back cannot dismiss the agreement without a
            // choice.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // swallow every key except HOME
                    return keyCode != KeyEvent.KEYCODE_HOME;
                }
            });
            builder.setCancelable(false);
            rootView.setVisibility(View.INVISIBLE);
            builder.create().show();
        } else {
            initApp(false);
        }
    }

    /**
     * Single-button question that the driver cannot cancel; answering continues into initApp,
     * which then makes layout_root visible.
     */
    void showIfHaveLicense() {
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
                        .setTitle(R.string.is_have_license_title)
                        .setMessage(R.string.is_have_license_message)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                initApp(false);
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    @Override
    public void toggleViewMode() {
        String driverId = PreferenceUtil.getLastID();
        // Has an effect only once a driver ID is stored; each call flips the mode and redraws the
        // form.
        if (driverId != null && driverId.length() != 0) {
            isInViewMode = !isInViewMode;
            moveToContinueSessionLogin();
            orientationFix(thisActivity.getResources().getConfiguration().orientation);
        }
    }

    void tryToInitAppAfterRegistration(boolean _fromRegister) {
        fromRegister = _fromRegister;
        // The first download is required once per group/driver unless it already succeeded or the
        // license is demo or dev.
        if (!PreferenceUtil.getFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId()) && !licence.isDemo() && !licence.isDev()) {
            startDownloadFirstData();
        } else {
            initAfterRegister(fromRegister);
        }
    }

    /**
     * The horizontal progress dialog is handed to SyncServerData, and completion goes to
     * actionAfterDownloadDone. When the host is closing, no new dialog is created.
     */
    void startDownloadFirstData() {
        if (!thisActivity.isFinishing() && !thisActivity.isDestroyed()) {
            downloadFirstDataProgress = new ProgressDialog(thisActivity);
            downloadFirstDataProgress.setTitle(thisActivity.getString(R.string.downloading_driver_data));
            downloadFirstDataProgress.setMessage(thisActivity.getString(R.string.please_wait) + "...");
            downloadFirstDataProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadFirstDataProgress.setCancelable(false);
        }
        SyncServerData syncServerData = SyncServerData.instance(thisActivity, PreferenceUtil.getLastID());
        syncServerData.setProgressDialog(downloadFirstDataProgress);
        syncServerData.action(new Runnable() {
            @Override
            public void run() {
                actionAfterDownloadDone();
            }
        });
    }

    /**
     * The null check makes the step a no-op when no download dialog exists. Otherwise the dialog
     * is closed, and the stored success flag chooses between initAfterRegister and the retry
     * dialog.
     */
    void actionAfterDownloadDone() {
        if (downloadFirstDataProgress == null) {
            return;
        }
        try {
            downloadFirstDataProgress.dismiss();
        } catch (Exception ex) {
        }
        if (PreferenceUtil.getFirstDownloadDataForDriver(PreferenceUtil.getGroupDriverId())) {
            initAfterRegister(fromRegister);
        } else {
            showDialogAskReDownloadFirstData();
        }
    }

    /**
     * Offers only Try again, which goes back through tryToInitAppAfterRegistration; the driver
     * cannot pass the screen until a download succeeds.
     */
    void showDialogAskReDownloadFirstData() {
        new AlertDialog.Builder(thisActivity)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(thisActivity.getString(R.string.download_failed))
                .setMessage(thisActivity.getString(R.string.download_driver_data_failed))
                .setCancelable(false)
                .setPositiveButton(thisActivity.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryToInitAppAfterRegistration(fromRegister);
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Identifies this fragment as the login screen to the host; no edit mode, submit,
     * deleted-entry display or submit action applies here.
     */
    @Override
    public boolean isLoginFragement() {
        return true;
    }

    @Override
    public boolean isSubmitEnabled() {
        return false;
    }

    @Override
    public void showDeletedEntriesChanges() {
    }

    @Override
    public void submitNow() {
    }

    /**
     * Polls the unit and GPS about once a second until it has odometer, city and state, or until
     * isRun or exitBgTasks stops it. Each pass publishes progress so the UI thread can fill
     * fields.
     */
    class GPSAsyncTask extends AsyncTask<Void, Void, Void> {
        public boolean isRun = true;

        /**
         * Runs doInBackground on a new plain thread instead of through an executor.
         */
        public void action() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doInBackground((Void[]) null);
                }
            }).start();
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Limits the automatic focus in onProgressUpdate to a single field.
         */
        boolean focusRequested = false;
        /**
         * Counts finished passes: the first pass runs without sleeping, and the count drives the
         * 15-pass unlock in onProgressUpdate.
         */
        int tryCount = 0;

        @Override
        protected Void doInBackground(Void... arg0) {
            if (ActionDriverLogActivity.programIsExiting()) {
                return null;
            }
            do {
                try {
                    if (exitBgTasks) {
                        return null;
                    }
                    // isRun is checked again after the sleep, so a stop from onDestroy takes
                    // effect within a second.
                    if (tryCount > 0) {
                        Thread.sleep(1000);
                        if (!isRun) {
                            return null;
                        }
                    }

                    if (exitBgTasks) {
                        Logger.d(thisActivity, "Login", "Exit bg read (1)");
                        return null;
                    }

                    // The unit's driver ID is read once; after that driverId stays set for the
                    // fragment's lifetime.
                    if (driverId == null) {
                        if (UnitConnectorBase.hasValidLocationResults()) {
                            LocationValues res = UnitConnectorBase.getLastLocationsResults();
                            driverId = res.getDriverID();
                        }
                    }

                    // Without an ECM, the stored odometer is read on every pass; with an ECM, the
                    // unit is read until a positive value arrives.
                    if (PreferenceUtil.isNoEcm()) {
                        odometer = PreferenceUtil.getOdometer();
                    } else {
                        if (odometer == 0) {
                            if (UnitConnectorBase.hasValidOdometerResults()) {
                                odometer = UnitConnectorBase.getLastOdometer();
                            }
                        }
                    }


                    // Publishes once more before returning so the final values reach the form;
                    // onPostExecute then unlocks the fields.
                    if (odometer > 0 && !Utils.isNullOrEmpty(city) && !Utils.isNullOrEmpty(state)) {
                        publishProgress();
                        Logger.d(thisActivity, "Login", "Exit bg read (2)");
                        return null;
                    }

                    // A VIN from the license is saved as manual for the current truck. When a VIN
                    // is stored, the field shows it read-only; otherwise the field stays editable
                    // and is prefilled with the manual VIN only if it is still empty.
                    if (!Utils.isNullOrEmpty(PreferenceUtil.getLastTruckNumber())) {
                        String vin = licence.getVinForTruckNumber(PreferenceUtil.getLastTruckNumber());
                        if (!Utils.isNullOrEmpty(vin)) {
                            PreferenceUtil.setVinManual(PreferenceUtil.getLastTruckNumber(), vin);
                        }
                        if (!Utils.isNullOrEmpty(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()))) {
                            ActionLoginActivity.this.thisActivity
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            vinField.setText(PreferenceUtil.getVin(PreferenceUtil.getLastTruckNumber()));
                                            vinField.setEnabled(false);
                                        }
                                    });
                        } else {
                            ActionLoginActivity.this.thisActivity
                                    .runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            vinField.setEnabled(true);
                                        }
                                    });
                            if (!Utils.isNullOrEmpty(PreferenceUtil.getVinManual(PreferenceUtil.getLastTruckNumber()))) {
                                ActionLoginActivity.this.thisActivity
                                        .runOnUiThread(new Runnable() {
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

                    // Location is fetched only while city or state is missing; the results are
                    // taken from GPSTracker's last reverse-geocode values after the call.
                    if (Utils.isNullOrEmpty(city) || Utils.isNullOrEmpty(state)) {
                        Location location = mGPS.getLocation(false);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            GPSTracker.reverseGeocode(thisActivity,
                                    latitude, longitude, false);
                            city = GPSTracker.getLastCity();
                            state = GPSTracker.getLastState();
                            distanceSinceLastGPS = mGPS.getDistanceSinceLastGPS();
                        }
                    }
                } catch (Exception e) {
                    Logger.e(thisActivity, "Login",
                            "doInBackground  not started, not configured to start or OS build version too low, OS: "
                                    + Build.VERSION.SDK_INT);
                    Logger.e(thisActivity, "Login",
                            "doInBackground  Exception:" + e.getMessage());
                    return null;
                }
                tryCount++;
                publishProgress();
            } while (isRun);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (!setOdometer && odometer > 0) {
                odometerField.setText(Utils.odometerToString(odometer));
                odometerField.setError(null);
                odometerField.setEnabled(true);
                progressBarOdo.setVisibility(View.GONE);
                setOdometer = true;
            }
            if (!setCity && !Utils.isNullOrEmpty(city)) {
                cityField.setText(city);
                cityField.setError(null);
                cityField.setEnabled(true);
                progressBarCity.setVisibility(View.GONE);
                setCity = true;
            }
            if (!setState && !Utils.isNullOrEmpty(state)) {
                stateField.setText(state);
                stateField.setError(null);
                progressBarState.setVisibility(View.GONE);
                stateField.setEnabled(true);
                setState = true;
            }
            if (!setDriverId && !continueLastSession && driverId != null) {
                if (driverId.length() > 0 && driverIDField.getText().length() == 0) {
                    driverIDField.setText(driverId);
                    setDriverId = true;
                }
            }

            if (!focusRequested
                    && pinField.getText().length() == 0
                    && pinField.isEnabled()) {
                try {
                    pinField.requestFocus();
                    openKeyboard(pinField);
                } catch (Exception ex) {
                }
                focusRequested = true;
            } else if (!focusRequested
                    && odometerField.getText().length() == 0
                    && odometerField.isEnabled()) {
                try {
                    odometerField.requestFocus();
                    openKeyboard(odometerField);
                } catch (Exception ex) {
                }
                focusRequested = true;
            } else if (!focusRequested
                    && cityField.getText().length() == 0
                    && cityField.isEnabled()) {
                try {
                    cityField.requestFocus();
                    openKeyboard(cityField);
                } catch (Exception ex) {
                }
                focusRequested = true;
            } else if (!focusRequested
                    && stateField.getText().length() == 0
                    && stateField.isEnabled()) {
                try {
                    stateField.requestFocus();
                    openKeyboard(stateField);
                } catch (Exception ex) {
                }
                focusRequested = true;
            }

            // Every 15th pass (tryCount 15, 30, …, about 15 seconds apart) hides the spinners and
            // unlocks the fields so the driver can type without waiting. With tryCount 0 on the
            // final publish of a first-pass exit, this also runs at once.
            if (tryCount % 15 == 0 && isRun) {
                progressBarOdo.setVisibility(View.GONE);
                progressBarCity.setVisibility(View.GONE);
                progressBarState.setVisibility(View.GONE);
                cityField.setEnabled(true);
                stateField.setEnabled(true);
                odometerField.setEnabled(true);
                if (pinField.getText().length() == 0
                        && pinField.isEnabled()) {
                    try {
                        pinField.requestFocus();
                        openKeyboard(pinField);
                    } catch (Exception ex) {
                    }
                } else if (odometerField.getText().length() == 0
                        && odometerField.isEnabled()) {
                    try {
                        odometerField.requestFocus();
                        openKeyboard(odometerField);
                    } catch (Exception ex) {
                    }
                } else if (cityField.getText().length() == 0
                        && cityField.isEnabled()) {
                    try {
                        cityField.requestFocus();
                        openKeyboard(cityField);
                    } catch (Exception ex) {
                    }
                } else if (stateField.getText().length() == 0
                        && stateField.isEnabled()) {
                    try {
                        stateField.requestFocus();
                        openKeyboard(stateField);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isRun) {
                progressBarOdo.setVisibility(View.GONE);
                progressBarCity.setVisibility(View.GONE);
                progressBarState.setVisibility(View.GONE);
                cityField.setEnabled(true);
                stateField.setEnabled(true);
                odometerField.setEnabled(true);

                if (odometerField.getText().length() == 0) {
                    int pinLength = pinField.getText().length();
                    try {
                        if (pinLength > 0) {
                            odometerField.requestFocus();
                            openKeyboard(odometerField);
                        } else {
                            pinField.requestFocus();
                            openKeyboard(pinField);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

}

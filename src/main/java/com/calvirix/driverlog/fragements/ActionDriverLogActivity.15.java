package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.License.Vehicle;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StatesMap;
import com.calvirix.driverlog.utils.Utils;
import com.calvirix.driverlog.views.SpeedometerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen that logs the driver out, hands off to the vehicle inspection app and tracks the sync
 * network state.
 */
public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    /**
     * Static, so the last FAIL time is shared by every instance; it is set only in
     * setInNewtorkUpdate.
     */
    static long lastFailTime = 0;
    private static SpeedometerView.NetworkState inNewtorkUpdate = SpeedometerView.NetworkState.NONE;
    String lastCity;
    String lastState;
    double lastOdometer;
    String lastCountry;
    AlertDialog currentDialog;
    boolean runBeeper = false;

    /**
     * Callback for the offline warning; isContinue is true only when the driver pressed Continue.
     */
    interface OnShowIsNoInternetConnectionPopupDone {
        void done(boolean isContinue);
    }

    /**
     * Shows the logout form and, once it validates, writes LOGOUT and related entries, then runs
     * action on the UI thread. Does nothing if the fragment is not attached or visible or the
     * activity is going away.
     */
    public void showLogoutAlert(final Runnable action) {
        if (!isAdded() || !isVisible() || thisActivity.isDestroyed() || thisActivity.isFinishing()) return;

        AlertDialog.Builder build = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(
                R.layout.dlg_logout_state_details,
                null);

        final AutoCompleteTextView comment = (AutoCompleteTextView) layout.findViewById(R.id.state_comment);
        final AutoCompleteTextView cityEdit = (AutoCompleteTextView) layout.findViewById(R.id.state_city);
        final AutoCompleteTextView stateEdit = (AutoCompleteTextView) layout.findViewById(R.id.state_state);
        Utils.setStatesFiledAutoComplete(stateEdit);
        final EditText odometer = (EditText) layout.findViewById(R.id.odometer);

        LinearLayout textualLocationLayout = (LinearLayout) layout.findViewById(R.id.textual_city_state_linear);
        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        final TextView pin = (TextView) layout.findViewById(R.id.pin);
        View layout_submit = layout.findViewById(R.id.layout_submit);

        // The PIN and submit section is shown under the same rule that later checks the PIN, adds
        // SUBMIT and labels the button "submit and logout".
        layout_submit.setVisibility((PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) ? View.VISIBLE : View.GONE);

        Location location = ActionDetailActivity.getmGPS().getLocation(false);

        lastCity = GPSTracker.getLastCity();
        lastState = GPSTracker.getLastState();
        lastCountry = GPSTracker.getLastCountry();
        // Cached place names fill the form only when city, state and country are all set.
        // Otherwise an async reverse geocode is tried, and it needs only city and state.
        if (!Utils.isNullOrEmpty(lastCity) && !Utils.isNullOrEmpty(lastState) && !Utils.isNullOrEmpty(lastCountry)) {

            if (!Utils.isNullOrEmpty(lastCity)) {
                cityEdit.setText(lastCity);
            }

            if (!Utils.isNullOrEmpty(lastState)) {
                stateEdit.setText(lastState);
            }

        } else {

            Logger.v(thisActivity, "ADD NEW ENTRY FLOW", String.format("Have no valid Address"));

            if (location != null) {
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Try to Reverse Geocoding");
                // The callback may finish after the driver has already typed, and then it
                // overwrites the city and state fields.
                GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), false, new Runnable() {
                    @Override
                    public void run() {

                        lastCity = GPSTracker.getLastCity();
                        lastState = GPSTracker.getLastState();
                        lastCountry = GPSTracker.getLastCountry();

                        if (!Utils.isNullOrEmpty(lastCity) && !Utils.isNullOrEmpty(lastState)) {

                            if (!Utils.isNullOrEmpty(lastCity)) {
                                cityEdit.setText(lastCity);
                            }

                            if (!Utils.isNullOrEmpty(lastState)) {
                                stateEdit.setText(lastState);
                            }

                        } else {
                            showToast(thisActivity.getString(R.string.lost_communication_please_enter_location_data_manually));
                        }

                    }
                });
            } else {
                Logger.v(thisActivity, "ADD NEW ENTRY FLOW", "Can't get GPS.");
            }

        }

        double lastOdometer = UnitConnectorBase.getLastOdometer();

        // Only a positive odometer from the unit is pre-filled; zero or negative leaves the field
        // empty.
        if (lastOdometer > 0) {

            String odometerToString = Utils.odometerToString(lastOdometer);
            odometer.setText(odometerToString);
        }

        String logoutDriverTitle = thisActivity.getString(R.string.logout_driver);

        // The exempt-driver title needs the Canada rule, the new Canada rules and account type "E"
        // all at once.
        String title = PreferenceUtil.isCanadaRuleEnabled() && PreferenceUtil.isNewCanadaRules() &&
                (LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId())).getAccountType().equals("E")) ?
                thisActivity.getString(R.string.logout_exempt_driver) : logoutDriverTitle;
        build.setView(layout)
                .setTitle(title)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        currentDialog = build.create();
        // Outside taps are ignored so a half-filled logout form is not lost.
        currentDialog.setCanceledOnTouchOutside(false);

        String message = thisActivity.getString(R.string.are_you_sure_you_want_to_logout);

        // With force submit the header is hidden. Otherwise unsubmitted entries get a red HTML
        // warning. When neither applies, the plain confirmation text stays.
        if (!PreferenceUtil.isCurrentMexicoRule() && calculateTimers.needStateSubmitted()) {

            if (PreferenceUtil.isForceSubmit()) {
                headerText.setVisibility(View.GONE);
                message = "";
            } else {
                message = thisActivity.getString(R.string.are_you_sure) + " " +
                        "<font color='red'> - " +
                        thisActivity.getString(R.string.log_entries_were_not_submitted) + ".</font>";
                headerText.setVisibility(View.VISIBLE);
            }
        }

        headerText.setText(Html.fromHtml(message));
        currentDialog.setIcon(R.drawable.ic_launcher);
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Checks run in order, and the first failure shows an alert and returns with the
                // dialog still open: PIN, odometer, city, state, then the state name.
                final Runnable _action = new Runnable() {
                    @Override
                    public void run() {
                        if (PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) {
                            String sPin = pin.getText().toString();

                            if (Utils.isNullOrEmpty(sPin)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.password_is_required), pin);
                                return;
                            }

                            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));

                            if (!sPin.equalsIgnoreCase(license.getPin())) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.password_entry_does_not_match_login_password), pin);
                                return;
                            }
                        }

                        double odo;
                        odo = Utils.odometerFromString(odometer.getText().toString());
                        // An empty or non-positive odometer is stored as 0 unless it is required
                        // for LOGOUT and the user is not an admin.
                        if (odo <= 0) {

                            if (!PreferenceUtil.isAdmin() && PreferenceUtil.isRequiredOdometer(LogEntry.LogEntryType.LOGOUT)) {
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.odometer_entry_must_be_set), odometer);
                                return;
                            } else {
                                odo = 0;
                            }
                        }

                        String city = cityEdit.getText().toString().trim();
                        if (city == null || city.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.city_entry_must_be_set), cityEdit);
                            return;
                        }

                        String state = stateEdit.getText().toString().trim();

                        if (state == null || state.length() == 0) {
                            showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_entry_must_be_set), stateEdit);
                            return;
                        }

                        if (state != null && state.length() > 0) {


                            // The state is replaced by its formatted form; an unrecognised state
                            // clears the field and blocks logout.
                            String stateFull = StatesMap.formatState(state);

                            if (Utils.isNullOrEmpty(stateFull)) {
                                stateEdit.setText("");
                                showAlert(thisActivity.getString(R.string.missing_input), thisActivity.getString(R.string.state_invalid_state), stateEdit);
                                return;
                            } else {
                                stateEdit.setText(stateFull);
                            }
                        }


                        String commentStr = comment.getText().toString().trim();
                        // LOGOUT is always written before SUBMIT, the co-driver removal and the
                        // off-duty entry.
                        addNewLogEntry(LogEntry.LogEntryType.LOGOUT, commentStr, null, city, stateEdit.getText().toString(), odo, 2, false, null);

                        if (PreferenceUtil.isForceSubmit() && !PreferenceUtil.isCurrentMexicoRule()) {

                            addNewLogEntry(LogEntry.LogEntryType.SUBMIT, commentStr, null, city, stateEdit.getText().toString(), odo, 2, false, null);
                            try {
                                // Pauses 300 ms between the SUBMIT entry and any entries that
                                // follow it.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                        // add CoDriverRemoved
                        if (!Utils.isNullOrEmpty(PreferenceUtil.getLastCoID())) {
                            String otherInfo = "Co-Driver:" + PreferenceUtil.getLastCoID();
                            // The removal entry carries the last ID as its final argument.
                            addNewLogEntry(LogEntry.LogEntryType.CO_DRIVER_REMOVED, otherInfo, null, city, stateEdit.getText().toString(), odo, 2, false, PreferenceUtil.getLastID());
                        }

                        // Only a driver in AG_EXEMPTION_USE gets an extra STATE_OFF_DUTY entry at
                        // logout.
                        if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE
                                && getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE
                                ) {

                            addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, city, stateEdit.getText().toString(), odo, 1, false, null);

                        }

                        runBeeper = false;
                        currentDialog.dismiss();

                        // action runs only after a successful logout, never on Cancel or a failed
                        // check.
                        if (action != null) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    action.run();
                                }
                            });
                        }
                    }
                };

                Button b = ((AlertDialog) currentDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setText(PreferenceUtil.isForceSubmit() ?
                        PreferenceUtil.isCurrentMexicoRule() ?
                                thisActivity.getString(R.string.logout) :
                                thisActivity.getString(R.string.submit_and_logout) :
                        thisActivity.getString(R.string.logout));

                // The listener is replaced after show, so pressing the button no longer closes the
                // dialog by itself. That lets failed checks keep the form open; _action dismisses
                // it only on success.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Without a network the driver must confirm the offline warning before
                        // logout goes ahead.
                        if (!GPSTracker.isNetworkAvailable(thisActivity)) {
                            showIsNoInternetConnectionPopup(new OnShowIsNoInternetConnectionPopupDone() {
                                @Override
                                public void done(boolean isContinue) {
                                    if (isContinue) {
                                        _action.run();
                                    }
                                }
                            });
                        } else {
                            _action.run();
                        }
                    }
                });

                Button c = currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentDialog.dismiss();
                    }
                });


            }

        });

        currentDialog.show();

    }

    /**
     * Can't be cancelled, so the callback fires exactly once, from Continue or Cancel. Both
     * buttons close the dialog before calling it.
     */
    void showIsNoInternetConnectionPopup(final OnShowIsNoInternetConnectionPopupDone onShowIsNoInternetConnectionPopupDone) {

        final AlertDialog dialog = new AlertDialog.Builder(thisActivity)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(thisActivity.getString(R.string.attention))
                .setMessage(thisActivity.getString(R.string.logout_when_no_internet_attention))
                .setPositiveButton(R.string._continue, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface _dialog) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onShowIsNoInternetConnectionPopupDone.done(true);
                    }
                });

                c.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onShowIsNoInternetConnectionPopupDone.done(false);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Walks the logs in the order getDriverLogs returns them and skips deleted ones. Manifests
     * from COMMENT entries seen before the first LOGIN are attached to that LOGIN. Returns null
     * when there is no LOGIN.
     */
    @Override
    public LogEntry getLoginEntry() {

        HashMap<String, String> manifestList = new HashMap<>();
        String manifestName;
        for (LogEntry e : getDriverLogs(false)) {
            if (e.isDeleted()) continue;

            if (e.getEntryType().id() == LogEntry.LogEntryType.COMMENT.id() && e.getOtherInfo().startsWith("Manifest:")) {
                //add manifest to list
                manifestName = e.getOtherInfo().substring(9);
                if (manifestName != null && manifestName.length() > 0) {
                    manifestList.put(manifestName, manifestName);
                }
            }

            if (e.getEntryType().id() == LogEntry.LogEntryType.LOGIN.id()) {
                e.setManifestList(manifestList);
                return e;
            }
        }
        return null;
    }

    @Override
    public ArrayList<CalculateTimers.TruckSession> getTodayTruckList() {
        return calculateTimers.getTodayTruckList();
    }

    @Override
    public void showDeletedEntriesChanges() {
        listAdapter.createDailyList();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * On OK, focus goes back to the field that failed; any error from requestFocus is ignored.
     */
    public void showAlert(String title, String message, final View theView) {

        final AlertDialog dialog = new AlertDialog.Builder(thisActivity).create();

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, thisActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (theView != null) {

                    try {
                        theView.requestFocus();
                    } catch (Exception e) {
                    }
                }
            }
        });

        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    public static SpeedometerView.NetworkState getInNewtorkUpdate() {
        return inNewtorkUpdate;
    }

    /**
     * Each FAIL resets the clock that shouldRecheckSync measures from.
     */
    public static void setInNewtorkUpdate(SpeedometerView.NetworkState inNewtorkUpdate) {
        ActionDriverLogActivity.inNewtorkUpdate = inNewtorkUpdate;
        if (inNewtorkUpdate == SpeedometerView.NetworkState.FAIL) lastFailTime = System.currentTimeMillis();
    }

    /**
     * True only while the state is FAIL and more than 20 s have passed. With a failure at 1000 ms,
     * it turns true after 21000 ms.
     */
    public static boolean shouldRecheckSync() {
        if (ActionDriverLogActivity.inNewtorkUpdate != SpeedometerView.NetworkState.FAIL) return false;
        return (System.currentTimeMillis() > lastFailTime + 20 * 1000);
    }

    @Override
    public void seCurrentDriverStatus(LogEntry.DriverStatus newDriverStatus, String where) {
        super.seCurrentDriverStatus(newDriverStatus, where);
    }


    void OpenDvir(String tripStatus, double odo)
    {
        try
        {



            String city = GPSTracker.getLastCity();
            String state = GPSTracker.getLastState();
            // If a name is missing, this reverse geocode is synchronous and runs only when a GPS
            // fix exists; otherwise the names may stay empty.
            if (Utils.isNullOrEmpty(city) || Utils.isNullOrEmpty(state)) {
                Location location = ActionDetailActivity.getmGPS().getLocation(false);
                if (location != null) {
                    GPSTracker.reverseGeocode(thisActivity, location.getLatitude(), location.getLongitude(), false);
                    city = GPSTracker.getLastCity();
                    state = GPSTracker.getLastState();
                }
            }

            // -1 from the unit means no reading, and the passed odo is then used unformatted.
            String otdo = "odo:" + (UnitConnectorBase.getLastOdometer() != -1 ? Utils.odometerToString(UnitConnectorBase.getLastOdometer()) : odo) ;


            License currentLicense = LicenseManager.getLicense(PreferenceUtil.getAccessGroupId(),getCurrentDriverId());


            Vehicle vehicle = currentLicense.getVehicleByTruckNumber(PreferenceUtil.getLastTruckNumber());

            String driverName = currentLicense.getFullName();

            Intent newIntent = new Intent("android.intent.action.OpenDvir");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.setPackage("com.calvirix.vehicleinspection");
            // Everything after trip_status is URL-encoded as one value: pipe-separated key=value
            // pairs. Flags are "1" or "0", both trailer plates are always empty and the form is
            // sent as JSON.
            newIntent.setData(Uri.parse("wli://dvir.com?trip_status=" + tripStatus + URLEncoder.encode("|data=" + otdo + String.format("|driverId=%s|tractor=%s|trailer1=%s|drivername=%s|ip=%s|api_key=%s|comname=%s|comaddress=%s|city=%s|state=%s|isCanadaEnable=%s|tractorPlate=%s|trailer2=%s|trailer1Plate=%s|trailer2Plate=%s|mechanic_inspection_mandatory=%s|form=%s",
                            getCurrentDriverId(), PreferenceUtil.getLastTruckNumber(), Utils.isNullOrEmpty(PreferenceUtil.getLastTrailer1Number()) ? "" : PreferenceUtil.getLastTrailer1Number(), driverName, PreferenceUtil.getServerAddress(), PreferenceUtil.getAuthToken(), PreferenceUtil.getCarrier(), PreferenceUtil.getAddress(), city, state, PreferenceUtil.isCanadaRuleEnabled() ? "1" : "0", vehicle != null && vehicle.PlateNumber != null ? vehicle.PlateNumber : "", Utils.isNullOrEmpty(PreferenceUtil.getLastTrailer2Number()) ? "" : PreferenceUtil.getLastTrailer2Number(), "", "", !PreferenceUtil.isDvirMechanicInspectionManatory() ? "0" : "1", JsonUtils.toJson(currentLicense.getDvirFormByTruckNumber(PreferenceUtil.getLastTruckNumber()))), "UTF-8")));



            openActivityFromAnotherApp(newIntent, "com.calvirix.vehicleinspection");


        }catch (Exception e)
        {
            Logger.e(thisActivity, "OPEN DVIR" ,"Can't open DVIR" ,e );
        }

    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY.
     */
    boolean isAppInstalled(Intent intent)
    {
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0 ;
    }

}

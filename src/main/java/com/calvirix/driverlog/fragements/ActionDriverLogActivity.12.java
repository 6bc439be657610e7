package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.StatesOrCountry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.geocode.GeoName;
import com.calvirix.driverlog.geocode.ReverseGeoCode;
import com.calvirix.driverlog.geocode.country.GeocodeListBuilder;
import com.calvirix.driverlog.utils.Beeper;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.ArrayList;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    Button driverStateButton;
    Button deferralBtn;
    Button resetCycleBtn;
    TextView tvViolationMessage;
    TextView tvSpeedometer;
    TextView tvSpeedometerType;
    View layoutViolationMessage, layout_violation_inner;

    private boolean clickedOnResetCycle = false;
    boolean isDriverClickedA;
    boolean isDriverClickedB;
    boolean isViolationPopped;
    int violationType;
    boolean canDeferral;
    boolean deferralBtnClicked;

    boolean runBeeper;
    static Object beepMonitor = new Object();

    private void setPopUpViolation(long shiftDrivingRemaining) {
        if (!isVisible()) return;
        // Going off duty clears both acknowledgements and stops the beeper, so the next on-duty
        // period can alert again.
        if (!getCurrentDriverStatus().isOnDutyState()) {
            isViolationPopped = false;
            layoutViolationMessage.setVisibility(View.GONE);
            runBeeper = false;
            isDriverClickedA = false;
            isDriverClickedB = false;
            return;
        }
        // Once the beeper has marked the popup as shown, nothing here changes until the driver
        // goes off duty.
        if (isViolationPopped) return;
        // The remaining time is in seconds: 1800 s gives 0.5 h, which shows the warning; 0 or less
        // shows the violation.
        float hours = shiftDrivingRemaining / 3600f;
        if ((hours < 1) && (hours > 0) && (!isDriverClickedA)) {
            violationType = 1;
            tvViolationMessage.setTextColor(Color.BLACK);
            layout_violation_inner.setBackgroundColor(getResources().getColor((R.color.colorAccent)));
            tvViolationMessage.setText("You are approaching violation in less than 1 hour!");
            layoutViolationMessage.setVisibility(View.VISIBLE);
            // Only the primary driver's device beeps.
            if (isPrimaryDriver())
                startBeeper(5);
        } else if ((hours <= 0) && (!isDriverClickedB)) {
            violationType = 2;
            tvViolationMessage.setTextColor(Color.BLACK);
            tvViolationMessage.setText("YOU ARE IN VIOLATION!");
            layout_violation_inner.setBackgroundColor(getResources().getColor(R.color.redGreen));
            layoutViolationMessage.setVisibility(View.VISIBLE);
            if (isPrimaryDriver())
                startBeeper(20);

        } else {
            layoutViolationMessage.setVisibility(View.GONE);
            runBeeper = false;
        }
    }

    void startBeeper(final int duration) {
        // A beeper that is already running is not restarted, and its count is not changed.
        if (runBeeper) return;
        Log.i("TONS", "Start beep");
        runBeeper = true;
        new Thread(new Runnable() {
            int count = duration;

            @Override
            public void run() {
                // The static monitor lets only one beeper thread play at a time, across all
                // instances of this class.
                synchronized (beepMonitor) {
                    // This flag is set only here, so the popup stays until the driver leaves
                    // on-duty state, which clears it.
                    isViolationPopped = true;
                    // Clearing runBeeper stops the loop at the next pass; one beep every 2 s, so 5
                    // is about 10 s and 20 about 40 s.
                    while (runBeeper && count-- > 0) {
                        if (!runBeeper) return;
                        Beeper.get_beeper(thisActivity).playBeepBeep();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runBeeper = false;
                }
            }
        }).start();

    }

    void setProgressBar(ProgressBar pb, long max, long progress, boolean rev) {
        // Drawables need a live activity, so nothing is drawn while it is finishing or destroyed.
        if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed())
            return;
        // In reverse mode the bar shows time left, max - progress, but colours follow time used:
        // with max 3600, 2880 used is 80% and turns yellow; 3600 or more turns red.
        if (rev) {
            pb.setMax((int) max);
            pb.setProgress((int) (max - progress));
            if (progress >= max)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_red));
            else if (((float) (progress) / (float) max) * 100 >= 80)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_yellow));
            else
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));

        } else {
            pb.setMax((int) max);
            pb.setProgress((int) progress);
            // Forward mode shows time left: at zero or below the secondary progress fills the bar
            // in red; with max 3600, 360 left is 10% and turns yellow.
            if (progress <= 0) {
                pb.setSecondaryProgress((int) max);
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_red));
            } else if (((float) (progress) / (float) max) * 100 <= 10)
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_yellow));
            else
                pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));
        }
    }

    void setProgressBarBreak(ProgressBar pb, long max, long progress) {
        if (thisActivity == null || thisActivity.isFinishing() || thisActivity.isDestroyed())
            return;
        pb.setMax((int) max);
        pb.setProgress((int) progress);
        // A break bar stays red until progress reaches max.
        if (progress < max)
            pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_progress_red));
        else
            pb.setProgressDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.pb_grean));
    }

    void showDeferralMessage() {
        AlertDialog alert = new AlertDialog.Builder(thisActivity).create();
        alert.setTitle(thisActivity.getString(R.string.deferral));

        alert.setMessage(String.format(thisActivity.getString(R.string.click_on_the_defer_button_to_defer_tow_hours_off_duty_to_next_day),
                CalculateTimers.convertSecToStringSingleHours(calculateTimers.getDeferralTimeSecCanTakeToday())));
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, thisActivity.getString(R.string.defer), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The deferral flags and the button are cleared before the entry is added, so the
                // offer cannot be taken twice from this dialog.
                canDeferral = false;
                deferralBtnClicked = true;
                deferralBtn.setVisibility(View.GONE);
                setDeferral();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, thisActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });
        alert.setIcon(R.drawable.ic_launcher);
        // The dialog is shown only while the fragment is attached and visible and the activity is
        // alive.
        if (isAdded() && isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing())
            alert.show();
    }

    void setDeferral() {
        addNewLogEntry(LogEntry.LogEntryType.DEFERRAL_ONE, null, null, null, null, 2);
    }

    void updateSpeedometer(float gspmph) {
        if (!isVisible())
            return;
        if (!isAdded())
            return;
        // The speed is truncated before conversion: 60.9 mph becomes 60, and in km mode 60 *
        // 1.609344 = 96.56 becomes 96.
        int speed = (int) gspmph;
        int mph = (int) (speed * (PreferenceUtil.isKm() ? 1.609344f : 1));
        String speedTxt = mph + "";
        tvSpeedometer.setText(speedTxt);
        tvSpeedometerType.setText(PreferenceUtil.isKm() ? "km/h" : "MPH");
        // The limit is compared in the displayed unit.
        if (mph >= PreferenceUtil.getSpeedLimit()) {
            // A failed alert tone is ignored, and the text still turns red.
            try {
                getToneGenerator().startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
            } catch (Exception e) {
            }
            tvSpeedometer.setTextColor(getResources().getColor(R.color.redGreen));
            tvSpeedometerType.setTextColor(getResources().getColor(R.color.redGreen));
        } else {
            tvSpeedometer.setTextColor(getResources().getColor(R.color.colorLightGreen));
            tvSpeedometerType.setTextColor(getResources().getColor(R.color.colorLightGreen));
        }
    }

    private void updateSpeedGUI(final float speed) {
        if (!isVisible())
            return;

        // The primary driver's controls are locked while driving above the configured speed
        boolean enable = !(isPrimaryDriver() && speed >= PreferenceUtil.getDisableGuiStart());
        // All the controls share one flag, so they lock and unlock together.
        driverStateButton.setEnabled(enable);
        resetCycleBtn.setEnabled(enable);
        deferralBtn.setEnabled(enable);
        thisActivity.enableActionBarMenu(enable);

        logListView.setEnabled(enable);
        updateSpeedometer(speed);
    }

    long getMileToday() {
        ArrayList<CalculateTimers.TruckSession> todayTrucks = getTodayTruckList();
        long totalMiles = 0;
        // A reading of zero or less from the unit keeps the previous odometer.
        lastOdometer = UnitConnectorBase.getLastOdometer() > 0 ? UnitConnectorBase.getLastOdometer() : lastOdometer;
        double lastDayOdeometer = 0;
        for (CalculateTimers.TruckSession session : todayTrucks) {
            if (session.firstOdometer <= 0) continue;
            // A session's end reading is the larger of its own last reading and the current
            // odometer, e.g. first 1000, last 1050, current 1080 gives 80.
            double lastt = session.lastOdometer > lastOdometer ? session.lastOdometer : lastOdometer;
            lastDayOdeometer = lastt > lastDayOdeometer ? lastt : lastDayOdeometer;
            // Sessions without a positive start, or with an end not above the start, add nothing.
            if (lastt <= 0 || lastt <= session.firstOdometer) continue;
            totalMiles += (lastt - session.firstOdometer);
        }
        return totalMiles;
    }

    double lastOdometer;

    private void updateSpeedAndMillageDisplay(final LogEntry currentEntry) {
        if (isEdit() || programIsExiting()) {
            return;
        }
        if (!isVisible())
            return;
        ArrayList<CalculateTimers.TruckSession> todayTrucks = getTodayTruckList();
        // Without truck sessions today the speed display is left as it is, and a null entry also
        // leaves it unchanged.
        if (todayTrucks == null || todayTrucks.size() == 0) {
            return;
        }
        if (currentEntry != null) {
            updateSpeedGUI(currentEntry.getSpeed());
        }

    }

    private void getGPSFromBg(final LogEntry lastEntry) {
        Logger.i("LOOPER", "Set is Busy for handle entry :" + lastEntry);
        UpdateLogEntriesAsyncTask asyncTask = new UpdateLogEntriesAsyncTask();
        asyncTask.action(lastEntry);
    }

    /**
     * Runs only with other rules and auto switching enabled, a non-null location, and the driver
     * driving.
     */
    public void autoSwitchCountryOrState(final Location location) {
        if (!PreferenceUtil.isSupportOtherRules()) return;
        if (!PreferenceUtil.isAutoSwichRule()) return;
        if (location == null)
            return;
        if (!getCurrentDriverStatus().isDrivingNow()) return;
        Logger.i("Auto switch", "Current country:" + PreferenceUtil.getLastCountry());
        final String certCountry = GeocodeListBuilder.getCountryIdForHOS(thisActivity, location.getLatitude(), location.getLongitude());
        // When the internal database sees a new country, the switch goes ahead only if the reverse
        // geocoder names the same country.
        if (!PreferenceUtil.getLastCountry().equalsIgnoreCase(certCountry)) {
            Logger.i("Auto switch", String.format("Internal DB says that Country need to changed from:%s to:%s", PreferenceUtil.getLastCountry(), certCountry));
            Runnable afterAddressRetrieved = new Runnable() {
                @Override
                public void run() {
                    Logger.i("Auto switch", "Ask from google he says the country is:" + GPSTracker.getLastCountry());
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry())) {
                        Logger.i("Auto switch", "Google failed to return");
                        return;
                    }
                    String googleCountryId = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                    if (!googleCountryId.equalsIgnoreCase(certCountry)) {
                        Logger.i("Auto switch", String.format("Ignore changed country because Internal DB return:%s and google return country:%s", certCountry, GPSTracker.getLastCountry()));
                        return;
                    }
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry())) {
                        return;
                    }
                    Logger.i("Auto switch", "Google says  that country same to Internal DB then start the auto switch procedure");
                    autoSwitchCountryOrStateInternal(location, certCountry);
                }
            };
            GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), true, afterAddressRetrieved);
        } else {
            // When the internal database agrees with the stored country, the reverse geocoder's
            // country is used as is, but only after a successful lookup.
            Runnable afterAddressRetrieved = new Runnable() {
                @Override
                public void run() {
                    Logger.i("Auto switch", "Ask from google he says the country is:" + GPSTracker.getLastCountry());
                    if (Utils.isNullOrEmpty(GPSTracker.getLastCountry()) || !GPSTracker.isAsyncReverseGeocodingSuccess()) {
                        Logger.i("Auto switch", "We haven't country from google");
                        return;
                    }
                    if (StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry()).equalsIgnoreCase(PreferenceUtil.getLastCountry())) {
                        Logger.i("Auto switch", "Internal DB and Google agree that not need to change rule by Country");
                        String certCountry = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                        autoSwitchCountryOrStateInternal(location, certCountry);
                    } else {
                        Logger.i("Auto switch", "Google says need to change country and Internal DB says not need, then start the auto switch procedure");
                        String certCountry = StatesOrCountry.parseGoogleCountry(GPSTracker.getLastCountry());
                        autoSwitchCountryOrStateInternal(location, certCountry);
                    }
                }
            };
            GPSTracker.reverseGeocodeAsync(thisActivity, location.getLatitude(), location.getLongitude(), true, afterAddressRetrieved);
        }
    }

    long lastSwitchRule;
    String lastState;

    void autoSwitchCountryOrStateInternal(Location location, String countryId) {
        // Without a successful reverse geocoding, allow at most one switch every ten minutes
        if (lastSwitchRule > 0 && !GPSTracker.isAsyncReverseGeocodingSuccess() &&
                System.currentTimeMillis() - lastSwitchRule < 1000 * 60 * 10) {
            Logger.i("Auto switch", "Last switch was before [" + (System.currentTimeMillis() - lastSwitchRule) / 1000 + "] seconds and no Google reverse geocoding, then prevent switch rule now.");
            return;
        }
        lastSwitchRule = System.currentTimeMillis();
        Logger.i("Auto switch", "Auto switch procedure start");
        GeoName geoName = ReverseGeoCode.getNearestPlace(location.getLatitude(), location.getLongitude(), countryId);
        if (geoName == null) {
            Logger.i("Auto switch", String.format("Can't get Nearest Place for CountryID:[%s] with location:[%s:%s]", countryId, location.getLatitude(), location.getLongitude()));
            return;
        }
        // The Canada region comes from latitude alone and is only compared when the country is
        // "canada".
        String canRegion = Utils.getCanadaRegion(location.getLatitude());
        boolean isNeedToChangeCountry = !PreferenceUtil.getLastCountry().equalsIgnoreCase(countryId);
        Logger.i("Auto switch", "Is Need to change rule by country:" + isNeedToChangeCountry);

        boolean stateChangeCondition = false;
        if (countryId.equalsIgnoreCase("us")) {
            String newState = geoName.state;
            String lastState = PreferenceUtil.getLastState();
            if (!lastState.equalsIgnoreCase(newState)) {
                Logger.i("Auto switch", String.format("Current state is:'%s' new state:'%s'", newState.toLowerCase(), lastState));
                // The switch counts if either the old or the new state has its own rules, so
                // leaving a supported state also switches.
                stateChangeCondition = StatesOrCountry.isStateSupport(newState.toLowerCase())
                        || StatesOrCountry.isStateSupport(lastState.toLowerCase());
            }
        }

        Logger.i("Auto switch", "Is Need to change rule by state:" + stateChangeCondition);
        boolean canadaRegionChange = false;
        if (countryId.equalsIgnoreCase("canada"))
            canadaRegionChange = !PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase(canRegion);
        boolean isNeedToChaineState = stateChangeCondition;
        // Driving is checked again because this can run from a geocoding callback after the
        // driver's status has changed.
        if ((isNeedToChangeCountry || isNeedToChaineState || canadaRegionChange) && getCurrentDriverStatus().isDrivingNow()) {
            // A switch into "ca" or "tx" is refused until the driver has pressed reset cycle, and
            // nothing is stored or broadcast then.
            if (!clickedOnResetCycle && (geoName.state.equalsIgnoreCase("ca") || geoName.state.equalsIgnoreCase("tx"))) {
                Logger.i(thisActivity, "Auto switch", "Don't allow to auto change rule when back to texas or california apart when driver resets the cycle");
                return;
            }
            // The preferences are written before the entry type is chosen, so every getLast...
            // call below reads the new country, state and region.
            PreferenceUtil.setLastCountry(countryId);
            PreferenceUtil.setLastState(geoName.state);
            PreferenceUtil.setLastCanadaRegion(canRegion);
            // This stays SWITCH_TO_US when no branch below picks a more specific rule.
            LogEntry.LogEntryType logEntryType = LogEntry.LogEntryType.SWITCH_TO_US;
            if (isNeedToChangeCountry) {
                if (PreferenceUtil.getLastCountry().equalsIgnoreCase("canada")) {
                    if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("south"))
                        logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA;
                    if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("north"))
                        logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA_N60;
                } else {
                    logEntryType = PreferenceUtil.getLastCountry().equalsIgnoreCase("mexico") ?
                            LogEntry.LogEntryType.SWITCH_TO_MEXICO :
                            PreferenceUtil.getLastState().equalsIgnoreCase("ca")
                                    ? LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA :
                                    PreferenceUtil.getLastState().equalsIgnoreCase("tx")
                                            ? LogEntry.LogEntryType.SWITCH_TO_TEXAS : LogEntry.LogEntryType.SWITCH_TO_US;
                }
            } else if (countryId.equalsIgnoreCase("canada") && canadaRegionChange) {
                if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("south"))
                    logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA;
                if (PreferenceUtil.getLastCanadaRegion().equalsIgnoreCase("north"))
                    logEntryType = LogEntry.LogEntryType.SWITCH_TO_CANADA_N60;
            } else if (countryId.equalsIgnoreCase("us") && isNeedToChaineState) {
                logEntryType = PreferenceUtil.getLastState().equalsIgnoreCase("ca") ? LogEntry.LogEntryType.SWITCH_TO_CALIFORNIA :
                        PreferenceUtil.getLastState().equalsIgnoreCase("tx") ? LogEntry.LogEntryType.SWITCH_TO_TEXAS : LogEntry.LogEntryType.SWITCH_TO_US;
            }
            Intent intent = new Intent("com.calvirix.driverlog.action_country_state_changed");
            intent.putExtra("com.calvirix.driverlog.extra_hos_rule", logEntryType.id());
            intent.putExtra("com.calvirix.driverlog.extra_country_origin", "auto");
            thisActivity.sendBroadcast(intent);
        }
    }

}

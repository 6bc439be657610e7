package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.License.AgSource;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.SubmitStatus;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.extDevices.charactaristics.VehicleState;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    /**
     * 300000 ms is five minutes. A stop counts as a real stop only if it lasts at least this long.
     * Shorter stops are treated as part of the drive.
     */
    static long FIVE_MINUTS_MILISECONDS = 300000L;

    ArrayList<SubmitStatus> submissionSelection;

    AlertDialog currentDialog;

    HistoryItem stoppedHistory;
    boolean startCycleFound, isMovingNow;
    ArrayList<HistoryItem> itemsToAdd;
    HistoryItem historyItem, stoppedItem, engineOn;
    boolean stoppedFlag, isPoweredUp;
    long stoppedSince;

    private Handler mHandler;

    public AgSource currentAgSource;

    /**
     * Lists past days that still need submission. A valid PIN adds a SUBMIT entry for each day the
     * driver ticks.
     */
    private void showSubmitPastDaysDialog(final SubmitStatus[] submissionLogs) {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        submissionSelection = new ArrayList<>();
        for (int i = 0; i < submissionLogs.length; i++) {
            // Days that need no submission are skipped, and so is today in the configured time
            // zone, because today can still change.
            if (!submissionLogs[i].isNeedSubmit || Utils.isToday(submissionLogs[i].date, PreferenceUtil.getTimeZone()))
                continue;

            submissionSelection.add(submissionLogs[i]);
        }

        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View dialogV = inflater.inflate(R.layout.submit_select_dlg, null);
        final EditText pinField = (EditText) dialogV.findViewById(R.id.pin);

        // Both buttons get null listeners here and real ones in onShow. This stops AlertDialog
        // from closing itself on a click, so a wrong PIN leaves the dialog open.
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setView(dialogV)
                .setCancelable(false)
                .setPositiveButton("Submit All Selected", null)
                .setNegativeButton("Later", null)
                .create();

        ListView view = (ListView) dialogV.findViewById(R.id.listView_states);

        ArrayAdapter<SubmitStatus> adapter = new ArrayAdapter<SubmitStatus>(thisActivity, 0, submissionSelection) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(PreferenceUtil.isCanadaRuleEnabled() ? "dd/MM/yyyy" : "MM/dd/yyyy");

            @Override
            public int getCount() {
                return submissionSelection.size();
            }

            @Override
            public SubmitStatus getItem(int position) {
                return submissionSelection.get(position);
            }

            @Override
            public View getView(int position, View contentView, ViewGroup parent) {
                if (contentView == null) {
                    contentView = thisActivity.getLayoutInflater().inflate(R.layout.submit_select_dlg_item, null);
                }

                final SubmitStatus status = getItem(position);

                CheckBox radioButton = (CheckBox) contentView.findViewById(R.id.radioButtonDay);
                // The tag must be set before setChecked. On a recycled row the old listener is
                // still attached, and setChecked fires it. Because the listener reads the tag, it
                // only writes the new status's own value back, instead of changing the previous
                // row's status.
                radioButton.setTag(status);
                radioButton.setChecked(status.selected);
                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SubmitStatus tag = (SubmitStatus) buttonView.getTag();
                        tag.selected = isChecked;
                    }
                });

                // The time zone is applied on every bind, so each date follows the current
                // preference.
                dateFormat.setTimeZone(PreferenceUtil.getTimeZone());
                radioButton.setText(dateFormat.format(new Date(status.date)));

                return contentView;
            }
        };
        view.setAdapter(adapter);

        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button negativeBtn = currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                final Button positiveButton = currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);

                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String pinStr = pinField.getText().toString();
                        License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));
                        if (license.isValid(pinStr)) {
                            boolean changingToSubmit = false;

                            // Each selected day gets one SUBMIT entry. The time steps back 1 ms
                            // until it is free, so the entry never shares a timestamp with an
                            // existing one. For example, if entries exist at t and t-1, the SUBMIT
                            // goes to t-2. status.date keeps the adjusted value.
                            for (SubmitStatus status : submissionSelection) {
                                if (status.selected) {
                                    changingToSubmit = true;
                                    // step back until no entry exists at that time
                                    long date = status.date;
                                    while (getDatabaseHandler().getEntryByTime(getCurrentDriverId(), date) != null) {
                                        date--;
                                    }
                                    status.date = date;
                                    addNewLogEntry(LogEntry.LogEntryType.SUBMIT, null, status.date, null, null, 2);
                                }
                            }

                            // If nothing is selected, the dialog stays open.
                            if (changingToSubmit)
                                currentDialog.dismiss();
                        } else {
                            String msg;
                            if (license.isExpired()) {
                                msg = thisActivity.getString(R.string.license_expiration);
                                Logger.i("Submit", "Submit failed: Software License Expiration");
                            } else {
                                msg = thisActivity.getString(R.string.password_entry_does_not_match_login_password);
                                Logger.i("Submit", "Submit failed: Enter invalid password");
                            }
                            showAlert(thisActivity.getString(R.string.wrong_input), msg, pinField);
                        }
                    }
                });
            }
        });
        currentDialog.show();
    }

    boolean isDriverConfirmSecondDeferralDayDialog = false;
    AlertDialog driverConfirmSecondDeferralDayDialog;

    public void showDriverConfirmSecondDeferralDayDialog() {
        // This does nothing when the fragment is detached, the activity is going away, an edit is
        // in progress, the program is exiting, or in viewer mode.
        if (!isAdded() || thisActivity.isDestroyed() || thisActivity.isFinishing() || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        isDriverConfirmSecondDeferralDayDialog = true;

        driverConfirmSecondDeferralDayDialog = new AlertDialog.Builder(thisActivity)
                .setTitle(thisActivity.getString(R.string.deferral))
                .setMessage(String.format(thisActivity.getString(R.string.deferral_confirmation), (double) calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() / 3600.0))
                .setPositiveButton(thisActivity.getString(R.string.confirm), null)
                .setCancelable(false)
                .create();
        driverConfirmSecondDeferralDayDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = driverConfirmSecondDeferralDayDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        driverConfirmSecondDeferralDayDialog.dismiss();
                        String one = String.format("Deferral:%s", (double) calculateTimers.getDeferralOnDutyTimeSecTakenYesterday() / 3600);

                        // The DEFERRAL_TWO entry is stamped at today's midnight in the configured
                        // time zone, not at the moment the driver confirms.
                        Calendar calendar = Calendar.getInstance(PreferenceUtil.getTimeZone());
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        addNewLogEntry(LogEntry.LogEntryType.DEFERRAL_TWO, one, calendar.getTimeInMillis(), null, null, 1);
                    }
                });
            }
        });
        driverConfirmSecondDeferralDayDialog.show();
    }

    public AgSource getCurrentAgSource() {
        return currentAgSource;
    }

    /**
     * Takes the first relevant entry in the order getDriverLogs returns. AG_SOURCE_SET gives the
     * source, while AG_SOURCE_CLEAR or LOGIN means there is none. Deleted entries and entries in
     * the future are ignored.
     */
    protected void loadAgSource() {
        List<LogEntry> entries = getDriverLogs(true);
        currentAgSource = null;

        for (LogEntry ent : entries) {
            if (ent.isDeleted() || ent.getTime() > System.currentTimeMillis())
                continue;
            if (ent.getEntryType() == LogEntry.LogEntryType.AG_SOURCE_SET) {
                AgSource src = new AgSource();
                src.name = ent.getOtherInfo();
                src.lat = ent.getLatitude();
                src.lon = ent.getLongitude();

                src.State = ent.getState();
                src.City = ent.getCity();
                src.Street = ent.getGpsAddress();

                currentAgSource = src;
                break;
            } else if (ent.getEntryType() == LogEntry.LogEntryType.AG_SOURCE_CLEAR || ent.getEntryType() == LogEntry.LogEntryType.LOGIN) {
                currentAgSource = null;
                break;
            }
        }
    }

    /**
     * Within 150 miles of the ag source, the status switches to AG_EXEMPTION_USE. Beyond that
     * radius, the status goes back to off duty, but only while the vehicle is not moving.
     */
    private void checkAgExemption() {
        loadAgSource();
        if (currentAgSource == null) {
            Logger.i("AgExemption", "No Source");
            GPSTracker.instance().getLocation(false);
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, null, null, 1);
            }
            return;
        }
        // This logs the distance from the previous check, before it is recalculated.
        Logger.i("AgExemption", "Current Distance:" + distanceFromSource);
        Location currentLocation = GPSTracker.instance().getLocation(true);
        if (currentLocation == null) {
            Logger.i("AgExemption", "No GPS");
            return;
        }
        Location agLocation = new Location(LocationManager.GPS_PROVIDER);
        agLocation.setLatitude(getCurrentAgSource().lat);
        agLocation.setLongitude(getCurrentAgSource().lon);

        // meters to miles
        distanceFromSource = agLocation.distanceTo(currentLocation) / 1609.344f;
        Logger.i("AgExemption", "New Distance:" + distanceFromSource);

        if (distanceFromSource <= 150) {
            if (getCurrentDriverStatus() != LogEntry.DriverStatus.AG_EXEMPTION_USE) {
                stoppedSince = 0;
                addNewLogEntry(LogEntry.LogEntryType.AG_EXEMPTION_USE, null, null, null, null, 1);
            }
        } else if (getCurrentDriverStatus() == LogEntry.DriverStatus.AG_EXEMPTION_USE) {
            // A driver still moving outside the radius keeps the ag status until the speed reads
            // zero.
            if (GPSTracker.instance().getSpeed(false) == 0.0f)
                addNewLogEntry(LogEntry.LogEntryType.STATE_OFF_DUTY, null, null, null, null, 1);
        }
    }

    private List<String> shippingDocument;

    /**
     * Collects ADD_MANIFEST entries until the nearest LOGIN, SWITCH_TRUCK or SWITCH_TRAILER entry.
     * That entry's manifest is added only if it is non-empty. ADD_MANIFEST values are added
     * unchecked.
     */
    private void loadShippingDocument() {
        shippingDocument = new ArrayList<>();
        List<LogEntry> entries = getDriverLogs(true);

        for (LogEntry ent : entries) {
            if (ent.getEntryType() == LogEntry.LogEntryType.LOGIN || ent.getEntryType() == LogEntry.LogEntryType.SWITCH_TRUCK || ent.getEntryType() == LogEntry.LogEntryType.SWITCH_TRAILER) {
                String data = ent.getManifest();
                if (!Utils.isNullOrEmpty(data))
                    shippingDocument.add(data);
                break;
            } else if (ent.getEntryType() == LogEntry.LogEntryType.ADD_MANIFEST) {
                shippingDocument.add(ent.getManifest());
            }
        }
    }

    /**
     * Handles at most one queued live item per call and saves the queue afterwards.
     */
    private void ongoingHandler() {
        if (UnitConnectorBase.getHistoryQueueManager().getOngoingSize() == 0)
            return;

        HistoryItem item = UnitConnectorBase.getHistoryQueueManager().pollOngoingItem();
        if (item.vState == VehicleState.POWER_UP) {
            // A power-up is logged only once until a POWER_DOWN clears isPoweredUp.
            if (!isPoweredUp) {
                isPoweredUp = true;
                addNewLogEntry(LogEntry.LogEntryType.ENG_POWER_UP, null, item.time, null, null, 1, true, item.license.driverId);
                if (UnitConnectorBase.isEngineOn() && isCurrentStatePersonalUse() && PreferenceUtil.isNewCanadaRules())
                    askPersonalUseAfterEngineON(true);
                if (UnitConnectorBase.isEngineOn() && isCurrentStateYardMoves() && PreferenceUtil.isCurrentCanadaRule() && PreferenceUtil.isNewCanadaRules())
                    askYardMovesAfterEngineON(true);

            }
        } else if (item.vState == VehicleState.START_TO_MOVE) {
            Logger.i("START To Move", "Ignore Start to move from History while ongoing, the logic moved to combined info");
        } else if (item.vState == VehicleState.INTERMEDIATE_LOG) {
            // intermediate logs are ignored while ongoing
        } else if (item.vState == VehicleState.STOPPED) {
            stoppedFlag = true;
            if (getCurrentDriverStatus().isDrivingNow()) {
                long currentTime = System.currentTimeMillis();
                // If the stop is already five minutes old, on duty is logged at the stop time.
                // Otherwise the stop is remembered in stoppedSince and stoppedHistory.
                if (currentTime - item.time >= FIVE_MINUTS_MILISECONDS) {
                    addNewLogEntry(LogEntry.LogEntryType.STATE_ON_DUTY, null, item.time, null, null, 1, true, item.license.driverId);
                } else {
                    stoppedSince = item.time;
                    stoppedHistory = item;
                }
            }
        } else if (item.vState == VehicleState.POWER_DOWN) {
            isPoweredUp = false;
            addNewLogEntry(LogEntry.LogEntryType.ENG_SHUT_DOWN, null, item.time, null, null, 1, true, item.license.driverId);
        }
        UnitConnectorBase.getHistoryQueueManager().save();
    }


    /**
     * Skipped while history is still being read from the unit. The per-run state is reset, but
     * engineOn is not, so a held power-up can carry over into a later run.
     */
    void historyHandler() {
        if (UnitConnectorBase.historyReading)
            return;
        if (UnitConnectorBase.getHistoryQueueManager().getHistorySize() > 0) {
            itemsToAdd = new ArrayList<>();
            historyItem = null;
            stoppedItem = null;
            startCycleFound = false;
            isMovingNow = false;
            while ((historyItem = UnitConnectorBase.getHistoryQueueManager().pollHistoryItem()) != null) {
                handleHistoryItem(historyItem);
            }
            // A trailing stop is written only once it is five minutes old. A younger one is not
            // written in this run.
            if (stoppedItem != null) {
                long delta = System.currentTimeMillis() - stoppedItem.time;
                if (delta >= FIVE_MINUTS_MILISECONDS) {
                    itemsToAdd.add(stoppedItem);
                    stoppedItem = null;
                }
            }
            Logger.i("History", "Add " + itemsToAdd.size() + " history data to internal DB");

            for (HistoryItem oneItem : itemsToAdd) {
                LogEntry unitLogEntry = oneItem.getLogEntry(thisActivity);
                LogEntry dbLogEntry = getDatabaseHandler().getFirstEntryByTimeForHistoryData(unitLogEntry.getDriverID(), unitLogEntry.getTime());

                // Skips an item if the database already has an entry of the same type for that
                // driver at that time. This keeps re-read history from creating duplicates.
                if (dbLogEntry != null && unitLogEntry.getEntryType() == dbLogEntry.getEntryType()) {
                    continue;
                }
                LogEntry logEntry = oneItem.getLogEntry(thisActivity);
                Logger.v(thisActivity, "Add Log Entry from history", logEntry.toString());
                getDatabaseHandler().addLogger(oneItem.getLogEntry(thisActivity), 0);
            }
        }
    }

    /**
     * Same flow as historyHandler but for the unidentified queue. There is no duplicate check
     * here, so every collected item is written.
     */
    void unidentifiedHandler() {
        if (UnitConnectorBase.historyReading)
            return;
        if (UnitConnectorBase.getHistoryQueueManager().getUnidentifiedSize() > 0) {
            itemsToAdd = new ArrayList<>();
            historyItem = null;
            stoppedItem = null;
            startCycleFound = false;
            isMovingNow = false;
            while ((historyItem = UnitConnectorBase.getHistoryQueueManager().pollUnidentifiedItem()) != null) {
                handleHistoryItem(historyItem);
            }
            if (stoppedItem != null) {
                long delta = System.currentTimeMillis() - stoppedItem.time;
                if (delta >= FIVE_MINUTS_MILISECONDS) {
                    itemsToAdd.add(stoppedItem);
                    stoppedItem = null;
                }
            }
            Logger.i("History", "Add " + itemsToAdd.size() + " unidentified data to internal DB");

            for (HistoryItem oneItem : itemsToAdd) {
                getDatabaseHandler().addLogger(oneItem.getLogEntry(thisActivity), 0);
            }
        }
    }

    /**
     * Turns raw unit events into log items, using itemsToAdd, stoppedItem, engineOn,
     * startCycleFound and isMovingNow as shared state. Callers must reset these before polling a
     * queue.
     */
    void handleHistoryItem(HistoryItem historyItem) {
        if (historyItem.vState == VehicleState.POWER_UP) {
            // A power-up before any movement is held in engineOn. It is written only when movement
            // follows.
            if (!startCycleFound)
                engineOn = historyItem;
            else
                itemsToAdd.add(historyItem);
        } else if (historyItem.vState == VehicleState.START_TO_MOVE) {
            stoppedSince = 0;
            stoppedHistory = null;
            // A pending stop is written only if movement resumed at least five minutes later. For
            // example, a stop at 10:00 with movement at 10:04 is dropped, while movement at 10:06
            // keeps the stop.
            if (stoppedItem != null && historyItem.time - stoppedItem.time >= FIVE_MINUTS_MILISECONDS) {
                itemsToAdd.add(stoppedItem);
                isMovingNow = false;
                stoppedItem = null;
            } else
                stoppedItem = null;
            startCycleFound = true;
            if (engineOn != null) {
                itemsToAdd.add(engineOn);
                engineOn = null;
            }
            LogEntry oldLogEntry = null;
            if (historyItem.license != null) {
                oldLogEntry = thisActivity.getLastDriverEntryFromLogs(historyItem.license.driverId, historyItem.time);
            }
            // A single driving item is added per moving stretch, and only if the driver's last
            // entry allows driving. With no license on the item, driving is always allowed.
            if (!isMovingNow && (oldLogEntry == null || canChangeToDriving(oldLogEntry))) {
                isMovingNow = true;
                itemsToAdd.add(historyItem);
            }
        } else if (historyItem.vState == VehicleState.INTERMEDIATE_LOG) {
            itemsToAdd.add(historyItem);
        } else if (historyItem.vState == VehicleState.STOPPED) {
            stoppedSince = historyItem.time;
            stoppedHistory = historyItem;
            // Stops before the first movement are not queued.
            if (startCycleFound)
                stoppedItem = historyItem;
        } else if (historyItem.vState == VehicleState.POWER_DOWN) {
            if (startCycleFound) {
                // With no stop pending, a clone of the power-down stands in as the stop, so it
                // goes through the same five-minute check.
                if (stoppedItem == null)
                    stoppedItem = historyItem.clone();
                itemsToAdd.add(historyItem);
            }
        }
    }

    void checkIfDriverIDChanged() {
        if (!isAdded()) return;
        String lastID = PreferenceUtil.getLastID();
        // The comparison is case-insensitive. If no license is found for the stored id, nothing
        // changes.
        if (!Utils.isNullOrEmpty(lastID) && !lastID.equalsIgnoreCase(getCurrentDriverId())) {
            License license = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(lastID));
            if (license == null)
                return;

            // The id, PIN, status and timers are all updated before the delayed refresh. The
            // refresh then shows the new driver's values.
            setCurrentDriverId(PreferenceUtil.getLastID());
            PreferenceUtil.setPasswd(license.getPin());

            seCurrentDriverStatus(this.calculateDriverStatusFromLogs(lastID), "checkIfDriverIDChanged");
            calculateTimers.calculateTimers(getDriverLogs(true));

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimersText(true, "checkIfDriverIDChanged");
                }
            }, 300);
        }
    }

    @Override
    public void reloadDatabase() {
        super.reloadDatabase();
    }

}

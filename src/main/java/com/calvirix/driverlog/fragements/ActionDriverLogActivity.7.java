package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.calvirix.driverlog.License.License;
import com.calvirix.driverlog.License.LicenseManager;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.ResetCycleCalculator;
import com.calvirix.driverlog.SyncServerData;
import com.calvirix.driverlog.ViolationCalculator;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.calculateLogic.Rules;
import com.calvirix.driverlog.extDevices.HistoryItem;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {

    static boolean switchDriver = false;
    ProgressDialog recalculateViolationProgressDialog;
    boolean isRecalculateViolationRunning, isRecalculateViolationRunningDone;
    HistoryItem stoppedHistory;
    long recalculateViolationProgressDialogStartTime;
    AlertDialog currentDialog;
    Button driverStateButton;
    private Handler mHandler;

    private void changeStateAndCloseDialog(LogEntry.LogEntryType newState,
                                           int origin, Long backTime) {
        // The odometer comes from stoppedHistory when one is held. Only when it is null is the
        // last unit odometer used.
        LogEntry newEntry = this
                .addNewLogEntry(newState, null, backTime, null, null,
                        stoppedHistory == null ? UnitConnectorBase
                                .getLastOdometer()
                                : stoppedHistory.odometer, origin, false,
                        null);
        seCurrentDriverStatus(newEntry.getDriverState(),
                "changeStateAndCloseDialog");
        if (!(newEntry == null))
            this.currenStateStartTime = newEntry.getTime();
        this.clearAutoChangeDialog();
    }


    private void configDriverStateSpinner(View rootView) {
        driverStateButton = (Button) rootView
                .findViewById(R.id.driver_state__new_btn);

        // Admins and viewer mode get a disabled button. The listener is still attached below.
        if (PreferenceUtil.isAdmin() || PreferenceUtil.isViewerMode()) {
            driverStateButton.setEnabled(false);
        }

        // The click listener is attached on a later turn of the message loop, so mHandler must be
        // set before this method runs. A tap before that post runs does nothing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                driverStateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Admin mode is checked again at tap time, because the rule could change
                        // after the button was set up.
                        if (!PreferenceUtil.isAdmin()) {
                            openStateSelection();
                        }
                    }
                });
            }
        });
    }

    public void askDriverTheNewState(String _mode, final Runnable action, final Runnable cancel) {
        // Only the "removeAgSource" mode makes the dialog non-cancelable and offers driving instead of logout
        boolean cancelable = true;
        // _mode must not be null, because equalsIgnoreCase is called on it.
        if (_mode.equalsIgnoreCase("removeAgSource")) {
            cancelable = false;
        }
        final LayoutInflater inflater = thisActivity.getLayoutInflater();
        View dialogItem = inflater.inflate(R.layout.states_select_for_switch_driver_dlg, null);
        final Dialog dialog = new AlertDialog.Builder(thisActivity).setView(dialogItem).create();
        if (!cancelable)
            dialog.setCancelable(false);
        TextView header = (TextView) dialogItem.findViewById(R.id.tv_header);
        header.setText(String.format(thisActivity.getString(R.string.what_is_your_next_duty_status), getCurrentDriverId()));
        final Button onDuty = (Button) dialogItem.findViewById(R.id.btn_on_duty_state);
        final Button driving = (Button) dialogItem.findViewById(R.id.btn_driving_state);
        final Button sleeper = (Button) dialogItem.findViewById(R.id.btn_sleeper_state);
        final Button offDuty = (Button) dialogItem.findViewById(R.id.btn_off_duty_state);
        final Button logOut = (Button) dialogItem.findViewById(R.id.btn_logout_state);
        if (cancelable) {
            logOut.setVisibility(View.VISIBLE);
            driving.setVisibility(View.GONE);
        } else {
            logOut.setVisibility(View.GONE);
            driving.setVisibility(View.VISIBLE);
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            // This field lives on the listener, not on each click. If an id matches no case, the
            // value from an earlier click (or null) is compared below.
            LogEntry.LogEntryType theNewState = null;

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_on_duty_state:
                        theNewState = LogEntry.LogEntryType.STATE_ON_DUTY;
                        break;
                    case R.id.btn_off_duty_state:
                        // switchDriver is static, so it is shared by every instance. It is set
                        // here for off duty and for logout, and this class never clears it.
                        switchDriver = true;
                        theNewState = LogEntry.LogEntryType.STATE_OFF_DUTY;
                        break;
                    case R.id.btn_sleeper_state:
                        theNewState = LogEntry.LogEntryType.STATE_SLEEP_BERTH;
                        break;
                    // Logout returns early. It skips the state comparison, hands only action to
                    // the logout alert, and never runs cancel.
                    case R.id.btn_logout_state:
                        switchDriver = true;
                        dialog.dismiss();
                        showLogoutAlert(action);
                        return;
                    case R.id.btn_driving_state:
                        theNewState = LogEntry.LogEntryType.STATE_DRIVING;
                        break;
                }
                dialog.dismiss();
                // Choosing the state the driver is already in adds no entry. The action then runs
                // on the UI thread, and cancel is not run.
                if (getCurrentDriverStatus().getLogEntryType() != theNewState) {
                    showNewStateInfoDialog(theNewState, null, null, action, cancel);
                } else {
                    if (action != null) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                action.run();
                            }
                        });
                    }
                }
            }
        };
        onDuty.setOnClickListener(listener);
        sleeper.setOnClickListener(listener);
        offDuty.setOnClickListener(listener);
        logOut.setOnClickListener(listener);
        driving.setOnClickListener(listener);

        if (getCurrentDriverStatus() == LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
            onDuty.setBackgroundResource(R.drawable.btn_state_onduty_selected_green);
        }
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.SLEEP_BERTH) {
            sleeper.setBackgroundResource(R.drawable.btn_state_sb_selected_green);
        }
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY) {
            offDuty.setBackgroundResource(R.drawable.btn_state_offduty_selected_green);
        }
        // This dialog has no break button, so a current break is shown on the off duty button in
        // orange.
        if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK) {
            offDuty.setBackgroundResource(R.drawable.btn_state_break_selected_orange);
        }


        // The dialog is shown only while the fragment is added and visible and the activity is
        // alive. Otherwise neither action nor cancel ever runs.
        if (ActionDriverLogActivity.this.isAdded() && ActionDriverLogActivity.this.isVisible() && !thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            dialog.show();
        }
    }

    void openStateSelection() {

        // Only one state dialog is kept open at a time. currentDialog is also reused by
        // showInspectionDialog.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        Logger.i("Change state", "Driver click on Switch state button");
        final View.OnClickListener listener;
        List<StateItem> items = getListItems();

        LayoutInflater inf = thisActivity.getLayoutInflater();
        View dialogItem = inf.inflate(R.layout.states_select_dlg, null);
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setView(dialogItem).create();

        ListView lstView = (ListView) dialogItem.findViewById(R.id.listView_states);

        View ll_driving_states = (View) dialogItem.findViewById(R.id.ll_driving_states);

        if (!PreferenceUtil.isViewerMode()) {
            ll_driving_states.setVisibility(View.VISIBLE);

            final Button driving = (Button) dialogItem.findViewById(R.id.btn_driving_state);
            final Button onDuty = (Button) dialogItem.findViewById(R.id.btn_on_duty_state);
            final Button sleeper = (Button) dialogItem.findViewById(R.id.btn_sleeper_state);
            final Button offDuty = (Button) dialogItem.findViewById(R.id.btn_off_duty_state);
            final Button logOut = (Button) dialogItem.findViewById(R.id.btn_logout_state);
            final Button inspection = (Button) dialogItem.findViewById(R.id.btn_inspection_state);
            final Button dutyBreak = (Button) dialogItem.findViewById(R.id.btn_break_state);
            final Button ag = (Button) dialogItem.findViewById(R.id.btn_ag_state);
            final Button placeHolder = (Button) dialogItem.findViewById(R.id.btn_placeholder_state);

            // Non-agricultural cargo shows a placeholder in place of the ag button, so the button
            // grid keeps its shape.
            if (PreferenceUtil.getCurrentCagroType() == Rules.CargoType.AGRICULTURAL.getId()) {
                ag.setVisibility(View.VISIBLE);
                placeHolder.setVisibility(View.GONE);
            } else {
                ag.setVisibility(View.GONE);
                placeHolder.setVisibility(View.VISIBLE);
            }
            listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    StateItem item = (StateItem) v.getTag();
                    currentDialog.dismiss();
                    item.stateItemAction();

                }
            };
            // Only the primary driver can pick driving or inspection. For everyone else those
            // buttons are disabled.
            if (isPrimaryDriver()) {
                driving.setTag(new StateItem(LogEntry.LogEntryType.STATE_DRIVING));
                driving.setOnClickListener(listener);
                driving.setEnabled(true);
            } else {
                driving.setEnabled(false);
            }

            onDuty.setTag(new StateItem(LogEntry.LogEntryType.STATE_ON_DUTY));
            onDuty.setOnClickListener(listener);
            onDuty.setEnabled(true);

            sleeper.setTag(new StateItem(LogEntry.LogEntryType.STATE_SLEEP_BERTH));
            sleeper.setOnClickListener(listener);
            sleeper.setEnabled(true);

            offDuty.setTag(new StateItem(LogEntry.LogEntryType.STATE_OFF_DUTY));
            offDuty.setOnClickListener(listener);
            offDuty.setEnabled(true);

            logOut.setTag(new StateItem(LogEntry.LogEntryType.LOGOUT));
            logOut.setOnClickListener(listener);
            logOut.setEnabled(true);

            // A break is logged as off duty, with "Break" as the extra value.
            dutyBreak.setTag(new StateItem(LogEntry.LogEntryType.STATE_OFF_DUTY, "Break"));
            dutyBreak.setOnClickListener(listener);
            dutyBreak.setEnabled(true);

            // The ag button gets a tag and listener only for agricultural cargo. For other cargo
            // it is hidden.
            if (PreferenceUtil.getCurrentCagroType() == Rules.CargoType.AGRICULTURAL.getId()) {
                ag.setTag(new StateItem(LogEntry.LogEntryType.AG_SOURCE_SET));
                ag.setOnClickListener(listener);
                ag.setEnabled(true);
            }

            if (isPrimaryDriver()) {
                inspection.setTag(new StateItem(LogEntry.LogEntryType.INSPECTION));
                inspection.setOnClickListener(listener);
            } else {
                inspection.setEnabled(false);
            }


            if (getCurrentDriverStatus() == LogEntry.DriverStatus.DRIVING) {
                driving.setBackgroundResource(R.drawable.btn_state_driving_selected_green);
            }


            if (getCurrentDriverStatus() == LogEntry.DriverStatus.ON_DUTY_NOT_DRIVING) {
                onDuty.setBackgroundResource(R.drawable.btn_state_onduty_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.SLEEP_BERTH) {
                sleeper.setBackgroundResource(R.drawable.btn_state_sb_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY) {
                offDuty.setBackgroundResource(R.drawable.btn_state_offduty_selected_green);
            }
            if (getCurrentDriverStatus() == LogEntry.DriverStatus.OFF_DUTY_BREAK) {
                dutyBreak.setBackgroundResource(R.drawable.btn_state_break_selected_orange);
            }

            // The ag highlight follows whether an ag source is set, not the current duty status.
            if (getCurrentAgSource() != null) {
                ag.setBackgroundResource(R.drawable.btn_state_ag_selected_purple);
            } else {
                ag.setBackgroundResource(R.drawable.btn_state_ag_default);
            }

        } else {
            ll_driving_states.setVisibility(View.VISIBLE);
        }
        ScrollView sv = (ScrollView) dialogItem.findViewById(R.id.scrollViewStates);


        // i is the same list the adapter shows, so a clicked position indexes it directly.
        final List<StateItem> i = items;
        ArrayAdapter<StateItem> adapter = new ArrayAdapter<StateItem>(thisActivity,
                R.layout.spinner_item_small_text, items);
        lstView.setAdapter(adapter);
        // The list sits inside a ScrollView, so its height is set from its children. Otherwise it
        // would not show all rows.
        Utils.setListViewHeightBasedOnChildren(lstView);
        final ScrollView final_sv = sv;
        lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentDialog.dismiss();
                if (i != null) {
                    final StateItem item = i.get(position);
                    if (item != null) {
                        item.stateItemAction();
                    }
                }
            }
        });
        currentDialog.show();

        // The scroll is posted so it runs after show() has laid out the dialog. The view then
        // opens at the top.
        sv.post(new Runnable() {
            @Override
            public void run() {
                final_sv.scrollTo(0, final_sv.getTop());
            }
        });
    }

    /**
     * The order added here is the order shown, and list clicks index by position. Viewer mode gets
     * only EMPTY and EXIT. A non-primary driver gets COMMENT and EMPTY. Every non-viewer list ends
     * with EMPTY.
     */
    public List<StateItem> getListItems() {
        ArrayList<StateItem> items = new ArrayList<StateItem>();

        // The license is looked up by the group driver id. When it is null, personal use and yard
        // moves are left out.
        License lic = LicenseManager.getLicense(PreferenceUtil.getGroupDriverId(getCurrentDriverId()));

        if (PreferenceUtil.isViewerMode()) {
            items.add(new StateItem(LogEntry.LogEntryType.EMPTY));
            items.add(new StateItem(LogEntry.LogEntryType.EXIT));
        } else {

            if (isPrimaryDriver()) {
                items.add(new StateItem(LogEntry.LogEntryType.FUELING));
                items.add(new StateItem(LogEntry.LogEntryType.STATE_ADVERSE_DRIVING));

                if (lic != null && lic.isAllowPersonalUse()) {
                    items.add(new StateItem(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE));
                }
                if (lic != null && lic.isAllowYardMoves()) {
                    items.add(new StateItem(LogEntry.LogEntryType.YARD_MOVES));
                }
                items.add(new StateItem(LogEntry.LogEntryType.COMMENT));
                // The 16 hour exception needs both the preference and the current timer state to
                // allow it.
                if (PreferenceUtil.isAllow16HourShortHaulEexception() && calculateTimers.getIsAllowRequest16HourException()) {
                    items.add(new StateItem(LogEntry.LogEntryType.SIXTEEN_HOUR_EXCEPTION));
                }
                items.add(new StateItem(LogEntry.LogEntryType.ADD_MANIFEST));
                items.add(new StateItem(LogEntry.LogEntryType.SWITCH_TRUCK));
                // Under bus rules there is no trailer switch.
                if (!PreferenceUtil.isBusRule()) {
                    items.add(new StateItem(LogEntry.LogEntryType.SWITCH_TRAILER));
                }

            } else {
                items.add(new StateItem(LogEntry.LogEntryType.COMMENT));
            }


            items.add(new StateItem(LogEntry.LogEntryType.EMPTY));
        }


        return items;
    }

    @Override
    public void reCalculateViolation(final long _from) {
        // The progress dialog cannot be cancelled, so the driver cannot act while the background
        // thread is working. Its start time is recorded next to it.
        recalculateViolationProgressDialog = ProgressDialog.show(thisActivity,
                thisActivity.getString(R.string.recalculate_violation_title),
                thisActivity.getString(R.string.recalculate_violation_message));
        recalculateViolationProgressDialog.setCancelable(false);
        Logger.i("ReCalculate", "Dialog start showing");
        recalculateViolationProgressDialogStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.i("ReCalculate", "Start From:" + _from);
                // isRecalculateViolationRunningDone is set to true only at the very end of this
                // thread. If any calculator or the sync throws, it stays false.
                isRecalculateViolationRunning = true;
                isRecalculateViolationRunningDone = false;
                // "to" is read before the calendar is reused, so the range always ends at the
                // moment the thread started.
                Calendar c = Calendar.getInstance(PreferenceUtil.getTimeZone());
                Date to = c
                        .getTime();
                // The start is cut back to midnight in the preference time zone. For example, a
                // _from of 14:35 becomes 00:00 of the same day, so the whole first day is
                // recalculated.
                c.setTimeInMillis(_from);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date from = c.getTime();
                getDriverLogs(true);
                Logger.i("ReCalculate", "Violation start");
                // Violations are recalculated before reset cycles. Both calculators get the same
                // from and to range and the same driver id.
                ViolationCalculator.recalculateViolation(
                        thisActivity,
                        getDriverLogs(false),
                        getCurrentDriverId(), from,
                        to);
                Logger.i("ReCalculate", "Violation end");
                Logger.i("ReCalculate", "Reset Cycle start");
                ResetCycleCalculator.recalculateResetCycle(
                        thisActivity,
                        getDriverLogs(false),
                        getCurrentDriverId(), from,
                        to,
                        PreferenceUtil.isCanadaRuleEnabled());
                Logger.i("ReCalculate", "Reset Cycle end");

                // The server sync runs only after both calculators finish, so it sends the
                // recalculated data.
                new SyncServerData(thisActivity, getCurrentDriverId()).action(null);
                // getDriverLogs(true) is called both before and after the recalculation. The
                // calculators in between read it with false.
                getDriverLogs(true);
                isRecalculateViolationRunningDone = true;
                Logger.i("ReCalculate", "End");
            }
        }).start();

    }

    void showFuelingDialog() {
        Logger.i("Fueling", "Start fueling activity");
        Intent fuelingIntent = new Intent(thisActivity,
                FuelingActivity.class);
        startActivity(fuelingIntent);
    }

    void showInspectionDialog() {
        // The inspection choice cannot be dismissed by back or an outside tap. The driver must
        // pick pre trip, post trip or Cancel, and both trip types open with 0.
        currentDialog = new AlertDialog.Builder(thisActivity)
                .setTitle(thisActivity.getString(R.string.inspection))
                .setMessage(R.string.dlg_inspection_msg)
                .setCancelable(false)
                .setNegativeButton("Pre trip",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                OpenDvir("pre", 0);
                            }
                        })
                .setNeutralButton("Post trip",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                OpenDvir("post", 0);
                            }
                        })
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //Nothing to do
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        currentDialog
                .setIcon(R.drawable.ic_launcher);

        currentDialog.show();
    }


    void showRemoveCoDriverBeforeSwitchingVehiclesAlert() {
        AlertDialog dlg = new AlertDialog.Builder(thisActivity)
                .setTitle(R.string.error_title)
                .setMessage(R.string.remove_co_driver_before_switch_vehicle_message)
                .setCancelable(true)
                .setPositiveButton(R.string.remove_co_driver,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Removing the co-driver goes through setFragement for the current
                                // driver.
                                thisActivity.setFragement(
                                        18,
                                        getCurrentDriverId(), true);

                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //Nothing to do
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        dlg.setIcon(R.drawable.ic_launcher);

        dlg.show();
    }

    void showCantSwitchingVehiclesAlert() {
        AlertDialog dlg = new AlertDialog.Builder(thisActivity)
                .setTitle(R.string.error_title)
                .setMessage(R.string.cant_switch_vehicle_pu_d_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .setIcon(R.drawable.ic_launcher).create();
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.show();
    }

    /**
     * This defaults to fromUnit false and a null driverId.
     */
    public LogEntry addNewLogEntry(LogEntry.LogEntryType type,
                                   String otherInfo, Long backTime, String city,
                                   String state, int origin) {
        return addNewLogEntry(type, otherInfo, backTime, city,
                state, origin, false, null);
    }

    /**
     * This passes null for the extra argument between state and origin.
     */
    public LogEntry addNewLogEntry(LogEntry.LogEntryType type,
                                   String otherInfo, Long backTime, String city,
                                   String state, int origin, boolean fromUnit, String driverId) {
        return addNewLogEntry(type, otherInfo, backTime, city,
                state, null, origin, fromUnit, driverId);
    }


}

package com.calvirix.driverlog.fragements;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class ActionDriverLogActivity extends WLIBaseLogActivity implements View.OnClickListener {
    /**
     * 300000 ms is five minutes without movement before the prompt.
     */
    static long FIVE_MINUTS_MILISECONDS = 300000L;
    ToneGenerator toneGenerator;
    long stoppedSince;
    long startStopTime;
    long startAutoTime;
    AlertDialog changeFromDriveToOnDutyDialog;
    AlertDialog engOnWhileOnPersonalUseDialog;
    AlertDialog engOnWhileYardMovesDialog;
    long secToAuto;
    TextView counterText;
    boolean alreadyGaveMessage;


    private void checkAutoChangeFromDriveToOnDuty() {

        if (!isAdded() || thisActivity.isDestroyed() || thisActivity.isFinishing() || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        // The drive-to-on-duty prompt stays out while the personal-use prompt is open. The
        // engine-on prompts likewise wait while this one is open.
        if (engOnWhileOnPersonalUseDialog != null) return;
        if (isCurrentStatePersonalUse()) return;
        if (PreferenceUtil.isCurrentMexicoRule()) return;

        // Leaving a driving status re-arms the prompt and closes any open drive-to-on-duty dialog,
        // so the next stop can ask again.
        if (getCurrentDriverStatus() != LogEntry.DriverStatus.DRIVING && getCurrentDriverStatus() != LogEntry.DriverStatus.ADVERSE_DRIVING) {
            alreadyGaveMessage = false;
            startStopTime = -1;
            stoppedSince = 0;
            if (changeFromDriveToOnDutyDialog != null)
                clearAutoChangeDialog();
            return;
        }

        // Once the user has answered or the timeout has acted, no new prompt opens until the
        // status leaves driving.
        if (alreadyGaveMessage) return;


        // A stoppedSince of 0 counts as stopped for more than five minutes, so the dialog opens on
        // the first pass in that case.
        if (System.currentTimeMillis() - stoppedSince > FIVE_MINUTS_MILISECONDS)
        {
            if (changeFromDriveToOnDutyDialog == null) {
                Logger.v(thisActivity, "driverStatus", "Start dialog asking auto-change from DRIVING to ON-DUTY");
                String msgText = thisActivity.getString(R.string.dlg_no_move_detected_msg);
                String titleText = thisActivity.getString(R.string.dlg_no_move_detected_title);

                changeFromDriveToOnDutyDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_ON_DUTY, titleText, msgText, PreferenceUtil.shouldAutoChangeToOnDutyState(), stoppedSince);
                // Start of the 60 second window, and the else branch counts down from this time.
                startAutoTime = System.currentTimeMillis();

            } else {
                long finishTime = System.currentTimeMillis();
                // Whole seconds left of a 60 second window. For example, 12,500 ms elapsed gives
                // 60 - 12 = 48. The value first goes negative at 61,000 ms, so the timeout acts
                // after about 61 seconds.
                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                if (secondsLeft < 0) {
                    alreadyGaveMessage = true;
                    if (PreferenceUtil.shouldAutoChangeToOnDutyState()) {
                        Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                        changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_ON_DUTY, 1, Long.valueOf(stoppedSince));
                    } else {
                        Logger.v(thisActivity, "driverStatus", "- Close dialog - no state change after 60 sec");
                        clearAutoChangeDialog();
                    }
                } else if (secondsLeft != secToAuto) {
                    secToAuto = secondsLeft;
                    if (counterText != null)
                        counterText.setText("" + secondsLeft);
                    // The tone plays only once toneGenerator has been set, and any failure to play
                    // it is ignored.
                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                        try {
                            getToneGenerator().startTone(93, 200);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }


    private void askPersonalUseAfterEngineON(boolean isNewEngineOn) {
        if (!isVisible()) return;

        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        if (changeFromDriveToOnDutyDialog != null) return;

        if (engOnWhileOnPersonalUseDialog == null) {
            // An existing engine-on dialog keeps its own thread, so only a new engine-on event
            // opens one.
            if (!isNewEngineOn) return;
            Logger.v(thisActivity, "askPersonalUseAfterEngineON", "Start dialog asking to verify Personal Use After Engine ON");
            String msgText = thisActivity.getString(R.string.dlg_engine_on_detected_msg);
            String titleText = thisActivity.getString(R.string.dlg_engine_on_detected_title);

            engOnWhileOnPersonalUseDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_OFF_DUTY, titleText, msgText, true, false);
            startAutoTime = System.currentTimeMillis();


            // The background thread only paces the countdown once a second. All timing and state
            // changes run on the UI thread. The loop ends after the timeout change, or after a
            // sleep once the dialog is gone, editing started, the program is exiting or viewer
            // mode is on.
            final Thread t = new Thread(new Runnable() {
                boolean stop = false;

                public void run() {
                    while (!stop) {
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // clearAutoChangeDialog sets startAutoTime to -1, so a tick
                                // already queued after the dialog closed does nothing.
                                if (startAutoTime == -1)
                                    return;

                                long finishTime = System.currentTimeMillis();
                                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                                if (secondsLeft < 0) {
                                    Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                                    changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_OFF_DUTY, 1, false);

                                    stop = true;
                                    return;
                                } else if (secondsLeft != secToAuto) {
                                    secToAuto = secondsLeft;
                                    if (counterText != null)
                                        counterText.setText("" + secondsLeft);
                                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                                        try {
                                            getToneGenerator().startTone(93, 200);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        });
                        try {
                            Thread.sleep(1000);
                            //To stop thread since conditions after may change while we sleep
                            if (engOnWhileOnPersonalUseDialog == null || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
                                return;
                        } catch (Exception e) {
                        }
                    }
                }
            });

            t.start();
        }
    }

    private void askYardMovesAfterEngineON(boolean isNewEngineOn) {
        if (!isVisible()) return;

        if (isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
            return;

        if (changeFromDriveToOnDutyDialog != null) return;

        if (engOnWhileYardMovesDialog == null) {
            if (!isNewEngineOn) return;
            Logger.v(thisActivity, "askYardMovesAfterEngineON", "Start dialog asking to verify Yard Moves After Engine ON");
            String msgText = thisActivity.getString(R.string.dlg_engine_on_detected_msg_ym);
            String titleText = thisActivity.getString(R.string.dlg_engine_on_detected_title_ym);

            engOnWhileYardMovesDialog = showAutoChangeStateDialog(LogEntry.LogEntryType.STATE_ON_DUTY, titleText, msgText, true, false);
            startAutoTime = System.currentTimeMillis();


            // Same countdown as the personal-use prompt, but on timeout it changes to ON_DUTY, and
            // it ends when engOnWhileYardMovesDialog is cleared.
            final Thread t = new Thread(new Runnable() {
                boolean stop = false;

                public void run() {
                    while (!stop) {
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (startAutoTime == -1)
                                    return;

                                long finishTime = System.currentTimeMillis();
                                long secondsLeft = 60 - ((finishTime - startAutoTime) / 1000);
                                if (secondsLeft < 0) {
                                    Logger.v(thisActivity, "driverStatus", "- Auto state change after 60 sec");
                                    changeStateAndCloseDialog(LogEntry.LogEntryType.STATE_ON_DUTY, 1, false);

                                    stop = true;
                                    return;
                                } else if (secondsLeft != secToAuto) {
                                    secToAuto = secondsLeft;
                                    if (counterText != null)
                                        counterText.setText("" + secondsLeft);
                                    if (secondsLeft % 10 == 0 && toneGenerator != null) {
                                        try {
                                            getToneGenerator().startTone(93, 200);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        });
                        try {
                            Thread.sleep(1000);
                            //To stop thread since conditions after may change while we sleep
                            if (engOnWhileYardMovesDialog == null || isEdit() || programIsExiting() || PreferenceUtil.isViewerMode())
                                return;
                        } catch (Exception e) {
                        }
                    }
                }
            });

            t.start();
        }
    }

    /**
     * Resets every piece of countdown state and dismisses all three dialogs. Each dismiss ignores
     * failures, and each field is nulled so a new prompt can open.
     */
    private void clearAutoChangeDialog() {
        startStopTime = -1;
        startAutoTime = -1;
        secToAuto = -1;
        counterText = null;
        stoppedSince = 0;

        if (changeFromDriveToOnDutyDialog != null) {
            try {
                changeFromDriveToOnDutyDialog.dismiss();
            } catch (Exception e) {
            }
            changeFromDriveToOnDutyDialog = null;
        }
        if (engOnWhileOnPersonalUseDialog != null) {
            try {
                engOnWhileOnPersonalUseDialog.dismiss();
            } catch (Exception e) {
            }
            engOnWhileOnPersonalUseDialog = null;
        }
        if (engOnWhileYardMovesDialog != null) {
            try {
                engOnWhileYardMovesDialog.dismiss();
            } catch (Exception e) {
            }
            engOnWhileYardMovesDialog = null;
        }
    }

    /**
     * Drops references to dialogs no longer showing, so later checks against null see them as
     * closed.
     */
    private boolean isAutoChangeDialogOpen() {
        if (changeFromDriveToOnDutyDialog != null) {
            if (changeFromDriveToOnDutyDialog.isShowing()) return true;
            else changeFromDriveToOnDutyDialog = null;
        }

        if (engOnWhileOnPersonalUseDialog != null) {
            if (engOnWhileOnPersonalUseDialog.isShowing()) return true;
            else engOnWhileOnPersonalUseDialog = null;
        }
        return false;
        //No Yrad move change!
    }

    //General use
    public AlertDialog showAutoDiagnosticDialog(LogEntry.LogEntryType newState, String header, String message) {
        if (thisActivity.isDestroyed() || thisActivity.isFinishing())
            return null;

        if (toneGenerator != null) {
            try {
                getToneGenerator().startTone(93, 1200);
            } catch (Exception e) {
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        final TextView counterText = (TextView) layout.findViewById(R.id.progressBarCounter);
        TextView headerText = (TextView) layout.findViewById(R.id.headerText);

        headerText.setText(message + "\nDialog will close in 20 seconds.");
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null);

        final AlertDialog alertDialog = builder.create();
        // The overlay window type lets the dialog appear outside this screen. From Android O the
        // platform requires TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT.
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Logger.v(thisActivity, "driverStatus", "- User click OK - setting to ECM Diagnostic");

                        counterText.setTag("close");
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // 20 second countdown: 20 is shown at once and then one less each second. The OK button
        // sets the "close" tag, which makes the loop break, and either way the thread dismisses
        // the dialog.
        final Thread t = new Thread(new Runnable() {
            int count = 20;
            public void run() {
                counterText.setText("" + count--);
                while (count > 0 || "close".equals("" + counterText.getTag())) {
                    try {
                        Thread.sleep(1000);
                        if (!"close".equals("" + counterText.getTag())) {
                            counterText.post(new Runnable() {
                                @Override
                                public void run() {
                                    counterText.setText("" + count--);
                                }
                            });
                        } else break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                alertDialog.dismiss();
            }

        });
        t.start();

        if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog.show();
            return alertDialog;
        } else return null;
    }

    /**
     * In this overload Cancel applies newState, and OK closes with no change and blocks further
     * prompts while driving. shouldAutoChange only selects the closing text of the message.
     */
    public AlertDialog showAutoChangeStateDialog(final LogEntry.LogEntryType newState, String header, String message, final boolean shouldAutoChange, final boolean useBackTime) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        // counterText is a single shared field, so the most recently built dialog owns the visible
        // countdown. startAutoTime and secToAuto are shared the same way.
        counterText = (TextView) layout.findViewById(R.id.progressBarCounter);

        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        headerText.setText(shouldAutoChange ? message + thisActivity.getString(R.string.dlg_auto_state_change_msg_a) : message + thisActivity.getString(R.string.dlg_auto_state_change_msg_b));
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        changeStateAndCloseDialog(newState, 2, useBackTime);
                        Logger.v(thisActivity, "driverStatus", "- User click Cancel - setting to " + newState.toString());
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alreadyGaveMessage = true;
                        Logger.v(thisActivity, "driverStatus", "- User OK - closing with no change");
                        clearAutoChangeDialog();
                    }
                });

            }
        });

        if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog.show();
            return alertDialog;
        } else return null;
    }


    /**
     * In this overload OK applies newState with useBackTime as the back time, and Cancel closes
     * with no change. The button handlers pass 2 as the source, and the timeout paths pass 1.
     */
    public AlertDialog showAutoChangeStateDialog(final LogEntry.LogEntryType newState, String header, String message, final boolean shouldAutoChange, final long useBackTime) {
        if (thisActivity.isDestroyed() || thisActivity.isFinishing()) return null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        LayoutInflater inflater = thisActivity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_auto_state_change, null);
        counterText = (TextView) layout.findViewById(R.id.progressBarCounter);

        TextView headerText = (TextView) layout.findViewById(R.id.headerText);
        headerText.setText(shouldAutoChange ? message + thisActivity.getString(R.string.dlg_auto_state_change_msg_a) : message + thisActivity.getString(R.string.dlg_auto_state_change_msg_b));
        builder.setView(layout).setTitle(header).setIcon(R.drawable.ic_launcher).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        changeStateAndCloseDialog(newState, 2, Long.valueOf(useBackTime));
                        Logger.v(thisActivity, "driverStatus", "- User click OK - setting to " + newState.toString());
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alreadyGaveMessage = true;
                        Logger.v(thisActivity, "driverStatus", "- User Cancel - closing with no change");
                        clearAutoChangeDialog();
                    }
                });

            }
        });

        showDialog(alertDialog);
        return alertDialog;
    }


    /**
     * If the activity is finishing, ActionDetailActivity is started in a new task. The show is
     * retried after 2000 ms, and only if the activity is then still alive. Otherwise a failure to
     * show is logged and ignored.
     */
    public void showDialog(final AlertDialog dialog) {
        if (thisActivity.isFinishing() || thisActivity.isDestroyed()) {
            Intent intent = new Intent(thisActivity, ActionDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
                        dialog.show();
                    }
                }
            }, 2000);

        } else try {
            dialog.show();
        } catch (Exception e) {
            Logger.i("Open Dialog", e.getMessage());
        }
    }


    /**
     * With useBackTime the new entry is back-dated to startStopTime. A value before the current
     * state's start (including the -1 that clearAutoChangeDialog leaves) becomes start plus one
     * minute, capped at now. For example, a state begun at 10:00:00 gives 10:01:00, or the current
     * time if that is still in the future.
     */
    private void changeStateAndCloseDialog(LogEntry.LogEntryType type, int source, boolean useBackTime) {
        Long backTime = null;

        if (useBackTime) {
            backTime = startStopTime;
            if (backTime < currenStateStartTime) {
                backTime = currenStateStartTime + 60 * 1000L;
                if (backTime > System.currentTimeMillis())
                    backTime = System.currentTimeMillis();
            }
        }
        // Both flags are read before addNewLogEntry, because seCurrentDriverStatus below replaces
        // the status they test.
        boolean isRemoveA = getCurrentDriverStatus() == LogEntry.DriverStatus.AUTHORIZED_PERSONAL_USE && type != LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE;
        boolean isRemoveYM = getCurrentDriverStatus() == LogEntry.DriverStatus.YARD_MOVES && type != LogEntry.LogEntryType.YARD_MOVES;

        LogEntry entry = addNewLogEntry(type, null, backTime, null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), source, false, null);
        seCurrentDriverStatus(entry.getDriverState(), "changeStateAndCloseDialog");
        if (entry == null)
            currenStateStartTime = entry.getTime();
        else {
            if (isRemoveA) {
                // Stamped 100 ms before the new entry so that the clear sorts ahead of the state
                // that replaces it.
                addNewLogEntry(LogEntry.LogEntryType.AUTHORIZED_PERSONAL_USE_CLEAR, null, Long.valueOf(entry.getTime() - 100L), null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), 1, false, null);
            }
            if (isRemoveYM) {
                addNewLogEntry(LogEntry.LogEntryType.YARD_MOVES_CLEAR, null, Long.valueOf(entry.getTime() - 100L), null, null, Double.valueOf(UnitConnectorBase.getLastOdometer()), 1, false, null);
            }
        }

        clearAutoChangeDialog();
    }
}

/*
 * Shows a system-overlay dialog with a 60-second countdown and runs that countdown from a
 * background thread, which posts a UI update about once per second. The thread, the OK button's
 * click handler and the dismiss listener share the fields stop, startAutoTime and secToAuto;
 * setting stop ends the loop. Dismissing the dialog also releases the tone generator, which is
 * created lazily. On each tick the OK button is hidden while GPSTracker reports a positive speed,
 * and the counter text is refreshed when the whole-second value changes. A beep sounds on every
 * tenth second, and after sixty seconds the dialog dismisses itself.
 */
package com.calvirix.driverlog.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calvirix.driverlog.GPSTracker;
import com.calvirix.driverlog.R;

public class AlertDialogUtils {

    /**
     * Created on first use by getToneGenerator. The dismiss listener releases it and sets it to
     * null, so a later beep builds a fresh one.
     */
    ToneGenerator toneGenerator;
    /**
     * startAutoTime is the countdown start in milliseconds. secToAuto is the last
     * remaining-seconds value shown; it starts at -1 so the first tick always updates the display.
     */
    long startAutoTime,secToAuto=-1;
    TextView counterText;

    /**
     * Set by the timeout, the OK click and the dismiss listener, and checked by the polling loop
     * between sleeps.
     */
    boolean stop = false;

    private ToneGenerator getToneGenerator() {
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM,50);
        return toneGenerator;
    }

    public void ShowAlertWithBeepAndTimeout(final Activity thisActivity,
                                            String header,
                                            String Message) {

        // showDialog returns null when the activity is finishing or destroyed, and in that case no
        // countdown thread starts.
        final AlertDialog dialog = showDialog(thisActivity, header, Message);
        if (dialog == null)
            return;
        startAutoTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                stop = false;
                while (!stop) {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (startAutoTime == -1)
                                return;
                            long cp = System.currentTimeMillis();
                            // Example: after 23.7 s, secpassed is 23 and whatLeft is 37. At 60 s
                            // whatLeft is 0, which still beeps; at 61 s it is -1 and the dialog
                            // closes.
                            long secpassed = (cp - startAutoTime) / 1000;
                            long whatLeft = 60 - secpassed;

                            if (whatLeft < 0) {
                                stop = true;
                                dialog.dismiss();
                                return;
                            }
                            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            float speed = GPSTracker.instance().getSpeed(false);
                            if (speed > 0) {
                                // moving, hide OK button
                                btnPositive.setVisibility(View.GONE);
                            }
                            else {
                                btnPositive.setVisibility(View.VISIBLE);
                            }

                            // Posts and wall-clock seconds do not line up exactly. This guard
                            // keeps the text update and the beep from repeating for the same
                            // second.
                            if (whatLeft != secToAuto) {
                                secToAuto = whatLeft;
                                if (counterText != null)
                                    counterText.setText(whatLeft + "");

                                // Beeps at 60, 50, 40 and so on down to 0 seconds left.
                                if (whatLeft % 10 == 0) {
                                    try {
                                        // Tone failures are swallowed so the countdown keeps
                                        // running.
                                        getToneGenerator().startTone(93, 200); // 200 is duration in ms
                                    } catch(Exception e) {
                                    }
                                }
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                        if (dialog == null)
                            return;
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Inflates the countdown layout, puts Message into headerText and header into the title, and
     * stores counterText for the polling thread to update.
     */
    private AlertDialog showDialog(Activity thisActivity, String header, String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        // Get the layout inflater
        LayoutInflater inflater = thisActivity.getLayoutInflater();

        View view = inflater.inflate(R.layout.dlg_auto_state_change, null);
        counterText = view.findViewById(R.id.progressBarCounter);
        TextView headerText = view.findViewById(R.id.headerText);
        headerText.setText(Message);

        // The positive button gets a null listener here. The button only exists after show, so
        // onShow attaches the handler that sets stop before dismissing.
        builder.setView(view)
                .setTitle(header)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
        final AlertDialog alertDialog = builder.create();
        // Uses an overlay window type so the dialog can appear over other apps; Android O and
        // later require TYPE_APPLICATION_OVERLAY for this.
        alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stop = true;
                        dialog.dismiss();
                    }
                });
            }

        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stop = true;
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
        });

        // Shows the dialog only while the activity is alive; otherwise the caller gets null.
        if (!thisActivity.isDestroyed() && !thisActivity.isFinishing()) {
            alertDialog.show();
            return alertDialog;
        }
        return null;
    }
}

package com.calvirix.driverlog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.acra.config.ACRAConfiguration;
import org.acra.dialog.BaseCrashReportDialog;

/**
 * ACRA's crash prompt, with the crash_dialog_* strings of the @ReportsCrashes annotation in
 * DriverLogApplication. Send passes the comment on (the report then reaches
 * DriverLogApplication.send); cancel drops the pending reports.
 */
public class CustomCrashReportDialog extends BaseCrashReportDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    EditText commentField;
    AlertDialog dialog;

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        ACRAConfiguration config = getConfig();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 10, 20, 10);
        TextView text = new TextView(this);
        text.setText(config.resDialogText());
        root.addView(text);
        TextView prompt = new TextView(this);
        prompt.setText(config.resDialogCommentPrompt());
        root.addView(prompt);
        commentField = new EditText(this);
        root.addView(commentField);
        dialog = new AlertDialog.Builder(this)
                .setTitle(config.resDialogTitle())
                .setIcon(config.resDialogIcon())
                .setView(root)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendCrash(commentField.getText().toString(), "");
            Toast.makeText(getApplicationContext(), getConfig().resDialogOkToast(), Toast.LENGTH_LONG).show();
        } else {
            cancelReports();
        }
        finish();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        finish();
    }
}

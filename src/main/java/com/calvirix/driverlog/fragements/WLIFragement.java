package com.calvirix.driverlog.fragements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvirix.driverlog.BuildConfig;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.utils.HttpClient;

import java.util.ArrayList;

/**
 * Base of every screen ActionDetailActivity shows. The host asks the current screen through these
 * hooks for the edit mode, the submit action, the back key, swipes and the deleted-entries toggle.
 * Subclasses keep their own host (thisActivity) and root view.
 */
public abstract class WLIFragement extends Fragment {

    public interface OnNeedUpdateCompleate {
        void result(boolean isNeeded, boolean isObsolete);
    }

    /**
     * While true the host keeps the device from switching to driving by itself.
     */
    public abstract boolean isEditMode();

    public abstract boolean isSubmitEnabled();

    public abstract void submitNow();

    public abstract void showDeletedEntriesChanges();

    public void swipeUp() {
    }

    public void swipeDown() {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public LogEntry getLoginEntry() {
        return null;
    }

    public ArrayList<CalculateTimers.TruckSession> getTodayTruckList() {
        return new ArrayList<>();
    }

    public void doLogout(final Double odometer, final int origin) {
    }

    public void toggleViewMode() {
    }

    public boolean isLoginFragement() {
        return false;
    }

    /**
     * True when the screen takes the back key itself: the host then calls backWasPressed, and the
     * screen calls onBackPressed again once it lets the user leave.
     */
    public boolean processBackWasPressed() {
        return false;
    }

    public void backWasPressed() {
    }

    public void addEditListLogEntry(final String driverId, LogEntry oldEntryEdited, LogEntry.LogEntryType prevEntryType,
                                    String not, String city, String state, long time, Double odometer, String reasonComment) {
    }

    protected void openKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * OK dialog; focusView gets the focus and done runs when OK is pressed.
     */
    public void showAlert(Activity activity, String title, String message, final View focusView, final Runnable done) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (focusView != null)
                    focusView.requestFocus();
                if (done != null)
                    done.run();
            }
        });
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.show();
    }

    /**
     * Asks the licence host for the latest version and compares it with this build. The reply is
     * "latest" or "latest;minimum" (quotes allowed); this build is obsolete when it is older than
     * the minimum. Any failure reports (false, false).
     */
    protected void checkIsNeedUpdate(final OnNeedUpdateCompleate onCompleate) {
        HttpClient.getTheLatestVersion(new HttpClient.OnRequestDone() {
            @Override
            public void done(boolean success, String result) {
                boolean isNeeded = false, isObsolete = false;
                if (success && result != null) {
                    String[] versions = result.replace("\"", "").trim().split(";");
                    isNeeded = compareVersions(versions[0], BuildConfig.VERSION_NAME) > 0;
                    isObsolete = versions.length > 1 && compareVersions(versions[1], BuildConfig.VERSION_NAME) > 0;
                }
                onCompleate.result(isNeeded, isObsolete);
            }
        });
    }

    /**
     * Compares dotted versions part by part as numbers: "5.10.0" is newer than "5.9.1". A part
     * that is not a number counts as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int vb = i < pb.length ? parseVersionPart(pb[i]) : 0;
            if (va != vb)
                return va < vb ? -1 : 1;
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

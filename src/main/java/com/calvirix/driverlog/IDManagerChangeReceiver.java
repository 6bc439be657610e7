/*
 * A broadcast receiver that, on one specific action, copies the driver ID and then the truck ID
 * from the intent extras into preferences. Each is stored when there is no saved value or when it
 * differs from the saved one, ignoring case. A missing driver extra stops processing before the
 * truck extra is read.
 */
package com.calvirix.driverlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvirix.driverlog.utils.PreferenceUtil;

public class IDManagerChangeReceiver extends BroadcastReceiver {

    private String messageExtra;
    /**
     * The action this receiver handles and the extra keys it reads from that intent.
     */
    public static final String ID_CHANGED_EVENT = "com.cassens.android.idmanager.ID_CHANGED_EVENT";
    public static final String DRIVER_ID_PREF = "cassens.driver.id";
    public static final String TRUCK_ID_PREF = "cassens.truck.id";

    public IDManagerChangeReceiver(String messageExtra) {
        this.messageExtra = messageExtra;
    }

    public IDManagerChangeReceiver() {
        this.messageExtra = "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showToast(context, "received broadcast");
        if (intent.getAction().equals(ID_CHANGED_EVENT)) {
            // Preferences are initialised from the received context before any read or write,
            // since a receiver can run without other app setup.
            PreferenceUtil.init(context);
            String IDManagerDriverID = intent.getStringExtra(DRIVER_ID_PREF);
            if (IDManagerDriverID == null)
                return;
            String lastDriverID = PreferenceUtil.getLastID();
            if (lastDriverID == null) {
                PreferenceUtil.setLastID(IDManagerDriverID);
            } else {
                // Writes only on a case-insensitive difference, so a value that changes only in
                // case leaves the stored one unchanged.
                if (lastDriverID.compareToIgnoreCase(IDManagerDriverID) != 0)
                    PreferenceUtil.setLastID(IDManagerDriverID);
            }
            // The variables are reused for the truck pair; a missing truck extra leaves the driver
            // update already done.
            IDManagerDriverID = intent.getStringExtra(TRUCK_ID_PREF);
            if (IDManagerDriverID == null)
                return;
            lastDriverID = PreferenceUtil.getLastTruckNumber();
            if (lastDriverID == null) {
                PreferenceUtil.putLastTruckNumber(IDManagerDriverID);
            } else {
                if (lastDriverID.compareToIgnoreCase(IDManagerDriverID) != 0)
                    PreferenceUtil.putLastTruckNumber(IDManagerDriverID);
            }
        }
    }

    void showToast(Context context, String msg) {
    }
}

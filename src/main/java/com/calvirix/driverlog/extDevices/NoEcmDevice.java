/*
 * A connector service that has no unit behind it: it reports no connection, returns no binder, has
 * no history to read and only logs on each periodic update, while keeping the base class lifecycle
 * in onCreate and onDestroy.
 */
package com.calvirix.driverlog.extDevices;

import android.content.Intent;
import android.os.IBinder;

import com.calvirix.driverlog.utils.Logger;

public class NoEcmDevice extends UnitConnectorBase {

    @Override
    protected long getTimerFastCheckPeriod() {
        return 2000;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept in the base class field that the other connectors also
        // fill.
        context = getApplicationContext();

    }

    @Override
    public void readHistoryParameter() {

    }

    @Override
    void runPeriodicUpdate(ReadMode readMode) {
        Logger.i("NoEcm", "Run periodic");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public boolean isUnitConnected() {
        // Fixed false, so this connector never reports a unit.
        return false;
    }

    @Override
    public void updateUnitInfo(String oldDriverId, String oldTruckNumber) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Return device type
     *
     * @return Device type
     */
    @Override
    public String getDeviceType() {
        return "No Ecm";

    }

    @Override
    public String getServiceTypeInternal() {
        return "none";
    }
}

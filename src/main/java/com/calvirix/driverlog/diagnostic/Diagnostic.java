/*
 * Times one diagnostic condition. Subclasses decide in checkRules whether it holds and may set the
 * description. This base class records when the condition first became true and reports it active
 * only once it has lasted timeError milliseconds. checkDiagnostic must be called repeatedly to
 * start and clear the timer; isDiagnostic only reads it.
 */
package com.calvirix.driverlog.diagnostic;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;

public abstract class Diagnostic {

    protected String diagnostic;
    protected int timeError;//ms, 1000 = 1sec
    private long time;//ms
    protected long customTime;//ms
    protected LogEntry.DriverStatus driverStatus;

    public Diagnostic(int seconds) {
        timeError = seconds * 1000;
    }

    public String getDiagnosticDescription() {
        return diagnostic;
    }


    public void setTimeError(int seconds) {
    }

    public synchronized void checkDiagnostic(LogEntry.DriverStatus driverSt) {
        // The description is emptied first, so it stays empty unless checkRules sets it on this
        // call.
        diagnostic = "";

        driverStatus = driverSt;
        boolean is = checkRules();

        // The start is recorded only on the first true check, so later true checks keep the
        // original start; a false check resets it.
        if (time == 0 && is) {
            setDiagnostic();
        } else if (!is) {
            clearDiagnostic();
        }
    }

    private synchronized void setDiagnostic() {
        if (customTime > 0) {
            time = customTime;
        } else {
            time = System.currentTimeMillis();
        }
    }

    public synchronized boolean isDiagnostic() {
        if (time == 0) {
            return false;
        } else {

            // Example: built with 30 seconds, timeError is 30000, so a condition started at t
            // reports false at t+29999 and true from t+30000.
            return System.currentTimeMillis() - time >= timeError;
        }
    }

    private synchronized void clearDiagnostic() {
        time = 0;
        customTime=0;
    }

    protected abstract boolean checkRules();

    public abstract boolean isMalfunction(CalculateTimers timers);

}

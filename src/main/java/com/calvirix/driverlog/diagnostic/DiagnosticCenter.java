/*
 * Holds one shared instance of each diagnostic in a static map keyed by a type character and
 * forwards every call to it. State such as the start time therefore persists across callers for
 * the life of the process.
 */
package com.calvirix.driverlog.diagnostic;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.HashMap;

public class DiagnosticCenter {

    public static HashMap<Character, Diagnostic> diags = new HashMap<Character, Diagnostic>();

    static {
        // '2' is the engine sync check with a 30 second delay and '1' is the power check with 60
        // seconds. Any other key makes get return null, and the call then throws
        // NullPointerException.
        diags.put('2', new EngSyncDiagnostic(30));
        diags.put('1', new PowerDiagnostic(60));
    }


    public synchronized static void setTimeError(Character type, int sec) {
        diags.get(type).setTimeError(sec);
    }

    public synchronized static Diagnostic checkDiagnostic(Character type, LogEntry.DriverStatus driverStatus) {
        Diagnostic dg = diags.get(type);
        dg.checkDiagnostic(driverStatus);
        return dg;

    }

    public synchronized static boolean isDiagnostic(Character type) {
        return diags.get(type).isDiagnostic();
    }

    public static boolean isMalfunction(Character type, CalculateTimers ct){
         return diags.get(type).isMalfunction(ct);
    }


    public static String getDescription(Character type) {
        return diags.get(type).getDiagnosticDescription();
    }


}

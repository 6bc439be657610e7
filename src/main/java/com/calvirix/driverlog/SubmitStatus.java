/*
 * Mutable holder pairing a submit-needed flag and a time with a selection flag.
 */
package com.calvirix.driverlog;

public class SubmitStatus {
    public boolean isNeedSubmit;
    public long date;
    public boolean selected;

    public SubmitStatus(boolean b, long t) {
        isNeedSubmit = b; date = t;
    }
}

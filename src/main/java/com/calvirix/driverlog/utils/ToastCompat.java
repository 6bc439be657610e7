/*
 * Passes its arguments straight to Toast.makeText and returns that toast without showing it.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Drop-in for Toast.makeText.
 */
public class ToastCompat {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}

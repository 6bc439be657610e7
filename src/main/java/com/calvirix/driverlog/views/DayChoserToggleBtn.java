/*
 * A toggle button that carries an integer day count, which callers set and read. Each constructor
 * calls init, which does nothing, so the count stays 0 until setDayCount is called.
 */
package com.calvirix.driverlog.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class DayChoserToggleBtn extends ToggleButton {

    /**
     * Stored only; the button's own code never reads it.
     */
    int dayCount;

    public DayChoserToggleBtn(Context context) {
        super(context);
        init(context);
    }

    public DayChoserToggleBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DayChoserToggleBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    private void init(Context cnt) {
    }
}

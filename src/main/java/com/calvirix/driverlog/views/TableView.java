/*
 * Draws a white-ruled grid of three rows by three columns. The header row holds a flag image and
 * the "ON DUTY" and "DRIVING" labels, and the CYCLE and SHIFT rows hold four hh:mm values. Each
 * value is coloured by its SumValueState through static Paints shared by every TableView instance.
 * init sets those paints to 13 * scale, but onDraw resets them to 18 * scale before drawing
 * values. Setters store a value and a state, and the view shows them on its next draw.
 */
package com.calvirix.driverlog.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;

/**
 * Display table like element on the screen with 4 cells.
 */
public class TableView extends AppCompatImageView {
    public enum SumValueState {
        OK,
        WRN,
        ERR,
        NA;

        /**
         * Returns one of the shared static paints, so the colour and size depend on the last init
         * or onDraw of any TableView.
         */
        Paint getColor() {
            switch (this) {
                case OK:
                    return TableView.paintTextOk;
                case WRN:
                    return TableView.paintTextWrn;
                case ERR:
                    return TableView.paintTextErr;
                case NA:
                    return TableView.paintTextNA;
                default:
                    return TableView.paintTextOk;
            }
        }
    }

    /**
     * Static fields, so every instance draws with and resizes the same four paints.
     */
    static Paint paintTextOk = new Paint();
    static Paint paintTextWrn = new Paint();
    static Paint paintTextErr = new Paint();
    static Paint paintTextNA = new Paint();
    static final int X_OFFSET = 105;
    static final int Y_OFFSET = 25;
    /**
     * Layout size in unscaled units; every drawing coordinate is multiplied by scale.
     */
    static float WIDTH = 300;
    static float HEIGHT = 120;
    Context context;
    //All vars holds time in seconds
    Long totalOnDutyCycle, totalOnDutyShift, balanceDrivingCycle, balanceDrivingShift;
    SumValueState stateTotalOnDutyCycle = SumValueState.NA,
                stateTotalOnDutyShift = SumValueState.NA,
                stateBalanceDrivingCycle = SumValueState.NA,
                stateBalanceDrivingShift = SumValueState.NA;
    float scale = 1f;
    /**
     * -1 means no entry is marked.
     */
    int entryToNark = -1;
    Bitmap bitmap;

    public TableView(Context context) {
        super(context);
        init();
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        final float density = getResources().getDisplayMetrics().densityDpi / (float)160;
        // Tablets use densityDpi / 160; phones use half the display density, so a phone at density
        // 3.0 gets 1.5 and the 300-unit table becomes 450 px wide.
        this.scale = getResources().getBoolean(R.bool.isTablet) ? density : getResources().getDisplayMetrics().density/2;

        paintTextOk.setColor(0xff00ff00);
        paintTextOk.setTextSize(13*scale);
        paintTextOk.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextWrn.setColor(0xffffff00);
        paintTextWrn.setTextSize(13*scale);
        paintTextWrn.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextErr.setColor(0xffff0000);
        paintTextErr.setTextSize(13*scale);
        paintTextErr.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextNA.setARGB(255, 200, 200, 200);
        paintTextNA.setTextSize(13*scale);
        paintTextNA.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setEntryToMark(int entry) {
        entryToNark = entry;
    }

    public void clearEntryToMark(int entry) {
        // Clears only when the given entry is still the marked one, so clearing an old entry
        // cannot remove a newer mark.
        if (entryToNark == entry)
            entryToNark = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode())
            drawTable(canvas);
        // These sizes replace the 13 * scale set in init and affect all views sharing the paints.
        paintTextOk.setTextSize(18 * scale);
        paintTextWrn.setTextSize(18 * scale);
        paintTextErr.setTextSize(18 * scale);
        paintTextNA.setTextSize(18 * scale);


        // Value text starts inside the middle column (100 to 200) and the right column (200 to
        // 300), with baselines in the rows spanning 40 to 80 and 80 to 120.
        final float LEFT_COLUMN_X = 123*scale;
        final float LINE0_Y = 65*scale;
        final float RIGHT_COLUMN_X = 228*scale;
        final float LINE1_Y = 105*scale;

        canvas.drawText(convertSecToString(totalOnDutyCycle), LEFT_COLUMN_X, LINE0_Y, stateTotalOnDutyCycle.getColor());
        canvas.drawText(convertSecToString(totalOnDutyShift), LEFT_COLUMN_X, LINE1_Y, stateTotalOnDutyShift.getColor());
        canvas.drawText(convertSecToString(balanceDrivingCycle), RIGHT_COLUMN_X, LINE0_Y, stateBalanceDrivingCycle.getColor());
        canvas.drawText(convertSecToString(balanceDrivingShift), RIGHT_COLUMN_X, LINE1_Y, stateBalanceDrivingShift.getColor());
    }

    public float pix2Sp(float pixel) {
        // Returns the input unchanged, so text sizes in drawTable are scaled only by scale.
        return pixel;
    }

    public float pix2Dp(float pixel) {
        // Divides by densityDpi / 160; at 480 dpi, 90 px becomes 30.
        return pixel / (getResources().getDisplayMetrics().densityDpi / (float)160);
    }

    void drawTable(Canvas c) {
        Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        brush.setStyle(Paint.Style.STROKE);
        brush.setColor(Color.WHITE);

        brush.setStrokeWidth(1);
        c.drawRect(0, 0, WIDTH * scale, HEIGHT * scale, brush);

        // A 2-pixel stroke separates the header row from the data rows.
        brush.setStrokeWidth(2);
        c.drawLine(0, 40 * scale, WIDTH * scale, 40 * scale, brush);

        brush.setStrokeWidth(1);
        c.drawLine(0, 80 * scale, WIDTH * scale, 80 * scale, brush);

        c.drawLine(100 * scale, 0, 100 * scale, HEIGHT * scale, brush);
        c.drawLine(200 * scale, 0, 200 * scale, HEIGHT * scale, brush);

        brush.setStyle(Paint.Style.FILL);
        brush.setTextSize(pix2Sp(12) * scale);
        brush.setTypeface(Typeface.create(brush.getTypeface(), Typeface.BOLD));
        c.drawText("ON DUTY", 120 * scale, 23 * scale, brush);
        c.drawText("DRIVING", 220 * scale, 23 * scale, brush);
        brush.setTextSize(pix2Sp(8) * scale);
        c.drawText("TILL NOW", 125 * scale, 35 * scale, brush);
        c.drawText("BALANCE", 225 * scale, 35 * scale, brush);
        brush.setTextSize(pix2Sp(12) * scale);
        // Under the Canada rule the label shows cycle 1 or 2 from the long-cycle flag; otherwise
        // it shows the cycle's maximum hours, such as "CYCLE (70h)" for 70.
        c.drawText("CYCLE " + (PreferenceUtil.isCurrentCanadaRule() ?
                                (DriverLogApplication.getApp().getCalculateTimers().getIsLongCycle() ?
                                        "2" : "1") :
                                (String.format("(%sh)", DriverLogApplication.getApp().getCalculateTimers().getCycleMaxHours()))),
                15 * scale, 65 * scale, brush);
        c.drawText("SHIFT", 15 * scale, 105 * scale, brush);

        // Now draw flag
        Bitmap flag = BitmapFactory.decodeResource(getResources(), DriverLogApplication.getApp().getFlagIcon());
        // The flag is decoded on every draw and stretched into the 100 by 40 header cell at the
        // top left.
        c.drawBitmap(flag, null, new Rect(0, 0, (int)(100 * scale), (int)(40 * scale)), brush);
    }

    /**
     * Takes seconds despite the parameter name, and drops leftover seconds. 3725 gives h = 1 and m
     * = 2, so "01:02"; -90 gives "-00:01". Hours over 99 print with more digits.
     */
    public String convertSecToString(Long miliSeconds) {
        if (miliSeconds == null)
            return "na";
        String rv;
        int h, m, inSeconds;
        boolean isNegative = false;
        if (miliSeconds < 0) {
            isNegative = true;
            miliSeconds = miliSeconds * -1;
        }

        inSeconds = (int)miliSeconds.longValue();
        h = inSeconds / 3600;
        m = (inSeconds - h * 3600) / 60;

        rv = String.format("%02d:%02d", h, m);

        if (isNegative)
            rv = "-" + rv;
        return rv;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * These setters do not invalidate, so new values appear on the next redraw.
     */
    public void setTotalOnDutyCycle(long t, SumValueState state) {
        totalOnDutyCycle = t;
        stateTotalOnDutyCycle = state;
    }

    public void setTotalOnDutyShift(long t, SumValueState state) {
        totalOnDutyShift = t;
        stateTotalOnDutyShift = state;
    }

    public void setBalanceDrivingCycle(long t, SumValueState state) {
        balanceDrivingCycle = t;
        stateBalanceDrivingCycle = state;
    }

    public void setBalanceDrivingShift(long t, SumValueState state) {
        balanceDrivingShift = t;
        stateBalanceDrivingShift = state;
    }
}

/*
 * Draws a six-column, four-row summary grid for hours-of-service totals: a header row, then cycle,
 * shift and current-day rows, with a flag icon in the top-left cell. Callers push values in
 * through the setters, and onDraw re-reads the view size, rebuilds the cell geometry, clears to
 * black and draws grid, headers and values each pass, so a new value appears only on the next
 * draw. When the Mexico rule is active, the cycle row is left out. The coloured text paints are
 * static, so all instances share them.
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
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvirix.driverlog.DriverLogApplication;
import com.calvirix.driverlog.R;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class BigTableView extends AppCompatImageView {
    String timeStartedCycle = "";
    String timeStartedShift = "";
    Long totalOnDutyNotDrivingCycle = 0L;
    Long totalOnDutyNotDrivingShift = 0L;
    Long totalDrivingCycle = 0L;
    Long totalDrivingShift = 0L;
    Long totalOnDutyCycle = 0L;
    Long totalOnDutyShift = 0L;
    Long balanceDrivingCycle = 0L;
    Long balanceDrivingShift = 0L;
    /**
     * The state picks the text colour of the balance value through SumValueState.getColor.
     */
    SumValueState stateBalanceDrivingCycle = SumValueState.NA;
    SumValueState stateBalanceDrivingShift = SumValueState.NA;

    Bitmap bitmap;
    Context context;
    /**
     * Replaced in init with a scale taken from densityDpi or density, so this initial value lasts
     * only until the constructor finishes.
     */
    float scale = getResources().getDisplayMetrics().scaledDensity;
    int TABLE_COLOR = Color.WHITE;
    float ROW_HEIGHT = 0, COL_WIDTH = 0;
    boolean isMexico = true;
    /**
     * Shared by the background fill, grid lines and header labels; each of these sets its own
     * colour, style and size before drawing.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    int entryToNark = -1;

    float WIDTH = 0, HEIGHT = 0;
    static final int X_OFFSET = 200;
    static final int Y_OFFSET = 60;
    float TEXT_SIZE;
    private final Rect textBounds = new Rect();

    static Paint paintTextOk = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static Paint paintTextWrn = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static Paint paintTextErr = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static Paint paintTextNA = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static Paint paintTextTime = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    long todayOnDuty = 0;
    long todayDrove = 0;

    /**
     * Grades a balance value; each constant maps to one static paint: green, yellow, red or light
     * grey.
     */
    public enum SumValueState {
        OK, WRN, ERR, NA;

        Paint getColor(){
            switch (this){
                case OK:    return paintTextOk;
                case WRN:   return paintTextWrn;
                case ERR:   return paintTextErr;
                case NA:    return paintTextNA;
            }
            // Reached by no constant; it is here because Java needs a return after the switch.
            return paintTextOk;
        }
    }

    public BigTableView(Context context) {
        super(context);
        init();
    }

    public BigTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BigTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Read once at construction, so a later rule change shows only in a newly created view.
        isMexico = PreferenceUtil.isCurrentMexicoRule();
        // float division: densityDpi is an int
        float dpi = (float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        // Tablets scale by densityDpi / 160, e.g. 320 dpi gives 2.0. Other devices use half the
        // density instead, e.g. density 3.0 gives 1.5, so text is smaller on phones.
        if (!getResources().getBoolean(R.bool.isTablet) ) {
            dpi = getResources().getDisplayMetrics().density / 2;
        }

        scale = dpi;
        // TEXT_SIZE is the base size of the value text; drawTextCentred restores any paint it uses
        // to this size.
        TEXT_SIZE = 18 * scale;
        paint.setTextSize(12 * scale);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(Color.WHITE);

        // These paints are static, so every instance's init overwrites them with its own
        // TEXT_SIZE.
        paintTextOk.setColor(Color.GREEN);
        paintTextOk.setTextSize(TEXT_SIZE);
        paintTextOk.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextWrn.setColor(Color.YELLOW);
        paintTextWrn.setTextSize(TEXT_SIZE);
        paintTextWrn.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextErr.setColor(Color.RED);
        paintTextErr.setTextSize(TEXT_SIZE);
        paintTextErr.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextNA.setARGB(255, 200, 200, 200);
        paintTextNA.setTextSize(TEXT_SIZE);
        paintTextNA.setTypeface(Typeface.DEFAULT_BOLD);

        paintTextTime.setARGB(255, 200, 200, 200);
        paintTextTime.setTextSize(TEXT_SIZE);
        paintTextTime.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setEntryToMark(int entryIdx) {
        entryToNark = entryIdx;
    }

    public void clearEntryToMark(int entryIdx) {
        if (entryToNark == entryIdx)
            entryToNark = -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        WIDTH = getWidth();
        HEIGHT = getHeight();
        initValues();
        clearScreen(canvas);
        drawTable(canvas);

        // The static paints may have been resized by another instance's init, so this view's size
        // is applied again before values are drawn.
        paintTextOk.setTextSize(TEXT_SIZE);
        paintTextWrn.setTextSize(TEXT_SIZE);
        paintTextErr.setTextSize(TEXT_SIZE);
        paintTextNA.setTextSize(TEXT_SIZE);
        paintTextTime.setTextSize(TEXT_SIZE);

        // Row 2 is the cycle row; it is drawn only outside the Mexico rule, matching the label
        // drawTable adds.
        if (!isMexico)
            drawTextData(timeStartedCycle, 2, 2, canvas, paintTextTime);
        if (!isMexico)
            drawTextData(convertSecToString(totalOnDutyNotDrivingCycle), 3, 2, canvas, paintTextNA);
        if (!isMexico)
            drawTextData(convertSecToString(totalDrivingCycle), 4, 2, canvas, paintTextNA);
        if (!isMexico)
            drawTextData(convertSecToString(totalOnDutyCycle), 5, 2, canvas, paintTextNA);
        if (!isMexico)
            drawTextData(convertSecToString(balanceDrivingCycle), 6, 2, canvas, stateBalanceDrivingCycle.getColor());

        // Row 3 holds shift values; columns 2 to 6 are started, on duty not driving, drove, on
        // duty and driving balance.
        drawTextData(timeStartedShift, 2, 3, canvas, paintTextTime);
        drawTextData(convertSecToString(totalOnDutyNotDrivingShift), 3, 3, canvas, paintTextNA);
        drawTextData(convertSecToString(totalDrivingShift), 4, 3, canvas, paintTextNA);
        drawTextData(convertSecToString(totalOnDutyShift), 5, 3, canvas, paintTextNA);
        drawTextData(convertSecToString(balanceDrivingShift), 6, 3, canvas, stateBalanceDrivingShift.getColor());

        drawTextData("Midnight", 2, 4, canvas, paintTextTime);
        drawTextData(convertSecToString(todayOnDuty), 3, 4, canvas, paintTextNA);
        drawTextData(convertSecToString(todayDrove), 4, 4, canvas, paintTextNA);
        // The day row's on-duty column shows the sum of the two day totals, e.g. 3600 + 7200
        // seconds gives "03:00".
        drawTextData(convertSecToString(todayOnDuty + todayDrove), 5, 4, canvas, paintTextNA);
        // Leaves the balance cell of the day row blank.
        drawTextData("", 6, 4, canvas, stateBalanceDrivingShift.getColor());
    }

    /**
     * Col and row are 1-based cell indices; the text is centred in that cell, e.g. with COL_WIDTH
     * 100 column 3 centres at x = 300 - 50 = 250.
     */
    void drawTextData(String text, int col, int row, Canvas canvas, Paint paintTextSelected){
        float stepWidth = COL_WIDTH;
        float stepHeight = ROW_HEIGHT;
        drawTextCentred(canvas, paintTextSelected, text, (col * stepWidth) - (stepWidth * 0.5f), (row * stepHeight) - (stepHeight * 0.5f));
    }

    /**
     * Paints the whole view black so the previous frame does not show through.
     */
    void clearScreen(Canvas canvas) {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
    }

    void drawTable(Canvas canvas) {
        paint.setColor(TABLE_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * scale);

        // The 3-scale outer border is drawn first, then the stroke drops to 1 scale for the five
        // inner vertical and three inner horizontal lines.
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
        paint.setStrokeWidth(1 * scale);
        for (int i = 1; i < 6; i++) {
            canvas.drawLine(COL_WIDTH * i, 0, COL_WIDTH * i, HEIGHT, paint);
        }
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(0, ROW_HEIGHT * i, WIDTH, ROW_HEIGHT * i, paint);
        }

        // drawTextCentred resets the paint to TEXT_SIZE after every label, so the header size has
        // to be set again before each one.
        paint.setTextSize(12 * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
        drawTextCentred(canvas, paint, "STARTED", COL_WIDTH * 2 - (COL_WIDTH / 2), ROW_HEIGHT * 0.5f );

        paint.setTextSize( 12 * scale);
        // The two-part headers put the main word at 30% of the row height and the smaller subtitle
        // at 75%.
        drawTextCentred(canvas, paint, "ON DUTY", COL_WIDTH * 3 - (COL_WIDTH / 2), ROW_HEIGHT * 0.3f );
        paint.setTextSize(8 * scale);
        drawTextCentred(canvas, paint, "NOT DRIVING", COL_WIDTH * 3 - (COL_WIDTH / 2), ROW_HEIGHT * 0.75f );
        paint.setTextSize(12 * scale);
        drawTextCentred(canvas, paint, "DROVE", COL_WIDTH * 4 - (COL_WIDTH / 2), ROW_HEIGHT * 0.5f );
        paint.setTextSize(12 * scale);
        drawTextCentred(canvas, paint, "ON DUTY", COL_WIDTH * 5 - (COL_WIDTH / 2), ROW_HEIGHT * 0.5f );

        paint.setTextSize(12 * scale);
        drawTextCentred(canvas, paint, "DRIVING", COL_WIDTH * 6 - (COL_WIDTH / 2), ROW_HEIGHT * 0.3f );
        paint.setTextSize(8 * scale);
        drawTextCentred(canvas, paint, "BALANCE", COL_WIDTH * 6 - (COL_WIDTH / 2), ROW_HEIGHT * 0.75f );

        paint.setTextSize( 12 * scale);
        if (!isMexico) {
            String cycleText = "";
            // The Canada rule labels the cycle as 1 or 2 from the long-cycle flag; the other rule
            // shows the cycle's maximum hours, e.g. a value of 70 gives "CYCLE (70h)".
            if (PreferenceUtil.isCurrentCanadaRule()) {
                cycleText = DriverLogApplication.getApp().getCalculateTimers().getIsLongCycle() ? "2" : "1";
            } else {
                cycleText = String.format("(%sh)", DriverLogApplication.getApp().getCalculateTimers().getCycleMaxHours());
            }
            drawTextCentred(canvas, paint, "CYCLE " + cycleText, COL_WIDTH * 0.5f, ROW_HEIGHT * 2 - (ROW_HEIGHT * 0.5f));
        }
        paint.setTextSize( 12 * scale);
        drawTextCentred(canvas, paint, "SHIFT", COL_WIDTH * 0.5f, ROW_HEIGHT * 3 - (ROW_HEIGHT * 0.5f));
        paint.setTextSize( 12 * scale);
        drawTextCentred(canvas, paint, "THIS DAY", COL_WIDTH * 0.5f, ROW_HEIGHT * 4 - (ROW_HEIGHT * 0.5f));

        // The flag icon is decoded from resources on every draw and stretched to fill the top-left
        // cell.
        int id = DriverLogApplication.getApp().getFlagIcon();
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), id);
        canvas.drawBitmap(bm, null, new Rect(0, 0, (int)COL_WIDTH, (int)ROW_HEIGHT), paint);
    }

    /**
     * Centres text on (cx, cy). Text split on newlines is moved up 10 pixels and shrunk to 65% of
     * TEXT_SIZE, then each line is centred horizontally on its own bounds and placed one font line
     * height below the previous one. The paint's size is always reset to TEXT_SIZE at the end.
     */
    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
        String[] lines = text.split("\n");

        if (lines.length > 1) {
            cy -= 10;
            paint.setTextSize(TEXT_SIZE * 0.65f);
        }
        // vertical offset comes from the bounds of the first line of this text
        paint.getTextBounds(lines[0], 0, lines[0].length(), textBounds);
        // exactCenterY is negative for text above the baseline, so subtracting it moves the
        // baseline down and places the glyphs' centre on cy.
        float bottomShift = textBounds.exactCenterY();

        float y = cy - bottomShift;
        for (String line : lines) {
            paint.getTextBounds(line, 0, line.length(), textBounds);
            canvas.drawText(line, cx - textBounds.exactCenterX(), y, paint);
            y += paint.descent() - paint.ascent();
        }
        paint.setTextSize(TEXT_SIZE);
    }

    /**
     * Splits the view into six equal columns and four equal rows; onDraw runs it after reading the
     * size, because every draw step uses these values.
     */
    void initValues(){
        ROW_HEIGHT = (HEIGHT / 4);
        COL_WIDTH = (WIDTH / 6);
    }

    /**
     * Formats seconds as hh:mm, dropping leftover seconds; null gives "na". A negative value is
     * made positive, formatted, then given a leading minus. For example, 3725 gives 1 hour and 2
     * minutes, "01:02", and -90 gives "-00:01".
     */
    public String convertSecToString(Long sec) {
        if (sec == null)
            return "na";

        boolean isReverse = false;
        if (sec < 0) {
            sec *= -1L;
            isReverse = true;
        }
        // The cast to int applies to the long before the division.
        int hours = (int) sec.longValue() / 3600;
        int minutes = ((int) sec.longValue() - (hours * 3600)) / 60;
        String retVal = String.format("%02d:%02d", hours, minutes);
        if (isReverse)
            retVal = '-' + retVal;
        return retVal;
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
     * Sets the two day totals shown in the day row; their sum fills its on-duty cell.
     */
    public void setTodayValues(long sumOnDutyDay, long sumDriveDay) {
        todayOnDuty = sumOnDutyDay;
        todayDrove = sumDriveDay;
    }

    public void setTotalOnDutyCycle(long sunOnDutyCycle){
        totalOnDutyCycle = sunOnDutyCycle;
    }

    public void setTotalOnDutyShift(long sumOnDutyShift){
        totalOnDutyShift = sumOnDutyShift;
    }

    public void setTimeStartedCycle(String timeStartedCycle) {
        this.timeStartedCycle = timeStartedCycle;
    }

    public void setTimeStartedShift(String timeStartedShift) {
        this.timeStartedShift = timeStartedShift;
    }

    public void setTotalOnDutyNotDrivingCycle(Long totalOnDutyNotDrivingCycle) {
        this.totalOnDutyNotDrivingCycle = totalOnDutyNotDrivingCycle;
    }

    public void setTotalOnDutyNotDrivingShift(Long totalOnDutyNotDrivingShift) {
        this.totalOnDutyNotDrivingShift = totalOnDutyNotDrivingShift;
    }

    public void setTotalDrivingCycle(Long totalDrivingCycle) {
        this.totalDrivingCycle = totalDrivingCycle;
    }

    public void setTotalDrivingShift(Long totalDrivingShift) {
        this.totalDrivingShift = totalDrivingShift;
    }

    public void setTotalOnDutyCycle(Long totalOnDutyCycle) {
        this.totalOnDutyCycle = totalOnDutyCycle;
    }

    public void setTotalOnDutyShift(Long totalOnDutyShift) {
        this.totalOnDutyShift = totalOnDutyShift;
    }

    /**
     * Sets the cycle balance together with the state that picks its colour.
     */
    public void setBalanceDrivingCycle(long sumDriveCycle, SumValueState state) {
        this.balanceDrivingCycle = sumDriveCycle;
        stateBalanceDrivingCycle = state;
    }

    /**
     * Also colours the blank balance cell of the day row, so that cell shows nothing.
     */
    public void setBalanceDrivingShift(long sumDriveShift, SumValueState state) {
        this.balanceDrivingShift = sumDriveShift;
        stateBalanceDrivingShift = state;
    }

}

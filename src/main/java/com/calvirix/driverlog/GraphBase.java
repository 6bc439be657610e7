/*
 * A SurfaceView that lays out and draws a 24-hour grid of four duty-status rows, with a header of
 * hour labels and a right-hand column of per-row totals. Every onDraw reads the current size, runs
 * initValues to recompute all layout fields and reload the graph lists from driverLogs and
 * daysBefor, and then fills the background. The draw helpers (drawBorder, drawHead, drawColumns,
 * drawLines, drawVersion) all read those layout fields, so they are only correct after initValues
 * has run in the same pass. The setters store new data and call invalidate, so the next draw
 * rebuilds everything from it. One Paint is shared, and each helper sets the colour, size and
 * typeface it needs.
 */
package com.calvirix.driverlog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GraphBase extends SurfaceView {
    protected SimpleDateFormat dateFormat = null;
    /**
     * Static but reassigned in initValues as 4 times scaledDensity, so the last view to lay out
     * sets it for every instance.
     */
    protected static float GRAPH_LINE_WIDTH = 4;
    protected static final int BORDER_COLOR = Color.BLACK;
    protected static final int GRAPH_TICKS_COLOR = Color.GRAY;
    protected static final int HOURE_TEXT_COLOR = Color.parseColor("#266B9A");
    protected static final int GRAPH_LINE_COLOR = Color.parseColor("#8C1C1C");
    /**
     * Reference sizes for text scaling: getfontSize divides WIDTH by 675 and getfontY divides
     * HEIGHT by 150.
     */
    protected static  float TEXT_HEIGHT_WIDTH=675;
    protected static  float TEXT_HEIGHT_HEIGHT=150;
    protected List<LogEntry> driverLogs;

    protected LogEntry entrySelected;
    protected LogEntry entryResetCycle;
    protected Paint paint;
    protected int daysBefor=0;
    protected float scaledDensity=1;
    protected float BORDER_WIDTH = 1.5f;
    protected float HEAD_INDENT;
    protected float START_X;
    protected float START_Y;
    protected float HEAD_HEIGHT;
    public float PADDING_TOP = 10;
    public float PADDING_RIGHT = 10;
    public float PADDING_BOTTOM = 0;
    public float PADDING_LEFT = 5;

    protected float COLUMN_WIDTH;
    protected float TOTAL_COLUMN_WIDTH;
    protected float WIDTH; // this component`s widht
    protected float HEIGHT; // this component`s height
    /**
     * Height reserved below the four rows, 20% of HEIGHT, where the grid lines end and the grand
     * total is drawn.
     */
    float BOTTOM_LINE_HEIGHT; // line height limiting bottom part
    // of the graph
    public float INDENT_TEXT = 20;
    protected float ROW_HEIGHT = 0; // line height of a single option
    // in previous, off duty etc.
    protected DetailLogList list;
    protected DetailLogList listGraph,listViolation;
    protected String OFF_DUTY_HOURS = "";
    protected String SLEEPER_BERTH_HOURS = "";
    protected String DRIVING_HOURS = "";
    protected String ON_DUTY_HOURS = "";
    protected Canvas canvas;
    /**
     * In the layout editor it returns before creating paint and dateFormat, and onDraw returns
     * early there too, so those nulls are never used. The date pattern depends on
     * PreferenceUtil.isKm: day-first with a 24-hour clock, or month-first with a 12-hour clock and
     * AM/PM. setWillNotDraw(false) is needed because a SurfaceView does not call onDraw by
     * default.
     */
    public GraphBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        if (PreferenceUtil.isKm())
            dateFormat = new SimpleDateFormat("dd/MM HH:mm");
        else
            dateFormat = new SimpleDateFormat("MM/dd hh:mm a");
        dateFormat.setTimeZone(PreferenceUtil.getTimeZone());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        scaledDensity=getResources().getDisplayMetrics().scaledDensity;
        setWillNotDraw(false);
    }
    protected int orientation;
    /**
     * Derives all layout from WIDTH and HEIGHT, which must be set first. Example in portrait with
     * WIDTH 1000 and HEIGHT 400: PADDING_TOP is 20, HEAD_HEIGHT 60, TOTAL_COLUMN_WIDTH 100,
     * BOTTOM_LINE_HEIGHT 80, START_X = 5 + 30 = 35, and START_Y is 80.
     */
    void initValues() {
        GRAPH_LINE_WIDTH = 4*scaledDensity;
        HEAD_HEIGHT = HEIGHT * 0.15f;
        PADDING_TOP = HEIGHT * 0.05f;

        TOTAL_COLUMN_WIDTH = WIDTH * 0.1f;
        BOTTOM_LINE_HEIGHT = HEIGHT * 0.2f;

        orientation =getResources().getConfiguration().orientation;
        // Landscape indents both the header bar and the grid further, leaving room on the left for
        // the long row labels drawn by drawLines.
        if(orientation==Configuration.ORIENTATION_PORTRAIT){
            HEAD_INDENT=PADDING_LEFT;
            START_X = HEAD_INDENT+WIDTH * 0.03f;
        }else{
            HEAD_INDENT=PADDING_LEFT+WIDTH * 0.05f;
            START_X = PADDING_LEFT+WIDTH * 0.08f;
        }
        START_Y = PADDING_TOP+HEAD_HEIGHT;

        // The grid width left after padding, the left margin and the totals column is split into
        // 24 hour columns, e.g. (1000 - 5 - 10 - 35 - 100) / 24 ≈ 35.4.
        COLUMN_WIDTH = (WIDTH - PADDING_LEFT - PADDING_RIGHT - START_X - TOTAL_COLUMN_WIDTH) / 24.0f;
        // The height between the header and the bottom band is split into four rows, e.g. (400 -
        // 20 - 0 - 60 - 80) / 4 = 60.
        ROW_HEIGHT = (HEIGHT - PADDING_TOP - PADDING_BOTTOM - HEAD_HEIGHT - BOTTOM_LINE_HEIGHT) / 4f;

        INDENT_TEXT = PADDING_LEFT;
        // A null log list becomes empty here, so loadLogList always gets a list and
        // setDriverLogs(null) still draws an empty grid.
        if (driverLogs == null)
            driverLogs = new ArrayList<>();
        // The graph and violation lists are rebuilt from the logs on every draw, so changes from
        // setDriverLogs or setDaysBefor take effect on the next invalidate.
        list = DetailLogList.loadLogList(driverLogs, daysBefor,true);
        listViolation = list.getGraphViolationList();
        listGraph = list.getGraphList();
        // Each status total is truncated to an int before formatting and kept as a string for
        // drawLines.
        ON_DUTY_HOURS =StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.ON_DUTY));
        OFF_DUTY_HOURS =StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.OFF_DUTY));
        DRIVING_HOURS =StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.DRIVING));
        SLEEPER_BERTH_HOURS = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.SLEEPER_BERTH));

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode())
            return;
        WIDTH = getWidth();
        HEIGHT = getHeight();
        // Layout is recomputed on every draw, not only on size changes, so the fields always match
        // the current dimensions and orientation.
        initValues();//In case the size has changed
        paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        clearScreen(canvas, paint);
    }
    protected void drawVersion(Canvas canvas, Paint paint) {
        paint.setColor(Color.BLACK);
        canvas.drawText("v - 5.1.0", 3, HEIGHT - 3, paint);
    }
    void clearScreen(Canvas canvas, Paint paint) {
        paint.setColor(Color.parseColor("#FFFFEC"));
        canvas.drawRect(new Rect(0, 0, (int) WIDTH, (int) HEIGHT), paint);
    }
    protected void drawBorder(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(BORDER_COLOR);
        paint.setStrokeWidth(BORDER_WIDTH);
        canvas.drawRect(0, 0, WIDTH , HEIGHT, paint);
    }
    protected void drawHead(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BORDER_COLOR);
        // Black header bar from HEAD_INDENT to 10 px short of the right edge; the labels that
        // follow are drawn in white on it.
        canvas.drawRect(HEAD_INDENT,PADDING_TOP , WIDTH -10, HEAD_HEIGHT+PADDING_TOP, paint);
        paint.setColor(Color.WHITE);
        // Index 0 is midnight, 1 to 23 are hour marks shown in 12-hour form, 24 is skipped, and 25
        // and 26 label the totals column. Each label is nudged left from its grid line so it sits
        // roughly centred over it.
        for (int i = 0; i <= 26; i++) {
            String text=""+i;

            float x = START_X + i * COLUMN_WIDTH;
            float y = PADDING_TOP + HEAD_HEIGHT;
            switch (i){
                case 0:
                    text = getResources().getString(R.string.MID)+"-";
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    y-= getfontY(15);
                    x -= 10;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    y-= getfontY(10);
                    x -= 5;
                    break;
                case 12:
                    text = getResources().getString(R.string.NOON);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    y-= getfontY(10);
                    x -= 15;
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    // Afternoon hours are shown in 12-hour form, so index 13 prints 1 and 23
                    // prints 11.
                    text = i - 12 + "";
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    y-= getfontY(10);
                    x -= 5;
                    break;
                case 24:
                    text = "";
                    // An empty string at the origin, so nothing visible is drawn for this slot.
                    x = 0;
                    y = 0;
                    break;
                case 25:
                    text = getResources().getString(R.string.TOTAL);
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    y-= getfontY(15);
                    x -= 15;
                    break;
                case 26:
                    text = getResources().getString(R.string.HOURS);
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    y-= getfontY(5);
                    // Placed from column 25 rather than 26, so it lines up under the label from
                    // index 25.
                    x = START_X + (i-1) * COLUMN_WIDTH - 15;
                    break;
            }
            canvas.drawText(text, x	,y, paint);
            // Midnight gets a second line below the first, built from the NIGHT string.
            if (i==0){
                paint.setTextSize(getfontSize(8));
                paint.setTypeface(Typeface.DEFAULT);
                x = START_X + i * COLUMN_WIDTH -15;
                y = PADDING_TOP + HEAD_HEIGHT-getfontY(5);
                canvas.drawText(getResources().getString(R.string.NIGHT	),x,y, paint);
            }
        }
    }
    protected void drawColumns(Canvas canvas, Paint paint) {
        // 25 vertical lines bound the 24 hour columns, each running from the top of the grid to 5
        // px below the bottom row.
        for (int i = 0; i < 25; i++) {
            String text="";
            float x = START_X + i * COLUMN_WIDTH;
            float y = HEIGHT - BOTTOM_LINE_HEIGHT;
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1f);
            canvas.drawLine(x,START_Y,x,y+5, paint);
            switch (i){
                case 0:
                    text = getResources().getString(R.string.MID);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    y += getfontY(10);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    y += getfontY(15);
                    break;
                case 12:
                    text = getResources().getString(R.string.NOON);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    y += getfontY(15);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    y += getfontY(15);
                    break;
            }
        }

    }
    protected void drawLines(Canvas canvas, Paint paint) {
        // Row i spans START_Y + (i - 1) * ROW_HEIGHT to START_Y + i * ROW_HEIGHT, and its label
        // baseline starts at the row centre, e.g. 80 + 60 - 30 = 110 for row 1.
        for (int i = 1; i <= 4; i++) {
            String text = "";
            paint.setColor(Color.BLACK);
            paint.setTextSize(getfontSize(9));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float x =INDENT_TEXT;
            float y = START_Y + i * ROW_HEIGHT - (ROW_HEIGHT / 2.0f);
            switch (i) {
                case 1:
                    // Portrait uses short fixed labels; landscape uses the full localised strings,
                    // with a second line added below for rows 2 and 4.
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ?"OFF":getResources().getString(R.string.OFF_DUTY);
                    y += getfontY(5);
                    break;
                case 2:
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ?"SB":getResources().getString(R.string.SLEEPER);
                    if(orientation == Configuration.ORIENTATION_PORTRAIT)
                        y += getfontY(5);
                    break;
                case 3:
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ?"DR":getResources().getString(R.string.DRIVING);
                    y += getfontY(5);
                    break;
                case 4:
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ?"ON":getResources().getString(R.string.ON_DUTY);
                    y +=  getfontY(3);
                    break;
            }
            canvas.drawText(text, x,y, paint);
            if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
                if (i == 2)
                    canvas.drawText(getResources().getString(R.string.BERTH), x, y + getfontY(8), paint);
                if (i == 4) {
                    paint.setTextSize(getfontSize(6));
                    paint.setTypeface(Typeface.DEFAULT);
                    text ="(" + getResources().getString(R.string.NOT_DRIVING) + ")";
                    canvas.drawText(text, x, y + getfontY(8), paint);
                }
            }
            // Drawing H -Lines
            paint.setStrokeWidth(1 * scaledDensity);
            canvas.drawLine(START_X, START_Y + i * ROW_HEIGHT, START_X + 24 * COLUMN_WIDTH, START_Y + i * ROW_HEIGHT, paint);

            //Drawing Grid
            paint.setColor(GRAPH_TICKS_COLOR);
            paint.setStrokeWidth(1f*scaledDensity);
            // Per hour cell there is a half-hour tick three quarters of the row tall at the
            // middle, and two quarter-hour ticks half the row tall at 25% and 75%, all rising from
            // the row's bottom line.
            for (int k = 0; k < 24; k++) {
                canvas.drawLine(START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .5f, START_Y + i * ROW_HEIGHT - ROW_HEIGHT * .75f,
                        START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .5f, START_Y + i * ROW_HEIGHT, paint);
                canvas.drawLine(START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .25f, START_Y + i * ROW_HEIGHT - ROW_HEIGHT / 2.0f,
                        START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .25f, START_Y + i * ROW_HEIGHT, paint);
                canvas.drawLine(START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .75f, START_Y + i * ROW_HEIGHT - ROW_HEIGHT / 2.0f,
                        START_X + k * COLUMN_WIDTH + COLUMN_WIDTH * .75f, START_Y + i * ROW_HEIGHT, paint);
            }

            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);
            // Extends the row's bottom line across the totals column, from 5 px past the last hour
            // column to the right padding.
            canvas.drawLine(START_X + 24 * COLUMN_WIDTH+5, START_Y + i * ROW_HEIGHT, WIDTH - PADDING_RIGHT, START_Y + i * ROW_HEIGHT, paint);

            paint.setTextSize(getfontSize(15));
            paint.setColor(Color.parseColor("#266B9A"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            switch (i) {
                case 1:
                    text = OFF_DUTY_HOURS;
                    break;
                case 2:
                    text = SLEEPER_BERTH_HOURS;
                    break;
                case 3:
                    text = DRIVING_HOURS;
                    break;
                case 4:
                    text = ON_DUTY_HOURS;
                    break;
            }
            x = WIDTH - PADDING_RIGHT;
            // Centres the total in the right column: with left edge L = START_X + 24 *
            // COLUMN_WIDTH + 5, right edge R = WIDTH - PADDING_RIGHT and text width w, x = L + (R
            // - L) / 2 - w / 2. For example, L 890, R 990 and w 40 give x = 920.
            x = START_X + 24 * COLUMN_WIDTH+5 + (x- (START_X + 24 * COLUMN_WIDTH+5))/2- paint.measureText(text)/2;
            y = START_Y + i * ROW_HEIGHT  - getfontY(5);
            canvas.drawText(text, x, y, paint);

        }
        paint.setTextSize(getfontSize(18));
        paint.setColor(HOURE_TEXT_COLOR);
        // The grand total comes from the NULL graph item type and is drawn larger, just above
        // START_Y + 5 * ROW_HEIGHT, one row below the fourth row.
        String text =StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.NULL));
        float x = WIDTH - PADDING_RIGHT;
        x = START_X + 24 * COLUMN_WIDTH+5 + (x- (START_X + 24 * COLUMN_WIDTH+5))/2- paint.measureText(text)/2;
        float y = START_Y + 5 * ROW_HEIGHT  - getfontY(2);
        canvas.drawText(text, x, y, paint);

    }
    public void setDriverLogs(List<LogEntry> driverLogs) {
        this.driverLogs=driverLogs;
        invalidate();
    }
    protected float getfontSize(float size) {
        // Scales a design size by width, e.g. WIDTH 1350 makes size 10 into 20 px.
        return  this.WIDTH/TEXT_HEIGHT_WIDTH *size;
    }
    protected float getfontY(float Y) {
        // Scales a vertical offset by height, e.g. HEIGHT 300 makes 10 into 20 px.
        return  this.HEIGHT/TEXT_HEIGHT_HEIGHT *Y;
    }
    public  float pix2Dp(float px) {
        // densityDpi divided by 160 is the dp scale, e.g. 320 dpi gives 2, so 100 px is 50 dp.
        return px / (getResources().getDisplayMetrics().densityDpi / 160f);
    }
    public  float pix2Sp(float px) {
        return px / scaledDensity;
    }

    /**
     * Changes the day offset passed to loadLogList and schedules a redraw so initValues reloads
     * the lists.
     */
    public void setDaysBefor(int days) {
        this.daysBefor=days;
        invalidate();
    }

    public void setEntrySelected(LogEntry entrySelected) {
        this.entrySelected = entrySelected;
        invalidate();
    }

}

/*
 * Draws a one-day duty-status graph for a driver log. It has four status rows across 24 hourly
 * columns, a header band and a totals column on the right. On every onDraw the view rereads its
 * size in setDimensions, derives the grid geometry and rebuilds the graph lists in initValues,
 * then paints background, border, header, grid, status lines and violation tint in that order. All
 * drawing steps share one Paint and the same pixel helpers, which map minutes of the day to x and
 * a graph type index to the centre y of a row. setCalculator must be called before any frame with
 * items, because drawGraph reads calculateTimers.
 */
package com.calvirix.driverlog.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.calculateLogic.LogEntry;
import com.calvirix.driverlog.fragements.WLIBaseLogActivity;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogItem.GraphItemType;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GraphViewNew extends SurfaceView {

    protected WLIBaseLogActivity.EditItems editItems;
    protected LogEntry entrySelected;
    protected CalculateTimers calculateTimers;
    SimpleDateFormat dateFormat = null;
    /**
     * Number of minutes in a day (1440). getPixelsByMinut divides the 24 hour columns by it.
     */
    public static final float MINUTS_IN_DAY = 24 * 60;
    /**
     * View size in pixels, reread from getWidth and getHeight at the start of every draw.
     */
    protected float HEIGHT, WIDTH;
    protected List<LogEntry> driverLogsSrc;
    List<LogEntry> driverLogs;
    public DetailLogList listGraph;
    DetailLogList listViolation;
    protected DetailLogList listGraphSrc;
    protected DetailLogList list;
    /**
     * Day offset passed to DetailLogList.loadLogList together with driverLogs when the graph list
     * is rebuilt.
     */
    protected int daysBefor = 0;
    protected float scaledDensity = 1;
    /**
     * X of the midnight grid line. initValues sets it from the orientation and WIDTH, so it is
     * only valid after setDimensions has run.
     */
    protected float START_X;

    /**
     * Static, so it is shared by every instance. setDimensions overwrites it with 4 times
     * scaledDensity on each draw.
     */
    protected static float GRAPH_LINE_WIDTH = 4;

    /**
     * Y of the top grid line, just below the header band (PADDING_TOP + HEAD_HEIGHT).
     */
    public float START_Y;

    private static final int BORDER_COLOR = 0xFF000000;
    protected static final int GRAPH_LINE_COLOR = Color.parseColor("#8C1C1C");
    protected static final int GRAPH_LINE_EDIT_COLOR = Color.parseColor("#4b8c1c");
    protected static final int GRAPH_LINE_GRAYED_OUT_COLOR = Color.parseColor("#AAAFB4");
    protected static final int HOURE_TEXT_COLOR = Color.parseColor("#266B9A");

    private static final int GRAPH_TICKS_COLOR = 0xFF888888;

    float HEAD_INDENT;
    public float BORDER_WIDTH = 1.5f;
    public float PADDING_TOP = 10;
    public float PADDING_RIGHT = 10;
    public float PADDING_BOTTOM = 0;
    public float PADDING_LEFT = 5;
    public float INDENT_TEXT = 20;
    float HEAD_HEIGHT;
    /**
     * Height of one status row: a quarter of the space left after the top padding, header and
     * bottom strip.
     */
    public float ROW_HEIGHT = 0;
    /**
     * Width of one hour column. It is computed so that 24 columns plus the totals column fit in
     * WIDTH.
     */
    float COLUMN_WIDTH;
    /**
     * Formatted per-status totals. initValues fills them and drawLines prints them in the totals
     * column.
     */
    String OFF_DUTY_HOURS = "";
    String SLEEPER_BERTH_HOURS = "";
    String DRIVING_HOURS = "";
    String ON_DUTY_HOURS = "";
    /**
     * Width reserved for the totals column, 10% of WIDTH.
     */
    float TOTAL_COLUMN_WIDTH;
    int orientation;
    LogEntry entryResetCycle;
    Paint paint;
    Canvas canvas;
    /**
     * Number shown in the deferral overlay. Zero disables the overlay.
     */
    int deferral = 0;
    /**
     * Reference size for text scaling. getfontSize multiplies by WIDTH/675 and getfontY by
     * HEIGHT/150, so with WIDTH 1350 a size of 10 becomes 20 px.
     */
    static float TEXT_HEIGHT_WIDTH = 675;
    static float TEXT_HEIGHT_HEIGHT = 150;
    /**
     * Strip below the grid, 20% of HEIGHT, that holds the start labels, the waiting text and the
     * selection arrow.
     */
    protected float BOTTOM_LINE_HEIGHT;

    /**
     * When set, drawGraph paints the shift/cycle start band.
     */
    private boolean isDrawStartShiftOrCycle;

    /**
     * Returns early in the layout editor, so dateFormat and paint stay null there; onDraw returns
     * for the same case before using them. The date pattern follows the unit preference: day/month
     * 24-hour when isKm is true, month/day 12-hour with AM/PM otherwise. setWillNotDraw(false) is
     * required because SurfaceView skips onDraw by default.
     */
    public GraphViewNew(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        if (isInEditMode()) {
            return;
        }

        dateFormat = new SimpleDateFormat(PreferenceUtil.isKm() ? "dd/MM HH:mm" : "MM/dd hh:mm a");
        dateFormat.setTimeZone(PreferenceUtil.getTimeZone());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        setWillNotDraw(false);
    }

    public void setDrawStartShiftOrCycle(boolean isDrawStartShiftOrCycle) {
        this.isDrawStartShiftOrCycle = isDrawStartShiftOrCycle;
    }

    /**
     * Also clears listGraphSrc before redrawing the view with the new day offset.
     */
    public void setDaysBefor(int daysBefor) {
        this.daysBefor = daysBefor;
        listGraphSrc = null;
        invalidate();
    }

    public void setEntrySelected(LogEntry entrySelected) {
        this.entrySelected = entrySelected;
        invalidate();
    }

    /**
     * Derives grid geometry from the values set in setDimensions, so it must run after it. Example
     * in portrait with WIDTH 1000 and HEIGHT 400: START_X = 5 + 30 = 35, COLUMN_WIDTH = (1000 - 5
     * - 10 - 35 - 100) / 24 ≈ 35.4, and ROW_HEIGHT = (400 - 20 - 0 - 60 - 80) / 4 = 60. It then
     * rebuilds the lists and the four total strings from driverLogs.
     */
    protected void initValues() {

        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            HEAD_INDENT = PADDING_LEFT;
            START_X = HEAD_INDENT + WIDTH * 0.03f;
        } else {
            HEAD_INDENT = PADDING_LEFT + WIDTH * 0.05f;
            START_X = PADDING_LEFT + WIDTH * 0.08f;
        }

        START_Y = PADDING_TOP + HEAD_HEIGHT;
        COLUMN_WIDTH = (WIDTH - PADDING_LEFT - PADDING_RIGHT - START_X - TOTAL_COLUMN_WIDTH) / 24;
        ROW_HEIGHT = (HEIGHT - PADDING_TOP - PADDING_BOTTOM - HEAD_HEIGHT - BOTTOM_LINE_HEIGHT) / 4;
        INDENT_TEXT = PADDING_LEFT;

        // A null log list becomes empty, so loadLogList always gets a list. getLogEntry and
        // getDriverLogs then see this list.
        if (driverLogs == null) {
            driverLogs = new ArrayList<>();
        }

        // Rebuilt on every draw. The violation list and the graph list are both taken from this
        // single loaded list.
        list = DetailLogList.loadLogList(driverLogs, daysBefor, true);
        listViolation = list.getGraphViolationList();
        listGraph = list.getGraphList();
        ON_DUTY_HOURS = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.ON_DUTY));
        OFF_DUTY_HOURS = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.OFF_DUTY));
        DRIVING_HOURS = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.DRIVING));
        SLEEPER_BERTH_HOURS = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.SLEEPER_BERTH));
    }

    /**
     * Paints a 100 px band starting at the item's start x, or at START_X when item is null. The
     * band fades from blue (cycle) or green (shift) to transparent at alpha 40. A timestamp label
     * is written 26 px above the bottom edge. The cycle start time is multiplied by 1000 before
     * formatting, while the shift start time is passed as it is.
     */
    public void drawStartShift(Canvas canvas, DetailLogItem item, boolean isCycle) {
        float x0 = item != null ? startXPixelForItem(item) : START_X;
        Paint paintGradient = new Paint();

        LinearGradient lg = new LinearGradient(x0, START_Y, x0 + 100, START_Y, isCycle ? Color.BLUE : Color.GREEN, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paintGradient.setShader(lg);
        paintGradient.setAlpha(40);
        canvas.drawRect(x0, START_Y, x0 + 100, HEIGHT, paintGradient);

        Paint paintFill = new Paint();
        paintFill.setTextSize(getfontSize(10));
        paintFill.setColor(isCycle ? Color.BLUE : Color.parseColor("#00A500"));
        canvas.drawText((isCycle ? getResources().getString(R.string.CYCLE_Start) + ":" + milisecondToString(calculateTimers.getCycleStartTime() * 1000L) :
                        (getResources().getString(R.string.SHIFT_Start) + ":" + milisecondToString(calculateTimers.getShiftStartTime()))),
                x0, HEIGHT - 26, paintFill);
    }

    /**
     * Same band as a cycle start, but the label sits 8 px above the bottom edge, below the
     * position used by drawStartShift.
     */
    protected void drawResetCycle(Canvas canvas, DetailLogItem item) {
        float x0 = item != null ? startXPixelForItem(item) : START_X;
        Paint paintGradient = new Paint();
        LinearGradient lg = new LinearGradient(x0, START_Y, x0 + 100, START_Y, Color.BLUE, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paintGradient.setShader(lg);
        paintGradient.setAlpha(40);
        canvas.drawRect(x0, START_Y, x0 + 100, HEIGHT, paintGradient);

        Paint paintFill = new Paint();
        paintFill.setTextSize(getfontSize(10));
        paintFill.setColor(Color.BLUE);
        canvas.drawText(getResources().getString(R.string.CYCLE_Start) + ":" + milisecondToString(calculateTimers.getCycleStartTime() * 1000L), x0, HEIGHT - 8, paintFill);
    }

    /**
     * The band starts after the item start, shifted right by the shift reset seconds: at 1.5 px
     * per minute, 600 s moves it 15 px. Its gradient runs the other way, from transparent to red.
     */
    void drawShiftReset(Canvas canvas, DetailLogItem item) {
        float x0 = item != null ? startXPixelForItem(item) + xOffsetPixelForRestTime(calculateTimers.getShiftResetTimeSec()) : START_X;
        Paint paintGradient = new Paint();
        LinearGradient lg = new LinearGradient(x0, START_Y, x0 + 100, START_Y, Color.TRANSPARENT, Color.RED, Shader.TileMode.CLAMP);
        paintGradient.setShader(lg);
        paintGradient.setAlpha(40);
        canvas.drawRect(x0, START_Y, x0 + 100, HEIGHT, paintGradient);

        Paint paintFill = new Paint();
        paintFill.setTextSize(getfontSize(8));
        paintFill.setColor(Color.parseColor("#00A500"));
        canvas.drawText(getResources().getString(R.string.SHIFT_Reset), x0, HEIGHT - 10, paintFill);
    }

    /**
     * Walks listGraph once and draws everything per item: the optional start band, the horizontal
     * status line, the underlays for adverse driving and waiting, the duration label, the vertical
     * connector to the next item and the selection shade. After the loop it may draw a fallback
     * start band and the arrow for a selected non-status event.
     */
    protected void drawGraph(Canvas canvas, Paint p) {


        boolean isDrawShiftStart = false;

        boolean needCycleStart = false;
        for (DetailLogItem item : listGraph) {


            // Records whether any item is on duty. The fallback start band after the loop depends
            // on this.
            if (item.logEntry.getEntryType().isOnDutyState()) {
                needCycleStart = true;
            }


            if (isDrawStartShiftOrCycle) {

                // Matches at whole-second resolution, since the entry time is in milliseconds and
                // is divided by 1000. If the cycle also starts in that same second, the band is
                // drawn in the cycle style.
                if (calculateTimers.getShiftStartTimeSec() == item.logEntry.getTime() / 1000L) {
                    drawStartShift(canvas, item, calculateTimers.getCycleStartTime() == item.logEntry.getTime() / 1000L);
                    isDrawShiftStart = true;
                }
            }

            float x0 = startXPixelForItem(item);

            float x1 = endXPixelForItem(item);

            // Both ends use the same y, so each item is a horizontal line in its status row.
            float y0 = getYForItem(item);

            float y1 = getYForItem(item);
            if (item.graphType == GraphItemType.ADVERSE_DRIVING) {

                p.setColor(Color.parseColor("#FFA500"));
                // The underlay is as thick as a row converted by pix2Dp: ROW_HEIGHT 60 at 320 dpi
                // gives 30.
                p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                p.setAlpha(180);
                canvas.drawLine(x0, y0, x1, y1, p);
            }
            if (item.graphType == GraphItemType.YARD_MOVE || item.graphType == GraphItemType.PERSONAL_USE) {
                p.setColor(Color.BLUE);
            } else if (item.graphType == GraphItemType.AG_EXEMPT_USE) {
                p.setColor(Color.parseColor("#CA00E2"));
            } else {
                p.setColor(GRAPH_LINE_COLOR);
            }
            // Restores the normal width and full opacity after any underlay, because p is reused
            // for every item.
            p.setStrokeWidth(GRAPH_LINE_WIDTH);
            p.setAlpha(255);

            canvas.drawLine(x0, y0, x1, y1, p);

            // The waiting underlay needs an off-duty item, calculator support for waiting and an
            // entry marked as waiting.
            if (item.graphType == GraphItemType.OFF_DUTY && calculateTimers.isSupportWaiting() && item.logEntry.isWaiting()) {
                p.setColor(Color.parseColor("#00A500"));
                p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                p.setAlpha(100);
                canvas.drawLine(x0, y0, x1, y1, p);
                p.setAlpha(255);
                float y_old = START_Y + ROW_HEIGHT * 4 + 5 * scaledDensity;
                // Rotates the canvas 25 degrees around the label origin below the grid. The next
                // rotate undoes it, and the text size and typeface are restored so that later
                // drawing with p is not affected.
                canvas.rotate(25, x0, y_old);
                float textSize = p.getTextSize();
                p.setTextSize(getfontSize(10));
                Typeface tf = p.getTypeface();
                p.setTypeface(Typeface.DEFAULT);
                canvas.drawText("Waiting", x0, y_old, p);
                canvas.rotate(-25, x0, y_old);
                p.setTextSize(textSize);
                p.setTypeface(tf);
            }

            float duration = item.length();

            // label segments lasting at least one hour
            if (duration >= 3600) {
                // A leading "0" is removed, so a string such as "05:30" prints as "5:30".
                String initial = StringFormater.getLengthString((int) duration);
                if (initial.startsWith("0")) {
                    initial = initial.substring(1);
                }

                float y = y0;

                p.setColor(HOURE_TEXT_COLOR);
                p.setTextSize(getfontSize(10));

                p.setTypeface(Typeface.create(p.getTypeface(), Typeface.NORMAL));
                // Centres the label over the segment by moving left by half of the measured text
                // width.
                float x = centerXPixelForItem(item) - p.measureText(initial) / 2;

                canvas.drawText(initial, x, y - scaledDensity * 4 + 0, p);
            }


            p.setColor(GRAPH_LINE_COLOR);
            p.setStrokeWidth(GRAPH_LINE_WIDTH / 2);
            if (item.next != null) {
                float incrementXPixels = 2 * scaledDensity;
                // Equals -1 when the next row index is not larger (moving up or staying in the
                // row), and +1 otherwise. The connector is then extended by 2·scaledDensity past
                // both row lines; with density 2 that is 4 px at each end, which closes the
                // corner.
                float changeDirection = item.next.graphType.getIndex() - item.graphType.getIndex() <= 0 ? -1 : 1;

                canvas.drawLine(x1, y0 - incrementXPixels * changeDirection,
                        x1, getYForItem(item.next) + incrementXPixels * changeDirection, p);
            }

            // Only status entries are shaded here, matched by exact millisecond time.
            if (entrySelected != null && entrySelected.isDriverState()) {
                if (entrySelected.getTime() == item.logEntry.getTime()) {
                    drawSelectedEvent(canvas, p, item);
                }
            }
        }
        list.getResetCycle();

        // Fallback: when no item matched the shift start but a shift start exists and some item is
        // on duty, the band is drawn at the left edge of the grid, always in the shift style.
        if (isDrawStartShiftOrCycle && listGraph.size() > 0 && !isDrawShiftStart && calculateTimers.getShiftStartTime() > 0 && needCycleStart) {
            drawStartShift(canvas, null, false);
        }


        // A selected entry that is not a status entry has no segment of its own. It is parsed into
        // an item only to get its x, and is marked by a red vertical line with an arrowhead
        // pointing up into the bottom of the grid.
        if (entrySelected != null && !entrySelected.isDriverState()) {
            DetailLogItem item = DetailLogItem.parseDriverLog(list, entrySelected, false, daysBefor, true);
            float xStart = startXPixelForItem(item);
            float yStart = START_Y + ROW_HEIGHT * 4;
            p.setColor(Color.RED);
            p.setStrokeWidth(GRAPH_LINE_WIDTH / 2);
            canvas.drawLine(xStart, yStart, xStart, yStart + 35 * scaledDensity, p);
            canvas.drawLine(xStart + 2, yStart, xStart - 15, yStart + 15 * scaledDensity, p);
            canvas.drawLine(xStart - 2, yStart, xStart + 15, yStart + 15 * scaledDensity, p);
        }
    }

    /**
     * Shades the item's time span in gray at alpha 68, from the top grid line down to the bottom
     * of the view.
     */
    public void drawSelectedEvent(Canvas canvas, Paint p, DetailLogItem item) {
        float x1 = endXPixelForItem(item);
        float x0 = item != null ? startXPixelForItem(item) : START_X;
        LinearGradient lg = new LinearGradient(x0, START_Y, x1, START_Y, Color.GRAY, Color.GRAY, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(lg);
        paint.setAlpha(68);
        canvas.drawRect(x0, START_Y, x1, HEIGHT, paint);

        Paint paintFill = new Paint();
        paintFill.setTextSize(getfontSize(10));
        paintFill.setColor(Color.parseColor("#00A500"));
    }

    /**
     * Tints every VIOLATION item in red at alpha 50 across all four rows, widened by 2 px on each
     * side so short violations stay visible.
     */
    private void drawVailations(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setAlpha(50);
        for (DetailLogItem item : listViolation)
            if (item.logEntry.getEntryType() == LogEntry.LogEntryType.VIOLATION) {
                float left = startXPixelForItem(item) - 2;
                float right = endXPixelForItem(item) + 2;
                float top = getYForItem(item);
                top = START_Y;
                float bottom = top + ROW_HEIGHT * 4;
                canvas.drawRect(left, top, right, bottom, paint);
            }
    }

    /**
     * Leaves the shared paint in STROKE style; drawHead sets FILL again right after.
     */
    void drawBorder(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(BORDER_COLOR);
        paint.setStrokeWidth(BORDER_WIDTH);
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
    }

    /**
     * Draws a black header band, then white labels for i from 0 to 26. Position 0 shows the
     * midnight label with the night label under it. Positions 1 to 11 show their number, 12 shows
     * noon, and 13 to 23 show i - 12, so 13 prints "1". Position 24 is blank, and 25 and 26 print
     * the totals heading.
     */
    void drawHead(Canvas canvas, Paint paint) {

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawRect(HEAD_INDENT, PADDING_TOP, WIDTH - 10, PADDING_TOP + HEAD_HEIGHT, paint);

        paint.setColor(Color.WHITE);


        float x;
        float y;
        String s;
        for (int i = 0; i <= 26; i++) {

            s = "" + i;
            switch (i) {
                case 0:
                    s = getResources().getString(R.string.MID) + "-";
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 10;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(15);
                    break;
                // default shares the branch for 1–11, so x and y are assigned on every path before
                // drawText.
                default:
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
                    s = "" + i;
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 5;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    break;
                case 12:
                    s = getResources().getString(R.string.NOON);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 15;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    break;
                case 25:
                    s = getResources().getString(R.string.TOTAL);
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    x = START_X + COLUMN_WIDTH * i - 15;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(15);
                    break;
                case 26:
                    s = getResources().getString(R.string.HOURS);
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    x = START_X + COLUMN_WIDTH * (i - 1) - 15;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(5);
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
                    s = "" + (i - 12);
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 5;
                    y = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    break;
                case 24:
                    s = "";
                    x = 0;
                    y = 0;
            }
            canvas.drawText(s, x, y, paint);

            if (i == 0) {
                paint.setTextSize(getfontSize(8));
                paint.setTypeface(Typeface.DEFAULT);
                x = START_X + COLUMN_WIDTH * i - 15;
                y = PADDING_TOP + HEAD_HEIGHT - getfontY(5);
                canvas.drawText(getResources().getString(R.string.NIGHT), x, y, paint);
            }

        }
    }

    /**
     * Draws 25 vertical hour lines, from midnight to midnight, that run from START_Y down 5 px
     * into the bottom strip.
     */
    void drawColumns(Canvas canvas, Paint paint) {

        String s;
        float x;
        float y_top;
        float y_bottom;
        for (int i = 0; i < 25; i++) {
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(1);
            canvas.drawLine(START_X + COLUMN_WIDTH * i, START_Y, START_X + COLUMN_WIDTH * i, HEIGHT - BOTTOM_LINE_HEIGHT + 5, paint);

            s = "" + i;
            switch (i) {
                case 0:
                    s = getResources().getString(R.string.MID);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 10;

                    y_top = START_Y - getfontY(10);
                    y_bottom = START_Y + ROW_HEIGHT * 4 - getfontY(10);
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
                    s = "" + i;
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 5;

                    y_top = START_Y - getfontY(15);
                    y_bottom = START_Y + ROW_HEIGHT * 4 - getfontY(15);
                    break;
                case 12:
                    s = getResources().getString(R.string.NOON);
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 15;
                    y_top = START_Y - getfontY(15);
                    y_bottom = START_Y + ROW_HEIGHT * 4 - getfontY(15);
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
                    s = "" + (i - 12);
                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    x = START_X + COLUMN_WIDTH * i - 5;

                    y_top = START_Y - getfontY(15);
                    y_bottom = START_Y + ROW_HEIGHT * 4 - getfontY(15);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * For each of the four rows it draws the row name (short codes in portrait, full text in
     * landscape), the bottom row line, the 15/30/45-minute ticks and the row total. The grand
     * total is printed below the fourth row.
     */
    void drawLines(Canvas canvas, Paint paint) {

        for (int i = 1; i <= 4; i++) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(getfontSize(9));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            String str = "";
            float y_text = 0;
            float ALLING_COF = 2f;
            // Baseline at the vertical middle of row i, then nudged by a per-row offset.
            y_text = START_Y + ROW_HEIGHT * i - ROW_HEIGHT / ALLING_COF;

            switch (i) {
                case 1:
                    str = orientation == Configuration.ORIENTATION_PORTRAIT ? "OFF" : getResources().getString(R.string.OFF_DUTY);
                    y_text += getfontY(5);
                    break;
                case 2:
                    str = orientation == Configuration.ORIENTATION_PORTRAIT ? "SB" : getResources().getString(R.string.SLEEPER);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        y_text += getfontY(5);
                    }
                    break;
                case 3:
                    str = orientation == Configuration.ORIENTATION_PORTRAIT ? "DR" : getResources().getString(R.string.DRIVING);
                    y_text += getfontY(5);
                    break;
                case 4:
                    str = orientation == Configuration.ORIENTATION_PORTRAIT ? "ON" : getResources().getString(R.string.ON_DUTY);

                    y_text += getfontY(3);
                    break;
            }
            canvas.drawText(str, INDENT_TEXT, y_text, paint);


            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (i == 2) {
                    canvas.drawText(getResources().getString(R.string.BERTH), INDENT_TEXT, y_text + getfontY(8), paint);
                }
                if (i == 4) {
                    paint.setTextSize(getfontSize(6));
                    paint.setTypeface(Typeface.DEFAULT);
                    canvas.drawText("(" + getResources().getString(R.string.NOT_DRIVING) + ")", INDENT_TEXT, y_text + getfontY(8), paint);
                }
            }

            paint.setStrokeWidth(1 * scaledDensity);
            canvas.drawLine(START_X, START_Y + ROW_HEIGHT * i, START_X + COLUMN_WIDTH * 24, START_Y + ROW_HEIGHT * i, paint);


            paint.setColor(GRAPH_TICKS_COLOR);
            paint.setStrokeWidth(1 * scaledDensity);
            for (int j = 0; j < 24; j++) {
                // The half-hour tick is 3/4 of a row tall. With ROW_HEIGHT 60 it starts 45 px
                // above the row line, while the quarter-hour ticks start 30 px above.
                float y_v_top = START_Y + ROW_HEIGHT * i - ROW_HEIGHT * 0.75f;
                float y_v_bottom = START_Y + ROW_HEIGHT * i;
                canvas.drawLine(START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.5f, y_v_top, START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.5f, y_v_bottom, paint);
                y_v_top = START_Y + ROW_HEIGHT * i - ROW_HEIGHT / 2;
                canvas.drawLine(START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.25f, y_v_top, START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.25f, y_v_bottom, paint);
                canvas.drawLine(START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.75f, y_v_top, START_X + COLUMN_WIDTH * j + COLUMN_WIDTH * 0.75f, y_v_bottom, paint);
            }
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);
            canvas.drawLine(START_X + COLUMN_WIDTH * 24 + 5, START_Y + ROW_HEIGHT * i, WIDTH - PADDING_RIGHT, START_Y + ROW_HEIGHT * i, paint);

            String hours = "";
            paint.setTextSize(getfontSize(15));
            paint.setColor(Color.parseColor("#266B9A"));
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            switch (i) {
                case 1:
                    hours = OFF_DUTY_HOURS;
                    break;
                case 2:
                    hours = SLEEPER_BERTH_HOURS;
                    break;
                case 3:
                    hours = DRIVING_HOURS;
                    break;
                case 4:
                    hours = ON_DUTY_HOURS;
                    break;
            }
            // Centres the text in the totals column. If the column runs from 890 to 990 and the
            // text is 40 px wide, the centre is 940 and x is 920.
            float x = START_X + COLUMN_WIDTH * 24 + 5 + ((WIDTH - PADDING_RIGHT) - (START_X + COLUMN_WIDTH * 24 + 5)) / 2 - paint.measureText(hours) / 2;
            y_text = START_Y + ROW_HEIGHT * i - getfontY(5);
            canvas.drawText(hours, x, y_text, paint);
        }
        paint.setTextSize(getfontSize(18));
        paint.setColor(HOURE_TEXT_COLOR);
        // GraphItemType.NULL is passed to getTotalHours to get the figure printed under the four
        // row totals.
        String initial = StringFormater.getLengthStringWhitSeccond((int) listGraph.getTotalHours(DetailLogItem.GraphItemType.NULL));
        float x = START_X + COLUMN_WIDTH * 24 + 5 + ((WIDTH - PADDING_RIGHT) - (START_X + COLUMN_WIDTH * 24 + 5)) / 2 - paint.measureText(initial) / 2;
        float y = START_Y + ROW_HEIGHT * 5 - getfontY(2);
        canvas.drawText(initial, x, y, paint);

    }

    /**
     * Fills because the paint style is FILL at this point: Paint defaults to it on the first
     * frame, and drawHead leaves it set on later frames.
     */
    void clearScreen(Canvas canvas, Paint paint) {
        paint.setColor(Color.parseColor("#FFFFEC"));
        canvas.drawRect(new Rect(0, 0, (int) WIDTH, (int) HEIGHT), paint);
    }

    /**
     * Must run before initValues. With HEIGHT 400 the header is 60, the top padding 20 and the
     * bottom strip 80; with WIDTH 1000 the totals column is 100.
     */
    protected void setDimensions() {
        WIDTH = getWidth();
        HEIGHT = getHeight();
        GRAPH_LINE_WIDTH = 4 * scaledDensity;
        HEAD_HEIGHT = .15f * HEIGHT;
        PADDING_TOP = .05f * HEIGHT;

        TOTAL_COLUMN_WIDTH = 0.1f * WIDTH;
        BOTTOM_LINE_HEIGHT = HEIGHT * 0.2f;
    }

    protected void onDrawCustom(Canvas canvas) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        // Geometry and lists are recomputed every frame, so size or data changes appear on the
        // next invalidate.
        setDimensions();

        initValues();

        paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        clearScreen(canvas, paint);
        // Drawn straight after the background so that the grid and lines paint over the overlay
        // text.
        drawDeferralMode(canvas);

        drawBorder(canvas, paint);
        drawHead(canvas, paint);

        drawColumns(canvas, paint);
        drawLines(canvas, paint);
        drawGraph(canvas, paint);

        // Drawn after the status lines so the translucent tint lies on top of them.
        drawVailations(canvas);
        drawVersion(canvas, paint);
    }


    /**
     * Saves the color, text size and typeface of the shared paint and restores them afterwards.
     * The text size is pix2Sp(20), that is 20 divided by scaledDensity.
     */
    private void drawVersion(Canvas canvas, Paint paint) {
        int oldColor = paint.getColor();
        float oldSize = paint.getTextSize();
        Typeface oldTypeface = paint.getTypeface();

        paint.setColor(Color.BLACK);
        paint.setTextSize(pix2Sp(20));
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("v - 5.1.0", 3, HEIGHT - 3, paint);

        paint.setColor(oldColor);
        paint.setTextSize(oldSize);
        paint.setTypeface(oldTypeface);
    }

    /**
     * Does nothing unless the admin or demo preference is set. In admin mode the admin text is
     * shown, otherwise "Demo".
     */
    void drawAdminMode(Canvas canvas) {
        if (!PreferenceUtil.isAdmin() && !PreferenceUtil.isDemoMode()) {
            return;
        }
        String admin = PreferenceUtil.isAdmin() ? getContext().getString(R.string.admin_mode) : "Demo";

        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        paint.setTextSize(pix2Sp(100) * scaledDensity);
        paint.setColor(Color.argb(85, 255, 0, 0));
        paint.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically: ascent is negative, so with ascent -80 and descent 20 the
        // baseline is HEIGHT/2 + 30.
        int yPos = (int) (HEIGHT / 2 - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(admin, WIDTH / 2, yPos, paint);
    }

    /**
     * Uses the same centred, translucent red styling as the admin overlay. It returns when
     * deferral is zero.
     */
    void drawDeferralMode(Canvas canvas) {
        if (deferral == 0) {
            return;
        }
        String admin = getContext().getString(R.string.deferral) + " " + deferral;

        Paint paint = new Paint();
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        paint.setTextSize(pix2Sp(100) * scaledDensity);
        paint.setColor(Color.argb(85, 255, 0, 0));
        paint.setTextAlign(Paint.Align.CENTER);
        int yPos = (int) (HEIGHT / 2 - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(admin, WIDTH / 2, yPos, paint);
    }

    /**
     * Does not call invalidate, so the new value appears on the next redraw.
     */
    public void setDeferral(int deferral) {
        this.deferral = deferral;
    }

    public void setDriverLogs(List<LogEntry> driverLogs) {
        this.driverLogs = driverLogs;
        invalidate();
    }

    public void setDriverLogsSrc(List<LogEntry> driverLogsSrc) {
        this.driverLogsSrc = driverLogsSrc;
        invalidate();
    }

    public List<LogEntry> getDriverLogs() {
        return driverLogs;
    }

    /**
     * Returns the first entry whose original time matches, or null. driverLogs is non-null only
     * after setDriverLogs or after a draw has run initValues.
     */
    public LogEntry getLogEntry(long origTime) {
        for (LogEntry logEntry : driverLogs) {
            if (logEntry.getOrigTime() == origTime) {
                return logEntry;
            }
        }
        return null;
    }

    /**
     * Scales a nominal size with the view width, e.g. WIDTH 675 keeps it as it is.
     */
    protected float getfontSize(float size) {
        return WIDTH / TEXT_HEIGHT_WIDTH * size;
    }

    /**
     * Scales a nominal offset with the view height: with HEIGHT 300 an offset of 5 becomes 10 px.
     */
    float getfontY(float size) {
        return HEIGHT / TEXT_HEIGHT_HEIGHT * size;
    }

    /**
     * Divides by densityDpi/160, so at 480 dpi 30 px becomes 10.
     */
    public float pix2Dp(float pix) {
        float dpi = getResources().getDisplayMetrics().densityDpi;
        return pix / (dpi / 160f);
    }

    public float dp2Pix(float dp) {
        float dpi = getResources().getDisplayMetrics().densityDpi;
        return dp * (dpi / 160f);
    }

    public float pix2Sp(float pix) {
        return pix / scaledDensity;
    }

    /**
     * START_X plus start minutes times pixels per minute. With COLUMN_WIDTH 35 that is about 0.583
     * px per minute, so 06:00 (360 min) lies 210 px right of START_X.
     */
    public float startXPixelForItem(DetailLogItem item) {
        return START_X + (item.getStartMinuts() * getPixelsByMinut());
    }

    /**
     * Inverse of the minute mapping: 210 px at 0.583 px per minute is 360 minutes, or 21,600,000
     * ms.
     */
    public float pixToMilliseconds(float pixels) {
        return (60 * 1000) * (pixels / getPixelsByMinut());
    }

    /**
     * Converts a duration in seconds to a horizontal pixel offset, using the same scale as the
     * item positions.
     */
    public float xOffsetPixelForRestTime(float seconds) {
        return getPixelsByMinut() * (seconds / 60f);
    }

    public float endXPixelForItem(DetailLogItem item) {
        return START_X + (item.getEndMinuts() * getPixelsByMinut());
    }

    public float centerXPixelForItem(DetailLogItem item) {
        float startXPixel = startXPixelForItem(item);
        float endXPixel = endXPixelForItem(item);
        return startXPixel + (endXPixel - startXPixel) / 2;
    }

    /**
     * Index 1 gives the centre of the first row (START_Y + ROW_HEIGHT/2), plus a small offset from
     * pix2Dp(2). With START_Y 80, ROW_HEIGHT 60 and index 3, this is 230 plus the offset.
     */
    public float getYForItem(DetailLogItem item) {
        return START_Y + ROW_HEIGHT * item.graphType.getIndex() - ROW_HEIGHT / 2 + pix2Dp(2);
    }

    /**
     * Equals COLUMN_WIDTH/60, since the 24 columns span 1440 minutes.
     */
    public float getPixelsByMinut() {
        return COLUMN_WIDTH * 24 / MINUTS_IN_DAY;
    }

    /**
     * Formats epoch milliseconds with the pattern chosen in the constructor, in the preferred time
     * zone.
     */
    protected String milisecondToString(long time) {
        Calendar calendar = null;
        calendar = Calendar.getInstance();
        calendar.setTimeZone(PreferenceUtil.getTimeZone());
        calendar.setTimeInMillis(time);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Must be set before a frame that has items, because drawGraph calls methods on it directly.
     */
    public void setCalculator(CalculateTimers calculator) {
        this.calculateTimers = calculator;
    }

    public void setEditItems(WLIBaseLogActivity.EditItems editItems) {
        this.editItems = editItems;
    }
}

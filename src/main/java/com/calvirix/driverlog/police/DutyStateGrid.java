/*
 * Renders a driver's daily duty log as a PNG byte array: a 24-hour grid with four duty-status
 * rows, hour labels, per-row totals and one segment per log item. The static createImage entry
 * point sizes a bitmap, stores the Context and scaled density in static fields, then runs draw,
 * which calls initValues before any drawing. initValues turns the bitmap size into the layout
 * fields (paddings, column width, row height, grid origin) and the per-row total strings that
 * every later draw step reads. The draw steps paint in a fixed order, so later layers (grid, text,
 * graph) cover earlier ones (background, watermark).
 */
package com.calvirix.driverlog.police;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.PreferenceUtil;
import com.calvirix.driverlog.utils.StringFormater;

import java.io.ByteArrayOutputStream;

public class DutyStateGrid {

    private static final int BORDER_COLOR = Color.BLACK;
    private static final int GRAPH_LINE_COLOR = Color.parseColor("#8C1C1C");
    private static final int HOURE_TEXT_COLOR = Color.parseColor("#266B9A");
    private static final int GRAPH_TICKS_COLOR = Color.GRAY;
    private static final float GRAPH_LINE_WIDTH = 4;
    /**
     * Minutes in a day (1440), used to map a minute of the day onto the 24 hour columns.
     */
    public static final float MINUTS_IN_DAY = 60 * 24;

    public float BORDER_WIDTH = 1.5f;

    /**
     * PADDING_TOP and INDENT_TEXT keep these starting values only until initValues overwrites them
     * from the bitmap size.
     */
    public float PADDING_TOP = 10;
    public float PADDING_RIGHT = 10;
    public float PADDING_BOTTOM = 0;
    public float PADDING_LEFT = 5;
    public float INDENT_TEXT = 20;
    /**
     * Stays 0 until initValues runs, so any drawing before that would collapse every row onto
     * START_Y.
     */
    public float ROW_HEIGHT = 0;
    float HEAD_HEIGHT;
    float BOTTOM_LINE_HEIGHT;
    int orientation;

    /**
     * Layout values below are all derived in initValues; START_X/START_Y are the top-left corner
     * of the hour grid.
     */
    float HEAD_INDENT;
    float COLUMN_WIDTH;
    float TOTAL_COLUMN_WIDTH;
    float START_X;
    float START_Y;

    Canvas canvas;
    CalculateTimers calculateTimers;
    DetailLogList list;
    float WIDTH;
    float HEIGHT;
    /**
     * Reference canvas size the font helpers scale against: a size given for a 675x150 image grows
     * or shrinks in proportion to the real bitmap.
     */
    static float TEXT_HEIGHT_WIDTH = 675;
    static float TEXT_HEIGHT_HEIGHT = 150;
    /**
     * Shared by every instance and set only by createImage, so pix2Dp and pix2Sp work only after
     * createImage has stored them.
     */
    static Context ctx;
    static float scaledDensity;
    String OFF_DUTY_HOURS = "";
    String SLEEPER_BERTH_HOURS = "";
    String DRIVING_HOURS = "";
    String ON_DUTY_HOURS = "";

    private DutyStateGrid(Canvas canvas, float width, float height) {
        this.canvas = canvas;
        WIDTH = width;
        HEIGHT = height;

    }

    /**
     * Scales a font size by width, e.g. WIDTH 360 turns getfontSize(10) into 360 / 675 * 10 ≈
     * 5.33.
     */
    float getfontSize(float value) {
        return WIDTH / TEXT_HEIGHT_WIDTH * value;
    }

    /**
     * Scales a vertical offset by height, e.g. HEIGHT 90 turns getfontY(10) into 90 / 150 * 10 =
     * 6.
     */
    float getfontY(float value) {
        return HEIGHT / TEXT_HEIGHT_HEIGHT * value;
    }

    /**
     * Divides by densityDpi/160; at 480 dpi the factor is 3, so 1080 becomes 360.
     */
    public static float pix2Dp(float pix) {
        return pix / (ctx.getResources().getDisplayMetrics().densityDpi / 160f);
    }
    public static float pix2Sp(float pix) {
        return pix / scaledDensity;
    }

    /**
     * The context and scaled density are stored before the bitmap is created because pix2Dp reads
     * ctx. The bitmap is 4:1; e.g. width 1080 at 480 dpi gives 360 by 90 pixels.
     */
    public static byte[] createImage(CalculateTimers calculateTimers, Context context, DetailLogList list, int width, int orientation) {
        ctx = context;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        Bitmap b = Bitmap.createBitmap((int) (pix2Dp(width)), (int) (pix2Dp(width)) / 4, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);
        // The instance takes the bitmap's integer size, so all layout math works in that rounded
        // pixel space.
        DutyStateGrid drawManager = new DutyStateGrid(canvas, b.getWidth(), b.getHeight());
        drawManager.calculateTimers = calculateTimers;
        drawManager.orientation = orientation;
        drawManager.list = list;
        drawManager.draw();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();//создаем байт-поток
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);//преобразовали
        return stream.toByteArray();
    }

    /**
     * initValues must come first since every step reads its fields; the watermark is drawn before
     * border and grid so the grid stays visible over it, and the graph is drawn last so it sits on
     * top.
     */
    private void draw() {
        initValues();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        clearScreen(canvas, paint);

        drawRuling(canvas);

        drawBorder(canvas, paint);


        drawHead(canvas, paint);
        drawColumns(canvas, paint);

        drawLines(canvas, paint);
        drawGraph(canvas, paint);
    }

    /**
     * Worked example for 360 by 90 in portrait: HEAD_HEIGHT 13.5, PADDING_TOP 4.5, START_X 15.8,
     * START_Y 18, COLUMN_WIDTH (360 - 5 - 10 - 15.8 - 36) / 24 ≈ 12.22, ROW_HEIGHT (90 - 4.5 -
     * 13.5 - 18) / 4 = 13.5.
     */
    void initValues() {
        HEAD_HEIGHT = HEIGHT * 0.15f;
        PADDING_TOP = HEIGHT * 0.05f;
        TOTAL_COLUMN_WIDTH = WIDTH * 0.1f;
        BOTTOM_LINE_HEIGHT = HEIGHT * 0.2f;
        // Landscape moves the header bar and grid further right to leave room for the long row
        // labels drawn by drawLines.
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

        // Totals are cast to int before formatting, so any fractional part is dropped.
        ON_DUTY_HOURS = StringFormater.getLengthStringWhitSeccond((int) list.getTotalHours(DetailLogItem.GraphItemType.ON_DUTY));
        OFF_DUTY_HOURS = StringFormater.getLengthStringWhitSeccond((int) list.getTotalHours(DetailLogItem.GraphItemType.OFF_DUTY));
        DRIVING_HOURS = StringFormater.getLengthStringWhitSeccond((int) list.getTotalHours(DetailLogItem.GraphItemType.DRIVING));
        SLEEPER_BERTH_HOURS = StringFormater.getLengthStringWhitSeccond((int) list.getTotalHours(DetailLogItem.GraphItemType.SLEEPER_BERTH));
    }

    /**
     * Each item draws a horizontal segment in its duty row (y and toY are equal), plus optional
     * overlays, a duration label and a vertical connector to the next item.
     */
    private void drawGraph(Canvas canvas, Paint paint) {
        for (DetailLogItem item : list) {
            float startX = startXPixelForItem(item);
            float endX = endXPixelForItem(item);

            float y = getYForItem(item);
            float toY = getYForItem(item);

            // Adverse driving gets a translucent orange band as tall as a row under the normal
            // line, which is drawn next at full opacity.
            if (item.graphType == DetailLogItem.GraphItemType.ADVERSE_DRIVING) {
                paint.setColor(Color.parseColor("#FFA500"));
                paint.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                paint.setAlpha(180);
                canvas.drawLine(startX, y, endX, y, paint);
            }
            if (item.graphType == DetailLogItem.GraphItemType.YARD_MOVE || item.graphType == DetailLogItem.GraphItemType.PERSONAL_USE) {
                paint.setColor(Color.BLUE);
            } else if (item.graphType == DetailLogItem.GraphItemType.AG_EXEMPT_USE) {
                paint.setColor(Color.parseColor("#CA00E2"));
            } else {
                paint.setColor(GRAPH_LINE_COLOR);
            }
            paint.setStrokeWidth(GRAPH_LINE_WIDTH);
            paint.setAlpha(255);
            canvas.drawLine(startX, y, endX, toY, paint);
            //---for waiting
            if (item.graphType == DetailLogItem.GraphItemType.OFF_DUTY &&
                    calculateTimers.isSupportWaiting() && item.logEntry.isWaiting()) {
                paint.setColor(Color.parseColor("#00A500"));
                paint.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                paint.setAlpha(100);
                canvas.drawLine(startX, y, endX, toY, paint);

                paint.setAlpha(255);
                float textY = START_Y + ROW_HEIGHT * 4f + 5 * scaledDensity;
                // The canvas is rotated 25 degrees around the text origin and rotated back right
                // after, so later drawing is not skewed; text size and typeface are restored the
                // same way.
                canvas.rotate(25, startX, textY);
                float oldTextSize = paint.getTextSize();
                paint.setTextSize(getfontSize(10f));
                Typeface oldTypeface = paint.getTypeface();
                paint.setTypeface(Typeface.DEFAULT);
                canvas.drawText("Waiting", startX, textY, paint);
                canvas.rotate(-25, startX, textY);
                paint.setTextSize(oldTextSize);
                paint.setTypeface(oldTypeface);
            }
            //---end waiting
            float width = item.length();
            if ((width) >= 3600) {
                String timeStr = StringFormater.getLengthString((int) (width));
                if (timeStr.startsWith("0")) timeStr = timeStr.substring(1);
                paint.setColor(HOURE_TEXT_COLOR);

                paint.setTextSize(getfontSize(10f));
                paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
                float w = paint.measureText(timeStr);
                canvas.drawText(timeStr, centerXPixelForItem(item) - w / 2f, y - 4 + 0, paint);
            }
            paint.setColor(GRAPH_LINE_COLOR);
            paint.setStrokeWidth(pix2Dp(GRAPH_LINE_WIDTH) / 2);

            // The connector direction is +1 when the next item sits in a higher-indexed (lower)
            // row, else -1; the pix2Dp(2) offsets stretch the line past both row centers so it
            // overlaps the horizontal strokes.
            if (item.next != null) {
                int direction = (item.next.graphType.getIndex() - item.graphType.getIndex()) > 0 ? 1 : -1;
                canvas.drawLine(endX, y - pix2Dp(2) * direction, endX, getYForItem(item.next) + pix2Dp(2) * direction, paint);
            }
            // Personal use and yard move items get a short tag near the bottom edge, starting at
            // the item's start x.
            if (item.graphType == DetailLogItem.GraphItemType.PERSONAL_USE || item.graphType == DetailLogItem.GraphItemType.YARD_MOVE) {
                paint.setTextSize(10 * scaledDensity);
                String text = (item.graphType == DetailLogItem.GraphItemType.PERSONAL_USE ? "PU" : "YM");

                canvas.drawText(text, startX, HEIGHT - 5 * scaledDensity, paint);
            }
        }
    }

    void drawBorder(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(BORDER_COLOR);
        paint.setStrokeWidth(BORDER_WIDTH);
        canvas.drawRect(0, 0, WIDTH, HEIGHT, paint);
    }

    /**
     * The header is a black bar from HEAD_INDENT to WIDTH - 10 across the band above the grid;
     * labels are then drawn in white over it.
     */
    void drawHead(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawRect(HEAD_INDENT, PADDING_TOP, WIDTH - 10, PADDING_TOP + HEAD_HEIGHT, paint);

        paint.setColor(Color.WHITE);
        // Indexes 0 to 23 label the hour lines (MID-/NIGHT, 1 to 11, NOON, 1 to 11 again); 24
        // draws an empty string; 25 and 26 both land over the total column at 25 column widths,
        // TOTAL above HOURS.
        for (int i = 0; i <= 26; i++) {
            String text = "";
            float xOffsetText = 0;
            float yOffsetText;
            switch (i) {
                case 0:
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    xOffsetText = START_X - 10 + COLUMN_WIDTH * i;
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - getfontY(15);
                    text = "MID-";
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
                    text = "" + i;

                    paint.setTextSize(getfontSize(10));
                    paint.setTypeface(Typeface.DEFAULT);
                    xOffsetText = START_X - 5 + COLUMN_WIDTH * i;
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    break;
                case 12:
                    paint.setTextSize(getfontSize(8));

                    paint.setTypeface(Typeface.DEFAULT);

                    xOffsetText = START_X - 15 + COLUMN_WIDTH * i;
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    text = "NOON";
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

                    xOffsetText = START_X - 5 + COLUMN_WIDTH * i;
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - getfontY(10);
                    text = "" + (i - 12);
                    break;
                case 24:
                    yOffsetText = 0;
                    break;
                case 25:
                    text = "TOTAL";
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    xOffsetText = START_X - 15 + COLUMN_WIDTH * i;
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - getfontY(15);
                    break;
                case 26:
                    text = "HOURS";
                    paint.setTextSize(getfontSize(9));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    xOffsetText = START_X - 15 + COLUMN_WIDTH * (i - 1);
                    yOffsetText = PADDING_TOP + HEAD_HEIGHT - (getfontY(5));
                    break;
                default:
                    text = "" + i;
                    yOffsetText = 0;
                    break;
            }
            canvas.drawText(text, xOffsetText, yOffsetText, paint);

            if (i == 0) {
                paint.setTextSize(getfontSize(8));
                paint.setTypeface(Typeface.DEFAULT);
                canvas.drawText("NIGHT", START_X - 15 + COLUMN_WIDTH * i, PADDING_TOP + HEAD_HEIGHT - getfontY(5), paint);
            }
        }
    }

    /**
     * Draws the 25 vertical hour lines (0 through 24 inclusive) from the grid top to 5 pixels
     * below the bottom band boundary; the switch only sets paint state and discards the getfontY
     * results.
     */
    void drawColumns(Canvas canvas, Paint paint) {

        for (int i = 0; i < 25; i++) {//рисуем ячейки
            paint.setColor(BORDER_COLOR);
            paint.setStrokeWidth(1);
            float x = START_X + COLUMN_WIDTH * i;

            canvas.drawLine(x, START_Y, x, HEIGHT - BOTTOM_LINE_HEIGHT + 5, paint);

            switch (i) {
                case 0:
                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    getfontY(10);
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
                    getfontY(15);
                    break;
                case 12:

                    paint.setTextSize(getfontSize(8));
                    paint.setTypeface(Typeface.DEFAULT);
                    getfontY(15);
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

                    getfontY(15);
                    break;
                case 24:
                    break;
                case 25:
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Draws a large translucent red watermark centered on the image: "Canada" under the Canada
     * rule, otherwise the calculator's rule name with an AOBRD or ELD suffix. Without a calculator
     * outside the Canada rule nothing is drawn.
     */
    void drawRuling(Canvas canvas) {
        String rulingText = null;
        if (PreferenceUtil.isCurrentCanadaRule()) {
            rulingText = "Canada";
        } else {
            if (calculateTimers == null) return;
            rulingText = calculateTimers.getCalculatorRuleName();
        if (PreferenceUtil.isAOBRDOnly())
            rulingText += " AOBRD";
        else
            rulingText += " ELD";
        }
        Paint _paint = new Paint();
        _paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        // pix2Sp divides by scaledDensity and the product multiplies it back, so the text size
        // comes out as 30 pixels.
        _paint.setTextSize(pix2Sp(30) * scaledDensity);
        _paint.setColor(Color.argb(85,255,65,65));
        _paint.setTextAlign(Paint.Align.CENTER);


        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down;
        // e.g. ascent -28 and descent 7 put it at HEIGHT / 2 + 10.5, centering the glyphs
        // vertically.
        int start_Y = (int) ((HEIGHT/2)- (_paint.descent() + _paint.ascent()) / 2);
        canvas.drawText(rulingText, WIDTH/2, start_Y, _paint);
    }

    /**
     * Rows 1 to 4 get a left label, a bottom rule with quarter-hour ticks, a separator in the
     * total column and the row's total; the grand total goes below row 4.
     */
    void drawLines(Canvas canvas, Paint paint) {
        String text;
        for (int i = 1; i <= 4; i++) {
            text = "";
            paint.setColor(BORDER_COLOR);
            paint.setTextSize(getfontSize(9));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // Starts from the vertical middle of row i; each case then nudges the baseline down
            // slightly.
            float yText = START_Y + ROW_HEIGHT * i - (ROW_HEIGHT / 2);
            switch (i) {
                case 1:
                    yText += getfontY(5);
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ? "OF" : "OFF DUTY";


                    break;
                case 2:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        yText += getfontY(5);
                        text = "SL";
                    } else {
                        text = "SLEEPER";
                    }


                    break;
                case 3:
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ? "DR" : "DRIVING";
                    yText += getfontY(5);

                    break;
                case 4:
                    text = orientation == Configuration.ORIENTATION_PORTRAIT ? "ON" : "ON DUTY";

                    yText += getfontY(3);

                    break;
            }
            canvas.drawText(text, INDENT_TEXT, yText, paint);
            // Only landscape adds a second label line, and the "(NOT DRIVING)" text uses a
            // smaller, regular font.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                switch (i) {
                    case 2:
                        canvas.drawText("BERTH", INDENT_TEXT, yText + getfontY(8), paint);
                        break;
                    case 4:
                        paint.setTextSize(getfontSize(6));
                        paint.setTypeface(Typeface.DEFAULT);
                        canvas.drawText("(NOT DRIVING)", INDENT_TEXT, yText + getfontY(8), paint);
                        break;
                }
            }

            paint.setStrokeWidth(0.5f);
            float lineStartY = START_Y + ROW_HEIGHT * i;
            canvas.drawLine(START_X, lineStartY, START_X + COLUMN_WIDTH * 24.0f, lineStartY, paint);
            paint.setColor(Color.GRAY);
            // Ticks rise from each row's bottom rule: the half-hour tick is 0.75 of a row tall,
            // the quarter-hour ticks half a row.
            for (int i1 = 0; i1 < 24; i1++) {//рисуем ячейки
                float lineX = START_X + COLUMN_WIDTH * i1 + COLUMN_WIDTH * 0.5f;
                canvas.drawLine(lineX, lineStartY - ROW_HEIGHT * 0.75f, lineX, START_Y + ROW_HEIGHT * i, paint);
                lineX = START_X + COLUMN_WIDTH * i1 + COLUMN_WIDTH * 0.25f;
                canvas.drawLine(lineX, lineStartY - ROW_HEIGHT / 2f, lineX, START_Y + ROW_HEIGHT * i, paint);
                lineX = START_X + COLUMN_WIDTH * i1 + COLUMN_WIDTH * 0.75f;
                canvas.drawLine(lineX, lineStartY - ROW_HEIGHT / 2f, lineX, START_Y + ROW_HEIGHT * i, paint);
            }


            paint.setStrokeWidth(2);
            paint.setColor(BORDER_COLOR);
            canvas.drawLine(START_X + COLUMN_WIDTH * 24 + 5, START_Y + ROW_HEIGHT * i, WIDTH - PADDING_RIGHT, START_Y + ROW_HEIGHT * i, paint);

            paint.setTextSize(getfontSize(15));
            paint.setColor(HOURE_TEXT_COLOR);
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
                default:
                    text = "";
                    break;
            }
            // The total is centered horizontally between the grid end plus 5 and the right
            // padding, sitting just above the row's bottom rule.
            float startImg = START_X + COLUMN_WIDTH * 24 + 5;
            float endImg = WIDTH - PADDING_RIGHT;
            canvas.drawText(text, startImg + (endImg - startImg) / 2f - paint.measureText(text) / 2f, START_Y + ROW_HEIGHT * i - getfontY(5), paint);
        }
        paint.setTextSize(getfontSize(18));
        paint.setColor(HOURE_TEXT_COLOR);
        Logger.i("TIME", "" + list.size());
        // The grand total uses the NULL graph type and is placed one row height below row 4.
        text = StringFormater.getLengthStringWhitSeccond((int) list.getTotalHours(DetailLogItem.GraphItemType.NULL));
        float startImg = START_X + COLUMN_WIDTH * 24 + 5;
        float endImg = WIDTH - PADDING_RIGHT;
        canvas.drawText(text, startImg + (endImg - startImg) / 2f - paint.measureText(text) / 2f, START_Y + ROW_HEIGHT * 5 - (getfontY(2)), paint);
    }

    /**
     * Fills the whole bitmap with a pale background; it relies on the fresh paint's default fill
     * style.
     */
    void clearScreen(Canvas canvas, Paint paint) {
        paint.setColor(Color.parseColor("#FFFFEC"));
        canvas.drawRect(new Rect(0, 0, (int) WIDTH, (int) HEIGHT), paint);
    }

    /**
     * Maps a start minute to x, e.g. COLUMN_WIDTH 12.22 gives about 0.204 px per minute, so minute
     * 480 lands at 15.8 + 97.7 = 113.5, the eighth hour line.
     */
    public float startXPixelForItem(DetailLogItem item) {
        float pixelPerMinut = getPixelsByMinut();
        return START_X + pixelPerMinut * item.getStartMinuts();
    }

    public float getPixelsByMinut() {
        return 24 * COLUMN_WIDTH / MINUTS_IN_DAY;
    }

    public float endXPixelForItem(DetailLogItem item) {
        return START_X + getPixelsByMinut() * item.getEndMinuts();
    }

    /**
     * Midpoint of the item's segment, used to center its duration label.
     */
    public float centerXPixelForItem(DetailLogItem item) {
        float startX = startXPixelForItem(item);
        float endX = endXPixelForItem(item);
        return startX + (endX - startX) / 2;
    }

    /**
     * Puts the line in the middle of the row band for the type's index plus pix2Dp(2), e.g. index
     * 1 with START_Y 18 and ROW_HEIGHT 13.5 gives 24.75 before that offset.
     */
    public float getYForItem(DetailLogItem item) {
        return START_Y + item.graphType.getIndex() * ROW_HEIGHT - (ROW_HEIGHT / 2) + pix2Dp(2);
    }
}

/*
 * Draws one day's duty-status graph with a single entry highlighted for editing, and lets the user
 * drag that entry's start and end borders in whole-minute steps. drawGraph paints the source graph
 * faintly first and then the working graph on top. When it reaches the item whose original time
 * matches editItems.entry, it stores that item in editEvent, caches the neighbour times once per
 * setEditItems call, and draws the border handles. onTouchEvent hit-tests those handles through
 * editEvent, so dragging only works after a draw has found the edited item. Each accepted step
 * updates the edit entry and the drawn item, redraws, and broadcasts "time_update_action".
 */
package com.calvirix.driverlog.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvirix.driverlog.fragements.WLIBaseLogActivity;
import com.calvirix.driverlog.log.DetailLogItem;
import com.calvirix.driverlog.log.DetailLogList;
import com.calvirix.driverlog.utils.StringFormater;
import com.calvirix.driverlog.views.GraphViewNew;

public class GraphViewEdit extends GraphViewNew {

    /**
     * Set by drawGraph to the item being edited. While it is still null, touches go straight to
     * the superclass.
     */
    public DetailLogItem editEvent;
    OnGraphViewEditTouchEventListener touchEventListener;
    /**
     * Millisecond times captured from the edited item and its neighbours, with -1 meaning not
     * captured. onTouchEvent only applies its neighbour clamps when nextTime or eventTime is above
     * zero.
     */
    long prevTime = -1;
    public long nextTime = -1;
    long eventTime = -1;
    long nextNextTime = -1;

    /**
     * Once a listener is set, onTouchEvent hands every event to it and skips the built-in border
     * dragging.
     */
    public void setTouchEventListener(OnGraphViewEditTouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    public GraphViewEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resetting the cached times to -1 makes the next drawGraph capture them again for the new
     * entry, because capture only runs while eventTime is -1.
     */
    public void setEditItems(WLIBaseLogActivity.EditItems editItems) {
        this.editItems = editItems;
        prevTime = -1;
        nextTime = -1;
        eventTime = -1;
        nextNextTime = -1;
    }


    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Uses a fixed left padding and a bottom band a quarter of the view height tall; drawEditEvent
     * draws its arrow handles inside that band.
     */
    protected void setDimensions() {
        super.setDimensions();
        PADDING_LEFT = 26;
        BOTTOM_LINE_HEIGHT = HEIGHT * 0.25f;
    }


    protected void drawGraph(Canvas canvas, Paint p) {

        // The source list is built lazily on the first draw, from driverLogsSrc when present and
        // otherwise from listGraph, and is reused on later draws.
        if (listGraphSrc == null) {
            if (driverLogsSrc != null) {
                listGraphSrc = DetailLogList.loadLogList(driverLogsSrc, daysBefor,true).getGraphList();
            } else {
                listGraphSrc = listGraph.getGraphList();
            }
        }

        // Pre-draw the source graph faintly underneath
        for (DetailLogItem line : listGraphSrc) {

            float startX = startXPixelForItem(line);
            float stopX = endXPixelForItem(line);

            float startY = getYForItem(line);
            float stopY = startY;

            p.setColor(GRAPH_LINE_COLOR);
            p.setStrokeWidth(GRAPH_LINE_WIDTH);

            // An alpha of 125 out of 255 draws the source line at about half opacity, so the
            // unedited state shows as a ghost under the edits.
            p.setAlpha(125);
            canvas.drawLine(startX, startY, stopX, stopY, p);

            p.setStrokeWidth(GRAPH_LINE_WIDTH / 2f);
            // The vertical connector to the next item has each end shifted by 2 scaled pixels. The
            // sign is +1 when the next item's type index is higher and -1 otherwise; for example,
            // index 0 followed by index 2 gives +1.
            if (line.next != null) {
                int direction = 1;
                if ((line.next.graphType.getIndex() - line.graphType.getIndex()) > 0) {
                    direction = 1;
                } else {
                    direction = -1;
                }

                canvas.drawLine(stopX, startY - direction * scaledDensity * 2, stopX, getYForItem(line.next) + direction * scaledDensity * 2,
                        p);
            }

        }

        for (DetailLogItem line : listGraph) {

            // The shift-start marker goes on the item whose original time, in seconds, equals the
            // timer's shift start. The flag says whether the item's current time is also the cycle
            // start.
            if (calculateTimers.getShiftStartTimeSec() == line.logEntry.getOrigTime() / 1000) {
                drawStartShift(canvas, line, calculateTimers.getCycleStartTime() == (line.logEntry.getTime() / 1000));
            }


            float startX = startXPixelForItem(line);
            float stopX = endXPixelForItem(line);

            float startY = getYForItem(line);
            float stopY = startY;

            // Adverse driving gets a translucent orange band one row tall underneath the normal
            // line.
            if (line.graphType == DetailLogItem.GraphItemType.ADVERSE_DRIVING) {
                p.setColor(Color.parseColor("#FFA500"));
                p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                p.setAlpha(180);
                canvas.drawLine(startX, startY, stopX, stopY, p);
            }

            if (line.graphType == DetailLogItem.GraphItemType.YARD_MOVE
                    || line.graphType == DetailLogItem.GraphItemType.PERSONAL_USE) {
                p.setColor(Color.BLUE);
            } else if (line.graphType == DetailLogItem.GraphItemType.AG_EXEMPT_USE) {
                p.setColor(Color.parseColor("#CA00E2"));
            } else {
                p.setColor(GRAPH_LINE_COLOR);
            }


            // Matching on original time rather than current time keeps finding the same item after
            // drags have changed its time.
            if (line.logEntry.getOrigTime() == editItems.entry.getOrigTime()) {
                p.setColor(GRAPH_LINE_EDIT_COLOR);
                editEvent = line;

                if (line.prev == null) {
                    prevTime = -1;
                }
                // Neighbour times are captured only on the first draw after setEditItems, so
                // redraws during a drag do not overwrite them.
                if (eventTime == -1) {

                    if (editEvent.prev != null) {
                        prevTime = editEvent.prev.logEntry.getTime();
                    }

                    if (editEvent.next != null) {
                        nextTime = editEvent.next.logEntry.getTime();
                    }

                    if (editEvent != null) {
                        eventTime = editEvent.logEntry.getTime();
                    }

                    if (editEvent.next != null && editEvent.next.next != null) {
                        nextNextTime = editEvent.next.next.logEntry.getTime();
                    }
                }
                // Draw edit and borders
                drawEditEvent(canvas, p, line);
            } else {
                p.setColor(GRAPH_LINE_COLOR);
            }

            p.setStrokeWidth(GRAPH_LINE_WIDTH);
            p.setAlpha(255);
            canvas.drawLine(startX, startY, stopX, stopY, p);


            // For a waiting off-duty item, a green band is drawn and then "Waiting" is written
            // rotated 25 degrees about the item's start. Afterwards the rotation is undone and the
            // paint's text size and typeface are restored, so later text is not affected.
            if (line.graphType == DetailLogItem.GraphItemType.OFF_DUTY) {
                if (calculateTimers.isSupportWaiting() && line.logEntry.isWaiting()) {

                    p.setColor(Color.parseColor("#00A500"));
                    p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                    p.setAlpha(100);
                    canvas.drawLine(startX, startY, stopX, stopY, p);
                    p.setAlpha(255);

                    float rotateY = START_Y + ROW_HEIGHT * 4 + 5 * scaledDensity;
                    canvas.rotate((float) 25, startX, rotateY);
                    float oldSize = p.getTextSize();
                    p.setTextSize(getfontSize(10));
                    Typeface oldTypeface = p.getTypeface();
                    p.setTypeface(Typeface.DEFAULT);
                    canvas.drawText("Waiting", startX, rotateY, p);
                    canvas.rotate((float) -25, startX, rotateY);
                    p.setTextSize(oldSize);
                    p.setTypeface(oldTypeface);
                }
            }


            // Draw duration label for items of an hour or longer
            float lengthSec = line.length();
            // Only items of at least 3600 seconds get a label. A leading '0' is dropped from it,
            // and the text is centred over the item 4 scaled pixels above its line.
            if (lengthSec >= (float) 60 * 60) {
                String lengthString = StringFormater.getLengthString((int) lengthSec);
                if (lengthString.startsWith("0")) {
                    lengthString = lengthString.substring(1);
                }

                p.setColor(HOURE_TEXT_COLOR);
                p.setTextSize(getfontSize(10));
                Typeface fontFace = Typeface.create(p.getTypeface(), Typeface.NORMAL);

                p.setTypeface(fontFace);
                float textWidth = p.measureText(lengthString);
                canvas.drawText(lengthString, centerXPixelForItem(line) - textWidth / 2f, startY - 4 * scaledDensity + 0, p);
            }


            // The connector is drawn in the normal colour at half width whatever colour was used
            // for the item itself.
            p.setColor(GRAPH_LINE_COLOR);
            p.setStrokeWidth(GRAPH_LINE_WIDTH / 2f);
            if (line.next != null) {
                int direction = 1;
                if ((line.next.graphType.getIndex() - line.graphType.getIndex()) > 0) {
                    direction = 1;
                } else {
                    direction = -1;
                }

                canvas.drawLine(stopX, startY - direction * scaledDensity * 2, stopX, getYForItem(line.next) + direction * scaledDensity * 2,
                        p);
            }

        }


    }


    /**
     * Draws a dark vertical border at the item's start with a left-pointing handle in the bottom
     * band. When a next item exists, it draws a matching border and right-pointing handle at the
     * end. It then restores the caller's paint colour and width and shades the item's span in
     * translucent grey. The handles are 40 px wide, while the touch zones in onTouchEvent reach 50
     * dp.
     */
    public void drawEditEvent(Canvas canvas, final Paint p, DetailLogItem line) {

        final int oldColor = p.getColor();
        final float oldWidth = p.getStrokeWidth();

        p.setStrokeWidth(GRAPH_LINE_WIDTH * 0.8f);
        p.setColor(Color.DKGRAY);
        canvas.drawLine(startXPixelForItem(line), START_Y, startXPixelForItem(line), HEIGHT + START_Y, p);

        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.reset();
        // The handle starts at the border at the top of the bottom band, widens to 40 px left
        // between 20% and 80% of the band height, and returns to the border at HEIGHT.
        path.moveTo(startXPixelForItem(line), HEIGHT - BOTTOM_LINE_HEIGHT);
        path.lineTo(startXPixelForItem(line) - 40, HEIGHT - BOTTOM_LINE_HEIGHT + BOTTOM_LINE_HEIGHT * 0.2f);
        path.lineTo(startXPixelForItem(line) - 40, HEIGHT - BOTTOM_LINE_HEIGHT + BOTTOM_LINE_HEIGHT * 0.8f);
        path.lineTo(startXPixelForItem(line), HEIGHT);

        path.close();
        canvas.drawPath(path, paint);

        if (line.next != null) {
            canvas.drawLine(endXPixelForItem(line), START_Y, endXPixelForItem(line), HEIGHT + START_Y, p);

            Paint paint2 = new Paint();
            paint2.setColor(Color.DKGRAY);
            paint2.setStyle(Paint.Style.FILL);
            Path path2 = new Path();
            path2.reset();
            path2.moveTo(endXPixelForItem(line), HEIGHT - BOTTOM_LINE_HEIGHT);
            path2.lineTo(endXPixelForItem(line) + 40, HEIGHT - BOTTOM_LINE_HEIGHT + BOTTOM_LINE_HEIGHT * 0.2f);
            path2.lineTo(endXPixelForItem(line) + 40, HEIGHT - BOTTOM_LINE_HEIGHT + BOTTOM_LINE_HEIGHT * 0.8f);
            path2.lineTo(endXPixelForItem(line), HEIGHT);

            path2.close();
            canvas.drawPath(path2, paint2);
        }


        // Restoring p matters because drawGraph goes on to draw the item's line with this same
        // paint.
        p.setColor(oldColor);
        p.setStrokeWidth(oldWidth);


        float right = endXPixelForItem(line);
        float left = START_X;
        float top = START_Y;
        float bottom = HEIGHT;
        if (line != null)
            left = startXPixelForItem(line);

        // Two equal colours give a flat grey fill, and alpha 0x44 (68 of 255) keeps the line
        // underneath visible.
        int[] colors = new int[]{Color.GRAY, Color.GRAY};

        Shader shader = new LinearGradient(left, top, right, top, colors[0], colors[1], Shader.TileMode.CLAMP);
        Paint paint2 = new Paint();
        paint2.setShader(shader);
        paint2.setAlpha(0x44);

        canvas.drawRect(left, top, right, bottom, paint2);


        Paint paintInfoText = new Paint();
        paintInfoText.setTextSize(getfontSize(10));
        paintInfoText.setColor(Color.parseColor("#00A500"));


    }


    /**
     * Holds 1 while the start border is being dragged, 2 for the end border, and 0 otherwise.
     */
    int sideSelect = 0;

    /**
     * startXtouch is the x position of the last applied step, and deltaX is the drag distance
     * measured from it.
     */
    float startXtouch;
    float deltaX;

    public boolean onTouchEvent(MotionEvent event) {

        if (touchEventListener != null)
            return touchEventListener.onTouchEvent(event);


        if (editEvent == null) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        // The start-handle hit zone runs from 50 dp left of the item's start up to the start, for
        // any y below START_Y.
        float startX = startXPixelForItem(editEvent) - dp2Pix(50);
        float startY = START_Y;
        float stopX = startXPixelForItem(editEvent);
        float stopY = START_Y;

        // Check start border
        if (x > startX && x < stopX && y > startY) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startXtouch = x;
                    deltaX = 0;
                    sideSelect = 1;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    deltaX = x - startXtouch;

                    // Moves of less than one minute return without moving startXtouch, so small
                    // movements add up until they reach a whole minute.
                    int deltaTimeMill = (int) pixToMilliseconds(deltaX);

                    if (Math.abs(deltaTimeMill) >= 60 * 1000) {

                        // Subtracting the remainder truncates toward zero. For example, 150000 ms
                        // becomes 120000, and -150000 becomes -120000.
                        int remainder = (deltaTimeMill % (60 * 1000));
                        deltaTimeMill = deltaTimeMill - remainder;

                        // The clamps run in order: minimum bound, start of day, end of day,
                        // current time, then at least a minute before the next item; a later clamp
                        // overrides an earlier one. Dragging to or past a next item at 10:00 gives
                        // 09:59.
                        long newTime = editItems.entry.getTime() + deltaTimeMill;

                        if (newTime < editItems.minMaxTime.minTime) {
                            newTime = editItems.minMaxTime.minTime + 60 * 1000;
                        }

                        if (newTime < listGraph.getStartOfTheDay()) {
                            newTime = listGraph.getStartOfTheDay();
                        }
                        if (newTime > listGraph.getEndOfTheDay()) {
                            newTime = listGraph.getEndOfTheDay() - 60 * 1000;
                        }
                        if (newTime > System.currentTimeMillis()) {
                            newTime = System.currentTimeMillis() - 60 * 1000;
                        }

                        if (nextTime > 0 && newTime >= editEvent.next.logEntry.getTime()) {
                            newTime = editEvent.next.logEntry.getTime() - 60 * 1000;
                        }

                        // Both the edit model and the drawn item are updated so the redraw shows
                        // the new time. Resetting startXtouch makes the next delta count from
                        // here.
                        editItems.entry.setTime(newTime);
                        editEvent.logEntry.setTime(newTime);

                        startXtouch = x;
                        deltaX = 0;

                        invalidate();

                        // The broadcast carries no extras; receivers must read the new time from
                        // the shared edit items.
                        Intent intent = new Intent("time_update_action");
                        getContext().sendBroadcast(intent);
                    }
                    return true;

                // Release only clears the selected side. Cancel and outside events also clear the
                // drag origin.
                case MotionEvent.ACTION_UP:
                    sideSelect = 0;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    startXtouch = 0;
                    deltaX = 0;
                    sideSelect = 0;

                    return true;

                case MotionEvent.ACTION_OUTSIDE:
                    startXtouch = 0;
                    deltaX = 0;
                    sideSelect = 0;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }


        }

        stopX = endXPixelForItem(editEvent);
        stopY = startY;
        // The end-handle zone reaches 50 dp right of the item's end, and is only active when the
        // item has a next driver state.
        float nextRight = endXPixelForItem(editEvent) + dp2Pix(50);
        // Check end border
        if (editEvent.getNextDriverState() != null && x > stopX && x < nextRight && y > stopY) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startXtouch = x;
                    deltaX = 0;
                    sideSelect = 2;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    deltaX = x - startXtouch;

                    int deltaTimeMill = (int) pixToMilliseconds(deltaX);

                    if (Math.abs(deltaTimeMill) >= 60 * 1000) {

                        int remainder = (deltaTimeMill % (60 * 1000));
                        deltaTimeMill = deltaTimeMill - remainder;

                        // Dragging the end border moves the following entry, reached through
                        // editItems.getPrev(). It is bounded on both sides by minMaxTimeNext, then
                        // by the day and the current time, and must stay at least a minute after
                        // the edited entry.
                        long newTime = editItems.getPrev().getTime() + deltaTimeMill;

                        if (newTime < editItems.minMaxTimeNext.minTime) {
                            newTime = editItems.minMaxTimeNext.minTime + 60 * 1000;
                        }
                        if (newTime > editItems.minMaxTimeNext.maxTime) {
                            newTime = editItems.minMaxTimeNext.maxTime - 60 * 1000;
                        }


                        if (newTime < listGraph.getStartOfTheDay()) {
                            newTime = listGraph.getStartOfTheDay();
                        }
                        if (newTime > listGraph.getEndOfTheDay()) {
                            newTime = listGraph.getEndOfTheDay() - 60 * 1000;
                        }
                        if (newTime > System.currentTimeMillis()) {
                            newTime = System.currentTimeMillis() - 60 * 1000;
                        }

                        if (eventTime > 0 && newTime <= editEvent.logEntry.getTime()) {
                            newTime = editEvent.logEntry.getTime() + 60 * 1000;
                        }

                        // The edit model's following entry and the drawn next item are both moved
                        // so the graph and the model agree.
                        editItems.getPrev().setTime(newTime);
                        editEvent.next.logEntry.setTime(newTime);

                        startXtouch = x;
                        deltaX = 0;

                        invalidate();

                        Intent intent = new Intent("time_update_action");
                        getContext().sendBroadcast(intent);

                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    sideSelect = 0;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    startXtouch = 0;
                    deltaX = 0;
                    sideSelect = 0;
                    return true;

                case MotionEvent.ACTION_OUTSIDE:
                    startXtouch = 0;
                    deltaX = 0;
                    sideSelect = 0;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }


        }


        // Touches outside both handle zones fall through to the base graph view.
        return super.onTouchEvent(event);
    }


}

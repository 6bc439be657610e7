/*
 * Draws the duty graph while one log entry is being edited. The source graph is drawn first, and
 * the line whose original time matches the edited entry is faded. The edited list is then drawn on
 * top, and the matching item gets boundary lines, arrow markers and a gray shade. setEditItems
 * clears the cached neighbour times and the source line. The next drawGraph fills them in again,
 * and the neighbour times are captured only once per edit session. Touch events go to the
 * registered listener when one is set, and otherwise to the parent view.
 */
package com.calvirix.driverlog.edit;

import android.content.Context;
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

public class GraphTransferView extends GraphViewNew {

    /**
     * All four times use -1 to mean "not captured yet". drawGraph fills them from the edited item
     * and its neighbours, and only while eventTime is still -1.
     */
    long prevTime=-1;
    public long nextTime=-1;
    long eventTime=-1;
    long nextNextTime=-1;

    /**
     * The first source-graph item whose original time matches the edited entry. drawEditEvent uses
     * its start, end and row y to draw the connecting lines.
     */
    DetailLogItem lineSource=null;
    int sideSelect=0;

    OnGraphViewEditTouchEventListener touchEventListener;

    public void setTouchEventListener(OnGraphViewEditTouchEventListener l){
        touchEventListener = l;
    }

    public GraphTransferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * A new edited entry makes the captured times and the source line stale, so they are cleared
     * here and captured again on the next draw.
     */
    @Override
    public void setEditItems(WLIBaseLogActivity.EditItems editItems) {
        this.editItems = editItems;
        prevTime=-1;
        nextTime = -1;
        eventTime = -1;
        nextNextTime = -1;
        lineSource = null;
    }

    float startXtouch,deltaX;


    /**
     * The item from listGraph that matched the edited entry on the most recent drawGraph pass.
     */
    public DetailLogItem editEvent;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * After the parent computes the dimensions, the bottom strip is set to a quarter of the
     * height. drawEditEvent draws its arrows in this strip, so with HEIGHT 400 they span y 300 to
     * 400.
     */
    @Override
    protected void setDimensions() {
        super.setDimensions();
        PADDING_LEFT = 26;
        BOTTOM_LINE_HEIGHT = HEIGHT*0.25f;
    }

    @Override
    protected void drawGraph(Canvas canvas, Paint p) {
        float x1,x2,y1,y2;
        // The source list is built lazily and then kept across draws. It comes from driverLogsSrc
        // when that is present, and otherwise from listGraph.
        if (listGraphSrc==null){
            if (driverLogsSrc != null){
                DetailLogList list = DetailLogList.loadLogList(driverLogsSrc,daysBefor,true);
                listGraphSrc = list.getGraphList();
            } else {
                listGraphSrc = listGraph.getGraphList();
            }

        }
        for (DetailLogItem line  : listGraphSrc){
            x1=startXPixelForItem(line);
            x2= endXPixelForItem(line);
            y1=getYForItem(line);
            y2=getYForItem(line);

            p.setColor(GRAPH_LINE_COLOR);
            p.setStrokeWidth(GRAPH_LINE_WIDTH);

            //устанавливаем прозрачность для thin линий
            if (line.logEntry.getOrigTime() == editItems.entry.getOrigTime()){
                // Only the first match is kept, so later passes do not replace the source line.
                if (lineSource ==null) lineSource = line;

                p.setAlpha(80);
            } else {
                p.setAlpha(255);
            }

            canvas.drawLine(x1,y1,x2,y2,p);

            // рисуем вертикальные линии
            p.setStrokeWidth(GRAPH_LINE_WIDTH/2);
            if (line.next!=null){
                // The sign depends on whether the next item's type index is higher; equal indices
                // give -1. Both ends of the vertical line are then offset by 2*scaledDensity in
                // opposite directions.
                int deltaType = line.next.graphType.getIndex()-line.graphType.getIndex();
                int delta = (deltaType>0)?1:-1;
                canvas.drawLine(x2,y1-2* scaledDensity *delta,x2,getYForItem(line.next)+2* scaledDensity *delta,p);
            }



        }


        // рисуем новую прорисовку
        for (DetailLogItem line  : listGraph){

            // The shift start is compared in seconds against the original time. The circle flag
            // instead compares the cycle start with the entry's current time.
            if (calculateTimers.getShiftStartTimeSec()==line.logEntry.getOrigTime()/1000){
                boolean flagCircle = calculateTimers.getCycleStartTime()==line.logEntry.getTime()/1000;
                drawStartShift(canvas, line,flagCircle);
            }

            x1=startXPixelForItem(line);
            x2= endXPixelForItem(line);
            y1=getYForItem(line);
            y2=getYForItem(line);

            // Adverse driving is drawn first, as a translucent orange band one row high behind the
            // duty line.
            if (line.graphType== DetailLogItem.GraphItemType.ADVERSE_DRIVING) {
                p.setColor(Color.parseColor("#FFA500"));
                p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                p.setAlpha(180);
                canvas.drawLine(x1,y1,x2,y2,p);
            }

            if ((line.graphType == DetailLogItem.GraphItemType.YARD_MOVE) || (line.graphType == DetailLogItem.GraphItemType.PERSONAL_USE)){
                p.setColor(Color.BLUE);
            } else if (line.graphType == DetailLogItem.GraphItemType.AG_EXEMPT_USE){
                p.setColor(Color.parseColor("#CA00E2"));
            }else {
                p.setColor(GRAPH_LINE_COLOR);
            }
            // Items are matched to the edited entry by original time, which lets the item still be
            // found after its current time has been changed.
            if (line.logEntry.getOrigTime() == editItems.entry.getOrigTime()){
                p.setColor(GRAPH_LINE_EDIT_COLOR);
                editEvent = line;
                // This runs on every draw, not only on the first capture, so prevTime stays -1
                // whenever the edited item has no predecessor.
                if (line.prev == null) prevTime = -1;

                // remember the neighbour times only once per edit session
                if (eventTime == -1) {
                    if (editEvent.prev != null)
                        prevTime = editEvent.prev.logEntry.getTime();
                    if (editEvent.next != null)
                        nextTime = editEvent.next.logEntry.getTime();
                    if (editEvent != null) eventTime = editEvent.logEntry.getTime();
                    if (editEvent.next != null && editEvent.next.next != null)
                        nextNextTime = editEvent.next.next.logEntry.getTime();
                }
                // drawEditEvent changes the color and stroke of p but restores both before it
                // returns. The line below is therefore still drawn in the edit color.
                drawEditEvent(canvas, p,line);
            } else  {
                // Not Edit Mode
                p.setColor(GRAPH_LINE_COLOR);
                // With alpha 0 the horizontal line of a non-edited item is invisible in this pass,
                // so the faded or solid source line shows through. A later setColor brings the
                // alpha back, because the color carries its own alpha.
                p.setAlpha(0); // не рисуем разделительные линии
            }
            p.setStrokeWidth(GRAPH_LINE_WIDTH);
            canvas.drawLine(x1,y1,x2,y2,p);
            String waitText = "Waiting";
            // An off-duty waiting item gets a green band and a label rotated 25 degrees below the
            // fourth row. The canvas is rotated back about the same pivot, and the text size and
            // typeface are restored, so later drawing is unaffected.
            if (line.graphType== DetailLogItem.GraphItemType.OFF_DUTY && calculateTimers.isSupportWaiting() && line.logEntry.isWaiting()  ) {
                p.setColor(Color.parseColor("#00A500"));
                p.setStrokeWidth(pix2Dp(ROW_HEIGHT));
                p.setAlpha(100);
                canvas.drawLine(x1,y1,x2,y2,p);
                p.setAlpha(255);
                float y = START_Y + ROW_HEIGHT*4+ scaledDensity *5;
                float degree = 25;
                canvas.rotate(degree, x1 , y);
                float oldSize = p.getTextSize();
                p.setTextSize(getfontSize(10));
                Typeface typeface = p.getTypeface();
                p.setTypeface(Typeface.DEFAULT);

                canvas.drawText(waitText,x1, y,p);
                canvas.rotate(-degree, x1 , y);
                p.setTextSize(oldSize);
                p.setTypeface(typeface);
            }

            float lengthLine = line.length();
            // A duration label is drawn only for items whose length is at least 3600. A leading
            // "0" is dropped, so "05:30" would become "5:30". The label is centered by its
            // measured width, 4*scaledDensity above the line.
            if (lengthLine>=3600) {
                String text = StringFormater.getLengthString((int) lengthLine);
                if (text.startsWith("0")) {
                    text = text.substring(1);
                }

                p.setColor(HOURE_TEXT_COLOR);
                p.setTextSize(getfontSize(10));
                p.setTypeface(Typeface.create(p.getTypeface(), Typeface.NORMAL));
                float ftext = p.measureText(text);
                canvas.drawText(text, centerXPixelForItem(line) - (ftext/2) , y1 - 4* scaledDensity +0, p);
            }

            // рисуем вертикальные линии
            p.setColor(GRAPH_LINE_COLOR);
            p.setStrokeWidth(GRAPH_LINE_WIDTH/2);
            if (line.next!=null){
                int deltaType = line.next.graphType.getIndex()-line.graphType.getIndex();
                int delta = (deltaType>0)?1:-1;
                canvas.drawLine(x2,y1-2* scaledDensity *delta,x2,getYForItem(line.next)+2* scaledDensity *delta,p);
            }

        }
    }

    /**
     * Draws dark gray vertical lines at the item's boundaries and connectors at lineSource's row,
     * from the source line's ends to the edited item's ends. It also draws trapezoid arrows in the
     * bottom strip and a translucent gray shade over the item's span. It relies on lineSource
     * having been set by the source pass.
     */
    public void drawEditEvent(Canvas canvas, Paint p,DetailLogItem line){
        int dashPathEffectcaloar = p.getColor();
        float dashPathEffectWidth = p.getStrokeWidth();
        p.setStrokeWidth(GRAPH_LINE_WIDTH * 0.8f );
        p.setColor(Color.DKGRAY);

        canvas.drawLine(startXPixelForItem(line),START_Y,startXPixelForItem(line),HEIGHT+START_Y,p);

        Paint paint = new Paint();
        paint.setStrokeWidth(GRAPH_LINE_WIDTH);
        paint.setColor(GRAPH_LINE_COLOR);
        canvas.drawLine(startXPixelForItem(lineSource),getYForItem(lineSource),startXPixelForItem(line),getYForItem(lineSource),paint);

        Paint paintRed = new Paint();
        paintRed.setColor(Color.DKGRAY);
        paintRed.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.reset();
        // The trapezoid is full strip height at the boundary and narrows to the middle 60% at 40
        // px outward. With BOTTOM_LINE_HEIGHT 100 and HEIGHT 400, its points are (x,300),
        // (x-40,320), (x-40,380) and (x,400).
        path.moveTo(startXPixelForItem(line),HEIGHT-BOTTOM_LINE_HEIGHT);
        path.lineTo(startXPixelForItem(line)-40, HEIGHT-BOTTOM_LINE_HEIGHT+BOTTOM_LINE_HEIGHT*0.2f);
        path.lineTo(startXPixelForItem(line)-40, HEIGHT-BOTTOM_LINE_HEIGHT+BOTTOM_LINE_HEIGHT*0.8f);
        path.lineTo(startXPixelForItem(line),HEIGHT);
        path.close();
        canvas.drawPath(path,paintRed);

        // The end marker and the end connector are drawn only when the edited item has a following
        // item.
        if (line.next!=null){
            canvas.drawLine(endXPixelForItem(line),START_Y,endXPixelForItem(line),HEIGHT+START_Y,p);
            canvas.drawLine(endXPixelForItem(line),getYForItem(lineSource),endXPixelForItem(lineSource),getYForItem(lineSource),paint);
            Paint paintRed2 = new Paint();
            paintRed2.setColor(Color.DKGRAY);
            paintRed2.setStyle(Paint.Style.FILL);
            Path path2 = new Path();
            path2.reset();
            path2.moveTo(endXPixelForItem(line),HEIGHT-BOTTOM_LINE_HEIGHT);
            path2.lineTo(endXPixelForItem(line)+40, HEIGHT-BOTTOM_LINE_HEIGHT+BOTTOM_LINE_HEIGHT*0.2f);
            path2.lineTo(endXPixelForItem(line)+40, HEIGHT-BOTTOM_LINE_HEIGHT+BOTTOM_LINE_HEIGHT*0.8f);
            path2.lineTo(endXPixelForItem(line),HEIGHT);
            path2.close();
            canvas.drawPath(path2,paintRed2);

        }
        // The caller's color and width are put back, because drawGraph goes on to draw the edited
        // line with the same paint.
        p.setColor(dashPathEffectcaloar);
        p.setStrokeWidth(dashPathEffectWidth);
        // тень
        float eX = endXPixelForItem(line);
        float sY = START_Y;
        float sX = line!=null?startXPixelForItem(line):START_X;
        float eY = HEIGHT;

        // Both gradient stops are the same gray, so the shade is a uniform gray at alpha 68.
        LinearGradient linearGradient = new LinearGradient(sX, sY, eX, sY, Color.GRAY, Color.GRAY, Shader.TileMode.CLAMP);
        Paint paint2 = new Paint();
        paint2.setShader(linearGradient);
        paint2.setAlpha(68);
        canvas.drawRect(sX,sY,eX,eY,paint2);

        Paint paint3 = new Paint();

        paint3.setTextSize(getfontSize(10));
        paint3.setColor(Color.parseColor("#00A500"));
    }

    /**
     * When a listener is set it handles the event completely, and its return value is passed
     * straight back without the parent's handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchEventListener!=null){
            return touchEventListener.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}

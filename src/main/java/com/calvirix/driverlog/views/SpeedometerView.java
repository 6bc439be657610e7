/*
 * Renders a driving readout on a canvas from digit bitmaps: speed as three digits at half scale,
 * and the day's distance as six digits at quarter scale. It also draws a rectangle that flashes
 * while over the speed limit, a network or low-battery icon, and an external-device icon. init
 * decodes all bitmaps once into arrays. setSpeed and setMillage store values converted to km when
 * that preference is on. onDraw then reads those fields, plus lastWasOFF and isInNetworkUpdate,
 * through doTheDraw. The flash state toggles on every draw, so the blink rate follows the redraw
 * rate.
 */
package com.calvirix.driverlog.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvirix.driverlog.R;
import com.calvirix.driverlog.extDevices.UnitConnectorBase;
import com.calvirix.driverlog.fragements.ActionDetailActivity;
import com.calvirix.driverlog.utils.PreferenceUtil;

import java.io.InputStream;

/**
 * Display speedometer like element on display the speed in big digits.
 */
public class SpeedometerView extends ImageView {
    /**
     * drawConnection maps each state to a connectionArr slot: NONE to 4, BUSY to 3, FAIL to 5 and
     * OK to 6.
     */
    public enum NetworkState {
        NONE,
        OK,
        BUSY,
        FAIL,
    }

    /**
     * Spacing between digit cells in unscaled bitmap pixels, also used as the left and top
     * margins.
     */
    static final int X_OFFSET = 15;
    static final int Y_OFFSET = 10;
    Paint paintDigit = new Paint();
    Paint paintDotON = new Paint();
    Paint paintDotOFF = new Paint();
    Context context;
    /**
     * Slots 0-9 hold the digit matching their index, so drawNumber can pick a glyph with number %
     * 10 directly.
     */
    Bitmap[] bitmapsArr = new Bitmap[12]; //0-9, Empty, '-'
    /**
     * drawConnection picks from slots 3 to 7; slot 7 is the low-battery icon.
     */
    Bitmap[] connectionArr = new Bitmap[8];
    /**
     * A negative value, such as the initial -1, is drawn as a dash in every digit cell.
     */
    int speed = -1;
    int millage = -1;
    float scale = 1f;
    ToneGenerator toneGenerator;
    /**
     * Carries the flash phase of the over-limit rectangle from one draw to the next.
     */
    boolean lastWasOFF = true;
    NetworkState isInNetworkUpdate = NetworkState.NONE;

    public SpeedometerView(Context context) {
        super(context);
        // init is skipped in the layout editor; onDraw also skips doTheDraw there, so the unloaded
        // bitmaps are never read.
        if (!isInEditMode())
            init();
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init();
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            init();
    }

    public int getSpeed() {
        return speed;
    }

    /**
     *
     * @param speed speed in MPH, shown as km/h when kilometers are selected in settings
     */
    public void setSpeed(int speed) {
        // The product is truncated, so 60 MPH with km selected gives 96.56 and stores 96;
        // invalidate requests a redraw.
        this.speed = (int)(speed * (PreferenceUtil.isKm() ? 1.609344f : 1));
        invalidate();
    }

    public int getMillage() {
        return millage;
    }

    /**
     *
     * @param millage in miles, shown as kilometers when kilometers are selected in settings
     */
    public void setMillage(int millage) {
        // No invalidate here, so the new value appears only on the next redraw triggered
        // elsewhere.
        this.millage = (int)(millage * (PreferenceUtil.isKm() ? 1.609344f : 1));
    }

    public void init() {
        // Ratio of screen dpi to DENSITY_TV; for example, a 320 dpi screen gives about 1.5.
        final float density = getResources().getDisplayMetrics().densityDpi / (float)android.util.DisplayMetrics.DENSITY_TV;
        // Tablets, and screens at or below TV density, scale by that ratio; other phones stay at
        // 1, so a 480 dpi phone draws at scale 1.
        scale = getResources().getBoolean(R.bool.isTablet) || density <= 1 ? density : 1;

        try {
            // If construction throws, the exception is swallowed and toneGenerator stays null,
            // which drawRedPoint checks before beeping.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        }
        catch (Exception e) {}

        paintDigit.setAntiAlias(true);
        paintDigit.setFilterBitmap(true);
        paintDigit.setDither(true);

        paintDotON.setStyle(Paint.Style.FILL);
        paintDotON.setColor(Color.RED);

        paintDotOFF.setStyle(Paint.Style.FILL);
        paintDotOFF.setColor(Color.BLACK);

        InputStream strm;

        strm = getResources().openRawResource(R.drawable.digit0);
        bitmapsArr[0] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit1);
        bitmapsArr[1] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit2);
        bitmapsArr[2] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit3);
        bitmapsArr[3] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit4);
        bitmapsArr[4] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit5);
        bitmapsArr[5] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit6);
        bitmapsArr[6] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit7);
        bitmapsArr[7] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit8);
        bitmapsArr[8] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit9);
        bitmapsArr[9] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit_empty);
        bitmapsArr[10] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.digit_illegal);
        bitmapsArr[11] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection0);
        connectionArr[0] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection1);
        connectionArr[1] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection2);
        connectionArr[2] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection3);
        connectionArr[3] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection_emptyt);
        connectionArr[4] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection_fail);
        connectionArr[5] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection_ok);
        connectionArr[6] = BitmapFactory.decodeStream(strm);

        strm = getResources().openRawResource(R.drawable.connection_low_battery);
        connectionArr[7] = BitmapFactory.decodeStream(strm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode())
            doTheDraw(canvas);
    }

    public void doTheDraw(Canvas canvas) {
        // Speeds of 150 or more overwrite the stored field with -1, so they render as dashes and
        // getSpeed returns -1 afterwards.
        if (speed >= 150)
            speed = -1;


        canvas.save();
        // All coordinates up to restore are in bitmap pixels at half of scale.
        canvas.scale(0.5f*scale, 0.5f*scale);
        // The rectangle spans three digit cells wide and one digit tall. It is drawn before the
        // digits, so the digits sit on top of it.
        int extDevX = (bitmapsArr[0].getWidth() + X_OFFSET) * 3;
        int extDevY = bitmapsArr[0].getHeight() + Y_OFFSET;
        drawRedPoint(canvas, extDevX, extDevY);
        drawNumber(canvas, speed, 3, X_OFFSET, Y_OFFSET);
        drawConnection(canvas);
        extDevY += Y_OFFSET;

        drawExtDev(canvas,extDevX + X_OFFSET, extDevY);
        canvas.restore();

        canvas.save();
        canvas.scale(0.25f*scale,0.25f*scale);
        // At quarter scale, extDevY * 2 lands at the same screen height as extDevY did at half
        // scale, so the distance row lines up with the device icon.
        drawNumber(canvas, millage, 6, X_OFFSET, extDevY * 2);
        drawMph(canvas);
        canvas.restore();
    }

    void drawMph(Canvas c) {
        // Text positions and sizes are in the quarter-scale space set by doTheDraw.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(Color.parseColor("#00F8F8"));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(90);
        c.drawText(PreferenceUtil.isKm()? "Km/h" : "MPH", 600, 280, p);
        p.setColor(Color.parseColor("#00F8F8"));
        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(70);
        c.drawText(PreferenceUtil.isKm()? "Kilometers Today": "Miles Today", 10, 490, p);
    }

    private void drawRedPoint(Canvas canvas, int extDevX, int extDevY) {
        Paint paintDotColorOn;
        float left = X_OFFSET;
        float top = Y_OFFSET;
        float right = extDevX;
        float bottom = extDevY;

        // At or above the limit, successive draws alternate red and black, with a 200 ms tone on
        // each red frame; three redraws over the limit give red plus beep, black, then red plus
        // beep.
        if (speed >= PreferenceUtil.getSpeedLimit()) {
            if (lastWasOFF) {
                paintDotColorOn = paintDotON;
                if (toneGenerator != null) {
                    toneGenerator.startTone(93, 200);
                }
                lastWasOFF = false;
            } else {
                paintDotColorOn = paintDotOFF;
                lastWasOFF = true;
            }
        } else {
            paintDotColorOn = paintDotOFF;
            lastWasOFF = true;
        }
        canvas.drawRect(left, top, right, bottom, paintDotColorOn);
    }

    private void drawExtDev(Canvas canvas,int x, int y) {
        // The icon comes from a static source on UnitConnectorBase; when it is null, nothing is
        // drawn.
        final Bitmap bitmap = UnitConnectorBase.getDisplayIcon();
        if (bitmap == null)
            return;
        final int left = x;
        final int top = y;

        canvas.drawBitmap(bitmap, left, top, paintDigit);
    }

    private void drawNumber(Canvas canvas, int number, int length,int X_Ofs, int Y_Ofs) {
        // Starts at the rightmost cell, assuming each cell is as wide as digit 0, and moves left
        // emitting the least significant digit first. For 42 with length 3 the cells read blank,
        // 4, 2; 0 gives blank, blank, 0; 1234 gives 2, 3, 4, dropping the high digit.
        int left = X_Ofs + (bitmapsArr[0].getWidth()+X_OFFSET) * (length-1);
        int top = Y_Ofs;
        Bitmap toDraw;

        boolean signNeeded = number < 0;

        for (int i = 0; i < length; i++) {
            if (signNeeded) {
                toDraw = bitmapsArr[11];
            } else if (number > 0 || (number == 0 && i == 0)) {
                toDraw = bitmapsArr[number % 10];
            } else {
                toDraw = bitmapsArr[10];
            }
            number /= 10;
            canvas.drawBitmap(toDraw, left, top, paintDigit);
            left -= (toDraw.getWidth() + X_OFFSET);
        }
    }

    private void drawConnection(Canvas canvas) {
        int idx;
        switch (isInNetworkUpdate) {
            // Any unmatched state falls through to the NONE icon.
            default:
            case NONE: idx=4; break;
            case BUSY: idx=3; break;
            case FAIL: idx=5; break;
            case OK: idx=6; break;
        }
        // Low battery replaces whichever network icon was chosen.
        if (ActionDetailActivity.isBatteryLow())
            idx = 7;

        canvas.drawBitmap(connectionArr[idx], 305, 0, paintDigit);
    }

    public void setInNetworkUpdate(NetworkState is) {
        isInNetworkUpdate = is;
    }

    public NetworkState getInNetworkUpdate() {
        return isInNetworkUpdate;
    }
}

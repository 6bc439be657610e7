package com.calvirix.driverlog.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvirix.driverlog.calculateLogic.CalculateTimers;
import com.calvirix.driverlog.police.outputfile.OfficerFileGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    private static final double KM_IN_MILE = 1.609344;

    private static Utils instance;
    private Context context;

    private Utils(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so an activity passed in is not held.
     */
    public static synchronized Utils instance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new Utils(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The whole raw resource as UTF-8 text, or "" when it cannot be read.
     */
    public String readFile(int rawId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(rawId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("Utils", "readFile failed", e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static boolean isNullOrEmpty(String string) {
        return OfficerFileGenerator.isNullOrEmpty(string);
    }

    /**
     * Null text compares as empty.
     */
    public static String avoidNull(String string) {
        return string == null ? "" : string;
    }

    public static String getHttpTag(String serverAddress) {
        return HttpClient.formatUrlScheme(serverAddress);
    }

    // ---- days, judged in the zone passed or the preference zone

    public static boolean isToday(long time, TimeZone tz) {
        return CalculateTimers.isToday(time, tz, 0);
    }

    public static boolean isToday(long time, int daysBack) {
        return CalculateTimers.isToday(time, PreferenceUtil.getTimeZone(), daysBack);
    }

    /**
     * The day before the day daysBefore days back.
     */
    public static boolean isYesterday(long time, int daysBefore) {
        return CalculateTimers.isToday(time, PreferenceUtil.getTimeZone(), daysBefore + 1);
    }

    public static boolean isSameDay(long time1, long time2, TimeZone tz) {
        return CalculateTimers.getDatePart(new Date(time1), tz).getTimeInMillis() ==
                CalculateTimers.getDatePart(new Date(time2), tz).getTimeInMillis();
    }

    /**
     * Whole calendar days from time to today; 0 for today or later.
     */
    public static int daysAgoFromToday(long time) {
        return CalculateTimers.daysBetween(new Date(time), new Date(), Integer.MAX_VALUE, PreferenceUtil.getTimeZone());
    }

    /**
     * The last millisecond of the day of date.
     */
    public static Date endOfTheDay(Date date) {
        Calendar cal = CalculateTimers.getDatePart(date, PreferenceUtil.getTimeZone());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    public static String getDateTimeNowForEmail() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        sdf.setTimeZone(PreferenceUtil.getTimeZone());
        return sdf.format(new Date());
    }

    // ---- places

    /**
     * Canada is split at the 60th parallel: "north" from there on, else "south".
     */
    public static String getCanadaRegion(double latitude) {
        return latitude >= 60 ? "north" : "south";
    }

    /**
     * The two-letter code of the address's state or province, the admin area as given when it
     * has no code, or null when the address has none.
     */
    public static String getStateCode(Address address) {
        String adminArea = address.getAdminArea();
        if (isNullOrEmpty(adminArea))
            return null;
        String code = StatesMap.formatState(adminArea);
        return isNullOrEmpty(code) ? adminArea : code;
    }

    public static void setStatesFiledAutoComplete(AutoCompleteTextView field) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(field.getContext(),
                android.R.layout.simple_dropdown_item_1line, StatesMap.getStatesList());
        field.setThreshold(1);
        field.setAdapter(adapter);
    }

    // ---- odometer: stored in miles

    /**
     * Text for a field, e.g. 123456.7 gives "123456.7" and 1200.0 gives "1200".
     */
    public static String odometerToString(double odometer) {
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(odometer);
    }

    /**
     * Typed text to a number. Empty or unparsable text gives 0.
     */
    public static double odometerFromString(String text) {
        if (isNullOrEmpty(text))
            return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Miles in the unit of the distance setting: km when PreferenceUtil.isKm().
     */
    public static double odometerPerCountry(double miles) {
        return PreferenceUtil.isKm() ? miles * KM_IN_MILE : miles;
    }

    /**
     * Miles in the unit of the current rule: km under a Canada rule.
     */
    public static double odometerPerRules(double miles) {
        return PreferenceUtil.isCurrentCanadaRule() ? miles * KM_IN_MILE : miles;
    }

    // ---- text and bytes

    /**
     * The VIN in a raw vehicle id: letters and digits only, upper case. Null gives "".
     */
    public static String extractVIN(String raw) {
        if (raw == null)
            return "";
        return raw.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * A data URI for an img src, from PNG bytes.
     */
    public static String toBase64Src(byte[] png) {
        return "data:image/png;base64," + toBase64(png);
    }

    public static boolean isValidEmailAddress(String email) {
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // ---- images

    /**
     * Base64 of the image file as JPEG at quality, scaled to widthPercent and heightPercent of its
     * size.
     */
    public static String encodeImage(String path, int quality, int widthPercent, int heightPercent) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * widthPercent / 100),
                Math.max(1, bitmap.getHeight() * heightPercent / 100), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return toBase64(out.toByteArray());
    }

    /**
     * Decodes the file subsampled by a power of two so that both sides stay at least reqSize.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqSize && options.outHeight / (inSampleSize * 2) >= reqSize) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    // ---- views

    /**
     * For a list inside a ScrollView: the height becomes the sum of its rows and dividers.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}

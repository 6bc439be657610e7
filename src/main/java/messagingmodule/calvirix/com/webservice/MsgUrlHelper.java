/*
 * Builds messaging service request URLs from the stored server address and auth token through
 * APIQueryBuilder, and turns a UTC millisecond timestamp into a group-local time string for the
 * message query.
 */
package messagingmodule.calvirix.com.webservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import messagingmodule.calvirix.com.Utils.APIQueryBuilder;
import messagingmodule.calvirix.com.Utils.PreferenceUtil;
import messagingmodule.calvirix.com.Utils.TimeZoneUtils;

public class MsgUrlHelper {

    static String formatUrlScheme(String serverIp){
        if (serverIp.startsWith("http")) return serverIp;
        return "https://" + serverIp;
    }

    public static String getMessagesUrl(String driverId, long fromUtc, boolean getAll) {
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // With a UTC formatter, the printed time is the instant plus the shift below, and the
        // device zone has no effect.
        sd.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(fromUtc);
        // shift the UTC time by the configured group offset (hours), corrected for DST
        float offset = PreferenceUtil.getTimeZoneOffset();
        float dstFix = TimeZoneUtils.FixDstForCurrentGroup(c.getTime());
        offset+= dstFix;
        // The offset is in hours, so 5.5 plus a 1.0 DST fix gives 390 minutes; the cast drops any
        // fraction of a minute.
        c.add(Calendar.MINUTE, (int)(offset*60));
        String from = sd.format(c.getTime());
        try {
            // Only fromTime is URL-encoded, because the formatted time holds a space and colons.
            return new APIQueryBuilder(PreferenceUtil.getServerAddress(), "Messaging", PreferenceUtil.getAuthToken(),
                    "GetMessages")
                    .add("driverId", driverId)
                    .add("fromTime", URLEncoder.encode(from, "UTF-8"))
                    .add("getAll", getAll+"")
                    .toString();
        }catch (UnsupportedEncodingException ex){
            // An encoding failure returns an empty URL instead of throwing, though UTF-8 is a
            // standard charset on every Java platform.
            return "";
        }
    }

    public static String getAddTextMessageUrl(){
        return new APIQueryBuilder(PreferenceUtil.getServerAddress(), "Messaging", PreferenceUtil.getAuthToken(),
                "AddTextMessage")
                .add("sendPush", "false")
                .toString();
    }
}

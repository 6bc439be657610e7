/*
 * Reports whether a date falls in daylight time for the zone code stored in PreferenceUtil,
 * returning 1 if so and 0 otherwise, including for codes that resolve to GMT.
 */
package messagingmodule.calvirix.com.Utils;

import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils {
    public static int FixDstForCurrentGroup(Date d) {
        String timeZoneCode = PreferenceUtil.getTimeZoneCode();
        TimeZone timeZoneByTimeZoneCode = TimeZoneConvertor.getTimeZoneByTimeZoneCode(timeZoneCode);

        boolean inDaylightTime = timeZoneByTimeZoneCode.inDaylightTime(d);

        return inDaylightTime == true ? 1 : 0;
    }
}

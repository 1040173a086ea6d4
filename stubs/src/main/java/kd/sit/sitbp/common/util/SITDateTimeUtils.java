package kd.sit.sitbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the shared social-insurance layer's date helpers. */
public class SITDateTimeUtils {
    /** The time between two dates as text: "1小时2分3秒", "2分0秒", "5秒". */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        return (hours > 0 ? hours + "小时" : "") + (hours > 0 || minutes > 0 ? minutes + "分" : "") + seconds % 60L + "秒";
    }

    /** True when both fall on the same day (or both are null). */
    public static boolean dayEquals(Date left, Date right) {
        return left == null || right == null ? left == right : formatDate(left).equals(formatDate(right));
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, long days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }
}

package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the HR layer's date helpers: a date field's text is yyyy-MM-dd. */
public class HRInteDateTimeUtil {
    public static String formatDate(String entity, String field, Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

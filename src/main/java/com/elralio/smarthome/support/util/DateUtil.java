package com.elralio.smarthome.support.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display strings for record times. Each takes milliseconds since the epoch and formats it in the
 * device's time zone.
 */
public class DateUtil {
    private static final String RECORD_DATE = "yyyy-MM-dd";
    private static final String RECORD_TIME = "HH:mm";
    private static final String RECORD_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String getRecordDateString(long millis) {
        return format(RECORD_DATE, millis);
    }

    public static String getRecordTimeString(long millis) {
        return format(RECORD_TIME, millis);
    }

    public static String getRecordDateTimeString(long millis) {
        return format(RECORD_DATE_TIME, millis);
    }

    private static String format(String pattern, long millis) {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}

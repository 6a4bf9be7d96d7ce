/*
 * Converts between date-time strings in the pattern "yyyy-MM-dd HH:mm:ss", Date objects and epoch
 * milliseconds, and formats times for display. Parsing and formatting use SimpleDateFormat with
 * the device's default time zone and locale.
 */
package com.zalsalor.jwquiz.utilities;

import android.text.format.DateUtils;

import com.zalsalor.jwquiz.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDateUtils {

    /**
     * Parses the string with the fixed pattern and passes its milliseconds to
     * DateUtils.formatDateTime with the caller's flags. If parsing fails it prints the stack trace
     * and returns null.
     */
    public static String filterDate(String dateString, int flags) {
        String formattedDate = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = dateFormat.parse(dateString);
            long startDate = date.getTime();
            formattedDate = DateUtils.formatDateTime(MyApplication.getAppContext(), startDate, flags).toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Returns null, after printing the stack trace, when value does not match the pattern.
     */
    public static Date toDate(String value) {
        Date result = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            result = dateFormat.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (result);
    }

    public static String toDateToString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (dateFormat.format(date));
    }

    /**
     * Formats a timestamp as a short string depending on how far it lies before now.
     */
    public static String formatSameDayTime(long then, long now) {
        SimpleDateFormat format;
        // Example: then at 10:00 yesterday and now at 09:00 today are 23 hours apart, not more
        // than DAY_IN_MILLIS, so the result is "10:00". A then later than now gives a negative gap
        // and also takes the time-only branch.
        if (now - then > DateUtils.DAY_IN_MILLIS) {
            Calendar thenCal = Calendar.getInstance();
            Calendar nowCal = Calendar.getInstance();
            thenCal.setTimeInMillis(then);
            nowCal.setTimeInMillis(now);
            // Beyond a day, the same calendar year gives day and short month, and a different year
            // gives short month and year.
            if (thenCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR)) {
                format = new SimpleDateFormat("MMM yyyy");
            }
            else {
                format = new SimpleDateFormat("d MMM");
            }
        }
        else {
            format = new SimpleDateFormat("HH:mm");
        }
        return format.format(new Date(then));
    }

    /**
     * Formats epoch milliseconds with the same pattern toDate parses, so the two round-trip to
     * second precision.
     */
    public static String getDate(long milliSeconds)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}

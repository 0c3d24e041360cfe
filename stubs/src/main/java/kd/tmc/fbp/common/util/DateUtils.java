/*
 * Stand-in for the treasury base module's date utilities.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Builds dates with Calendar in the default time zone; getCurrentDate goes through getAppointDay,
 * whose clear() zeroes the time, while the other methods keep the given date's time of day.
 */
public class DateUtils {
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * Today at 00:00.
     */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        return getAppointDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The last day of the month that many months away from the date's month.
     */
    public static Date getLastDateOfAnyMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        return getLastDayOfMonth(calendar.getTime());
    }

    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * The day at 00:00, with month 1 to 12.
     */
    public static Date getAppointDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}

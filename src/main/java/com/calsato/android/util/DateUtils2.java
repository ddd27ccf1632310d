/*
 * Date and calendar helpers for reminders. They convert weekday flags to and from a bitmask, shift
 * dates back by an advance or forward to a repeat boundary, and turn dates into locale-formatted
 * labels. Labels follow the device locale and the system 12/24-hour setting. Most of them show
 * only the time for today and add the year only outside the current year. The weekday name helpers
 * index from Sunday at 0, and formatWeekdays reads its flags with that same index.
 */
package com.calsato.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.jj.wancheng.R;
import com.calsato.android.database.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils2 {

    /**
     * Flag i sets bit i, so {true, false, true} gives 1 + 4 = 5.
     */
    public static int daysToBitmask(boolean[] repeatOnDays) {
        int daysOfWeek = 0;
        for (int i = 0; i < repeatOnDays.length; i++) {
            if (repeatOnDays[i]) {
                daysOfWeek |= (1 << i);
            }
        }
        return daysOfWeek;
    }

    /**
     * Passes the task's advance interval as the amount and its advance value as the unit code.
     */
    public static Date reminderTimeWithAdvance(Task task) {
        return subtractAdvance(task.getReminderDate(), task.getReminderAdvanceInterval(), task.getReminderAdvance());
    }

    // type: 0 minutes, 1 hours, 2 days, 3 weeks, 4 months, 5 years
    public static Date subtractAdvance(Date date, int amount, int type) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // An unknown type code leaves the date unchanged. Calendar.add keeps the day valid, so
        // going a month back from the 31st lands on the last day of a shorter month.
        switch (type) {
            case 0:
                calendar.add(Calendar.MINUTE, -amount);
                break;
            case 1:
                calendar.add(Calendar.HOUR_OF_DAY, -amount);
                break;
            case 2:
                calendar.add(Calendar.DATE, -amount);
                break;
            case 3:
                calendar.add(Calendar.WEEK_OF_YEAR, -amount);
                break;
            case 4:
                calendar.add(Calendar.MONTH, -amount);
                break;
            case 5:
                calendar.add(Calendar.YEAR, -amount);
        }
        return calendar.getTime();
    }

    /**
     * Both ends are truncated to the whole minute before subtracting. The difference is split into
     * days, hours and minutes, and each part is appended with a leading space only when positive.
     * Example: a gap of 1 day, 2 hours and 5 minutes yields three plural strings, each preceded by
     * a space. A past or equal date gives an empty string, because every part is then zero or
     * negative.
     */
    public static String formatRemainingTime(Context context, Date date) {
        date = truncateToMinute(date);
        Date currentDate = truncateToMinute(new Date());
        long diff = date.getTime() - currentDate.getTime();

        // 86,400,000 ms per day still fits in an int, so this constant arithmetic does not
        // overflow.
        int days = (int) (diff / (1000 * 60 * 60 * 24));
        long remainder = diff % (1000 * 60 * 60 * 24);
        int hours = (int) (remainder / (1000 * 60 * 60));
        int minutes = (int) (remainder % (1000 * 60 * 60) / (1000 * 60));
        String s = "";
        Resources res = context.getResources();
        if (days > 0) {
            s += " ";
            s += res.getQuantityString(R.plurals.misc_day, days, days);
        }
        if (hours > 0) {
            s += " ";
            s += res.getQuantityString(R.plurals.misc_hour, hours, hours);
        }
        if (minutes > 0 ) {
            s += " ";
            s += res.getQuantityString(R.plurals.misc_minute, minutes, minutes);
        }
        return s;
    }

    /**
     * Clears seconds and milliseconds. Otherwise a target at 10:05:00 seen from 10:00:30 would
     * show 4 minutes instead of 5.
     */
    private static Date truncateToMinute(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * A null date gives an empty string, today gives the localized today string, and any other
     * date gives the full weekday, the day and the short month.
     */
    public static String formatDateOrToday(Context context, Date date) {
        if (date == null) {
            return "";
        }

        if (DateUtils.isToday(date.getTime())) {
            return context.getString(R.string.misc_today_camel);

        } else {
            // Display date with day
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMM", Locale.getDefault());
            return sdf.format(date);
        }
    }

    /**
     * Short weekday, day and month, with caps uppercasing by the default locale's rules.
     */
    public static String formatDayUpper(Date date, boolean caps) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            String s = sdf.format(date);
            return caps ? s.toUpperCase(Locale.getDefault()) : s;
        }
    }

    /** date in the past or future */
    public static String formatDateTime(Context context, Date date) {
        boolean isToday = DateUtils.isToday(date.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String pattern;
        // Today shows only the time, prefixed with the lowercase today string. Other days show the
        // full weekday, and the year only when it differs from the current one.
        if (isToday) {
            pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        } else {
            boolean isCurrentYear = Calendar.getInstance().get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
            if (DateFormat.is24HourFormat(context)) {
                pattern = isCurrentYear ? "EEEE, dd MMM @ HH:mm" : "EEE, dd MMM yyyy @ HH:mm";
            } else {
                pattern = isCurrentYear ? "EEEE, dd MMM @ h:mm a" : "EEE, dd MMM yyyy @ h:mm a";
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        if (isToday) {
            return String.format("%s %s", context.getString(R.string.misc_today_lower), sdf.format(date));
        } else {
            return sdf.format(date);
        }
    }

    /**
     * Unlike formatDateTime, today gets no prefix and other days omit the time.
     */
    public static String formatDateShort(Context context, Date date) {
        boolean isToday = DateUtils.isToday(date.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String pattern;
        if (isToday) {
            pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        } else {
            boolean isCurrentYear = Calendar.getInstance().get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
            pattern = isCurrentYear ? "dd MMM" : "dd MMM yyyy";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** date in the past or future */
    public static String formatDateTimeWithYear(Context context, Date date) {
        boolean isToday = DateUtils.isToday(date.getTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean isCurrentYear = Calendar.getInstance().get(Calendar.YEAR) == year;
        String pattern;
        // Today gets the capitalized today prefix. Other dates show day, month and time with no
        // weekday.
        if (isToday) {
            pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        } else {
            if (DateFormat.is24HourFormat(context)) {
                pattern = isCurrentYear ? "dd MMM HH:mm" : "dd MMM yyyy HH:mm";
            } else {
                pattern = isCurrentYear ? "dd MMM h:mm a" : "dd MMM yyyy h:mm a";
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        String formattedDate = sdf.format(date);
        if (isToday) {
            formattedDate = String.format("%s %s", context.getString(R.string.misc_today_camel), formattedDate);
        }
        return formattedDate;
    }

    /**
     * SimpleDateFormat.format takes the boxed long as epoch milliseconds.
     */
    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        return sdf.format(timestamp);
    }

    public static String formatTimestampSeconds(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Each selected name is followed by a space, so a non-empty result ends with one. More than
     * seven flags would index past the name array.
     */
    public static String formatWeekdays(boolean[] days) {
        String[] weekDays = weekdayShortNames();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                sb.append(weekDays[i]);
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Time only, switching between 24-hour and 12-hour patterns with the system setting.
     */
    public static String formatTime(Context context, Date date) {
        String pattern;
        if (DateFormat.is24HourFormat(context)) {
            pattern = "HH:mm";
        } else {
            pattern = "h:mm a";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * Reuses formatDateTime, so a completion from today reads with the lowercase today prefix.
     */
    public static String formatCompleted(Context context, Date date) {
        return String.format("%s %s", context.getString(R.string.misc_completed), formatDateTime(context, date));
    }

    /**
     * Rounds up to the next full hour: 10:37:12 becomes 11:00:00.000, and 23:20 rolls over to
     * 00:00 of the next day.
     */
    public static Calendar nextHourCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date nextHour() {
        return nextHourCalendar().getTime();
    }

    /**
     * Adding 1 to DAY_OF_WEEK moves one day forward just as DATE would, giving tomorrow at
     * 23:59:59.999.
     */
    public static Calendar endOfTomorrowCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    /**
     * Mutates and returns the given calendar, moving it to the start of the next period. Types 1
     * and 5 go to midnight of the next day, 2 to the locale's first weekday a week on, 3 to the
     * 1st of the next month, and 4 to January 1 of the next year. Any other type returns the
     * calendar unchanged.
     */
    public static Calendar advanceCalendarByRepeat(Calendar calendar, int intervalType) {
        switch (intervalType) {
            case 1:
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            case 2:
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek()); // As per locale
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            case 3:
                calendar.add(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1); // 1st of month
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            case 4:
                calendar.add(Calendar.YEAR, 1);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;

            case 5:
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;
        }
        return calendar;
    }

    /**
     * Starts from Sunday whatever the locale's first weekday is, so index 0 is always Sunday.
     */
    private static String[] weekdayShortNames() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        String[] weekdays = new String[7];
        for (int i = 0; i < 7; i++) {
            weekdays[i] = dateFormat.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        return weekdays;
    }

    /**
     * startTime must be a System.nanoTime reading. The nanosecond gap is divided by 1,000,000, so
     * 2,500,000 ns gives 2.5 ms.
     */
    public static double elapsedMillis(double startTime) {
        double endTime = System.nanoTime();
        return (endTime-startTime)/1000000;
    }

    /**
     * Full weekday names in the default locale, with Sunday first like weekdayShortNames.
     */
    public static String[] weekdayNames() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        String[] weekdays = new String[7];
        for (int i = 0; i < 7; i++) {
            weekdays[i] = dateFormat.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        return weekdays;

    }

    /**
     * Inverse of daysToBitmask for seven flags: 5 sets flags 0 and 2, and bits above 6 are
     * ignored.
     */
    public static boolean[] bitmaskToDays(int daysOfWeek) {
        boolean[] repeatOnDays = new boolean[7];
        for (int i = 6; i >= 0; i--) {
            repeatOnDays[i] = (1 << i & daysOfWeek) != 0;
        }
        return repeatOnDays;
    }
}

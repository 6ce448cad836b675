/*
 * Turns times in milliseconds into the app's display and file-name texts using shared
 * SimpleDateFormat instances created once. Because those formatters keep mutable state, every
 * method that touches them is static synchronized, locking on the class; formatRelativeTime can
 * call formatMonthDay under the same lock because Java monitors are reentrant. The one-line
 * methods at the end are alternative names delegating to the core formatters.
 */
package tw.mivetra.easyreader.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.mivetra.easyreader.R;

public abstract class TimeUtils {
    /**
     * Locale and time zone are taken from the device defaults once, when the class loads; later
     * changes to them do not affect these formatters.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Non-ASCII characters in a pattern are literal text, so this prints a two-digit month and a
     * two-digit day around those characters.
     */
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM 月 dd 日", Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat monthDayTimeSecondsFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    /**
     * Fourteen digits from year down to second; the fixed width makes these texts sort in time
     * order.
     */
    private static final SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private static final SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Hour of day from 0 to 23 in the default time zone.
     */
    public static int getCurrentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    public static synchronized String getCurrentCompactDateTime() {
        return compactDateTimeFormat.format(getCurrentTimeMillis());
    }

    public static synchronized String formatCompactDateTime(long timeMillis) {
        return compactDateTimeFormat.format(timeMillis);
    }

    public static synchronized String getCurrentCompactDate() {
        return compactDateFormat.format(getCurrentTimeMillis());
    }

    public static synchronized String getCurrentTimeText() {
        return timeFormat.format(getCurrentTimeMillis());
    }

    public static synchronized String formatDateTime(long timeMillis) {
        return dateTimeFormat.format(timeMillis);
    }

    public static synchronized String formatMonthDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return monthDayFormat.format(calendar.getTimeInMillis());
    }

    public static synchronized String formatMonthDayTimeSeconds(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return monthDayTimeSecondsFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Picks a text by distance from now: another calendar year gives yyyy-MM-dd, the same day
     * gives HH:mm, the previous day gives the localized yesterday label plus HH:mm, and any other
     * day gives the month-day text.
     */
    public static synchronized String formatRelativeTime(final Context context, long timeMillis) {
        long nowMillis = getCurrentTimeMillis();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(nowMillis);

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timeMillis);

        // Days are compared as DAY_OF_YEAR numbers: with today as day 100, day 100 gives the time,
        // day 99 gives yesterday, and day 98 or a future day 101 gives the month-day text.
        int nowDay = current.get(Calendar.DAY_OF_YEAR);
        int targetDay = target.get(Calendar.DAY_OF_YEAR);

        // The year check runs first, so the day numbers below are only compared within one
        // calendar year.
        if (current.get(Calendar.YEAR) != target.get(Calendar.YEAR)) {
            return dateFormat.format(target.getTimeInMillis());
        }

        if (targetDay == nowDay) {
            return timeFormat.format(target.getTimeInMillis());
        }
        else if (targetDay == (nowDay - 1)) {
            return context.getString(R.string.label_day_yesterday) + " " + timeFormat.format(target.getTimeInMillis());
        }
        else {
            return formatMonthDay(timeMillis);
        }
    }

    /**
     * Not synchronized itself; the lock is taken inside formatRelativeTime.
     */
    public static String formatRelative(final Context context, long timeMillis) {
        return formatRelativeTime(context, timeMillis);
    }

    // The names the callers use: times in milliseconds, texts in the formats above.
    public static long now() { return getCurrentTimeMillis(); }
    public static long currentTimeMillis() { return getCurrentTimeMillis(); }
    public static long currentTime() { return getCurrentTimeMillis(); }
    public static long currentTimestamp() { return getCurrentTimeMillis(); }
    public static long getTimestamp() { return getCurrentTimeMillis(); }
    /**
     * Returns the HH:mm text of now, unlike currentTime() above, which returns milliseconds.
     */
    public static String getCurrentTime() { return getCurrentTimeText(); }
    public static String today() { return getCurrentCompactDate(); }
    public static String fileTimestamp() { return getCurrentCompactDateTime(); }
    public static String format(long timeMillis) { return formatDateTime(timeMillis); }
    /**
     * With only milliseconds this gives the full yyyy-MM-dd HH:mm:ss text, while
     * formatTime(Context, long) below gives the relative text.
     */
    public static String formatTime(long timeMillis) { return formatDateTime(timeMillis); }
    public static String formatTimestamp(long timeMillis) { return formatDateTime(timeMillis); }
    public static String formatTime(Context context, long timeMillis) { return formatRelativeTime(context, timeMillis); }
    public static String formatTimestamp(Context context, long timeMillis) { return formatRelativeTime(context, timeMillis); }
    public static String formatDateTime(Context context, long timeMillis) { return formatRelativeTime(context, timeMillis); }
}

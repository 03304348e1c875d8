/*
 * Wraps Android's DateUtils with an application context to format timestamps and durations. The
 * flag constants combine a numeric date style with the time part, the date part, or both. Each
 * duration method splits a value in seconds into parts through the nested Duration class, then
 * renders those parts through string or plural resources.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.text.format.DateUtils;

class DateTimeFormatter {
    private final Context context;

    DateTimeFormatter(Context context) {
        this.context = context;
    }

    /**
     * DATE_TIME_FLAGS ends up as numeric date, show time and show date combined.
     */
    private static final int
        BASE_FLAGS = DateUtils.FORMAT_NUMERIC_DATE,
        TIME_FLAGS = BASE_FLAGS | DateUtils.FORMAT_SHOW_TIME,
        DATE_FLAGS = BASE_FLAGS | DateUtils.FORMAT_SHOW_DATE,
        DATE_TIME_FLAGS = TIME_FLAGS | DATE_FLAGS;

    /**
     * A timestamp from today becomes a relative phrase measured against the current clock; any
     * other day shows its date only.
     */
    CharSequence formatRelativeTodayTimeOrDate(long timeStamp) {
        if (DateUtils.isToday(timeStamp))
            return DateUtils.getRelativeTimeSpanString(timeStamp, System.currentTimeMillis(), 0);
        else
            return DateUtils.formatDateTime(context, timeStamp, DATE_FLAGS);
    }

    String formatDateTime(long timeStamp) {
        return DateUtils.formatDateTime(context, timeStamp, DATE_TIME_FLAGS);
    }

    String formatDate(long timeStamp) {
        return DateUtils.formatDateTime(context, timeStamp, DATE_FLAGS);
    }

    String formatTime(long timeStamp) {
        return DateUtils.formatDateTime(context, timeStamp, TIME_FLAGS);
    }

    /**
     * Today's timestamps show only the time, and any other day shows the date and time.
     */
    String formatTodayTimeOrDateTime(long timeStamp) {
        return DateUtils.formatDateTime(context, timeStamp, DateUtils.isToday(timeStamp) ? TIME_FLAGS : DATE_TIME_FLAGS);
    }

    /**
     * Hours are not folded into days here: 90061 s gives 25 h, 1 min and 1 s.
     */
    String formatDurationShort(long duration) {
        Duration time = new Duration(duration, false);
        return context.getString(R.string.duration_format, time.hours, time.minutes, time.seconds);
    }

    /**
     * Zero parts are skipped, e.g. 90061 s becomes 1 day, 1 hour, 1 minute and 1 second, and 3600
     * s becomes just 1 hour; 0 s still yields the seconds part because str is empty.
     */
    String formatDurationLong(long duration) {
        Duration time = new Duration(duration, true);
        String str = "";
        if (time.days > 0)
            str = appendDurationLongChain(str, R.plurals.days, time.days);
        if (time.hours > 0)
            str = appendDurationLongChain(str, R.plurals.hours, time.hours);
        if (time.minutes > 0)
            str = appendDurationLongChain(str, R.plurals.minutes, time.minutes);
        if (time.seconds > 0 || str.isEmpty())
            str = appendDurationLongChain(str, R.plurals.seconds, time.seconds);
        return str;
    }

    private String appendDurationLongChain(String str, int withNumberPluralResourceId, long number) {
        if (!str.isEmpty())
            str += " ";
        // The count is cast to int to choose the plural form, while the long value is used as the
        // format argument.
        return str + context.getResources().getQuantityString(withNumberPluralResourceId, (int)number, number);
    }

    private static class Duration {
        final long days;
        final long hours;
        final long minutes;
        final long seconds;

        /**
         * With withDays set, 90061 gives 1 day, 3661 s remaining, then 1 h, 1 min and 1 s; without
         * it, all 25 hours stay in hours.
         */
        Duration(long duration, boolean withDays) {
            days = withDays ? (duration / (60 * 60 * 24)) : 0;
            hours = withDays ? ((duration % (60 * 60 * 24)) / (60 * 60)) : (duration / (60 * 60));
            minutes = (duration % (60 * 60)) / 60;
            seconds = duration % 60;
        }
    }
}

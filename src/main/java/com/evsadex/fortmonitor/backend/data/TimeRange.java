/*
 * Holds a start and an end timestamp in milliseconds since the epoch and builds ranges for set
 * periods. Each period factory makes a new CalendarUtils at the current time for each bound. It
 * then moves the date first and sets the time of day last, so start is 00:00:00.000 of the first
 * day and end is 23:59:59.999 of the last day, in the default time zone and locale.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeRange {
    public long startTimestamp;
    public long endTimestamp;

    public TimeRange() {
        startTimestamp = 0;
        endTimestamp = 0;
    }

    public TimeRange(long startTimestamp, long endTimestamp) {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
    }

    /**
     * Reads the clock twice, so the end can be a millisecond or so later than start plus duration.
     * A duration of 3600000 gives roughly the last hour.
     */
    public static TimeRange interval(long duration) {
        return new TimeRange(System.currentTimeMillis() - duration, System.currentTimeMillis());
    }

    public static TimeRange today() {
        return new TimeRange(calendar().startDay().timestamp(), calendar().endDay().timestamp());
    }

    public static TimeRange yesterday() {
        return new TimeRange(calendar().yesterday().startDay().timestamp(), calendar().yesterday().endDay().timestamp());
    }

    /**
     * The start goes to the first weekday of this week and the end six days later. In a
     * Monday-first locale, on a Wednesday, that is Monday 00:00 to Sunday 23:59:59.999.
     */
    public static TimeRange thisWeek() {
        return new TimeRange(calendar().weekFirstDay().startDay().timestamp(), calendar().weekLastDay().endDay().timestamp());
    }

    /**
     * Steps back one week before finding the week's first and last days.
     */
    public static TimeRange lastWeek() {
        return new TimeRange(calendar().weekBack().weekFirstDay().startDay().timestamp(), calendar().weekBack().weekLastDay().endDay().timestamp());
    }

    public static TimeRange thisMonth() {
        return new TimeRange(calendar().monthFirstDay().startDay().timestamp(), calendar().monthLastDay().endDay().timestamp());
    }

    /**
     * Steps back one month and then pins the day to the 1st, so a short month is handled. On March
     * 31 the range is February 1 to February 28 or 29.
     */
    public static TimeRange lastMonth() {
        return new TimeRange(calendar().monthBack().monthFirstDay().startDay().timestamp(), calendar().monthBack().monthLastDay().endDay().timestamp());
    }

    /**
     * Takes the start of day of the first element and the end of day of the last element, so the
     * list should be in date order. An empty list throws IndexOutOfBoundsException at get(0).
     */
    public static TimeRange dateList(List<Date> dateList) {
        return new TimeRange(calendar().date(dateList.get(0)).startDay().timestamp(), calendar().date(dateList.get(dateList.size() - 1)).endDay().timestamp());
    }

    /**
     * Each call gives a new Calendar set to now, so the two bounds of a range never share a
     * changed state.
     */
    private static CalendarUtils calendar() {
        return new CalendarUtils();
    }

    /**
     * Static and null-safe: two nulls are equal, one null is not, and otherwise both timestamps
     * must match.
     */
    public static boolean equals(TimeRange range1, TimeRange range2) {
        return (range1 == null && range2 == null) || (range1 != null && range2 != null && range1.startTimestamp == range2.startTimestamp && range1.endTimestamp == range2.endTimestamp);
    }


    /**
     * A wrapper for chaining: each method changes the single Calendar and returns this, so the
     * order of calls decides the result.
     */
    private static class CalendarUtils {
        private final Calendar calendar = Calendar.getInstance();

        private CalendarUtils startDay() {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return this;
        }

        /**
         * Sets the time to 23:59:59.999 on the current date.
         */
        private CalendarUtils endDay() {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            return this;
        }

        private CalendarUtils yesterday() {
            calendar.add(Calendar.DATE, -1);
            return this;
        }

        /**
         * Sets DAY_OF_WEEK to the locale's first day, which keeps the same week of the calendar.
         */
        private CalendarUtils weekFirstDay() {
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            return this;
        }

        /**
         * Moves to the first day, adds one week and then goes back one day, giving the last day of
         * the same week.
         */
        private CalendarUtils weekLastDay() {
            weekFirstDay();
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            calendar.add(Calendar.DATE, -1);
            return this;
        }

        private CalendarUtils weekBack() {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            return this;
        }

        private CalendarUtils monthFirstDay() {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return this;
        }

        /**
         * Pins the day to the 1st before adding a month, then goes back a day. From January 31
         * this gives January 31 and not a clamped date: Jan 1, then Feb 1, then Jan 31.
         */
        private CalendarUtils monthLastDay() {
            monthFirstDay();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            return this;
        }

        /**
         * Calendar clamps the day when the target month is shorter, for example March 31 becomes
         * February 28.
         */
        private CalendarUtils monthBack() {
            calendar.add(Calendar.MONTH, -1);
            return this;
        }

        private CalendarUtils date(Date date) {
            calendar.setTime(date);
            return this;
        }

        /**
         * Returns milliseconds since the epoch, the unit used by every TimeRange.
         */
        private long timestamp() {
            return calendar.getTimeInMillis();
        }
    }
}

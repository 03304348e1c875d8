/*
 * Holds one alert for a target: its level, sensor name and icon, text and a time range. The nested
 * List groups the alerts for one target and one period.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;

public class Alert {
    public static final int LEVEL_CRITICAL = 1;
    public static final int LEVEL_SEVERE = 2;
    public static final int LEVEL_INSIGNIFICANT = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_NORMAL = 5;
    public static final TimeRange TIME_RANGE_LATEST = new TimeRange(-1, -1);
    public static final long ID_ALL = -1;
    public long id;
    public long targetId;
    public String sensorName;
    public String sensorIcon;
    public TimeRange timeRange = new TimeRange();
    public String text;
    public int level;

    public Alert() {
    }

    public boolean isCompleted() {
        // A new alert has start and end both at 0, so it counts as not completed until the end is
        // set later than the start.
        return timeRange.endTimestamp > timeRange.startTimestamp;
    }

    public long getDuration() {
        // Integer division turns the millisecond span into whole seconds, so a range from 0 to
        // 90500 gives 90.
        return (timeRange.endTimestamp - timeRange.startTimestamp) / 1000;
    }


    public static class List {
        public final long targetId;
        public TimeRange timeRange;
        public java.util.List<Alert> alerts = new ArrayList<>();

        public List(long targetId, TimeRange timeRange) {
            this.targetId = targetId;
            this.timeRange = timeRange;
        }
    }
}

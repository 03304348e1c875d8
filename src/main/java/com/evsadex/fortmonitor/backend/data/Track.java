/*
 * Holds the recorded path of one target over one time range: an ordered list of points and a list
 * of parking stops. Target and range are final, and both lists start empty.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class Track {
    public final long targetId;
    public final TimeRange timeRange;
    public List<Point> points;
    public List<Parking> parkings;

    public Track(long targetId, TimeRange timeRange) {
        this.targetId = targetId;
        this.timeRange = timeRange;
        points = new ArrayList<>();
        parkings = new ArrayList<>();
    }

    public static class Parking {
        public Position position;
        public long startTimestamp;
        public long duration;

        /**
         * Position is created up front, so reading a new parking stop never meets null.
         */
        public Parking() {
            position = new Position();
            startTimestamp = 0;
            duration = 0;
        }
    }

    /**
     * One recorded point with a position, time, distance, alert level and rotation.
     */
    public static class Point {
        public Position position;
        public long timestamp;
        public double distance;
        public int alertLevel;
        public double rotation;

        /**
         * The constructor leaves alertLevel and rotation at their default value of 0.
         */
        public Point() {
            position = new Position();
            timestamp = 0;
            distance = 0;
        }
    }
}

/*
 * Sums up one target over one time range: distance, moving and parking durations, and fuel
 * consumed, charged and discharged. It also keeps a list of events. Target and range are final and
 * fixed at construction, while the totals start at zero and are filled in later.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class QuickReport {
    public final long targetId;
    public final TimeRange timeRange;
    public double distance;
    public long movingDuration;
    public long parkingDuration;
    public double fuelConsumption;
    public double fuelCharge;
    public double fuelDischarge;

    /**
     * Starts empty and is never null, so callers can add to it or loop over it at once.
     */
    public List<Event> events = new ArrayList<>();

    public QuickReport(long targetId, TimeRange timeRange) {
        this.targetId = targetId;
        this.timeRange = timeRange;
        distance = 0;
        movingDuration = 0;
        parkingDuration = 0;
        fuelConsumption = 0;
        fuelCharge = 0;
        fuelDischarge = 0;
    }


    /**
     * One moving, parking, fuel charge or fuel discharge entry, with where it happened, its
     * distance, duration and fuel figures.
     */
    public static class Event {
        public static final int TYPE_MOVING = 0;
        public static final int TYPE_PARKING = 1;
        public static final int TYPE_CHARGE = 2;
        public static final int TYPE_DISCHARGE = 3;

        public int type;
        public String name;
        public long timestamp;
        public String address;
        public double distance;
        public long duration;
        public double fuelConsumption;
        public double fuelVolume;

        public Event() {
            type = TYPE_MOVING;
            name = "";
            timestamp = 0;
            distance = 0;
            address = "";
            duration = 0;
            fuelConsumption = 0;
            fuelVolume = 0;
        }

        /**
         * True only for the two fuel types; moving and parking events give false.
         */
        public boolean isTypeFuel() {
            return type == TYPE_DISCHARGE || type == TYPE_CHARGE;
        }
    }
}

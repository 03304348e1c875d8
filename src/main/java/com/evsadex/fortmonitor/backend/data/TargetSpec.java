/*
 * Gives details for one target: name and value properties, sensor readings, latest alerts and
 * latest quick report events. Every list starts empty instead of null.
 */
package com.evsadex.fortmonitor.backend.data;

import java.util.ArrayList;
import java.util.List;

public class TargetSpec {
    public long id;
    public List<Property> properties;
    public List<Sensor> sensors;
    public List<Alert> latestAlerts;
    /**
     * Reuses the event type from QuickReport for the latest events.
     */
    public List<QuickReport.Event> latestQuickReportEvents;

    public TargetSpec() {
        id = 0;
        properties = new ArrayList<>();
        sensors = new ArrayList<>();
        latestAlerts = new ArrayList<>();
        latestQuickReportEvents = new ArrayList<>();
    }

    public static class Property {
        public String name;
        public String value;

        public Property() {
        }
    }

    /**
     * One sensor reading. The constructor sets only the numbers, so icon, name and value stay null
     * until they are filled in.
     */
    public static class Sensor {
        public long id;
        public String icon;
        public String name;
        public String value;
        public int latestAlertLevel;
        public long latestDataReceiveTime;

        public Sensor() {
            id = 0;
            latestAlertLevel = 0;
            latestDataReceiveTime = 0;
        }
    }
}

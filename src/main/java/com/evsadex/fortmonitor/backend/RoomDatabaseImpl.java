/*
 * Declares the app's Room database of cached server data and the data-access objects through which
 * the rest of the backend reads and rewrites it. Most cached tables are refreshed wholesale
 * through a transactional delete-then-insert. Per-target details, alert lists, tracks and quick
 * reports are stored one row at a time, keyed by target and time range. Targets additionally take
 * in-place updates of their live fields. The nested converter class turns every list-valued entity
 * field into a JSON array string for storage and back, and each writer and reader pair must agree
 * on the JSON keys.
 */
package com.evsadex.fortmonitor.backend;

import androidx.room.AutoMigration;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RewriteQueriesToDropUnusedColumns;
import androidx.room.RoomDatabase;
import androidx.room.Transaction;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.Driver;
import com.evsadex.fortmonitor.backend.data.GeoFancy;
import com.evsadex.fortmonitor.backend.data.GeoFancyLight;
import com.evsadex.fortmonitor.backend.data.NewsItem;
import com.evsadex.fortmonitor.backend.data.Position;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TargetSpec;
import com.evsadex.fortmonitor.backend.data.Track;
import com.evsadex.fortmonitor.crash.CrashReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room builds the schema from this entity list. Under Room's rules, adding an entity or changing a
 * column needs a higher version and, for automatic upgrades, another AutoMigration step from 3000
 * to the new number; existing installs then upgrade 1000 to 2000 to 3000 in sequence.
 */
@androidx.room.Database(version = 3000, entities = {
        NewsItem.class,
        Target.class,
        Target.Tree.Group.class,
        TargetSpec.class,
        GeoFancy.class,
        GeoFancyLight.class,
        GeoFancyLight.Tree.Group.class,
        Report.class,
        Report.Event.class,
        Report.Tree.Group.class,
        Driver.class,
        Alert.class,
        Alert.List.class,
        AlertAndTrack.class,
        Track.class,
        QuickReport.class,
        },
        autoMigrations = {
                @AutoMigration(from = 1000, to = 2000),
                @AutoMigration(from = 2000, to = 3000)
        }
        )
@TypeConverters({RoomDatabaseImpl.Converters.class})
public abstract class RoomDatabaseImpl extends RoomDatabase {
    // Each abstract accessor is implemented by Room's generated subclass and hands out the DAO for
    // one table; the DAO classes below define what each can do.
    public abstract News news();

    public abstract Targets targets();

    public abstract TargetGroups targetGroups();

    public abstract TargetSpecs targetSpecs();

    public abstract GeoFancies geoFancies();

    public abstract GeoFanciesLight geoFanciesLight();

    public abstract GeoFanciesGroups geoFanciesGroups();

    public abstract Reports reports();

    public abstract ReportEvents reportEvents();

    public abstract ReportGroups reportGroups();

    public abstract Drivers drivers();

    public abstract AlertsLists alertsLists();

    public abstract AlertAndTracks alertAndTracks();

    public abstract Tracks tracks();

    public abstract QuickReports quickReports();

    // With @RewriteQueriesToDropUnusedColumns, Room narrows each SELECT * to the columns the
    // returned class actually maps, so extra table columns are not read.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class News {
        @Query("SELECT * FROM News")
        abstract List<NewsItem> selectAll();

        /**
         * REPLACE means an incoming row whose primary key already exists removes the stored row
         * first; if the list itself holds two items with the same key, the later one is what
         * remains.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<NewsItem> list);

        @Query("DELETE FROM News")
        abstract void deleteAll();

        /**
         * Clearing and inserting in one transaction means readers see either the old table or the
         * new one, never an empty gap; passing an empty list leaves the table empty, and an
         * exception in either step rolls both back.
         */
        @Transaction
        void replaceAll(List<NewsItem> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Besides full replacement, targets get partial updates of their live state without rewriting
    // their other columns.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class Targets {
        @Query("SELECT * FROM Targets")
        abstract List<Target> selectAll();

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Target> list);

        @Query("DELETE FROM Targets")
        abstract void deleteAll();

        /**
         * Overwrites only the frequently changing fields of one target row; if no row has that id,
         * the statement changes nothing and does not insert one.
         */
        @Query("UPDATE Targets SET " +
                "latest_data_receive_time = :latestDataReceiveTime, " +
                "rotate_map_icon_angle = :rotateMapIconAngle, " +
                "latest_alert_level = :latestAlertLevel, " +
                "latitude = :latitude, " +
                "longitude = :longitude, " +
                "is_online = :isOnline, " +
                "is_blocked_payment = :isBlockedPayment, " +
                "is_blocked_person = :isBlockedPerson, " +
                "is_no_gps = :isNoGps," +
                "is_moving = :isMoving " +
                "WHERE id = :targetId")
        abstract void update(
                long targetId,
                long latestDataReceiveTime,
                double rotateMapIconAngle,
                int latestAlertLevel,
                double latitude,
                double longitude,
                boolean isOnline,
                boolean isBlockedPayment,
                boolean isBlockedPerson,
                boolean isNoGps,
                boolean isMoving);

        /**
         * Writes the two status_ columns that the main update statement leaves out, so a full
         * status refresh needs both statements.
         */
        @Query("UPDATE targets SET status_hasData = :hasData, status_isNotBlocked = :isNotBlocked WHERE id = :targetId")
        abstract void updateStatusFlags(long targetId, boolean hasData, boolean isNotBlocked);

        @Transaction
        void replaceAll(List<Target> list) {
            deleteAll();
            insertAll(list);
        }

        /**
         * Applies a batch of live-state updates atomically: each entry issues two UPDATE
         * statements, so three entries run six statements that commit together or, on an
         * exception, not at all.
         */
        @Transaction
        void updateAll(List<DataUpdates.TargetUpdate> updates) {
            // Position and status on each update object are dereferenced directly, so every entry
            // must carry both.
            for (DataUpdates.TargetUpdate update : updates) {
                update(
                        update.targetId,
                        update.latestDataReceiveTime,
                        update.rotateMapIconAngle,
                        update.latestAlertLevel,
                        update.position.latitude,
                        update.position.longitude,
                        update.status.isOnline,
                        update.status.isBlockedPayment,
                        update.status.isBlockedPerson,
                        update.status.isNoGps,
                        update.status.isMoving);
                updateStatusFlags(update.targetId, update.status.hasData, update.status.isNotBlocked);
            }
        }
    }

    // Group rows for the target tree follow the same replace-everything pattern as the other list
    // tables.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class TargetGroups {
        @Query("SELECT * FROM TargetGroups")
        abstract List<Target.Tree.Group> selectAll();

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Target.Tree.Group> list);

        @Query("DELETE FROM TargetGroups")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<Target.Tree.Group> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Detailed target specs are cached one row per target rather than replaced as a table.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class TargetSpecs {
        /**
         * For a single-object return type Room yields null when no row matches, so callers must
         * treat null as not cached yet.
         */
        @Query("SELECT * FROM TargetSpecs WHERE target_id = :targetId")
        abstract TargetSpec select(long targetId);

        /**
         * Storing a spec for a target that already has one replaces the earlier row when the
         * primary key matches.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        abstract void insert(TargetSpec targetSpec);
    }

    // Geofence rows are refreshed wholesale; the light variant and its groups below use separate
    // tables with the same pattern.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class GeoFancies {
        @Query("SELECT * FROM GeoFancies")
        abstract List<GeoFancy> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<GeoFancy> list);

        @Query("DELETE FROM GeoFancies")
        abstract void deleteAll();

        /**
         * Same atomic delete-then-insert as the other tables, so a failed insert keeps the
         * previous geofence set.
         */
        @Transaction
        void replaceAll(List<GeoFancy> list) {
            deleteAll();
            insertAll(list);
        }
    }

    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class GeoFanciesLight {
        @Query("SELECT * FROM GeoFanciesLight")
        abstract List<GeoFancyLight> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<GeoFancyLight> list);

        @Query("DELETE FROM GeoFanciesLight")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<GeoFancyLight> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Group nodes for the light geofence tree, replaced independently of the geofences themselves.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class GeoFanciesGroups {
        @Query("SELECT * FROM GeoFanciesGroups")
        abstract List<GeoFancyLight.Tree.Group> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<GeoFancyLight.Tree.Group> list);

        @Query("DELETE FROM GeoFanciesGroups")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<GeoFancyLight.Tree.Group> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Reports support both a full list read and a lookup by string id.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class Reports {
        @Query("SELECT * FROM Reports")
        abstract List<Report> selectAll();

        /**
         * Returns null when no report has this id, per Room's single-row semantics.
         */
        @Query("SELECT * FROM Reports WHERE id = :id")
        abstract Report select(String id);

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Report> list);

        @Query("DELETE FROM Reports")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<Report> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Report events live in their own table and are replaced separately from reports, so callers
    // refreshing both must call both replaceAll methods.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class ReportEvents {
        @Query("SELECT * FROM ReportEvents")
        abstract List<Report.Event> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Report.Event> list);

        @Query("DELETE FROM ReportEvents")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<Report.Event> list) {
            deleteAll();
            insertAll(list);
        }
    }

    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class ReportGroups {
        @Query("SELECT * FROM ReportGroups")
        abstract List<Report.Tree.Group> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Report.Tree.Group> list);

        @Query("DELETE FROM ReportGroups")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<Report.Tree.Group> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Driver rows are refreshed wholesale like the other list tables.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class Drivers {
        @Query("SELECT * FROM Drivers")
        abstract List<Driver> selectAll();

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insertAll(List<Driver> list);

        @Query("DELETE FROM Drivers")
        abstract void deleteAll();

        @Transaction
        void replaceAll(List<Driver> list) {
            deleteAll();
            insertAll(list);
        }
    }

    // Alert lists are cached per target and exact time window.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class AlertsLists {
        /**
         * Matching is by equality on all three values, so a list stored for the window 100 to 200
         * is not found when asking for 100 to 250.
         */
        @Query("SELECT * FROM AlertsLists WHERE target_id = :targetId AND start_timestamp = :start_timestamp AND end_timestamp = :end_timestamp")
        abstract Alert.List select(long targetId, long start_timestamp, long end_timestamp);

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insert(Alert.List alertsList);
    }

    // Tracks are cached per target and exact range, looked up the same way as alert lists.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class Tracks {
        @Query("SELECT * FROM Tracks WHERE target_id = :targetId AND range_start = :start AND range_end = :end")
        abstract Track select(long targetId, long start, long end);

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insert(Track track);
    }

    // Quick reports use the same per-target, exact-range caching as tracks.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class QuickReports {
        @Query("SELECT * FROM QuickReports WHERE target_id = :targetId AND range_start = :range_start AND range_end = :range_end")
        abstract QuickReport select(long targetId, long range_start, long range_end);

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insert(QuickReport quickReport);
    }

    // Each alert can have one cached alert-and-track row, found by the alert id.
    @Dao
    @RewriteQueriesToDropUnusedColumns
    abstract static class AlertAndTracks {
        @Query("SELECT * FROM AlertAndTracks WHERE alert_id = :alertId")
        abstract AlertAndTrack select(long alertId);

        @Insert (onConflict = OnConflictStrategy.REPLACE)
        abstract void insert(AlertAndTrack alertAndTrack);
    }

    // Each list-typed entity field is stored as the text of a JSON array of objects; changing a
    // key in a writer without the matching reader makes stored rows read back with defaults for
    // that field.
    static class Converters {
        @TypeConverter
        public static String positionsToString(List<Position> value) {
            JSONArray array = new JSONArray();
            for (Position position : value) {
                try {
                    JSONObject json = new JSONObject();
                    // org.json rejects NaN and infinite doubles with a JSONException, so a
                    // position holding NaN is left out; with three positions and a NaN middle one,
                    // the stored array has two entries.
                    json.put("lat", position.latitude);
                    json.put("lon", position.longitude);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<Position> stringToPositions(String string) {
            List<Position> list = new ArrayList<>();
            try {
                // Text that is not a JSON array throws here, and the result is an empty list after
                // the error is reported.
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    // getJSONObject throws for an element that is not an object; for "[{...}, 5,
                    // {...}]" only the first position is returned.
                    JSONObject jo = json.getJSONObject(i);
                    Position position = new Position();
                    // A missing or non-numeric key falls back to 0.0 instead of failing, so an
                    // entry without "lat" still yields a position at latitude zero.
                    position.latitude = jo.optDouble("lat", 0.0);
                    position.longitude = jo.optDouble("lon", 0.0);
                    list.add(position);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String propertiesToString(List<TargetSpec.Property> value) {
            JSONArray array = new JSONArray();
            for (TargetSpec.Property property : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("name", property.name);
                    json.put("value", property.value);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<TargetSpec.Property> stringToProperties(String string) {
            List<TargetSpec.Property> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    TargetSpec.Property property = new TargetSpec.Property();
                    property.name = jo.optString("name", "");
                    property.value = jo.optString("value", "");
                    list.add(property);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String sensorsToString(List<TargetSpec.Sensor> value) {
            JSONArray array = new JSONArray();
            for (TargetSpec.Sensor sensor : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", sensor.id);
                    json.put("icon", sensor.icon);
                    json.put("name", sensor.name);
                    json.put("value", sensor.value);
                    json.put("lal", sensor.latestAlertLevel);
                    json.put("ldrt", sensor.latestDataReceiveTime);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<TargetSpec.Sensor> stringToSensors(String string) {
            List<TargetSpec.Sensor> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    TargetSpec.Sensor sensor = new TargetSpec.Sensor();
                    sensor.id = jo.optLong("id", 0);
                    sensor.icon = jo.optString("icon", "");
                    sensor.name = jo.optString("name", "");
                    sensor.value = jo.optString("value", "");
                    sensor.latestAlertLevel = jo.optInt("lal", 0);
                    sensor.latestDataReceiveTime = jo.optLong("ldrt", 0);
                    list.add(sensor);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String alertsToString(List<Alert> value) {
            JSONArray array = new JSONArray();
            for (Alert alert : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", alert.id);
                    json.put("text", alert.text);
                    json.put("level", alert.level);
                    json.put("range_start", alert.timeRange.startTimestamp);
                    json.put("range_end", alert.timeRange.endTimestamp);
                    json.put("target_id", alert.targetId);
                    json.put("sensor_icon", alert.sensorIcon);
                    json.put("sensor_name", alert.sensorName);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<Alert> stringToAlerts(String string) {
            List<Alert> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    Alert alert = new Alert();
                    alert.id = jo.optLong("id", 0);
                    alert.text = jo.optString("text", "");
                    alert.level = jo.optInt("level", 0);
                    alert.timeRange.startTimestamp = jo.optLong("range_start", 0);
                    alert.timeRange.endTimestamp = jo.optLong("range_end", 0);
                    alert.targetId = jo.optLong("target_id", 0);
                    alert.sensorIcon = jo.optString("sensor_icon", "");
                    alert.sensorName = jo.optString("sensor_name", "");
                    list.add(alert);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String quickReportEventsToString(List<QuickReport.Event> value) {
            JSONArray array = new JSONArray();
            for (QuickReport.Event event : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", event.type);
                    json.put("name", event.name);
                    json.put("timestamp", event.timestamp);
                    json.put("address", event.address);
                    json.put("distance", event.distance);
                    json.put("duration", event.duration);
                    json.put("fuel_consumption", event.fuelConsumption);
                    json.put("fuel_volume", event.fuelVolume);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<QuickReport.Event> stringToQuickReportEvents(String string) {
            List<QuickReport.Event> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    QuickReport.Event event = new QuickReport.Event();
                    event.type = jo.optInt("type", 0);
                    event.name = jo.optString("name", "");
                    event.timestamp = jo.optLong("timestamp", 0);
                    event.address = jo.optString("address", "");
                    event.distance = jo.optDouble("distance", 0);
                    event.duration = jo.optLong("duration", 0);
                    event.fuelConsumption = jo.optDouble("fuel_consumption", 0);
                    event.fuelVolume = jo.optDouble("fuel_volume", 0);
                    list.add(event);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String trackPointsToString(List<Track.Point> value) {
            JSONArray array = new JSONArray();
            for (Track.Point point : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("lat", point.position.latitude);
                    json.put("lon", point.position.longitude);
                    json.put("al", point.alertLevel);
                    json.put("distance", point.distance);
                    json.put("timestamp", point.timestamp);
                    json.put("rotation", point.rotation);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<Track.Point> stringToTrackPoints(String string) {
            List<Track.Point> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    Track.Point point = new Track.Point();
                    point.position.latitude = jo.optDouble("lat", 0);
                    point.position.longitude = jo.optDouble("lon", 0);
                    point.alertLevel = jo.optInt("al", 0);
                    point.distance = jo.optDouble("distance", 0);
                    point.timestamp = jo.optLong("timestamp", 0);
                    point.rotation = jo.optDouble("rotation", 0);
                    list.add(point);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String trackParkingsToString(List<Track.Parking> value) {
            JSONArray array = new JSONArray();
            for (Track.Parking parking : value) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("lat", parking.position.latitude);
                    json.put("lon", parking.position.longitude);
                    json.put("start", parking.startTimestamp);
                    json.put("duration", parking.duration);
                    array.put(json);
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        @TypeConverter
        public static List<Track.Parking> stringToTrackParkings(String string) {
            List<Track.Parking> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.getJSONObject(i);
                    Track.Parking parking = new Track.Parking();
                    parking.position.latitude = jo.optDouble("lat", 0);
                    parking.position.longitude = jo.optDouble("lon", 0);
                    parking.startTimestamp = jo.optLong("start", 0);
                    parking.duration = jo.optLong("duration", 0);
                    list.add(parking);
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String stringsToString(List<String> value) {
            JSONArray array = new JSONArray();
            for (String s : value) {
                array.put(s);
            }
            return array.toString();
        }

        @TypeConverter
        public List<String> stringToStrings(String string) {
            List<String> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    list.add(json.optString(i, ""));
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        @TypeConverter
        public static String optionsToString(List<Report.Option> value) {
            JSONArray array = new JSONArray();
            for (Report.Option option : value) {
                try {
                    array.put(optionToJson(option));
                } catch (JSONException e) {
                    CrashReporter.report(e);
                }
            }
            return array.toString();
        }

        // Serializes an option together with its value variants and, recursively, its child options.
        private static JSONObject optionToJson(Report.Option option) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", option.id);
            json.put("name", option.name);
            json.put("type", option.type);
            json.put("booleanValue", option.booleanValue);
            json.put("intValue", option.intValue);
            json.put("intMin", option.intMin);
            json.put("intMax", option.intMax);
            json.put("doubleValue", option.doubleValue);
            json.put("doubleMin", option.doubleMin);
            json.put("doubleMax", option.doubleMax);
            json.put("digits", option.digits);
            json.put("idValue", option.idValue);
            // Value variants are nested as an array of id and name objects inside the option.
            JSONArray valueVariantsJson = new JSONArray();
            for (Report.Option.ValueVariant valueVariant : option.valueVariants) {
                JSONObject valueVariantJson = new JSONObject();
                valueVariantJson.put("id", valueVariant.id);
                valueVariantJson.put("name", valueVariant.name);
                valueVariantsJson.put(valueVariantJson);
            }
            json.put("valueVariants", valueVariantsJson);
            JSONArray childOptionsJson = new JSONArray();
            // Recursion mirrors the tree: each child is encoded in full, with its own variants and
            // children, inside its parent's childOptions array.
            for (Report.Option childOption : option.childOptions) {
                childOptionsJson.put(optionToJson(childOption));
            }
            json.put("childOptions", childOptionsJson);
            return json;
        }

        @TypeConverter
        public List<Report.Option> stringToOptions(String string) {
            List<Report.Option> list = new ArrayList<>();
            try{
                JSONArray json = new JSONArray(string);
                for (int i = 0; i < json.length(); ++i) {
                    JSONObject jo = json.optJSONObject(i);
                    list.add(jsonToOption(jo));
                }
            } catch (JSONException e) {
                CrashReporter.report(e);
            }
            return list;
        }

        /**
         * The recursive inverse of optionToJson; absent scalar keys take empty, false or zero
         * defaults.
         */
        private static Report.Option jsonToOption(JSONObject jo) {
            Report.Option option = new Report.Option();
            option.id = jo.optString("id", "");
            option.name = jo.optString("name", "");
            option.type = jo.optString("type", "");
            option.booleanValue = jo.optBoolean("booleanValue", false);
            option.intValue = jo.optInt("intValue", 0);
            option.intMax = jo.optInt("intMax", 0);
            option.intMin = jo.optInt("intMin", 0);
            option.doubleValue = jo.optDouble("doubleValue", 0.0);
            option.doubleMax = jo.optDouble("doubleMax", 0.0);
            option.doubleMin = jo.optDouble("doubleMin", 0.0);
            option.digits = jo.optInt("digits", 0);
            option.idValue = jo.optString("idValue", "");
            // A missing or non-array valueVariants key leaves the option's variant list as the
            // constructor made it.
            JSONArray valueVariantsJson = jo.optJSONArray("valueVariants");
            if (valueVariantsJson != null) {
                for (int j = 0; j < valueVariantsJson.length(); ++j) {
                    JSONObject valueVariantJson = valueVariantsJson.optJSONObject(j);
                    // Entries that are not objects are skipped rather than ending the decode.
                    if (valueVariantJson != null) {
                        Report.Option.ValueVariant valueVariant = new Report.Option.ValueVariant();
                        valueVariant.id = valueVariantJson.optString("id", "");
                        valueVariant.name = valueVariantJson.optString("name", "");
                        option.valueVariants.add(valueVariant);
                    }
                }
            }
            // Children are decoded the same way, and each child may carry its own nested children.
            JSONArray childOptionsJson = jo.optJSONArray("childOptions");
            if (childOptionsJson != null) {
                for (int j = 0; j < childOptionsJson.length(); ++j) {
                    JSONObject childOptionJson = childOptionsJson.optJSONObject(j);
                    if (childOptionJson != null) {
                        // Recursion depth equals the nesting depth stored in the JSON.
                        option.childOptions.add(jsonToOption(childOptionJson));
                    }
                }
            }
            return option;
        }
    }
}

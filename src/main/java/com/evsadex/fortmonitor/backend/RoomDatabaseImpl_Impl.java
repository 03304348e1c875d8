/*
 * Implements the abstract RoomDatabaseImpl on top of Room with fifteen tables and the hooks Room
 * needs to run them. RoomOpenHelper drives the file's lifecycle through the delegate below:
 * createAllTables on a fresh file, migrations followed by onValidateSchema when the stored version
 * differs from 25, and onOpen on every open, which stores the connection and starts the
 * invalidation tracker. The same fifteen table names appear in createAllTables, dropAllTables, the
 * validation checks, the invalidation tracker and clearAllTables, so adding or renaming a table
 * means touching all of them. Each DAO getter builds its object once, on first call, under a lock
 * on this instance, and all of them share this database.
 */
package com.evsadex.fortmonitor.backend;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The unchecked and deprecation warnings come from the raw generic collections and older Room
 * helper APIs used below; the suppression changes no behaviour.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RoomDatabaseImpl_Impl extends RoomDatabaseImpl {
  // Each DAO field starts null and is written once, inside a synchronized(this) block in its
  // getter. It is volatile so that a thread reading it outside the lock sees a fully built object
  // rather than a half-published reference.
  private volatile RoomDatabaseImpl.TargetGroups _targetGroupsDao;

  // Cache for targets(); follows the same write-once, volatile rule as the other DAO fields.
  private volatile RoomDatabaseImpl.Targets _targetsDao;

  private volatile RoomDatabaseImpl.ReportEvents _reportEventsDao;

  private volatile RoomDatabaseImpl.Drivers _driversDao;

  private volatile RoomDatabaseImpl.GeoFanciesGroups _geoFanciesGroupsDao;

  private volatile RoomDatabaseImpl.GeoFanciesLight _geoFanciesLightDao;

  private volatile RoomDatabaseImpl.AlertAndTracks _alertAndTracksDao;

  private volatile RoomDatabaseImpl.GeoFancies _geoFanciesDao;

  private volatile RoomDatabaseImpl.TargetSpecs _targetSpecsDao;

  private volatile RoomDatabaseImpl.QuickReports _quickReportsDao;

  private volatile RoomDatabaseImpl.AlertsLists _alertsListsDao;

  private volatile RoomDatabaseImpl.Tracks _tracksDao;

  private volatile RoomDatabaseImpl.News _newsDao;

  // Field order here does not match getter order or table order. The getters refer to each field
  // by name, so the order has no effect.
  private volatile RoomDatabaseImpl.Reports _reportsDao;

  private volatile RoomDatabaseImpl.ReportGroups _reportGroupsDao;

  // Room calls this once while the database object is initialised and uses the returned helper for
  // every connection. The open callback is a RoomOpenHelper wrapping the delegate below, so every
  // create, upgrade, downgrade and open passes through that delegate.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 25 passed to Delegate is the schema version. If the version stored in the file differs,
    // RoomOpenHelper runs the migrations from the configuration; when none fit, it either falls
    // back to dropAllTables plus createAllTables or throws, depending on how the database was
    // built.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(25) {
      // Runs only on a file with no schema yet, or after dropAllTables during a destructive
      // fallback. Every statement uses IF NOT EXISTS, so running it against tables that already
      // exist leaves them untouched instead of failing.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types, NOT NULL flags and key order here must match the target_groups
        // entry in onValidateSchema exactly. A difference makes validation fail with an
        // Expected/Found message after the next migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `target_groups` (`id` INTEGER NOT NULL, `name` TEXT, `parentGroupId` INTEGER NOT NULL, `path` TEXT, `childesPath` TEXT, `groupsCount` INTEGER NOT NULL, `targetsCount` INTEGER NOT NULL, `targetsOnlineCount` INTEGER NOT NULL, `targetsStarredCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The status_ and position_ columns are the only nullable INTEGER and REAL columns in
        // targets. A row can therefore hold NULL for every status flag and both coordinates, while
        // id, type and the other plain numeric columns must always be present.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `targets` (`id` INTEGER NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `imei` TEXT, `latestAlertLevel` INTEGER NOT NULL, `latestDataReceiveTime` INTEGER NOT NULL, `isStarred` INTEGER NOT NULL, `mapIcon` TEXT, `isRotateMapIcon` INTEGER NOT NULL, `rotateMapIconAngle` REAL NOT NULL, `groupId` INTEGER NOT NULL, `path` TEXT, `status_hasData` INTEGER, `status_isOnline` INTEGER, `status_isNoGps` INTEGER, `status_isMoving` INTEGER, `status_isBlockedPayment` INTEGER, `status_isBlockedPerson` INTEGER, `status_isNotBlocked` INTEGER, `position_latitude` REAL, `position_longitude` REAL, PRIMARY KEY(`id`))");
        // Every table declared here has no FOREIGN KEY clauses and no indices, which is why each
        // validation block below compares against empty foreign-key and index sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `geo_fancies` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `points` TEXT, `size` INTEGER NOT NULL, `color` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `target_specs` (`id` INTEGER NOT NULL, `properties` TEXT, `sensors` TEXT, `latestAlerts` TEXT, `latestQuickReportEvents` TEXT, PRIMARY KEY(`id`))");
        // The key combines three columns, so one targetId can hold many rows, one per distinct
        // start/end pair. For example, target 7 with ranges (100,200) and (100,300) gives two
        // rows, while a second insert of (7,100,200) conflicts with the first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `quick_reports` (`targetId` INTEGER NOT NULL, `distance` REAL NOT NULL, `movingDuration` INTEGER NOT NULL, `parkingDuration` INTEGER NOT NULL, `fuelConsumption` REAL NOT NULL, `fuelCharge` REAL NOT NULL, `fuelDischarge` REAL NOT NULL, `events` TEXT, `timeRange_startTimestamp` INTEGER NOT NULL, `timeRange_endTimestamp` INTEGER NOT NULL, PRIMARY KEY(`targetId`, `timeRange_startTimestamp`, `timeRange_endTimestamp`))");
        // Shares the same three-part key layout as quick_reports and tracks. The alerts column is
        // nullable TEXT, so a range can be stored with no alert payload at all.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `alerts_lists` (`targetId` INTEGER NOT NULL, `alerts` TEXT, `timeRange_startTimestamp` INTEGER NOT NULL, `timeRange_endTimestamp` INTEGER NOT NULL, PRIMARY KEY(`targetId`, `timeRange_startTimestamp`, `timeRange_endTimestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`targetId` INTEGER NOT NULL, `points` TEXT, `parkings` TEXT, `timeRange_startTimestamp` INTEGER NOT NULL, `timeRange_endTimestamp` INTEGER NOT NULL, PRIMARY KEY(`targetId`, `timeRange_startTimestamp`, `timeRange_endTimestamp`))");
        // news has the only timestamp that is part of neither a key nor a time range, and it is
        // NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `news` (`id` INTEGER NOT NULL, `title` TEXT, `text` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `report_groups` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        // reports is the only table keyed by TEXT rather than INTEGER. Its id must be non-null,
        // and groupId is a required integer with no declared link to report_groups.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `reports` (`id` TEXT NOT NULL, `name` TEXT, `trees` TEXT, `options` TEXT, `groupId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `report_events` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `drivers` (`id` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`id`))");
        // Holds the same kind of group columns as target_groups but lists them in a different
        // order (childesPath before path) and ends with geoFanciesCount instead of the target
        // counters. The validation map below follows the same names.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `geo_fancies_groups` (`id` INTEGER NOT NULL, `name` TEXT, `parentGroupId` INTEGER NOT NULL, `childesPath` TEXT, `path` TEXT, `groupsCount` INTEGER NOT NULL, `geoFanciesCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `geo_fancies_light` (`id` INTEGER NOT NULL, `name` TEXT, `groupId` INTEGER NOT NULL, `path` TEXT, PRIMARY KEY(`id`))");
        // Every column is nullable, including the key. Because alert_id is the single INTEGER
        // primary key, SQLite treats it as the row id, so inserting NULL there gets an id assigned
        // rather than storing NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `alert_and_tracks` (`alert_id` INTEGER, `alert_text` TEXT, `alert_level` INTEGER, `alert_targetId` INTEGER, `alert_sensorIcon` TEXT, `alert_sensorName` TEXT, `alert_timeRange_startTimestamp` INTEGER, `alert_timeRange_endTimestamp` INTEGER, `track_targetId` INTEGER, `track_points` TEXT, `track_parkings` TEXT, `track_timeRange_startTimestamp` INTEGER, `track_timeRange_endTimestamp` INTEGER, PRIMARY KEY(`alert_id`))");
        // room_master_table is Room's own bookkeeping table. It is not listed in dropAllTables,
        // clearAllTables or the invalidation tracker, so it outlives destructive resets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same identity string that is passed to RoomOpenHelper further down. On later
        // opens the helper reads this row back and refuses a file whose stored identity matches
        // neither of the two strings it was given. INSERT OR REPLACE keeps it to one row even when
        // this runs again after a drop.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b1ae2c884b6e5061e28172eef43cb1f')");
      }

      // Called by RoomOpenHelper only when no migration path fits and destructive fallback is
      // allowed. After it returns, the helper recreates the schema through createAllTables, so
      // both lists must name the same tables.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS lets this run against a file where some tables were never created, for example
        // one from a much older schema.
        _db.execSQL("DROP TABLE IF EXISTS `target_groups`");
        _db.execSQL("DROP TABLE IF EXISTS `targets`");
        _db.execSQL("DROP TABLE IF EXISTS `geo_fancies`");
        _db.execSQL("DROP TABLE IF EXISTS `target_specs`");
        _db.execSQL("DROP TABLE IF EXISTS `quick_reports`");
        _db.execSQL("DROP TABLE IF EXISTS `alerts_lists`");
        _db.execSQL("DROP TABLE IF EXISTS `tracks`");
        _db.execSQL("DROP TABLE IF EXISTS `news`");
        _db.execSQL("DROP TABLE IF EXISTS `report_groups`");
        _db.execSQL("DROP TABLE IF EXISTS `reports`");
        _db.execSQL("DROP TABLE IF EXISTS `report_events`");
        _db.execSQL("DROP TABLE IF EXISTS `drivers`");
        _db.execSQL("DROP TABLE IF EXISTS `geo_fancies_groups`");
        _db.execSQL("DROP TABLE IF EXISTS `geo_fancies_light`");
        _db.execSQL("DROP TABLE IF EXISTS `alert_and_tracks`");
        // mCallbacks holds the callbacks registered on the database builder and is null when none
        // were added, hence the guard before the loop.
        if (mCallbacks != null) {
          // The size is read once before the loop and each callback is fetched by index in
          // registration order. Every registered callback hears about the destructive migration
          // after all tables are gone.
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called by RoomOpenHelper after createAllTables on a new file. It only forwards the event,
      // so builder callbacks see a complete schema, with the master row already written.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration, with the connection that will serve
      // queries.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before callbacks run. Code
        // reached from those calls, such as a callback running a query, expects the base class to
        // already hold this connection.
        mDatabase = _db;
        // Sets up change tracking on this connection for the tables named in
        // createInvalidationTracker. Without it, observers of those tables would not be told about
        // writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Callbacks run last, so they receive a connection that is already stored and tracked.
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs before any migration step. It removes Room's full-text sync triggers so that
      // migrations can alter tables freely; this schema declares no shadow tables, so there is
      // normally nothing to remove.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Called by RoomOpenHelper after migrations to check that the file now has exactly the
      // schema this class expects. The first table that differs ends the check with a failed
      // result carrying both descriptions, and RoomOpenHelper turns that into an exception.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The map capacity equals the column count, 9 here. Each Column takes, in order: name, SQL
        // type, NOT NULL flag, position in the primary key (0 for none, counted from 1), default
        // value (none here), and how the entry was defined.
        final HashMap<String, TableInfo.Column> _columnsTargetGroups = new HashMap<String, TableInfo.Column>(9);
        // A primary-key position of 1 matches PRIMARY KEY(`id`) in createAllTables. A mismatch in
        // position or NOT NULL flag makes the comparison below fail even if the column exists.
        _columnsTargetGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("parentGroupId", new TableInfo.Column("parentGroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("childesPath", new TableInfo.Column("childesPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("groupsCount", new TableInfo.Column("groupsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("targetsCount", new TableInfo.Column("targetsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("targetsOnlineCount", new TableInfo.Column("targetsOnlineCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetGroups.put("targetsStarredCount", new TableInfo.Column("targetsStarredCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because target_groups declares no foreign keys or indices. They are
        // still built, because the comparison with the live table takes all three parts into
        // account.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTargetGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTargetGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTargetGroups = new TableInfo("target_groups", _columnsTargetGroups, _foreignKeysTargetGroups, _indicesTargetGroups);
        // TableInfo.read inspects the live table in the open file. For a table that does not exist
        // it yields a description with no columns, which can never equal the expected one, so a
        // missing table fails here too.
        final TableInfo _existingTargetGroups = TableInfo.read(_db, "target_groups");
        // Returning on the first mismatch means a later broken table is reported only once the
        // earlier ones pass. The order of these blocks decides which error a developer sees first.
        if (!_infoTargetGroups.equals(_existingTargetGroups)) {
          // The message names the table and the class it maps to, then prints both descriptions so
          // the differing column can be found by reading Expected against Found.
          return new RoomOpenHelper.ValidationResult(false, "target_groups(com.evsadex.fortmonitor.backend.data.Target.Tree.Group).\n"
                  + " Expected:\n" + _infoTargetGroups + "\n"
                  + " Found:\n" + _existingTargetGroups);
        }
        // 21 columns, matching the count in the targets CREATE statement. The status_ and
        // position_ entries carry false for NOT NULL, mirroring their nullable declarations.
        final HashMap<String, TableInfo.Column> _columnsTargets = new HashMap<String, TableInfo.Column>(21);
        _columnsTargets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("imei", new TableInfo.Column("imei", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("latestAlertLevel", new TableInfo.Column("latestAlertLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("latestDataReceiveTime", new TableInfo.Column("latestDataReceiveTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("isStarred", new TableInfo.Column("isStarred", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("mapIcon", new TableInfo.Column("mapIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("isRotateMapIcon", new TableInfo.Column("isRotateMapIcon", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("rotateMapIconAngle", new TableInfo.Column("rotateMapIconAngle", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The status flags are stored as nullable INTEGER, so the mapped values may be
        // boolean-like but must allow NULL. Changing one to NOT NULL here without changing the
        // table would fail validation on every existing file.
        _columnsTargets.put("status_hasData", new TableInfo.Column("status_hasData", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isOnline", new TableInfo.Column("status_isOnline", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isNoGps", new TableInfo.Column("status_isNoGps", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isMoving", new TableInfo.Column("status_isMoving", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isBlockedPayment", new TableInfo.Column("status_isBlockedPayment", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isBlockedPerson", new TableInfo.Column("status_isBlockedPerson", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("status_isNotBlocked", new TableInfo.Column("status_isNotBlocked", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("position_latitude", new TableInfo.Column("position_latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("position_longitude", new TableInfo.Column("position_longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTargets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTargets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTargets = new TableInfo("targets", _columnsTargets, _foreignKeysTargets, _indicesTargets);
        final TableInfo _existingTargets = TableInfo.read(_db, "targets");
        if (!_infoTargets.equals(_existingTargets)) {
          return new RoomOpenHelper.ValidationResult(false, "targets(com.evsadex.fortmonitor.backend.data.Target).\n"
                  + " Expected:\n" + _infoTargets + "\n"
                  + " Found:\n" + _existingTargets);
        }
        // Six columns: type, size and color are required integers, while name and points may be
        // NULL.
        final HashMap<String, TableInfo.Column> _columnsGeoFancies = new HashMap<String, TableInfo.Column>(6);
        _columnsGeoFancies.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFancies.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFancies.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFancies.put("points", new TableInfo.Column("points", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFancies.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFancies.put("color", new TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeoFancies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeoFancies = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeoFancies = new TableInfo("geo_fancies", _columnsGeoFancies, _foreignKeysGeoFancies, _indicesGeoFancies);
        final TableInfo _existingGeoFancies = TableInfo.read(_db, "geo_fancies");
        if (!_infoGeoFancies.equals(_existingGeoFancies)) {
          return new RoomOpenHelper.ValidationResult(false, "geo_fancies(com.evsadex.fortmonitor.backend.data.GeoFancy).\n"
                  + " Expected:\n" + _infoGeoFancies + "\n"
                  + " Found:\n" + _existingGeoFancies);
        }
        // All four non-key columns of target_specs are nullable TEXT; only id must be present.
        final HashMap<String, TableInfo.Column> _columnsTargetSpecs = new HashMap<String, TableInfo.Column>(5);
        _columnsTargetSpecs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetSpecs.put("properties", new TableInfo.Column("properties", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetSpecs.put("sensors", new TableInfo.Column("sensors", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetSpecs.put("latestAlerts", new TableInfo.Column("latestAlerts", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargetSpecs.put("latestQuickReportEvents", new TableInfo.Column("latestQuickReportEvents", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTargetSpecs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTargetSpecs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTargetSpecs = new TableInfo("target_specs", _columnsTargetSpecs, _foreignKeysTargetSpecs, _indicesTargetSpecs);
        final TableInfo _existingTargetSpecs = TableInfo.read(_db, "target_specs");
        if (!_infoTargetSpecs.equals(_existingTargetSpecs)) {
          return new RoomOpenHelper.ValidationResult(false, "target_specs(com.evsadex.fortmonitor.backend.data.TargetSpec).\n"
                  + " Expected:\n" + _infoTargetSpecs + "\n"
                  + " Found:\n" + _existingTargetSpecs);
        }
        // Ten columns, with key positions spread across three entries: targetId is 1,
        // timeRange_startTimestamp is 2 and timeRange_endTimestamp is 3. This matches the column
        // order in PRIMARY KEY(targetId, start, end); swapping two positions would fail validation
        // even though the set of key columns is unchanged.
        final HashMap<String, TableInfo.Column> _columnsQuickReports = new HashMap<String, TableInfo.Column>(10);
        _columnsQuickReports.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("movingDuration", new TableInfo.Column("movingDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("parkingDuration", new TableInfo.Column("parkingDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("fuelConsumption", new TableInfo.Column("fuelConsumption", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("fuelCharge", new TableInfo.Column("fuelCharge", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("fuelDischarge", new TableInfo.Column("fuelDischarge", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("events", new TableInfo.Column("events", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The time-range columns sit at the end of the map but are key parts 2 and 3, so key
        // position does not follow insertion order.
        _columnsQuickReports.put("timeRange_startTimestamp", new TableInfo.Column("timeRange_startTimestamp", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuickReports.put("timeRange_endTimestamp", new TableInfo.Column("timeRange_endTimestamp", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuickReports = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuickReports = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuickReports = new TableInfo("quick_reports", _columnsQuickReports, _foreignKeysQuickReports, _indicesQuickReports);
        final TableInfo _existingQuickReports = TableInfo.read(_db, "quick_reports");
        if (!_infoQuickReports.equals(_existingQuickReports)) {
          return new RoomOpenHelper.ValidationResult(false, "quick_reports(com.evsadex.fortmonitor.backend.data.QuickReport).\n"
                  + " Expected:\n" + _infoQuickReports + "\n"
                  + " Found:\n" + _existingQuickReports);
        }
        // Same three-part key as quick_reports, with only one payload column in between.
        final HashMap<String, TableInfo.Column> _columnsAlertsLists = new HashMap<String, TableInfo.Column>(4);
        _columnsAlertsLists.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertsLists.put("alerts", new TableInfo.Column("alerts", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertsLists.put("timeRange_startTimestamp", new TableInfo.Column("timeRange_startTimestamp", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertsLists.put("timeRange_endTimestamp", new TableInfo.Column("timeRange_endTimestamp", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlertsLists = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlertsLists = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlertsLists = new TableInfo("alerts_lists", _columnsAlertsLists, _foreignKeysAlertsLists, _indicesAlertsLists);
        final TableInfo _existingAlertsLists = TableInfo.read(_db, "alerts_lists");
        if (!_infoAlertsLists.equals(_existingAlertsLists)) {
          return new RoomOpenHelper.ValidationResult(false, "alerts_lists(com.evsadex.fortmonitor.backend.data.Alert.List).\n"
                  + " Expected:\n" + _infoAlertsLists + "\n"
                  + " Found:\n" + _existingAlertsLists);
        }
        // Same key layout again, with two nullable TEXT payload columns.
        final HashMap<String, TableInfo.Column> _columnsTracks = new HashMap<String, TableInfo.Column>(5);
        _columnsTracks.put("targetId", new TableInfo.Column("targetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("points", new TableInfo.Column("points", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("parkings", new TableInfo.Column("parkings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("timeRange_startTimestamp", new TableInfo.Column("timeRange_startTimestamp", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTracks.put("timeRange_endTimestamp", new TableInfo.Column("timeRange_endTimestamp", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTracks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTracks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTracks = new TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks);
        final TableInfo _existingTracks = TableInfo.read(_db, "tracks");
        if (!_infoTracks.equals(_existingTracks)) {
          return new RoomOpenHelper.ValidationResult(false, "tracks(com.evsadex.fortmonitor.backend.data.Track).\n"
                  + " Expected:\n" + _infoTracks + "\n"
                  + " Found:\n" + _existingTracks);
        }
        // The timestamp column is required (true) even though it is not a key.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(4);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("news", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "news");
        if (!_infoNews.equals(_existingNews)) {
          return new RoomOpenHelper.ValidationResult(false, "news(com.evsadex.fortmonitor.backend.data.NewsItem).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        // Two-column table; the block is the same as the other tables and differs only in name and
        // columns.
        final HashMap<String, TableInfo.Column> _columnsReportGroups = new HashMap<String, TableInfo.Column>(2);
        _columnsReportGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReportGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReportGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReportGroups = new TableInfo("report_groups", _columnsReportGroups, _foreignKeysReportGroups, _indicesReportGroups);
        final TableInfo _existingReportGroups = TableInfo.read(_db, "report_groups");
        if (!_infoReportGroups.equals(_existingReportGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "report_groups(com.evsadex.fortmonitor.backend.data.Report.Tree.Group).\n"
                  + " Expected:\n" + _infoReportGroups + "\n"
                  + " Found:\n" + _existingReportGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsReports = new HashMap<String, TableInfo.Column>(5);
        // TEXT with NOT NULL true and key position 1, matching the reports CREATE statement. This
        // is the only key in the schema validated with a TEXT type.
        _columnsReports.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReports.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReports.put("trees", new TableInfo.Column("trees", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReports.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReports.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReports = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReports = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReports = new TableInfo("reports", _columnsReports, _foreignKeysReports, _indicesReports);
        final TableInfo _existingReports = TableInfo.read(_db, "reports");
        if (!_infoReports.equals(_existingReports)) {
          return new RoomOpenHelper.ValidationResult(false, "reports(com.evsadex.fortmonitor.backend.data.Report).\n"
                  + " Expected:\n" + _infoReports + "\n"
                  + " Found:\n" + _existingReports);
        }
        // report_events has the same two-column shape as report_groups and drivers, but each is
        // validated under its own name, so a mismatch names the right table.
        final HashMap<String, TableInfo.Column> _columnsReportEvents = new HashMap<String, TableInfo.Column>(2);
        _columnsReportEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportEvents.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReportEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReportEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReportEvents = new TableInfo("report_events", _columnsReportEvents, _foreignKeysReportEvents, _indicesReportEvents);
        final TableInfo _existingReportEvents = TableInfo.read(_db, "report_events");
        if (!_infoReportEvents.equals(_existingReportEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "report_events(com.evsadex.fortmonitor.backend.data.Report.Event).\n"
                  + " Expected:\n" + _infoReportEvents + "\n"
                  + " Found:\n" + _existingReportEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsDrivers = new HashMap<String, TableInfo.Column>(2);
        _columnsDrivers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDrivers.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDrivers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDrivers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDrivers = new TableInfo("drivers", _columnsDrivers, _foreignKeysDrivers, _indicesDrivers);
        final TableInfo _existingDrivers = TableInfo.read(_db, "drivers");
        if (!_infoDrivers.equals(_existingDrivers)) {
          return new RoomOpenHelper.ValidationResult(false, "drivers(com.evsadex.fortmonitor.backend.data.Driver).\n"
                  + " Expected:\n" + _infoDrivers + "\n"
                  + " Found:\n" + _existingDrivers);
        }
        // Seven columns, validated by name, so their order in the map does not matter; only each
        // column's own attributes are compared.
        final HashMap<String, TableInfo.Column> _columnsGeoFanciesGroups = new HashMap<String, TableInfo.Column>(7);
        _columnsGeoFanciesGroups.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("parentGroupId", new TableInfo.Column("parentGroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("childesPath", new TableInfo.Column("childesPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("groupsCount", new TableInfo.Column("groupsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesGroups.put("geoFanciesCount", new TableInfo.Column("geoFanciesCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeoFanciesGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeoFanciesGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeoFanciesGroups = new TableInfo("geo_fancies_groups", _columnsGeoFanciesGroups, _foreignKeysGeoFanciesGroups, _indicesGeoFanciesGroups);
        final TableInfo _existingGeoFanciesGroups = TableInfo.read(_db, "geo_fancies_groups");
        if (!_infoGeoFanciesGroups.equals(_existingGeoFanciesGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "geo_fancies_groups(com.evsadex.fortmonitor.backend.data.GeoFancyLight.Tree.Group).\n"
                  + " Expected:\n" + _infoGeoFanciesGroups + "\n"
                  + " Found:\n" + _existingGeoFanciesGroups);
        }
        // geo_fancies_light requires groupId but allows NULL name and path.
        final HashMap<String, TableInfo.Column> _columnsGeoFanciesLight = new HashMap<String, TableInfo.Column>(4);
        _columnsGeoFanciesLight.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesLight.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesLight.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGeoFanciesLight.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeoFanciesLight = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeoFanciesLight = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeoFanciesLight = new TableInfo("geo_fancies_light", _columnsGeoFanciesLight, _foreignKeysGeoFanciesLight, _indicesGeoFanciesLight);
        final TableInfo _existingGeoFanciesLight = TableInfo.read(_db, "geo_fancies_light");
        if (!_infoGeoFanciesLight.equals(_existingGeoFanciesLight)) {
          return new RoomOpenHelper.ValidationResult(false, "geo_fancies_light(com.evsadex.fortmonitor.backend.data.GeoFancyLight).\n"
                  + " Expected:\n" + _infoGeoFanciesLight + "\n"
                  + " Found:\n" + _existingGeoFanciesLight);
        }
        // All 13 entries pass false for NOT NULL, and only alert_id has a key position (1). This
        // mirrors the CREATE statement, where no column is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsAlertAndTracks = new HashMap<String, TableInfo.Column>(13);
        // Marked nullable although it is the primary key, because the table declares it without
        // NOT NULL; using true here would never match the live table.
        _columnsAlertAndTracks.put("alert_id", new TableInfo.Column("alert_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_text", new TableInfo.Column("alert_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_level", new TableInfo.Column("alert_level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_targetId", new TableInfo.Column("alert_targetId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_sensorIcon", new TableInfo.Column("alert_sensorIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_sensorName", new TableInfo.Column("alert_sensorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_timeRange_startTimestamp", new TableInfo.Column("alert_timeRange_startTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("alert_timeRange_endTimestamp", new TableInfo.Column("alert_timeRange_endTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("track_targetId", new TableInfo.Column("track_targetId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("track_points", new TableInfo.Column("track_points", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("track_parkings", new TableInfo.Column("track_parkings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("track_timeRange_startTimestamp", new TableInfo.Column("track_timeRange_startTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAlertAndTracks.put("track_timeRange_endTimestamp", new TableInfo.Column("track_timeRange_endTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlertAndTracks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlertAndTracks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlertAndTracks = new TableInfo("alert_and_tracks", _columnsAlertAndTracks, _foreignKeysAlertAndTracks, _indicesAlertAndTracks);
        final TableInfo _existingAlertAndTracks = TableInfo.read(_db, "alert_and_tracks");
        if (!_infoAlertAndTracks.equals(_existingAlertAndTracks)) {
          return new RoomOpenHelper.ValidationResult(false, "alert_and_tracks(com.evsadex.fortmonitor.backend.data.AlertAndTrack).\n"
                  + " Expected:\n" + _infoAlertAndTracks + "\n"
                  + " Found:\n" + _existingAlertAndTracks);
        }
        // Reached only when all fifteen tables match. The null message is never shown because the
        // result is valid.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Left empty: nothing needs to happen after migrations, because validation and onOpen
      // already cover the follow-up work.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "8b1ae2c884b6e5061e28172eef43cb1f", "cac7eeee720b9b864d1134b396190558");
    // The helper configuration carries the app context, the file name from the Room configuration
    // and the callback built above. A null name, as Room uses for in-memory databases, yields a
    // database with no file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the Room configuration, so the SQLite implementation can be swapped
    // by the builder without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists every table whose changes should reach observers. A table left out of this list would
  // still work for queries, but observers would never hear of writes to it.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: the schema has no shadow tables and no views, so each observed name
    // refers to a real table directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "target_groups","targets","geo_fancies","target_specs","quick_reports","alerts_lists","tracks","news","report_groups","reports","report_events","drivers","geo_fancies_groups","geo_fancies_light","alert_and_tracks");
  }

  // Empties every table but keeps the schema and the master row. It must run off the main thread,
  // because the first call fails there by throwing.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    // Opening the writable database here can itself trigger creation or migration if this is the
    // first access.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The base class's beginTransaction is used rather than the connection's own, so that Room's
      // transaction bookkeeping, including the invalidation tracker, sees this work.
      super.beginTransaction();
      // No table declares foreign keys, so the delete order has no constraint effect; all fifteen
      // deletes either commit together or roll back together.
      _db.execSQL("DELETE FROM `target_groups`");
      _db.execSQL("DELETE FROM `targets`");
      _db.execSQL("DELETE FROM `geo_fancies`");
      _db.execSQL("DELETE FROM `target_specs`");
      _db.execSQL("DELETE FROM `quick_reports`");
      _db.execSQL("DELETE FROM `alerts_lists`");
      _db.execSQL("DELETE FROM `tracks`");
      _db.execSQL("DELETE FROM `news`");
      _db.execSQL("DELETE FROM `report_groups`");
      _db.execSQL("DELETE FROM `reports`");
      _db.execSQL("DELETE FROM `report_events`");
      _db.execSQL("DELETE FROM `drivers`");
      _db.execSQL("DELETE FROM `geo_fancies_groups`");
      _db.execSQL("DELETE FROM `geo_fancies_light`");
      _db.execSQL("DELETE FROM `alert_and_tracks`");
      // Marks the transaction to commit. If any DELETE throws, this line is skipped and
      // endTransaction in the finally block rolls all of them back.
      super.setTransactionSuccessful();
    } finally {
      // Always runs, so a failed delete never leaves the transaction open; it commits or rolls
      // back depending on whether setTransactionSuccessful was reached.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. If this method was called while an outer
      // transaction was still open, the nested endTransaction leaves it open and the VACUUM is
      // skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file so space freed by the deletes is given back, rather than leaving empty
        // pages behind.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation declares as required. Room
  // uses this map when the database is built to check that each converter was supplied, so a
  // missing converter fails at startup rather than on first query.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each value comes from the matching implementation's static getRequiredConverters. All
    // fifteen DAO interfaces are listed, one entry each, though the order differs from the
    // getters.
    _typeConvertersMap.put(RoomDatabaseImpl.TargetGroups.class, RoomDatabaseImpl_TargetGroups_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.Targets.class, RoomDatabaseImpl_Targets_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.GeoFancies.class, RoomDatabaseImpl_GeoFancies_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.TargetSpecs.class, RoomDatabaseImpl_TargetSpecs_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.QuickReports.class, RoomDatabaseImpl_QuickReports_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.AlertsLists.class, RoomDatabaseImpl_AlertsLists_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.Tracks.class, RoomDatabaseImpl_Tracks_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.News.class, RoomDatabaseImpl_News_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.Reports.class, RoomDatabaseImpl_Reports_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.ReportGroups.class, RoomDatabaseImpl_ReportGroups_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.ReportEvents.class, RoomDatabaseImpl_ReportEvents_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.Drivers.class, RoomDatabaseImpl_Drivers_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.GeoFanciesGroups.class, RoomDatabaseImpl_GeoFanciesGroups_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.GeoFanciesLight.class, RoomDatabaseImpl_GeoFanciesLight_Impl.getRequiredConverters());
    _typeConvertersMap.put(RoomDatabaseImpl.AlertAndTracks.class, RoomDatabaseImpl_AlertAndTracks_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: no auto-migration spec classes are required, so none need to be supplied
  // to the builder.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so only migrations supplied through the database builder can move an
  // older file to version 25.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  // Lazily builds the DAO with double-checked locking. The first read is unlocked, which is cheap
  // once the field is set; only the first callers take the lock, and the recheck inside it stops
  // two threads that both saw null from creating two objects.
  @Override
  public RoomDatabaseImpl.TargetGroups targetGroups() {
    // Fast path: after the first construction every call returns here without locking, relying on
    // the field being volatile.
    if (_targetGroupsDao != null) {
      return _targetGroupsDao;
    } else {
      // Locks on this database object. All fifteen getters share this one lock, so building one
      // DAO briefly blocks first-time construction of any other.
      synchronized(this) {
        // Second check inside the lock. If thread A builds the DAO while thread B waits at the
        // lock, B finds the field set here and returns A's object instead of replacing it.
        if(_targetGroupsDao == null) {
          _targetGroupsDao = new RoomDatabaseImpl_TargetGroups_Impl(this);
        }
        // Returned inside the lock so the caller always gets the instance stored in the field,
        // whether this thread or an earlier one built it.
        return _targetGroupsDao;
      }
    }
  }

  // Same double-checked pattern; the DAO built here is given this database and so shares its
  // connection, transactions and invalidation tracker.
  @Override
  public RoomDatabaseImpl.Targets targets() {
    if (_targetsDao != null) {
      return _targetsDao;
    } else {
      synchronized(this) {
        if(_targetsDao == null) {
          _targetsDao = new RoomDatabaseImpl_Targets_Impl(this);
        }
        return _targetsDao;
      }
    }
  }

  // Same pattern; once set, the field is never reset, so the same object is returned for the life
  // of this database instance.
  @Override
  public RoomDatabaseImpl.GeoFancies geoFancies() {
    if (_geoFanciesDao != null) {
      return _geoFanciesDao;
    } else {
      synchronized(this) {
        if(_geoFanciesDao == null) {
          _geoFanciesDao = new RoomDatabaseImpl_GeoFancies_Impl(this);
        }
        return _geoFanciesDao;
      }
    }
  }

  // Same lazy construction under the shared lock on this instance.
  @Override
  public RoomDatabaseImpl.TargetSpecs targetSpecs() {
    if (_targetSpecsDao != null) {
      return _targetSpecsDao;
    } else {
      synchronized(this) {
        if(_targetSpecsDao == null) {
          _targetSpecsDao = new RoomDatabaseImpl_TargetSpecs_Impl(this);
        }
        return _targetSpecsDao;
      }
    }
  }

  // Same pattern; the object is built only on first use, so an app that never asks for it never
  // constructs it.
  @Override
  public RoomDatabaseImpl.QuickReports quickReports() {
    if (_quickReportsDao != null) {
      return _quickReportsDao;
    } else {
      synchronized(this) {
        if(_quickReportsDao == null) {
          _quickReportsDao = new RoomDatabaseImpl_QuickReports_Impl(this);
        }
        return _quickReportsDao;
      }
    }
  }

  // Same pattern as the getters above, with its own volatile field.
  @Override
  public RoomDatabaseImpl.AlertsLists alertsLists() {
    if (_alertsListsDao != null) {
      return _alertsListsDao;
    } else {
      synchronized(this) {
        if(_alertsListsDao == null) {
          _alertsListsDao = new RoomDatabaseImpl_AlertsLists_Impl(this);
        }
        return _alertsListsDao;
      }
    }
  }

  // Same pattern; the check-then-lock sequence must keep both null checks, because dropping the
  // inner one would allow duplicate instances under contention.
  @Override
  public RoomDatabaseImpl.Tracks tracks() {
    if (_tracksDao != null) {
      return _tracksDao;
    } else {
      synchronized(this) {
        if(_tracksDao == null) {
          _tracksDao = new RoomDatabaseImpl_Tracks_Impl(this);
        }
        return _tracksDao;
      }
    }
  }

  // Same lazy, lock-guarded construction.
  @Override
  public RoomDatabaseImpl.News news() {
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        if(_newsDao == null) {
          _newsDao = new RoomDatabaseImpl_News_Impl(this);
        }
        return _newsDao;
      }
    }
  }

  // Same pattern, returning the cached instance after the first call.
  @Override
  public RoomDatabaseImpl.Reports reports() {
    if (_reportsDao != null) {
      return _reportsDao;
    } else {
      synchronized(this) {
        if(_reportsDao == null) {
          _reportsDao = new RoomDatabaseImpl_Reports_Impl(this);
        }
        return _reportsDao;
      }
    }
  }

  // Same pattern; shares the single lock on this object with every other getter.
  @Override
  public RoomDatabaseImpl.ReportGroups reportGroups() {
    if (_reportGroupsDao != null) {
      return _reportGroupsDao;
    } else {
      synchronized(this) {
        if(_reportGroupsDao == null) {
          _reportGroupsDao = new RoomDatabaseImpl_ReportGroups_Impl(this);
        }
        return _reportGroupsDao;
      }
    }
  }

  // Same pattern; field and getter names match one to one, so a new DAO needs its own field,
  // getter and converter-map entry.
  @Override
  public RoomDatabaseImpl.ReportEvents reportEvents() {
    if (_reportEventsDao != null) {
      return _reportEventsDao;
    } else {
      synchronized(this) {
        if(_reportEventsDao == null) {
          _reportEventsDao = new RoomDatabaseImpl_ReportEvents_Impl(this);
        }
        return _reportEventsDao;
      }
    }
  }

  // Same double-checked construction.
  @Override
  public RoomDatabaseImpl.Drivers drivers() {
    if (_driversDao != null) {
      return _driversDao;
    } else {
      synchronized(this) {
        if(_driversDao == null) {
          _driversDao = new RoomDatabaseImpl_Drivers_Impl(this);
        }
        return _driversDao;
      }
    }
  }

  // Same pattern, with its own volatile field.
  @Override
  public RoomDatabaseImpl.GeoFanciesGroups geoFanciesGroups() {
    if (_geoFanciesGroupsDao != null) {
      return _geoFanciesGroupsDao;
    } else {
      synchronized(this) {
        if(_geoFanciesGroupsDao == null) {
          _geoFanciesGroupsDao = new RoomDatabaseImpl_GeoFanciesGroups_Impl(this);
        }
        return _geoFanciesGroupsDao;
      }
    }
  }

  // Same pattern, built on first request only.
  @Override
  public RoomDatabaseImpl.GeoFanciesLight geoFanciesLight() {
    if (_geoFanciesLightDao != null) {
      return _geoFanciesLightDao;
    } else {
      synchronized(this) {
        if(_geoFanciesLightDao == null) {
          _geoFanciesLightDao = new RoomDatabaseImpl_GeoFanciesLight_Impl(this);
        }
        return _geoFanciesLightDao;
      }
    }
  }

  // Last of the fifteen getters, matching the fifteen fields and the fifteen converter-map
  // entries; it uses the same double-checked construction on the shared lock.
  @Override
  public RoomDatabaseImpl.AlertAndTracks alertAndTracks() {
    if (_alertAndTracksDao != null) {
      return _alertAndTracksDao;
    } else {
      synchronized(this) {
        if(_alertAndTracksDao == null) {
          _alertAndTracksDao = new RoomDatabaseImpl_AlertAndTracks_Impl(this);
        }
        return _alertAndTracksDao;
      }
    }
  }
}

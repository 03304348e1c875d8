/*
 * Saves and loads one TargetSpec at a time in target_specs through Room, keyed by a long target
 * id. On write, the four lists go through static RoomDatabaseImpl.Converters methods into strings;
 * select reverses that with the matching static readers and returns null when no row has the id.
 */
package com.evsadex.fortmonitor.backend;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsadex.fortmonitor.backend.data.TargetSpec;

import java.util.Collections;
import java.util.List;

/**
 * Stores one TargetSpec per row of target_specs, keyed by the target id. Its four lists are kept
 * as converter-produced strings.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_TargetSpecs_Impl extends RoomDatabaseImpl.TargetSpecs {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TargetSpec> __insertionAdapterOfTargetSpec;

  public RoomDatabaseImpl_TargetSpecs_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Positions 1 to 5 match the column list in createQuery; the id is bound as a long, and each
    // list is bound as NULL whenever its converter returns null.
    this.__insertionAdapterOfTargetSpec = new EntityInsertionAdapter<TargetSpec>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TargetSpec value) {
        stmt.bindLong(1, value.id);
        final String _tmp = RoomDatabaseImpl.Converters.propertiesToString(value.properties);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1 = RoomDatabaseImpl.Converters.sensorsToString(value.sensors);
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2 = RoomDatabaseImpl.Converters.alertsToString(value.latestAlerts);
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3 = RoomDatabaseImpl.Converters.quickReportEventsToString(value.latestQuickReportEvents);
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
      }

      // OR REPLACE deletes a row that clashes on a unique key before inserting, so if id is
      // unique, a second insert for target 42 replaces its stored properties, sensors, alerts and
      // quick report events together.
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `target_specs` (`id`,`properties`,`sensors`,`latestAlerts`,`latestQuickReportEvents`) VALUES (?,?,?,?,?)";
      }
    };
  }

  @Override
  void insert(final TargetSpec targetSpec) {
    __db.assertNotSuspendingTransaction();
    // Even a single row gets its own transaction, so a failing bind or insert leaves the table as
    // it was.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTargetSpec.insert(targetSpec);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  TargetSpec select(final long targetId) {
    final String _sql = "SELECT * FROM target_specs WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // targetId is bound as a number, matching the bindLong used on write.
    _statement.bindLong(_argIndex, targetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
      final int _cursorIndexOfSensors = CursorUtil.getColumnIndexOrThrow(_cursor, "sensors");
      final int _cursorIndexOfLatestAlerts = CursorUtil.getColumnIndexOrThrow(_cursor, "latestAlerts");
      final int _cursorIndexOfLatestQuickReportEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "latestQuickReportEvents");
      final TargetSpec _result;
      // An unknown id leaves the cursor empty, so moveToFirst is false and null is returned; only
      // the first matching row is read.
      if (_cursor.moveToFirst()) {
        _result = new TargetSpec();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfProperties)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfProperties);
        }
        // A NULL column reaches the converter as null; what the field receives then is up to the
        // converter.
        _result.properties = RoomDatabaseImpl.Converters.stringToProperties(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSensors)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSensors);
        }
        _result.sensors = RoomDatabaseImpl.Converters.stringToSensors(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLatestAlerts)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLatestAlerts);
        }
        _result.latestAlerts = RoomDatabaseImpl.Converters.stringToAlerts(_tmp_2);
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfLatestQuickReportEvents)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfLatestQuickReportEvents);
        }
        _result.latestQuickReportEvents = RoomDatabaseImpl.Converters.stringToQuickReportEvents(_tmp_3);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the pooled query released even when a converter throws while
      // reading.
      _statement.release();
    }
  }

  /**
   * An empty list means no converter instance must be supplied from outside; every converter used
   * here is a static method.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

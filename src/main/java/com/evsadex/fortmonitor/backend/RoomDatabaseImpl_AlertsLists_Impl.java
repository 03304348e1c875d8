/*
 * Stores and fetches Alert.List rows in the alerts_lists table, one row per target and time range,
 * with the alerts collection kept as a single string column through RoomDatabaseImpl.Converters.
 * insert writes a list with INSERT OR REPLACE inside a transaction. select finds a list by exact
 * target id and start and end timestamps, and returns null when no row matches.
 */
package com.evsadex.fortmonitor.backend;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.TimeRange;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_AlertsLists_Impl extends RoomDatabaseImpl.AlertsLists {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Alert.List> __insertionAdapterOfList;

  public RoomDatabaseImpl_AlertsLists_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfList = new EntityInsertionAdapter<Alert.List>(__db) {
      // Fills placeholders 1–4 in createQuery's column order. The timeRange is dereferenced
      // without a null check, so every list must carry a time range.
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Alert.List value) {
        stmt.bindLong(1, value.targetId);
        // Alerts are serialized to one string; a null converter result is stored as SQL NULL.
        final String _tmp = RoomDatabaseImpl.Converters.alertsToString(value.alerts);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final TimeRange _tmpTimeRange = value.timeRange;
        stmt.bindLong(3, _tmpTimeRange.startTimestamp);
        stmt.bindLong(4, _tmpTimeRange.endTimestamp);
      }

      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `alerts_lists` (`targetId`,`alerts`,`timeRange_startTimestamp`,`timeRange_endTimestamp`) VALUES (?,?,?,?)";
      }
    };
  }

  /**
   * Single insert in its own transaction, rolled back in finally if the insert throws before
   * setTransactionSuccessful.
   */
  @Override
  void insert(final Alert.List alertList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfList.insert(alertList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All three values must match exactly: a list stored for 100–200 is not found by a query for
   * 100–199 or for any wider range.
   */
  @Override
  Alert.List select(final long targetId, final long startTime, final long endTime) {
    final String _sql = "SELECT * FROM alerts_lists WHERE targetId = ? AND timeRange_startTimestamp = ? AND timeRange_endTimestamp = ?";
    // The three bind slots are filled in the order of the ? placeholders: target id, then start,
    // then end.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfAlerts = CursorUtil.getColumnIndexOrThrow(_cursor, "alerts");
      final int _cursorIndexOfTimeRangeStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_startTimestamp");
      final int _cursorIndexOfTimeRangeEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_endTimestamp");
      final Alert.List _result;
      // Only the first matching row is decoded; no row gives null.
      if (_cursor.moveToFirst()) {
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final TimeRange _tmpTimeRange;
        _tmpTimeRange = new TimeRange();
        _tmpTimeRange.startTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeStartTimestamp);
        _tmpTimeRange.endTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeEndTimestamp);
        // The list is built from its id and time range, and alerts are assigned afterwards from
        // the converted string, with NULL passed to the converter as null.
        _result = new Alert.List(_tmpTargetId,_tmpTimeRange);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAlerts)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAlerts);
        }
        _result.alerts = RoomDatabaseImpl.Converters.stringToAlerts(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cleanup runs even if decoding throws, returning the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

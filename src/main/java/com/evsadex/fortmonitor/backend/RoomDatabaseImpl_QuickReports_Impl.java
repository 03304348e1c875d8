/*
 * Room data access for quick_reports, with one insert and one lookup and no delete. The insert
 * adapter is built once and flattens the report's time range into two columns and its events into
 * one converter string. select matches on target id plus both range ends exactly and rebuilds the
 * report from the first matching row, or returns null when nothing matches. Each call runs against
 * the same RoomDatabase passed to the constructor.
 */
package com.evsadex.fortmonitor.backend;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.TimeRange;

import java.util.Collections;
import java.util.List;

/**
 * Stores one QuickReport per row of quick_reports, looked up by target id plus the exact time
 * range. The events are kept as one converter-produced string.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_QuickReports_Impl extends RoomDatabaseImpl.QuickReports {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<QuickReport> __insertionAdapterOfQuickReport;

  public RoomDatabaseImpl_QuickReports_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions follow the INSERT list, with the time range's two ends last at 9 and 10.
    this.__insertionAdapterOfQuickReport = new EntityInsertionAdapter<QuickReport>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final QuickReport value) {
        stmt.bindLong(1, value.targetId);
        stmt.bindDouble(2, value.distance);
        stmt.bindLong(3, value.movingDuration);
        stmt.bindLong(4, value.parkingDuration);
        stmt.bindDouble(5, value.fuelConsumption);
        stmt.bindDouble(6, value.fuelCharge);
        stmt.bindDouble(7, value.fuelDischarge);
        // The events become one string; a null result is stored as NULL.
        final String _tmp = RoomDatabaseImpl.Converters.quickReportEventsToString(value.events);
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        // The range is read field by field, so a report whose timeRange is null throws
        // NullPointerException here.
        final TimeRange _tmpTimeRange = value.timeRange;
        stmt.bindLong(9, _tmpTimeRange.startTimestamp);
        stmt.bindLong(10, _tmpTimeRange.endTimestamp);
      }

      @Override
      protected String createQuery() {
        // A report that clashes with a stored one on a unique key replaces it.
        return "INSERT OR REPLACE INTO `quick_reports` (`targetId`,`distance`,`movingDuration`,`parkingDuration`,`fuelConsumption`,`fuelCharge`,`fuelDischarge`,`events`,`timeRange_startTimestamp`,`timeRange_endTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  void insert(final QuickReport quickReport) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single report is written within its own transaction.
      __insertionAdapterOfQuickReport.insert(quickReport);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  QuickReport select(final long targetId, final long range_start, final long range_end) {
    // Both ends must match exactly; for example, a report stored for 1000 to 2000 is not returned
    // for a request of 1000 to 1999.
    final String _sql = "SELECT * FROM quick_reports WHERE targetId = ? AND timeRange_startTimestamp = ? AND timeRange_endTimestamp = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Placeholders are bound in query order: target id, range start, range end.
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, range_start);
    _argIndex = 3;
    _statement.bindLong(_argIndex, range_end);
    // Throws if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfMovingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "movingDuration");
      final int _cursorIndexOfParkingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "parkingDuration");
      final int _cursorIndexOfFuelConsumption = CursorUtil.getColumnIndexOrThrow(_cursor, "fuelConsumption");
      final int _cursorIndexOfFuelCharge = CursorUtil.getColumnIndexOrThrow(_cursor, "fuelCharge");
      final int _cursorIndexOfFuelDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "fuelDischarge");
      final int _cursorIndexOfEvents = CursorUtil.getColumnIndexOrThrow(_cursor, "events");
      final int _cursorIndexOfTimeRangeStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_startTimestamp");
      final int _cursorIndexOfTimeRangeEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_endTimestamp");
      final QuickReport _result;
      // Only the first row is read; any further matches are ignored.
      if (_cursor.moveToFirst()) {
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final TimeRange _tmpTimeRange;
        // The time range is rebuilt from its two columns and passed to the constructor together
        // with the target id, and the other fields are filled afterwards.
        _tmpTimeRange = new TimeRange();
        _tmpTimeRange.startTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeStartTimestamp);
        _tmpTimeRange.endTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeEndTimestamp);
        _result = new QuickReport(_tmpTargetId,_tmpTimeRange);
        _result.distance = _cursor.getDouble(_cursorIndexOfDistance);
        _result.movingDuration = _cursor.getLong(_cursorIndexOfMovingDuration);
        _result.parkingDuration = _cursor.getLong(_cursorIndexOfParkingDuration);
        _result.fuelConsumption = _cursor.getDouble(_cursorIndexOfFuelConsumption);
        _result.fuelCharge = _cursor.getDouble(_cursorIndexOfFuelCharge);
        _result.fuelDischarge = _cursor.getDouble(_cursorIndexOfFuelDischarge);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfEvents)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfEvents);
        }
        // A NULL events column reaches the converter as null.
        _result.events = RoomDatabaseImpl.Converters.stringToQuickReportEvents(_tmp);
      } else {
        // Null tells the caller that no report matches this target and range.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when mapping the row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is empty because this class names no converter classes of its own.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

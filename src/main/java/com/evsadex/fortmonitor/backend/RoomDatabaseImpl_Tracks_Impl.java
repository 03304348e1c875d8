/*
 * Stores and loads Track objects in the SQLite table tracks through Room. On insert,
 * RoomDatabaseImpl.Converters turns the point and parking lists into strings, and select parses
 * them back. The time range is flattened into two timestamp columns. select looks a track up by
 * target id plus an exact start and end timestamp, so a range that differs in either bound finds
 * nothing, even if it overlaps a stored one.
 */
package com.evsadex.fortmonitor.backend;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_Tracks_Impl extends RoomDatabaseImpl.Tracks {
  private final RoomDatabase __db;

  /**
   * Binds the five tracks columns for an INSERT OR REPLACE, so a conflicting row is replaced
   * rather than raising an error.
   */
  private final EntityInsertionAdapter<Track> __insertionAdapterOfTrack;

  public RoomDatabaseImpl_Tracks_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrack = new EntityInsertionAdapter<Track>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Track value) {
        stmt.bindLong(1, value.targetId);
        // A converter result of null is stored as SQL NULL. select hands that NULL back to the
        // matching reverse converter.
        final String _tmp = RoomDatabaseImpl.Converters.trackPointsToString(value.points);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1 = RoomDatabaseImpl.Converters.trackParkingsToString(value.parkings);
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        // timeRange must be non-null, because its two fields are read without a check to fill
        // indexes 4 and 5.
        final TimeRange _tmpTimeRange = value.timeRange;
        stmt.bindLong(4, _tmpTimeRange.startTimestamp);
        stmt.bindLong(5, _tmpTimeRange.endTimestamp);
      }

      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `tracks` (`targetId`,`points`,`parkings`,`timeRange_startTimestamp`,`timeRange_endTimestamp`) VALUES (?,?,?,?,?)";
      }
    };
  }

  @Override
  void insert(final Track track) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The single insert runs in its own transaction and commits only if setTransactionSuccessful
      // is reached.
      __insertionAdapterOfTrack.insert(track);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  Track select(final long targetId, final long startTimestamp, final long endTimestamp) {
    final String _sql = "SELECT * FROM tracks WHERE targetId = ? AND timeRange_startTimestamp = ? AND timeRange_endTimestamp = ?";
    // Three placeholders, bound below in the order they appear in the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startTimestamp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endTimestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
      final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
      final int _cursorIndexOfParkings = CursorUtil.getColumnIndexOrThrow(_cursor, "parkings");
      final int _cursorIndexOfTimeRangeStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_startTimestamp");
      final int _cursorIndexOfTimeRangeEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeRange_endTimestamp");
      final Track _result;
      // Only the first matching row is read. When no row matches, the method returns null instead
      // of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        final TimeRange _tmpTimeRange;
        _tmpTimeRange = new TimeRange();
        _tmpTimeRange.startTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeStartTimestamp);
        _tmpTimeRange.endTimestamp = _cursor.getLong(_cursorIndexOfTimeRangeEndTimestamp);
        // The constructor receives the id and range. Points and parkings are assigned afterwards
        // from the converters, which may receive null when a column is NULL.
        _result = new Track(_tmpTargetId,_tmpTimeRange);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPoints)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPoints);
        }
        _result.points = RoomDatabaseImpl.Converters.stringToTrackPoints(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfParkings)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfParkings);
        }
        _result.parkings = RoomDatabaseImpl.Converters.stringToTrackParkings(_tmp_1);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when a column lookup or a converter
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

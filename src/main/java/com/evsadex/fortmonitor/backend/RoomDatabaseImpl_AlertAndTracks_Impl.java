/*
 * Stores and loads one combined alert-and-track record in the alert_and_tracks table. An Alert and
 * a Track, each with its nested time range, are flattened into prefixed columns of a single row.
 * insert binds all thirteen columns through a reusable insertion adapter inside a transaction.
 * select reads back at most one row by alert_id and rebuilds both halves, treating a half whose
 * columns are all NULL as absent. Track points and parkings are stored as strings that
 * RoomDatabaseImpl.Converters produces and parses.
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
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_AlertAndTracks_Impl extends RoomDatabaseImpl.AlertAndTracks {
  /**
   * Database that every statement and transaction here runs against; the insertion adapter built
   * in the constructor is tied to it as well.
   */
  private final RoomDatabase __db;

  /**
   * Holds the insert statement for reuse; its bind method fills the thirteen placeholders in the
   * column order that createQuery lists.
   */
  private final EntityInsertionAdapter<AlertAndTrack> __insertionAdapterOfAlertAndTrack;

  public RoomDatabaseImpl_AlertAndTracks_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlertAndTrack = new EntityInsertionAdapter<AlertAndTrack>(__db) {
      // Maps one AlertAndTrack onto placeholders 1–13: indices 1–8 are the alert and 9–13 the
      // track. The indices must stay aligned with the column list in createQuery.
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final AlertAndTrack value) {
        final Alert _tmpAlert = value.alert;
        // A null alert writes NULL into all eight alert columns, which select later reads back as
        // a null alert.
        if (_tmpAlert != null) {
          stmt.bindLong(1, _tmpAlert.id);
          if (_tmpAlert.text == null) {
            stmt.bindNull(2);
          } else {
            stmt.bindString(2, _tmpAlert.text);
          }
          stmt.bindLong(3, _tmpAlert.level);
          stmt.bindLong(4, _tmpAlert.targetId);
          if (_tmpAlert.sensorIcon == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpAlert.sensorIcon);
          }
          if (_tmpAlert.sensorName == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpAlert.sensorName);
          }
          final TimeRange _tmpAlert_timeRange = _tmpAlert.timeRange;
          // A missing alert time range is stored as two NULLs; select turns the pair back into a
          // null timeRange only when both are NULL.
          if (_tmpAlert_timeRange != null) {
            stmt.bindLong(7, _tmpAlert_timeRange.startTimestamp);
            stmt.bindLong(8, _tmpAlert_timeRange.endTimestamp);
          } else {
            stmt.bindNull(7);
            stmt.bindNull(8);
          }
        } else {
          stmt.bindNull(1);
          stmt.bindNull(2);
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
        final Track _tmpTrack = value.track;
        if (_tmpTrack != null) {
          stmt.bindLong(9, _tmpTrack.targetId);
          // Points are serialized to one string, and a null result from the converter is stored as
          // SQL NULL rather than as text.
          final String _tmp = RoomDatabaseImpl.Converters.trackPointsToString(_tmpTrack.points);
          if (_tmp == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmp);
          }
          final String _tmp_1 = RoomDatabaseImpl.Converters.trackParkingsToString(_tmpTrack.parkings);
          if (_tmp_1 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmp_1);
          }
          // The track's time range is dereferenced without a null check, so a non-null Track is
          // expected to carry a timeRange here.
          final TimeRange _tmpTrack_timeRange = _tmpTrack.timeRange;
          stmt.bindLong(12, _tmpTrack_timeRange.startTimestamp);
          stmt.bindLong(13, _tmpTrack_timeRange.endTimestamp);
        } else {
          // A null track leaves columns 9–13 NULL, which select reads back as a null track.
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
        }
      }

      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that conflicts on a unique key overwrite the existing row instead
        // of failing the insert.
        return "INSERT OR REPLACE INTO `alert_and_tracks` (`alert_id`,`alert_text`,`alert_level`,`alert_targetId`,`alert_sensorIcon`,`alert_sensorName`,`alert_timeRange_startTimestamp`,`alert_timeRange_endTimestamp`,`track_targetId`,`track_points`,`track_parkings`,`track_timeRange_startTimestamp`,`track_timeRange_endTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
  }

  /**
   * Runs the adapter insert in its own transaction; endTransaction in finally commits only if
   * setTransactionSuccessful was reached, and otherwise rolls back.
   */
  @Override
  void insert(final AlertAndTrack alertAndTrack) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAlertAndTrack.insert(alertAndTrack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the first row whose alert_id equals alertId, or null when none matches. A match always
   * yields a non-null AlertAndTrack, even if both halves decode to null.
   */
  @Override
  AlertAndTrack select(final long alertId) {
    final String _sql = "SELECT * FROM alert_and_tracks WHERE alert_id = ?";
    // Takes a query with one bind slot from the pool; the finally block returns it with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alertId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once before reading, so the lookup throws if the
      // table lacks any expected column.
      final int _cursorIndexOfAlertId = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_id");
      final int _cursorIndexOfAlertText = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_text");
      final int _cursorIndexOfAlertLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_level");
      final int _cursorIndexOfAlertTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_targetId");
      final int _cursorIndexOfAlertSensorIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_sensorIcon");
      final int _cursorIndexOfAlertSensorName = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_sensorName");
      final int _cursorIndexOfAlertStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_timeRange_startTimestamp");
      final int _cursorIndexOfAlertEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "alert_timeRange_endTimestamp");
      final int _cursorIndexOfTrackTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_targetId");
      final int _cursorIndexOfTrackPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "track_points");
      final int _cursorIndexOfTrackParkings = CursorUtil.getColumnIndexOrThrow(_cursor, "track_parkings");
      final int _cursorIndexOfTrackTimeRangeStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "track_timeRange_startTimestamp");
      final int _cursorIndexOfTrackTimeRangeEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "track_timeRange_endTimestamp");
      final AlertAndTrack _result;
      if (_cursor.moveToFirst()) {
        final Alert _tmpAlert;
        // The alert is rebuilt only if at least one of its eight columns is non-NULL. For example,
        // a row written with a null alert has all eight NULL and yields alert = null.
        if (!(_cursor.isNull(_cursorIndexOfAlertId) && _cursor.isNull(_cursorIndexOfAlertText) && _cursor.isNull(_cursorIndexOfAlertLevel) && _cursor.isNull(_cursorIndexOfAlertTargetId) && _cursor.isNull(_cursorIndexOfAlertSensorIcon) && _cursor.isNull(_cursorIndexOfAlertSensorName) && _cursor.isNull(_cursorIndexOfAlertStartTimestamp) && _cursor.isNull(_cursorIndexOfAlertEndTimestamp))) {
          final TimeRange _tmpAlert_timeRange;
          // The time range is null only when both timestamps are NULL; if either one is set, both
          // are read.
          if (_cursor.isNull(_cursorIndexOfAlertStartTimestamp) && _cursor.isNull(_cursorIndexOfAlertEndTimestamp)) {
            _tmpAlert_timeRange = null;
          } else {
            _tmpAlert_timeRange = new TimeRange();
            _tmpAlert_timeRange.startTimestamp = _cursor.getLong(_cursorIndexOfAlertStartTimestamp);
            _tmpAlert_timeRange.endTimestamp = _cursor.getLong(_cursorIndexOfAlertEndTimestamp);
          }
          _tmpAlert = new Alert();
          // id, level and targetId are read without NULL checks, unlike the string columns, which
          // map NULL to a null field.
          _tmpAlert.id = _cursor.getLong(_cursorIndexOfAlertId);
          if (_cursor.isNull(_cursorIndexOfAlertText)) {
            _tmpAlert.text = null;
          } else {
            _tmpAlert.text = _cursor.getString(_cursorIndexOfAlertText);
          }
          _tmpAlert.level = _cursor.getInt(_cursorIndexOfAlertLevel);
          _tmpAlert.targetId = _cursor.getLong(_cursorIndexOfAlertTargetId);
          if (_cursor.isNull(_cursorIndexOfAlertSensorIcon)) {
            _tmpAlert.sensorIcon = null;
          } else {
            _tmpAlert.sensorIcon = _cursor.getString(_cursorIndexOfAlertSensorIcon);
          }
          if (_cursor.isNull(_cursorIndexOfAlertSensorName)) {
            _tmpAlert.sensorName = null;
          } else {
            _tmpAlert.sensorName = _cursor.getString(_cursorIndexOfAlertSensorName);
          }
          _tmpAlert.timeRange = _tmpAlert_timeRange;
        } else {
          _tmpAlert = null;
        }
        final Track _tmpTrack;
        // The same rule applies to the track over its five columns: it becomes null only when
        // every one of them is NULL.
        if (!(_cursor.isNull(_cursorIndexOfTrackTargetId) && _cursor.isNull(_cursorIndexOfTrackPoints) && _cursor.isNull(_cursorIndexOfTrackParkings) && _cursor.isNull(_cursorIndexOfTrackTimeRangeStartTimestamp) && _cursor.isNull(_cursorIndexOfTrackTimeRangeEndTimestamp))) {
          final long _tmpTargetId;
          _tmpTargetId = _cursor.getLong(_cursorIndexOfTrackTargetId);
          final TimeRange _tmpTimeRange;
          // Whenever a track is rebuilt, its time range is created too, unlike the alert's, which
          // can stay null.
          _tmpTimeRange = new TimeRange();
          _tmpTimeRange.startTimestamp = _cursor.getLong(_cursorIndexOfTrackTimeRangeStartTimestamp);
          _tmpTimeRange.endTimestamp = _cursor.getLong(_cursorIndexOfTrackTimeRangeEndTimestamp);
          // The track is constructed from its target id and time range, and points and parkings
          // are assigned afterwards from their stored strings.
          _tmpTrack = new Track(_tmpTargetId,_tmpTimeRange);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfTrackPoints)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfTrackPoints);
          }
          // The converter turns the stored string back into points; a NULL column passes null into
          // it.
          _tmpTrack.points = RoomDatabaseImpl.Converters.stringToTrackPoints(_tmp);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfTrackParkings)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfTrackParkings);
          }
          _tmpTrack.parkings = RoomDatabaseImpl.Converters.stringToTrackParkings(_tmp_1);
        } else {
          _tmpTrack = null;
        }
        _result = new AlertAndTrack();
        _result.alert = _tmpAlert;
        _result.track = _tmpTrack;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if decoding throws part way
      // through.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Declares no extra converter classes; conversions here call RoomDatabaseImpl.Converters
   * directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

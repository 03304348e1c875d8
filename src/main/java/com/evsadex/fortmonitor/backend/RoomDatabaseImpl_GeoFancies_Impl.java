/*
 * Room data access for geo_fancies rows, where each geofence's list of points passes through
 * RoomDatabaseImpl.Converters as one string in both directions. The constructor prepares the
 * insert adapter and the delete statement once, and every later call reuses them. Writes run
 * inside transactions, and replaceAll runs the base class's replaceAll within a single
 * transaction. selectAll rebuilds each GeoFancy field by field from the columns it finds by name.
 */
package com.evsadex.fortmonitor.backend;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evsadex.fortmonitor.backend.data.GeoFancy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of geofences with their shape, the points kept as one converter-produced string. Read back
 * sorted by name and rewritten as a whole through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_GeoFancies_Impl extends RoomDatabaseImpl.GeoFancies {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GeoFancy> __insertionAdapterOfGeoFancy;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_GeoFancies_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions: 1 id, 2 type, 3 name, 4 points, 5 size, 6 color.
    this.__insertionAdapterOfGeoFancy = new EntityInsertionAdapter<GeoFancy>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GeoFancy value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        // The point list is turned into a single string before binding; a null result is stored as
        // NULL.
        final String _tmp = RoomDatabaseImpl.Converters.positionsToString(value.points);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.size);
        stmt.bindLong(6, value.color);
      }

      @Override
      protected String createQuery() {
        // A row clashing on a unique key replaces the stored one instead of aborting the insert.
        return "INSERT OR REPLACE INTO `geo_fancies` (`id`,`type`,`name`,`points`,`size`,`color`) VALUES (?,?,?,?,?,?)";
      }
    };
    // Compiled once and shared between deleteAll calls.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM geo_fancies";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<GeoFancy> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so a failure in any row commits nothing.
      __insertionAdapterOfGeoFancy.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<GeoFancy> list) {
    // Commits only if the base replaceAll returns normally; an exception rolls back every change
    // it made.
    __db.beginTransaction();
    try {
      super.replaceAll(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the outer finally
    // whatever happens inside.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List<GeoFancy> selectAll() {
    // Orders by name regardless of ASCII letter case; null names come first.
    final String _sql = "SELECT * FROM geo_fancies ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs directly on the calling thread; assertNotSuspendingTransaction above throws if a
    // suspending transaction is open.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final List<GeoFancy> _result = new ArrayList<GeoFancy>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GeoFancy _item;
        _item = new GeoFancy();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Type, size and color come back as ints, matching the longs bound on insert as long as
        // the values fit in int.
        _item.type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPoints)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPoints);
        }
        // A NULL column reaches the converter as null, and the converter decides what the field
        // becomes.
        _item.points = RoomDatabaseImpl.Converters.stringToPositions(_tmp);
        _item.size = _cursor.getInt(_cursorIndexOfSize);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing in finally frees the cursor and the pooled query even when a
      // converter throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No converter classes are required by this table.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

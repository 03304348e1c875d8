/*
 * Room data access for geo_fancies_light rows: one insertion adapter and one delete statement are
 * built in the constructor and reused by every call. insertAll and deleteAll each run in their own
 * transaction, while replaceAll wraps the base class's replaceAll in one transaction so the whole
 * rewrite commits or rolls back together. selectAll maps each row into a new GeoFancyLight and
 * keeps null text columns as null.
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

import com.evsadex.fortmonitor.backend.data.GeoFancyLight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of the geofences of the geofence tree (id, name, group and path), read back sorted by name
 * and rewritten as a whole through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_GeoFanciesLight_Impl extends RoomDatabaseImpl.GeoFanciesLight {
  /**
   * Every statement and transaction in this class runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Binds one GeoFancyLight per execution of the insert statement.
   */
  private final EntityInsertionAdapter<GeoFancyLight> __insertionAdapterOfGeoFancyLight;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_GeoFanciesLight_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions follow the INSERT column list: 1 id, 2 name, 3 groupId, 4 path.
    this.__insertionAdapterOfGeoFancyLight = new EntityInsertionAdapter<GeoFancyLight>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final GeoFancyLight value) {
        stmt.bindLong(1, value.id);
        // A null string is bound as SQL NULL, and selectAll turns it back into null.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.groupId);
        if (value.path == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path);
        }
      }

      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that clashes on a unique key overwrite the old row instead of
        // failing the batch.
        return "INSERT OR REPLACE INTO `geo_fancies_light` (`id`,`name`,`groupId`,`path`) VALUES (?,?,?,?)";
      }
    };
    // Held as a shared statement so that repeated calls reuse one compiled DELETE.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM geo_fancies_light";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<GeoFancyLight> list) {
    // Throws if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in within one transaction, so a failure part-way commits none of them.
      __insertionAdapterOfGeoFancyLight.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<GeoFancyLight> list) {
    // If the base replaceAll throws, setTransactionSuccessful is skipped and endTransaction rolls
    // the work back, leaving the earlier rows in place.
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
      // Released in the outer finally, so the statement returns to the pool even when the delete
      // throws.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List<GeoFancyLight> selectAll() {
    // SQLite's lower() folds only ASCII letters, and rows with a null name sort first because
    // SQLite orders NULL before text.
    final String _sql = "SELECT * FROM geo_fancies_light ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, and a missing column throws instead of mapping the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final List<GeoFancyLight> _result = new ArrayList<GeoFancyLight>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final GeoFancyLight _item;
        _item = new GeoFancyLight();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.groupId = _cursor.getLong(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is empty because this table needs no converter classes of its own.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

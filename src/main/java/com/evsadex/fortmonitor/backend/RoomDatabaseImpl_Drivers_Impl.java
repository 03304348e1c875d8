/*
 * Keeps the drivers table, rows of id and name, in step with lists of drivers. insertAll writes a
 * batch with INSERT OR REPLACE, and deleteAll empties the table through one shared DELETE
 * statement. replaceAll runs the base class's replaceAll inside a single transaction, so its work
 * commits or rolls back together. selectAll returns every driver ordered by lower(name).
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

import com.evsadex.fortmonitor.backend.data.Driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_Drivers_Impl extends RoomDatabaseImpl.Drivers {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Driver> __insertionAdapterOfDriver;

  /**
   * Reusable DELETE statement handed out by acquire and returned with release after each
   * deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_Drivers_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriver = new EntityInsertionAdapter<Driver>(__db) {
      // Binds id to placeholder 1 and name to 2, writing NULL for a missing name.
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Driver value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }

      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `drivers` (`id`,`name`) VALUES (?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM drivers";
        return _query;
      }
    };
  }

  /**
   * The whole list goes in one transaction, so a failure part way through rolls back every row of
   * the batch.
   */
  @Override
  void insertAll(final List<Driver> values) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDriver.insert(values);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the base implementation in an outer transaction; any transactions it opens nest inside
   * this one, so nothing commits until this one ends successfully.
   */
  @Override
  void replaceAll(final List<Driver> records) {
    __db.beginTransaction();
    try {
      super.replaceAll(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Acquires the shared statement before opening the transaction and releases it in the outer
   * finally, after the transaction has ended either way.
   */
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
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List<Driver> selectAll() {
    // lower(name) makes the order ignore letter case, and drivers with a NULL name come first
    // because SQLite sorts NULL before other values.
    final String _sql = "SELECT * FROM drivers ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // The list is presized to the row count, and every row becomes one Driver.
      final List<Driver> _result = new ArrayList<Driver>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Driver _item;
        _item = new Driver();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

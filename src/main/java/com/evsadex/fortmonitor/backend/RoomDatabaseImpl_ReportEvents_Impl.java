/*
 * Stores Report.Event rows in the report_events table through Room and reads them back. Writes go
 * through an insert-or-replace adapter and a shared DELETE statement, both built in the
 * constructor on the same database. selectAll turns every row into a new Report.Event. Each write
 * runs inside a database transaction, and replaceAll wraps the inherited body in one more, so its
 * steps commit or roll back as a unit.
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

import com.evsadex.fortmonitor.backend.data.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of report events with an id and a name, read back sorted by name and rewritten as a whole
 * through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_ReportEvents_Impl extends RoomDatabaseImpl.ReportEvents {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Report.Event> __insertionAdapterOfEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_ReportEvents_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1 and 2 follow the column order in createQuery, so adding a column means
    // changing both; a null name goes in as SQL NULL.
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Report.Event>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Report.Event value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }

      @Override
      protected String createQuery() {
        // INSERT OR REPLACE deletes any row that clashes on a unique key before writing the new
        // one, so if id is unique, inserting id 5 twice keeps only the second name.
        return "INSERT OR REPLACE INTO `report_events` (`id`,`name`) VALUES (?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM report_events";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<Report.Event> list) {
    __db.assertNotSuspendingTransaction();
    // If the adapter throws partway, setTransactionSuccessful is skipped and endTransaction rolls
    // back, so a failure on the third of five events leaves none of them written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<Report.Event> list) {
    // Under Android's nested transactions, an inner transaction that ends without success makes
    // this outer one roll back too.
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
    // acquire hands out the cached compiled DELETE when it is free; the outer finally returns it
    // even if the delete throws.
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
  List<Report.Event> selectAll() {
    // lower(name) makes the sort case-insensitive: 'Beta', 'alpha', 'gamma' come back as 'alpha',
    // 'Beta', 'gamma'; rows with a NULL name sort first.
    final String _sql = "SELECT * FROM report_events ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final List<Report.Event> _result = new ArrayList<Report.Event>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Report.Event _item;
        _item = new Report.Event();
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

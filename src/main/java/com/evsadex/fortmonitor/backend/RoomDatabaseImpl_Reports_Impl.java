/*
 * Persists Report rows in the reports table through Room, with the trees and options lists turned
 * into strings by static RoomDatabaseImpl.Converters methods on write and read back through a
 * converter instance. Writes run through a shared insert-or-replace adapter and a shared DELETE,
 * each inside its own transaction, and replaceAll wraps the inherited body in one more. selectAll
 * maps every row to a new Report, while select looks one up by its string id and returns null when
 * none matches. Pooled cursors, queries and statements are always released in finally blocks.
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
 * Table of reports, keyed by their string id, with trees and options kept as converter-produced
 * strings. Read back in insertion order and rewritten as a whole through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_Reports_Impl extends RoomDatabaseImpl.Reports {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Report> __insertionAdapterOfReport;

  // The string-to-list readers of trees and options are instance methods.
  private final RoomDatabaseImpl.Converters __converters = new RoomDatabaseImpl.Converters();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_Reports_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Positions 1 to 5 must stay in step with the column list in createQuery. id and name are
    // bound as SQL NULL when null; trees and options are first turned into strings by the static
    // converters, and a null string from either is bound as NULL too.
    this.__insertionAdapterOfReport = new EntityInsertionAdapter<Report>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Report value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        final String _tmp = RoomDatabaseImpl.Converters.stringsToString(value.trees);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = RoomDatabaseImpl.Converters.optionsToString(value.options);
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.groupId);
      }

      // With OR REPLACE, a row clashing on a unique key is deleted first, so if id is unique,
      // saving report "a" again overwrites its name, trees, options and groupId.
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `reports` (`id`,`name`,`trees`,`options`,`groupId`) VALUES (?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM reports";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<Report> list) {
    __db.assertNotSuspendingTransaction();
    // The whole list is one transaction: an exception on any report skips
    // setTransactionSuccessful, so endTransaction rolls back every row inserted in this call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfReport.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<Report> list) {
    // The transaction opened around super.replaceAll makes its steps one unit; under Android's
    // nested transactions, an inner one that ends unsuccessfully rolls this one back too.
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
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List<Report> selectAll() {
    // No ORDER BY is given, so rows come back in whatever order SQLite scans them; no sort is
    // applied here.
    final String _sql = "SELECT * FROM reports";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false reads straight from the returned cursor without copying it first, and null
    // means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTrees = CursorUtil.getColumnIndexOrThrow(_cursor, "trees");
      final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      // Sizing the list to getCount avoids regrowth; an empty table yields an empty list, never
      // null.
      final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Report _item;
        _item = new Report();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTrees)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTrees);
        }
        // A NULL trees column reaches the converter as null; whatever it returns for that becomes
        // trees.
        _item.trees = __converters.stringToStrings(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOptions)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOptions);
        }
        _item.options = __converters.stringToOptions(_tmp_1);
        _item.groupId = _cursor.getLong(_cursorIndexOfGroupId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  Report select(final String id) {
    final String _sql = "SELECT * FROM reports WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL, and id = NULL is never true in SQL, so select(null) always
    // returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTrees = CursorUtil.getColumnIndexOrThrow(_cursor, "trees");
      final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final Report _result;
      // moveToFirst is false on an empty result, giving null; if several rows matched, only the
      // first would be read.
      if (_cursor.moveToFirst()) {
        _result = new Report();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getString(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfTrees)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfTrees);
        }
        _result.trees = __converters.stringToStrings(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOptions)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOptions);
        }
        _result.options = __converters.stringToOptions(_tmp_1);
        _result.groupId = _cursor.getLong(_cursorIndexOfGroupId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // release returns the pooled query, so neither the cursor nor the statement may be used
      // after this.
      _statement.release();
    }
  }

  /**
   * The empty list means no converter instance has to be supplied from outside; the one this class
   * needs is created in its own field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

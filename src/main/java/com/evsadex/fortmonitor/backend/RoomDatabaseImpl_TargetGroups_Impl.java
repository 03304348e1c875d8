/*
 * Saves Target.Tree.Group rows, nine columns each, into target_groups through Room and loads them
 * all back, sorted case-insensitively by name. An insert-or-replace adapter and a shared DELETE
 * statement are built in the constructor on the given database. Every write runs in a transaction,
 * and replaceAll wraps the inherited body so it commits or rolls back as one. selectAll builds a
 * new Group per row and releases its cursor and query in a finally block.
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

import com.evsadex.fortmonitor.backend.data.Target.Tree.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of target groups, each with a parent id, path strings and counters, read back sorted by
 * name and rewritten as a whole through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_TargetGroups_Impl extends RoomDatabaseImpl.TargetGroups {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_TargetGroups_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions 1 to 9 follow the column list in createQuery, so the two must change
    // together. Only name, path and childesPath can be bound as NULL; the id, parent id and four
    // counters are always bound as numbers.
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Group value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.parentGroupId);
        if (value.path == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.path);
        }
        if (value.childesPath == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.childesPath);
        }
        stmt.bindLong(6, value.groupsCount);
        stmt.bindLong(7, value.targetsCount);
        stmt.bindLong(8, value.targetsOnlineCount);
        stmt.bindLong(9, value.targetsStarredCount);
      }

      // OR REPLACE removes any row clashing on a unique key first, so if id is unique, loading
      // group 7 again updates its counts instead of failing.
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `target_groups` (`id`,`name`,`parentGroupId`,`path`,`childesPath`,`groupsCount`,`targetsCount`,`targetsOnlineCount`,`targetsStarredCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM target_groups";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<Group> list) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole list: if any group fails to insert, endTransaction runs
    // without success and none of the list is kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<Group> list) {
    // Wrapping super.replaceAll here keeps its steps together; under Android's nested
    // transactions, an inner transaction that ends unsuccessfully also makes this one roll back.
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
    // The pooled DELETE is released in the outer finally, after the transaction closes, so it
    // returns to the pool even when the delete throws.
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
  List<Group> selectAll() {
    // lower(name) ignores case, so 'Zeta', 'alpha', 'Beta' come back as 'alpha', 'Beta', 'Zeta';
    // NULL names sort first.
    final String _sql = "SELECT * FROM target_groups ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // Indexes are looked up once by name, before the loop, and getColumnIndexOrThrow throws if
      // any column is missing from the result.
      final int _cursorIndexOfParentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentGroupId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfChildesPath = CursorUtil.getColumnIndexOrThrow(_cursor, "childesPath");
      final int _cursorIndexOfGroupsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupsCount");
      final int _cursorIndexOfTargetsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "targetsCount");
      final int _cursorIndexOfTargetsOnlineCount = CursorUtil.getColumnIndexOrThrow(_cursor, "targetsOnlineCount");
      final int _cursorIndexOfTargetsStarredCount = CursorUtil.getColumnIndexOrThrow(_cursor, "targetsStarredCount");
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      // Each row becomes a new Group, so the list shares no objects with earlier calls.
      while (_cursor.moveToNext()) {
        final Group _item;
        _item = new Group();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentGroupId = _cursor.getLong(_cursorIndexOfParentGroupId);
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfChildesPath)) {
          _item.childesPath = null;
        } else {
          _item.childesPath = _cursor.getString(_cursorIndexOfChildesPath);
        }
        // The counters go in through bindLong but come back through getInt.
        _item.groupsCount = _cursor.getInt(_cursorIndexOfGroupsCount);
        _item.targetsCount = _cursor.getInt(_cursorIndexOfTargetsCount);
        _item.targetsOnlineCount = _cursor.getInt(_cursorIndexOfTargetsOnlineCount);
        _item.targetsStarredCount = _cursor.getInt(_cursorIndexOfTargetsStarredCount);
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

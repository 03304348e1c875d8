/*
 * Keeps the geo_fancies_groups table in step with lists of GeoFancyLight.Tree.Group rows. Each row
 * holds an id, a name, a parent group id, two path strings and two counts. insertAll writes a
 * batch with INSERT OR REPLACE, and deleteAll clears the table through a shared DELETE statement.
 * replaceAll runs the base class's replaceAll inside one transaction. selectAll returns every
 * group ordered by lower(name).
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

import com.evsadex.fortmonitor.backend.data.GeoFancyLight.Tree.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_GeoFanciesGroups_Impl extends RoomDatabaseImpl.GeoFanciesGroups {
  private final RoomDatabase __db;

  /**
   * Insert statement for Group rows, reused on each insertAll; bind follows the seven-column order
   * in createQuery.
   */
  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  /**
   * Shared DELETE statement; each deleteAll acquires it and must release it, which the finally
   * block guarantees.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_GeoFanciesGroups_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      // Fills placeholders 1–7. The three strings map null to SQL NULL, while id, parentGroupId
      // and both counts are always bound as numbers.
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Group value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        // parentGroupId is written as a plain number, so a NULL is never stored in that column
        // from here.
        stmt.bindLong(3, value.parentGroupId);
        if (value.childesPath == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.childesPath);
        }
        if (value.path == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.path);
        }
        stmt.bindLong(6, value.groupsCount);
        stmt.bindLong(7, value.geoFanciesCount);
      }

      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `geo_fancies_groups` (`id`,`name`,`parentGroupId`,`childesPath`,`path`,`groupsCount`,`geoFanciesCount`) VALUES (?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM geo_fancies_groups";
        return _query;
      }
    };
  }

  /**
   * One transaction for the whole batch: either every group is written or, on failure, none is.
   */
  @Override
  void insertAll(final List<Group> values) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(values);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the base implementation inside an outer transaction; any transactions it opens nest
   * inside this one, so the whole replacement commits together or not at all.
   */
  @Override
  void replaceAll(final List<Group> records) {
    __db.beginTransaction();
    try {
      super.replaceAll(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired before the transaction and released in the outer finally, after
   * endTransaction has run.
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
  List<Group> selectAll() {
    // Groups come back ordered by lower(name), ignoring letter case; rows with a NULL name sort
    // first.
    final String _sql = "SELECT * FROM geo_fancies_groups ORDER BY lower(name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentGroupId");
      final int _cursorIndexOfChildesPath = CursorUtil.getColumnIndexOrThrow(_cursor, "childesPath");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfGroupsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "groupsCount");
      final int _cursorIndexOfGeoFanciesCount = CursorUtil.getColumnIndexOrThrow(_cursor, "geoFanciesCount");
      // The list is presized to the cursor's row count; every row becomes one Group.
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Group _item;
        _item = new Group();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Each string column maps NULL back to a null field, mirroring how bind stored it.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentGroupId = _cursor.getLong(_cursorIndexOfParentGroupId);
        if (_cursor.isNull(_cursorIndexOfChildesPath)) {
          _item.childesPath = null;
        } else {
          _item.childesPath = _cursor.getString(_cursorIndexOfChildesPath);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        // Both counts are read back with getInt, although bind wrote them with bindLong.
        _item.groupsCount = _cursor.getInt(_cursorIndexOfGroupsCount);
        _item.geoFanciesCount = _cursor.getInt(_cursorIndexOfGeoFanciesCount);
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

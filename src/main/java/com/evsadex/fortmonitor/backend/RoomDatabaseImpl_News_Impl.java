/*
 * Room data access for the news table: the insert adapter and the delete statement are prepared
 * once and reused by every call. insertAll and deleteAll each run in their own transaction, and
 * replaceAll runs the base class's replaceAll inside one, so a failed rewrite rolls back as a
 * whole. selectAll reads all rows in ascending timestamp order and maps each into a new NewsItem,
 * keeping null titles and texts as null.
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

import com.evsadex.fortmonitor.backend.data.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table of news items, read back oldest first (DataCache.fetchNews reverses the list) and
 * rewritten as a whole through replaceAll.
 */
@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_News_Impl extends RoomDatabaseImpl.News {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfNewsItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_News_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Bind positions: 1 id, 2 title, 3 text, 4 timestamp.
    this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter<NewsItem>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final NewsItem value) {
        stmt.bindLong(1, value.id);
        // Title and text may each be null and are then stored as NULL.
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.text == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.text);
        }
        stmt.bindLong(4, value.timestamp);
      }

      @Override
      protected String createQuery() {
        // An item clashing on a unique key overwrites the stored row instead of failing the batch.
        return "INSERT OR REPLACE INTO `news` (`id`,`title`,`text`,`timestamp`) VALUES (?,?,?,?)";
      }
    };
    // One compiled DELETE shared by every deleteAll call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM news";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<NewsItem> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insert runs for each list item inside a single transaction, so either all items are
      // stored or none are.
      __insertionAdapterOfNewsItem.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<NewsItem> list) {
    // Without setTransactionSuccessful being reached, endTransaction undoes everything the base
    // replaceAll did.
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
      // Released in finally so that the shared statement is not left acquired after a failed
      // delete.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  List<NewsItem> selectAll() {
    // Ascending by timestamp, oldest first; items with equal timestamps come back in no defined
    // order.
    final String _sql = "SELECT * FROM news ORDER BY timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, and a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Sized from the row count so the list does not grow while filling.
      final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final NewsItem _item;
        _item = new NewsItem();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _item.text = null;
        } else {
          _item.text = _cursor.getString(_cursorIndexOfText);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing in finally happens on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No converter classes are needed here.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

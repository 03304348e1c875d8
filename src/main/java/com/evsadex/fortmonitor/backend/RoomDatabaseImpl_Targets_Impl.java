/*
 * Stores Target objects in the SQLite table targets through Room and reads them back. The
 * constructor builds one insertion adapter and three shared statements, and every method reuses
 * them against the same RoomDatabase. Each write acquires a statement, binds values, runs it
 * inside a transaction and then releases it. Status and position are kept as flattened column
 * groups (status_*, position_*) and rebuilt into nested objects on read, where a group with every
 * column NULL becomes a null object. updateAll and replaceAll wrap the superclass logic in one
 * transaction, so the work done by those calls commits or rolls back as a unit.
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

import com.evsadex.fortmonitor.backend.data.Position;
import com.evsadex.fortmonitor.backend.data.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomDatabaseImpl_Targets_Impl extends RoomDatabaseImpl.Targets {
  /**
   * Database that every statement, query and transaction in this class runs against.
   */
  private final RoomDatabase __db;

  /**
   * Binds all 21 Target columns for an INSERT OR REPLACE. Inserting a Target whose row already
   * exists rewrites every column, not just the ones that changed.
   */
  private final EntityInsertionAdapter<Target> __insertionAdapterOfTarget;

  /**
   * Reused by update(). Each call acquires it and releases it in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  /**
   * Reused by updateStatusFlags(). It touches only the two status columns that update() leaves
   * alone.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusFlags;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RoomDatabaseImpl_Targets_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTarget = new EntityInsertionAdapter<Target>(__db) {
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Target value) {
        // Bind indexes follow the column list in createQuery(), so index 1 is id and index 21 is
        // position_longitude.
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.type);
        if (value.imei == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.imei);
        }
        stmt.bindLong(5, value.latestAlertLevel);
        stmt.bindLong(6, value.latestDataReceiveTime);
        final int _tmp;
        // Booleans are stored as 0 or 1 integers. For example, isStarred = true binds 1, and
        // selectAll maps any nonzero value back to true.
        _tmp = value.isStarred ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (value.mapIcon == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.mapIcon);
        }
        final int _tmp_1;
        _tmp_1 = value.isRotateMapIcon ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        stmt.bindDouble(10, value.rotateMapIconAngle);
        stmt.bindLong(11, value.groupId);
        if (value.path == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.path);
        }
        // A null status binds NULL into all seven status columns 13 to 19. selectAll turns a row
        // with all seven NULL back into a null status.
        final Target.Status _tmpStatus = value.status;
        if (_tmpStatus != null) {
          final int _tmp_2;
          _tmp_2 = _tmpStatus.hasData ? 1 : 0;
          stmt.bindLong(13, _tmp_2);
          final int _tmp_3;
          _tmp_3 = _tmpStatus.isOnline ? 1 : 0;
          stmt.bindLong(14, _tmp_3);
          final int _tmp_4;
          _tmp_4 = _tmpStatus.isNoGps ? 1 : 0;
          stmt.bindLong(15, _tmp_4);
          final int _tmp_5;
          _tmp_5 = _tmpStatus.isMoving ? 1 : 0;
          stmt.bindLong(16, _tmp_5);
          final int _tmp_6;
          _tmp_6 = _tmpStatus.isBlockedPayment ? 1 : 0;
          stmt.bindLong(17, _tmp_6);
          final int _tmp_7;
          _tmp_7 = _tmpStatus.isBlockedPerson ? 1 : 0;
          stmt.bindLong(18, _tmp_7);
          final int _tmp_8;
          _tmp_8 = _tmpStatus.isNotBlocked ? 1 : 0;
          stmt.bindLong(19, _tmp_8);
        } else {
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
        // A null position binds NULL into both coordinate columns, and selectAll reads that back
        // as a null position. A present position always writes both doubles.
        final Position _tmpPosition = value.position;
        if (_tmpPosition != null) {
          stmt.bindDouble(20, _tmpPosition.latitude);
          stmt.bindDouble(21, _tmpPosition.longitude);
        } else {
          stmt.bindNull(20);
          stmt.bindNull(21);
        }
      }

      @Override
      protected String createQuery() {
        // The column order here fixes the meaning of each bind index above. For example, index 13
        // is status_hasData and index 20 is position_latitude.
        return "INSERT OR REPLACE INTO `targets` (`id`,`name`,`type`,`imei`,`latestAlertLevel`,`latestDataReceiveTime`,`isStarred`,`mapIcon`,`isRotateMapIcon`,`rotateMapIconAngle`,`groupId`,`path`,`status_hasData`,`status_isOnline`,`status_isNoGps`,`status_isMoving`,`status_isBlockedPayment`,`status_isBlockedPerson`,`status_isNotBlocked`,`position_latitude`,`position_longitude`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order here differs from the parameter order of update(); the binds in
        // update() follow this string. Name and the other unlisted columns keep their stored
        // values; updateStatusFlags writes status_hasData and status_isNotBlocked.
        final String _query = "UPDATE targets SET position_latitude = ?, position_longitude = ?, status_isOnline = ?, status_isBlockedPayment = ?, status_isBlockedPerson = ?, status_isNoGps = ?, status_isMoving = ?, latestDataReceiveTime = ?, rotateMapIconAngle = ?, latestAlertLevel = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatusFlags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only hasData and isNotBlocked. A call to update() therefore leaves these two
        // flags as they were.
        final String _query = "UPDATE targets SET status_hasData = ?, status_isNotBlocked = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in targets is removed.
        final String _query = "DELETE FROM targets";
        return _query;
      }
    };
  }

  @Override
  void insertAll(final List<Target> targets) {
    // Room check that this blocking call is not made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each list element becomes one INSERT OR REPLACE. If any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch,
      // including earlier elements.
      __insertionAdapterOfTarget.insert(targets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateAll(final List<DataUpdates.TargetUpdate> targetUpdates) {
    // Runs the superclass's update logic inside one transaction. Any transactions opened by the
    // calls it makes nest inside this one, so all of them commit only if this outer one is marked
    // successful.
    __db.beginTransaction();
    try {
      super.updateAll(targetUpdates);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceAll(final List<Target> targets) {
    // The superclass's replacement steps share this transaction. A failure partway through leaves
    // the table as it was before the call.
    __db.beginTransaction();
    try {
      super.replaceAll(targets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void update(final long targetId, final long latestDataReceiveTime,
      final double rotateMapIconAngle, final int latestAlertLevel, final double positionLatitude,
      final double positionLongitude, final boolean statusIsOnline,
      final boolean statusIsBlockedPayment, final boolean statusIsBlockedPerson,
      final boolean statusIsNoGps, final boolean statusIsMoving) {
    __db.assertNotSuspendingTransaction();
    // Acquiring the statement before binding means the previous call's bindings are overwritten,
    // one index at a time, up to index 11.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    // Index 1 is latitude even though targetId is the first parameter. targetId is bound last, at
    // index 11, to fill the WHERE placeholder.
    int _argIndex = 1;
    _stmt.bindDouble(_argIndex, positionLatitude);
    _argIndex = 2;
    _stmt.bindDouble(_argIndex, positionLongitude);
    _argIndex = 3;
    final int _tmp;
    _tmp = statusIsOnline ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 4;
    final int _tmp_1;
    _tmp_1 = statusIsBlockedPayment ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 5;
    final int _tmp_2;
    _tmp_2 = statusIsBlockedPerson ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_2);
    _argIndex = 6;
    final int _tmp_3;
    _tmp_3 = statusIsNoGps ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_3);
    _argIndex = 7;
    final int _tmp_4;
    _tmp_4 = statusIsMoving ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_4);
    _argIndex = 8;
    // latestDataReceiveTime is a long and latestAlertLevel an int, but both are bound with
    // bindLong at indexes 8 and 10.
    _stmt.bindLong(_argIndex, latestDataReceiveTime);
    _argIndex = 9;
    _stmt.bindDouble(_argIndex, rotateMapIconAngle);
    _argIndex = 10;
    _stmt.bindLong(_argIndex, latestAlertLevel);
    _argIndex = 11;
    _stmt.bindLong(_argIndex, targetId);
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is ignored, so an id with no row changes nothing and is not
        // reported.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release happens in the outer finally, so the shared statement goes back for reuse even
      // when the update or transaction throws.
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  void updateStatusFlags(final long targetId, final boolean hasData, final boolean isNotBlocked) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusFlags.acquire();
    // Flags map to 0 or 1, and the id fills the third placeholder in the WHERE clause.
    _stmt.bindLong(1, hasData ? 1 : 0);
    _stmt.bindLong(2, isNotBlocked ? 1 : 0);
    _stmt.bindLong(3, targetId);
    __db.beginTransaction();
    try {
      // As in update(), the row count is discarded, so an unknown id is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatusFlags.release(_stmt);
    }
  }

  @Override
  void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Runs inside a transaction so the delete commits only after setTransactionSuccessful.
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
  List<Target> selectAll() {
    // lower(name) sorts case-insensitively, for example "alpha" before "Bravo". Under ascending
    // order, SQLite places rows with a NULL name first.
    final String _sql = "SELECT * FROM targets ORDER BY lower(name)";
    // The query has no placeholders, so it acquires zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false means no cancellation signal and no copy of the cursor, so the cursor must be
    // closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, so the loop does not depend on
      // the SELECT * column order. A missing column throws at this point instead of misreading
      // data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfLatestAlertLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "latestAlertLevel");
      final int _cursorIndexOfLatestDataReceiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latestDataReceiveTime");
      final int _cursorIndexOfIsStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "isStarred");
      final int _cursorIndexOfMapIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "mapIcon");
      final int _cursorIndexOfIsRotateMapIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "isRotateMapIcon");
      final int _cursorIndexOfRotateMapIconAngle = CursorUtil.getColumnIndexOrThrow(_cursor, "rotateMapIconAngle");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfStatusHasData = CursorUtil.getColumnIndexOrThrow(_cursor, "status_hasData");
      final int _cursorIndexOfStatusIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isOnline");
      final int _cursorIndexOfStatusIsNoGps = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isNoGps");
      final int _cursorIndexOfStatusIsMoving = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isMoving");
      final int _cursorIndexOfStatusIsBlockedPayment = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isBlockedPayment");
      final int _cursorIndexOfStatusIsBlockedPerson = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isBlockedPerson");
      final int _cursorIndexOfStatusIsNotBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "status_isNotBlocked");
      final int _cursorIndexOfPositionLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfPositionLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      // The list is presized to the row count. An empty table yields an empty list, not null.
      final List<Target> _result = new ArrayList<Target>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Target _item;
        final Target.Status _tmpStatus;
        // Status becomes null only when all seven status columns are NULL. If at least one is
        // non-null, a Status is built and every flag is read as nonzero means true.
        if (_cursor.isNull(_cursorIndexOfStatusHasData) && _cursor.isNull(_cursorIndexOfStatusIsOnline) && _cursor.isNull(_cursorIndexOfStatusIsNoGps) && _cursor.isNull(_cursorIndexOfStatusIsMoving) && _cursor.isNull(_cursorIndexOfStatusIsBlockedPayment) && _cursor.isNull(_cursorIndexOfStatusIsBlockedPerson) && _cursor.isNull(_cursorIndexOfStatusIsNotBlocked)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = new Target.Status();
          final boolean _tmpHasData;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfStatusHasData);
          _tmpHasData = _tmp != 0;
          _tmpStatus.hasData = _tmpHasData;
          final boolean _tmpIsOnline;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatusIsOnline);
          _tmpIsOnline = _tmp_1 != 0;
          _tmpStatus.isOnline = _tmpIsOnline;
          final boolean _tmpIsNoGps;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatusIsNoGps);
          _tmpIsNoGps = _tmp_2 != 0;
          _tmpStatus.isNoGps = _tmpIsNoGps;
          final boolean _tmpIsMoving;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfStatusIsMoving);
          _tmpIsMoving = _tmp_3 != 0;
          _tmpStatus.isMoving = _tmpIsMoving;
          final boolean _tmpIsBlockedPayment;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfStatusIsBlockedPayment);
          _tmpIsBlockedPayment = _tmp_4 != 0;
          _tmpStatus.isBlockedPayment = _tmpIsBlockedPayment;
          final boolean _tmpIsBlockedPerson;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfStatusIsBlockedPerson);
          _tmpIsBlockedPerson = _tmp_5 != 0;
          _tmpStatus.isBlockedPerson = _tmpIsBlockedPerson;
          final boolean _tmpIsNotBlocked;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfStatusIsNotBlocked);
          _tmpIsNotBlocked = _tmp_6 != 0;
          _tmpStatus.isNotBlocked = _tmpIsNotBlocked;
        }
        final Position _tmpPosition;
        // Position becomes null only when both coordinates are NULL, which mirrors how bind()
        // writes a null position.
        if (_cursor.isNull(_cursorIndexOfPositionLatitude) && _cursor.isNull(_cursorIndexOfPositionLongitude)) {
          _tmpPosition = null;
        } else {
          _tmpPosition = new Position();
          _tmpPosition.latitude = _cursor.getDouble(_cursorIndexOfPositionLatitude);
          _tmpPosition.longitude = _cursor.getDouble(_cursorIndexOfPositionLongitude);
        }
        _item = new Target();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Nullable text columns are checked before reading, so a NULL stays null instead of
        // becoming a string.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _item.imei = null;
        } else {
          _item.imei = _cursor.getString(_cursorIndexOfImei);
        }
        _item.latestAlertLevel = _cursor.getInt(_cursorIndexOfLatestAlertLevel);
        _item.latestDataReceiveTime = _cursor.getLong(_cursorIndexOfLatestDataReceiveTime);
        final boolean _tmpIsStarred;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsStarred);
        _tmpIsStarred = _tmp_7 != 0;
        _item.isStarred = _tmpIsStarred;
        if (_cursor.isNull(_cursorIndexOfMapIcon)) {
          _item.mapIcon = null;
        } else {
          _item.mapIcon = _cursor.getString(_cursorIndexOfMapIcon);
        }
        final boolean _tmpIsRotateMapIcon;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsRotateMapIcon);
        _tmpIsRotateMapIcon = _tmp_8 != 0;
        _item.isRotateMapIcon = _tmpIsRotateMapIcon;
        _item.rotateMapIconAngle = _cursor.getDouble(_cursorIndexOfRotateMapIconAngle);
        _item.groupId = _cursor.getLong(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        // The nested objects are built before _item and attached last. Each row gets its own
        // Status and Position instances.
        _item.status = _tmpStatus;
        _item.position = _tmpPosition;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query in the finally block returns both even
      // when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no converter classes. Booleans and nested fields in this class are mapped inline.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

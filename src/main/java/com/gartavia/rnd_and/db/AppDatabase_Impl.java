/*
 * Creates and opens the SQLite database behind Room for the single memo table, and hands out a
 * MemoDao_Impl that is built on first use and bound to it. createOpenHelper wires a RoomOpenHelper
 * delegate whose callbacks create or drop the table and forward create, open and
 * destructive-migration events to any registered callbacks. createInvalidationTracker watches the
 * memo table so observers learn of writes to it. The schema version given to the delegate is 1,
 * and the identity hash is written into room_master_table so later opens can compare it.
 */
package com.gartavia.rnd_and.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * The Room database of the memo table, in the form of Room's generated code, which Room.databaseBuilder
 * looks up by name. It creates the table with the columns MemoDao_Impl reads and writes and hands out
 * one MemoDao_Impl.
 */
public final class AppDatabase_Impl extends AppDatabase {
  private volatile MemoDao _memoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1, with the same identity hash given twice: once for the current check and once for
    // the legacy one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // seq is the only NOT NULL column and is the primary key, so every other column may hold
        // null. These column names must match what MemoDao_Impl reads and writes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `memo` (`seq` INTEGER NOT NULL, `memo_seq` INTEGER, `message` TEXT, `reg_date` TEXT, `my_user_seq` INTEGER, `your_user_seq` INTEGER, `nickname` TEXT, `photo` TEXT, `longitude` INTEGER, `latitude` INTEGER, `carType` INTEGER, `carPhoto` TEXT, `type` TEXT, PRIMARY KEY(`seq`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash is kept in the row with id 42, and INSERT OR REPLACE keeps exactly one such row
        // when the table is created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `memo`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open handle and starts change tracking before the registered callbacks run, so
        // their onOpen sees a database that is already tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // memo is the only tracked table, and the empty maps mean there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "memo");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete and the VACUUM below can take long enough to
    // block the UI.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `memo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when the delete failed. A full WAL checkpoint comes first, and VACUUM runs only
      // when no outer transaction is open, since SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MemoDao getMemoDao() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // null check inside it makes sure only one MemoDao_Impl is created when two threads race here.
    if (_memoDao != null) {
      return _memoDao;
    } else {
      synchronized (this) {
        if (_memoDao == null) {
          _memoDao = new MemoDao_Impl(this);
        }
        return _memoDao;
      }
    }
  }

  private static final String IDENTITY_HASH = "6a0e7c1d2f3b4a5968778695a4b3c2d1";
}

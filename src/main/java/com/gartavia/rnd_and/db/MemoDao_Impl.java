/*
 * Gives Room-backed access to the MEMO table. It inserts Memo rows; deletes rows by user pair, by
 * seq, by position or all at once; and reads rows back as a count or as lists of Memo. Every
 * statement runs on the one RoomDatabase passed to the constructor. Each write method checks that
 * no suspending transaction is active, binds its arguments and runs inside its own transaction,
 * which is marked successful only if execution returns normally. Read methods acquire a pooled
 * RoomSQLiteQuery, bind it and run it through DBUtil, then map each cursor row field by field into
 * a new Memo.
 */
package com.gartavia.rnd_and.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * All fields are final and set once in the constructor, so every method of an instance works
 * against the same database and the same statement wrappers.
 */
public final class MemoDao_Impl implements MemoDao {
  /**
   * Compiles every statement and runs every transaction and query in this class.
   */
  private final RoomDatabase __db;

  /**
   * Performs each insert call using the INSERT text and the bind mapping defined in the
   * constructor.
   */
  private final EntityInsertionAdapter<Memo> __insertionAdapterOfMemo;

  /**
   * Wraps one compiled DELETE. acquire hands out the compiled statement and release gives it back,
   * so later calls reuse it instead of compiling again.
   */
  private final SharedSQLiteStatement __preparedStmtOfMemoYourInfoAllDelete;

  /**
   * Deletes by a single seq value and is used only by memoInfoDelete(int).
   */
  private final SharedSQLiteStatement __preparedStmtOfMemoInfoDelete;

  /**
   * Unconditional delete of all MEMO rows, used by the no-argument memoInfoDelete. The _1 suffix
   * tells it apart from the seq-based statement for the same method name.
   */
  private final SharedSQLiteStatement __preparedStmtOfMemoInfoDelete_1;

  /**
   * Used only by memoLastDelete. Its one parameter feeds the MAX subquery.
   */
  private final SharedSQLiteStatement __preparedStmtOfMemoLastDelete;

  /**
   * Used only by memoLatlyDelete. Its one parameter is a LIMIT row count, not a seq.
   */
  private final SharedSQLiteStatement __preparedStmtOfMemoLatlyDelete;

  /**
   * Only builds the wrappers here. Room calls each createQuery later, when a statement is first
   * acquired or an insert first runs, so no SQL is compiled or executed in the constructor.
   */
  public MemoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemo = new EntityInsertionAdapter<Memo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint violation abort this statement and throw. In
        // memoInfoInsert that leaves the transaction unmarked, so it rolls back. nullif(?, 0)
        // writes NULL into seq when the bound seq is 0 and writes the value unchanged otherwise.
        return "INSERT OR ABORT INTO `Memo` (`seq`,`memo_seq`,`message`,`reg_date`,`my_user_seq`,"
            + "`your_user_seq`,`nickname`,`photo`,`longitude`,`latitude`,`carType`,`carPhoto`,`type`) "
            + "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Memo value) {
        // Placeholders are bound by position in the INSERT column order: 1 is seq, 2 is memo_seq,
        // and so on up to 13 for type. Reordering the columns in the INSERT text requires
        // renumbering here. seq gets no null check; every other field is bound as NULL when its
        // getter returns null.
        stmt.bindLong(1, value.getSeq());
        if (value.getMemoSeq() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getMemoSeq());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessage());
        }
        if (value.getReg_date() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getReg_date());
        }
        if (value.getMy_user_seq() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getMy_user_seq());
        }
        if (value.getYour_user_seq() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getYour_user_seq());
        }
        if (value.getNickname() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getNickname());
        }
        if (value.getPhoto() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPhoto());
        }
        // longitude and latitude go through bindLong, so they are stored as whole numbers; the
        // read methods take them back with getLong into Long.
        if (value.getLongitude() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getLongitude());
        }
        if (value.getLatitude() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getLatitude());
        }
        if (value.getCarType() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getCarType());
        }
        if (value.getCarPhoto() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCarPhoto());
        }
        if (value.getType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getType());
        }
      }
    };
    // Matches rows in either direction between two users through four placeholders, all bound by
    // memoYourInfoAllDelete.
    this.__preparedStmtOfMemoYourInfoAllDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MEMO WHERE ( my_user_seq = ? and your_user_seq = ? ) OR (your_user_seq = ? and my_user_seq = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfMemoInfoDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MEMO WHERE seq = ?";
        return _query;
      }
    };
    // Has no parameters, so callers bind nothing before executing it.
    this.__preparedStmtOfMemoInfoDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM MEMO";
        return _query;
      }
    };
    this.__preparedStmtOfMemoLastDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery takes MAX of the bound value over the MEMO rows. On a non-empty table it
        // yields that same value, so the row whose seq equals the argument is deleted. On an empty
        // table it yields NULL, and nothing matches.
        final String _query = "DELETE FROM MEMO WHERE seq = (SELECT MAX(?) FROM MEMO)";
        return _query;
      }
    };
    this.__preparedStmtOfMemoLatlyDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes the rows with the smallest seq values, as many as the bound LIMIT allows. For
        // example, with seqs 4, 5, 9 and 12 and a limit of 2, rows 4 and 5 go. In SQLite a limit
        // of 0 deletes nothing, and a negative limit means no limit, so every row is deleted.
        final String _query = "DELETE FROM MEMO WHERE seq IN (SELECT seq FROM MEMO ORDER BY seq asc LIMIT ?)";
        return _query;
      }
    };
  }

  @Override
  public void memoInfoInsert(final Memo memo) {
    // Room throws here when the calling thread is running a suspending transaction, where this
    // blocking call must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // setTransactionSuccessful is reached only if insert returns normally. If insert throws,
      // endTransaction in the finally rolls the row back and the exception still reaches the
      // caller.
      __insertionAdapterOfMemo.insert(memo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every memo exchanged between the two users, whichever of them is stored as
   * my_user_seq. For example, 3 and 7 remove rows (my 3, your 7) and (my 7, your 3) but not (my 3,
   * your 8).
   */
  @Override
  public void memoYourInfoAllDelete(final int my_user_seq, final int your_user_seq) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. Every path from here must
    // release it, which the finally below guarantees.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMemoYourInfoAllDelete.acquire();
    int _argIndex = 1;
    // Binds run in placeholder order: my, your, my, your. The second clause compares your_user_seq
    // with my and my_user_seq with your, so it matches the reverse direction.
    _stmt.bindLong(_argIndex, my_user_seq);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, your_user_seq);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, my_user_seq);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, your_user_seq);
    __db.beginTransaction();
    try {
      // The count of deleted rows that executeUpdateDelete returns is discarded, so a call that
      // matches no row is not distinguishable from one that matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally returns the statement on both success and failure. Without it the
      // wrapper would stay locked, and each later acquire would compile a fresh statement.
      __preparedStmtOfMemoYourInfoAllDelete.release(_stmt);
    }
  }

  /**
   * Deletes rows whose seq equals the argument. A seq with no row deletes nothing and raises no
   * error.
   */
  @Override
  public void memoInfoDelete(final int seq) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMemoInfoDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, seq);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMemoInfoDelete.release(_stmt);
    }
  }

  /**
   * Empties the MEMO table in one statement and one transaction.
   */
  @Override
  public void memoInfoDelete() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMemoInfoDelete_1.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMemoInfoDelete_1.release(_stmt);
    }
  }

  /**
   * Runs the single-parameter statement traced above, with seq as its only argument, in its own
   * transaction.
   */
  @Override
  public void memoLastDelete(final int seq) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMemoLastDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, seq);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMemoLastDelete.release(_stmt);
    }
  }

  /**
   * The argument is a row count that becomes the LIMIT of the inner SELECT. For example, 3 removes
   * the three rows with the lowest seq.
   */
  @Override
  public void memoLatlyDelete(final int seq) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMemoLatlyDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, seq);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMemoLatlyDelete.release(_stmt);
    }
  }

  /**
   * Returns the number of MEMO rows, or 0 for an empty table.
   */
  @Override
  public int memoInfoSelectCount() {
    final String _sql = "SELECT count(1) count FROM MEMO";
    // The 0 sizes the pooled query with no bind slots, matching the parameterless SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false asks DBUtil not to copy the cursor into memory, and null passes no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(1) yields exactly one row even for an empty table, so the else branch only guards
      // against a cursor with no rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every memo with the highest seq first. An empty table gives an empty list, not null.
   */
  @Override
  public List<Memo> memoInfoSelectAll() {
    final String _sql = "SELECT * FROM MEMO order by seq desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column makes
      // getColumnIndexOrThrow throw IllegalArgumentException before any row is read.
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfMemoSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "memo_seq");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRegDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_date");
      final int _cursorIndexOfMyUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "my_user_seq");
      final int _cursorIndexOfYourUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "your_user_seq");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfCarType = CursorUtil.getColumnIndexOrThrow(_cursor, "carType");
      final int _cursorIndexOfCarPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "carPhoto");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      // getCount sizes the list up front. The loop calls moveToNext first because a fresh cursor
      // sits before the first row.
      final List<Memo> _result = new ArrayList<Memo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Memo _item;
        final int _tmpSeq;
        // seq maps to a primitive int, so it is read without the isNull test the nullable columns
        // get.
        _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
        final Integer _tmpMemoSeq;
        // Nullable numeric columns test isNull first because getInt returns 0 for NULL, which
        // would be indistinguishable from a stored 0.
        if (_cursor.isNull(_cursorIndexOfMemoSeq)) {
          _tmpMemoSeq = null;
        } else {
          _tmpMemoSeq = _cursor.getInt(_cursorIndexOfMemoSeq);
        }
        final String _tmpMessage;
        // Text columns need no check, since getString already returns null for a NULL value.
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpReg_date;
        _tmpReg_date = _cursor.getString(_cursorIndexOfRegDate);
        final Integer _tmpMy_user_seq;
        if (_cursor.isNull(_cursorIndexOfMyUserSeq)) {
          _tmpMy_user_seq = null;
        } else {
          _tmpMy_user_seq = _cursor.getInt(_cursorIndexOfMyUserSeq);
        }
        final Integer _tmpYour_user_seq;
        if (_cursor.isNull(_cursorIndexOfYourUserSeq)) {
          _tmpYour_user_seq = null;
        } else {
          _tmpYour_user_seq = _cursor.getInt(_cursorIndexOfYourUserSeq);
        }
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpPhoto;
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        final Long _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getLong(_cursorIndexOfLongitude);
        }
        final Long _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getLong(_cursorIndexOfLatitude);
        }
        final Integer _tmpCarType;
        if (_cursor.isNull(_cursorIndexOfCarType)) {
          _tmpCarType = null;
        } else {
          _tmpCarType = _cursor.getInt(_cursorIndexOfCarType);
        }
        final String _tmpCarPhoto;
        _tmpCarPhoto = _cursor.getString(_cursorIndexOfCarPhoto);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        // Arguments follow the Memo constructor order, which is the same order as the INSERT
        // columns.
        _item = new Memo(_tmpSeq,_tmpMemoSeq,_tmpMessage,_tmpReg_date,_tmpMy_user_seq,_tmpYour_user_seq,_tmpNickname,_tmpPhoto,_tmpLongitude,_tmpLatitude,_tmpCarType,_tmpCarPhoto,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when mapping throws. release
      // returns the RoomSQLiteQuery to Room's shared pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one memo per conversation, where a conversation is the unordered pair of my_user_seq
   * and your_user_seq.
   */
  @Override
  public List<Memo> memoInfoSelect() {
    // The CASE builds room_seq with the larger seq first, so both directions share one key: my
    // 3/your 7 and my 7/your 3 both give "7_3". GROUP BY then keeps one row per key, taking bare
    // columns from a row of that group. If either seq is NULL the key is NULL, and all such rows
    // form a single group.
    final String _sql = "SELECT memo.* FROM (SELECT seq,memo_seq,message,reg_date,my_user_seq,your_user_seq,nickname,photo,longitude,latitude,carType,carPhoto,type,CASE WHEN my_user_seq > your_user_seq THEN my_user_seq||'_'||your_user_seq ELSE your_user_seq||'_'||my_user_seq END AS room_seq FROM MEMO ORDER BY seq ASC) AS memo GROUP BY room_seq";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so the extra room_seq column in the result is never read.
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfMemoSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "memo_seq");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRegDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_date");
      final int _cursorIndexOfMyUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "my_user_seq");
      final int _cursorIndexOfYourUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "your_user_seq");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfCarType = CursorUtil.getColumnIndexOrThrow(_cursor, "carType");
      final int _cursorIndexOfCarPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "carPhoto");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<Memo> _result = new ArrayList<Memo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Memo _item;
        final int _tmpSeq;
        _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
        final Integer _tmpMemoSeq;
        if (_cursor.isNull(_cursorIndexOfMemoSeq)) {
          _tmpMemoSeq = null;
        } else {
          _tmpMemoSeq = _cursor.getInt(_cursorIndexOfMemoSeq);
        }
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpReg_date;
        _tmpReg_date = _cursor.getString(_cursorIndexOfRegDate);
        final Integer _tmpMy_user_seq;
        if (_cursor.isNull(_cursorIndexOfMyUserSeq)) {
          _tmpMy_user_seq = null;
        } else {
          _tmpMy_user_seq = _cursor.getInt(_cursorIndexOfMyUserSeq);
        }
        final Integer _tmpYour_user_seq;
        if (_cursor.isNull(_cursorIndexOfYourUserSeq)) {
          _tmpYour_user_seq = null;
        } else {
          _tmpYour_user_seq = _cursor.getInt(_cursorIndexOfYourUserSeq);
        }
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpPhoto;
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        final Long _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getLong(_cursorIndexOfLongitude);
        }
        final Long _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getLong(_cursorIndexOfLatitude);
        }
        final Integer _tmpCarType;
        if (_cursor.isNull(_cursorIndexOfCarType)) {
          _tmpCarType = null;
        } else {
          _tmpCarType = _cursor.getInt(_cursorIndexOfCarType);
        }
        final String _tmpCarPhoto;
        _tmpCarPhoto = _cursor.getString(_cursorIndexOfCarPhoto);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item = new Memo(_tmpSeq,_tmpMemoSeq,_tmpMessage,_tmpReg_date,_tmpMy_user_seq,_tmpYour_user_seq,_tmpNickname,_tmpPhoto,_tmpLongitude,_tmpLatitude,_tmpCarType,_tmpCarPhoto,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every memo between the two users in either direction, ordered by reg_date descending.
   */
  @Override
  public List<Memo> memoInfoPeerSelect(final int my_user_seq, final int your_user_seq) {
    // reg_date_date is only an alias of reg_date used for ordering. The order follows SQLite's
    // comparison of the stored reg_date values, which for text is character by character.
    final String _sql = "SELECT memo.* FROM (SELECT seq,memo_seq,message,reg_date,my_user_seq,your_user_seq,nickname,photo,longitude,latitude,carType,carPhoto,type,reg_date reg_date_date FROM MEMO WHERE (your_user_seq=? AND my_user_seq=?) OR (my_user_seq=? AND your_user_seq=?)) memo ORDER BY memo.reg_date_date DESC";
    // The 4 sizes the bind slots and must equal the number of placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // The binds run your, my, your, my. The first clause matches your_user_seq=your and
    // my_user_seq=my; the second matches my_user_seq=your and your_user_seq=my, the reverse
    // direction. For example, my 3 and your 7 return rows (3,7) and (7,3).
    _statement.bindLong(_argIndex, your_user_seq);
    _argIndex = 2;
    _statement.bindLong(_argIndex, my_user_seq);
    _argIndex = 3;
    _statement.bindLong(_argIndex, your_user_seq);
    _argIndex = 4;
    _statement.bindLong(_argIndex, my_user_seq);
    // Unlike the write methods, this read opens no transaction, and its arguments are bound before
    // the assertion runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfMemoSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "memo_seq");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRegDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_date");
      final int _cursorIndexOfMyUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "my_user_seq");
      final int _cursorIndexOfYourUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "your_user_seq");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfCarType = CursorUtil.getColumnIndexOrThrow(_cursor, "carType");
      final int _cursorIndexOfCarPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "carPhoto");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<Memo> _result = new ArrayList<Memo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Memo _item;
        final int _tmpSeq;
        _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
        final Integer _tmpMemoSeq;
        if (_cursor.isNull(_cursorIndexOfMemoSeq)) {
          _tmpMemoSeq = null;
        } else {
          _tmpMemoSeq = _cursor.getInt(_cursorIndexOfMemoSeq);
        }
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpReg_date;
        _tmpReg_date = _cursor.getString(_cursorIndexOfRegDate);
        final Integer _tmpMy_user_seq;
        if (_cursor.isNull(_cursorIndexOfMyUserSeq)) {
          _tmpMy_user_seq = null;
        } else {
          _tmpMy_user_seq = _cursor.getInt(_cursorIndexOfMyUserSeq);
        }
        final Integer _tmpYour_user_seq;
        if (_cursor.isNull(_cursorIndexOfYourUserSeq)) {
          _tmpYour_user_seq = null;
        } else {
          _tmpYour_user_seq = _cursor.getInt(_cursorIndexOfYourUserSeq);
        }
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpPhoto;
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        final Long _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getLong(_cursorIndexOfLongitude);
        }
        final Long _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getLong(_cursorIndexOfLatitude);
        }
        final Integer _tmpCarType;
        if (_cursor.isNull(_cursorIndexOfCarType)) {
          _tmpCarType = null;
        } else {
          _tmpCarType = _cursor.getInt(_cursorIndexOfCarType);
        }
        final String _tmpCarPhoto;
        _tmpCarPhoto = _cursor.getString(_cursorIndexOfCarPhoto);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item = new Memo(_tmpSeq,_tmpMemoSeq,_tmpMessage,_tmpReg_date,_tmpMy_user_seq,_tmpYour_user_seq,_tmpNickname,_tmpPhoto,_tmpLongitude,_tmpLatitude,_tmpCarType,_tmpCarPhoto,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every memo, whichever users it involves, ordered by reg_date with the latest first as
   * SQLite compares the stored values.
   */
  @Override
  public List<Memo> memoInfoDetailSelect() {
    // Lists exactly the thirteen columns the mapping below looks up by name.
    final String _sql = "SELECT seq,memo_seq,message,reg_date,my_user_seq,your_user_seq,nickname,photo,longitude,latitude,carType,carPhoto,type FROM MEMO ORDER BY reg_date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfMemoSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "memo_seq");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfRegDate = CursorUtil.getColumnIndexOrThrow(_cursor, "reg_date");
      final int _cursorIndexOfMyUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "my_user_seq");
      final int _cursorIndexOfYourUserSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "your_user_seq");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfCarType = CursorUtil.getColumnIndexOrThrow(_cursor, "carType");
      final int _cursorIndexOfCarPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "carPhoto");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<Memo> _result = new ArrayList<Memo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Memo _item;
        final int _tmpSeq;
        _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
        final Integer _tmpMemoSeq;
        if (_cursor.isNull(_cursorIndexOfMemoSeq)) {
          _tmpMemoSeq = null;
        } else {
          _tmpMemoSeq = _cursor.getInt(_cursorIndexOfMemoSeq);
        }
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpReg_date;
        _tmpReg_date = _cursor.getString(_cursorIndexOfRegDate);
        final Integer _tmpMy_user_seq;
        if (_cursor.isNull(_cursorIndexOfMyUserSeq)) {
          _tmpMy_user_seq = null;
        } else {
          _tmpMy_user_seq = _cursor.getInt(_cursorIndexOfMyUserSeq);
        }
        final Integer _tmpYour_user_seq;
        if (_cursor.isNull(_cursorIndexOfYourUserSeq)) {
          _tmpYour_user_seq = null;
        } else {
          _tmpYour_user_seq = _cursor.getInt(_cursorIndexOfYourUserSeq);
        }
        final String _tmpNickname;
        _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        final String _tmpPhoto;
        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
        final Long _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getLong(_cursorIndexOfLongitude);
        }
        final Long _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getLong(_cursorIndexOfLatitude);
        }
        final Integer _tmpCarType;
        if (_cursor.isNull(_cursorIndexOfCarType)) {
          _tmpCarType = null;
        } else {
          _tmpCarType = _cursor.getInt(_cursorIndexOfCarType);
        }
        final String _tmpCarPhoto;
        _tmpCarPhoto = _cursor.getString(_cursorIndexOfCarPhoto);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item = new Memo(_tmpSeq,_tmpMemoSeq,_tmpMessage,_tmpReg_date,_tmpMy_user_seq,_tmpYour_user_seq,_tmpNickname,_tmpPhoto,_tmpLongitude,_tmpLatitude,_tmpCarType,_tmpCarPhoto,_tmpType);
        _result.add(_item);
      }
      // An empty table yields an empty list; the statement is still released in the finally.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Room queries on the memo table: an insert, whole-table and per-pair reads, a count, and several
 * kinds of delete. None of these methods suspend, so each call blocks its caller until the
 * statement finishes.
 */
package com.gartavia.rnd_and.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MemoDao {

    /**
     * A memo whose seq is already stored is silently skipped, and the existing row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun memoInfoInsert(memo: Memo)

    @Query("SELECT * FROM memo")
    fun memoInfoDetailSelect(): List<Memo>

    /**
     * DISTINCT merges memos that share all six of these columns into a single row.
     */
    @Query("SELECT distinct my_user_seq, your_user_seq, nickname, photo, carType, carPhoto FROM memo")
    fun memoInfoSelect(): List<Memo>

    @Query("SELECT distinct my_user_seq, your_user_seq FROM memo")
    fun memoInfoSelectAll() : List<Memo>

    @Query("SELECT COUNT(*) from memo")
    fun memoInfoSelectCount() : Int

    @Query("SELECT * FROM memo WHERE my_user_seq = :myUserSeq AND your_user_seq = :yourUserSeq")
    fun memoInfoPeerSelect(myUserSeq: Int, yourUserSeq: Int): List<Memo>

    @Query("DELETE FROM memo")
    fun memoInfoDelete()

    @Query("DELETE FROM memo WHERE seq = :seq")
    fun memoInfoDelete(seq: Int)

    @Query("DELETE FROM memo WHERE my_user_seq = :myUserSeq and your_user_seq = :yourUserSeq")
    fun memoYourInfoAllDelete(myUserSeq: Int, yourUserSeq: Int)

    /**
     * Removes only the row with the lowest seq in the table, and only if its my_user_seq equals
     * seq; otherwise nothing is deleted.
     */
    @Query("DELETE FROM memo WHERE seq = (SELECT MIN(seq) from memo) AND my_user_seq = :seq")
    fun memoLastDelete(seq: Int)

    @Query("DELETE FROM memo WHERE my_user_seq = :seq OR your_user_seq = :seq")
    fun memoLatlyDelete(seq: Int)



}

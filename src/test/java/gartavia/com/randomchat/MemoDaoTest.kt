/*
 * Checks the Room memo queries against a fresh database, reaching the DAO only through
 * TestSupport.io. The memo helper sets seq, the message, regDate and the two user seqs, and leaves
 * every other field fixed. The tests cover how memos group into conversations, how they are
 * ordered, how they are deleted and how their keys are assigned.
 */
package gartavia.com.randomchat

import android.database.sqlite.SQLiteConstraintException
import com.gartavia.rnd_and.db.Memo
import gartavia.com.randomchat.TestSupport.io
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room table and MemoDao_Impl's queries that the memo screens rest on. */
@RunWith(RobolectricTestRunner::class)
class MemoDaoTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    /**
     * seq defaults to 0, and the third test shows that such rows still get distinct keys on
     * insert.
     */
    private fun memo(from: Int, to: Int, message: String, regDate: String, seq: Int = 0) =
        Memo(seq, 0, message, regDate, from, to, "n$to", "", 0, 0, 0, "", "T")

    @Test
    fun conversationsArePairsInBothDirectionsNewestFirst() {
        io {
            it.memoInfoInsert(memo(1, 2, "a", "260101100000"))
            it.memoInfoInsert(memo(2, 1, "b", "260101110000"))
            it.memoInfoInsert(memo(1, 3, "c", "260101120000"))
            it.memoInfoInsert(memo(4, 5, "d", "260101130000"))
        }
        // Four rows make three conversations: 1-2 and 2-1 count as one, then 1-3 and 4-5.
        assertEquals(3, io { it.memoInfoSelect() }.size)
        // Either argument order gives the same pair, with b first because its regDate sorts after
        // a's.
        assertEquals(listOf("b", "a"), io { it.memoInfoPeerSelect(1, 2) }.map { it.message })
        assertEquals(listOf("b", "a"), io { it.memoInfoPeerSelect(2, 1) }.map { it.message })
        assertEquals(4, io { it.memoInfoSelectCount() })
    }

    @Test
    fun deletingAConversationRemovesBothDirectionsOnly() {
        io {
            it.memoInfoInsert(memo(1, 2, "a", "1"))
            it.memoInfoInsert(memo(2, 1, "b", "2"))
            it.memoInfoInsert(memo(1, 3, "c", "3"))
            // Deleting 2 and 1 removes both a and b, one in each direction, and leaves the 1-3
            // memo.
            it.memoYourInfoAllDelete(2, 1)
        }
        assertEquals(listOf("c"), io { it.memoInfoDetailSelect() }.map { it.message })
    }

    @Test
    fun newMemosGetTheirOwnKeyAndATakenKeyIsRefused() {
        io {
            it.memoInfoInsert(memo(1, 2, "a", "1"))
            it.memoInfoInsert(memo(1, 2, "a", "1"))
        }
        val stored = io { it.memoInfoDetailSelect() }
        // Two identical memos inserted with seq 0 still end up with two distinct keys.
        assertEquals(2, stored.map { it.seq }.distinct().size)
        // Reusing a stored seq must throw SQLiteConstraintException and add no row, which the
        // count of 2 below confirms.
        val taken = runCatching { io { it.memoInfoInsert(memo(1, 2, "again", "2", seq = stored[0].seq)) } }
        assertTrue(taken.exceptionOrNull() is SQLiteConstraintException)
        assertEquals(2, io { it.memoInfoSelectCount() })
    }
}

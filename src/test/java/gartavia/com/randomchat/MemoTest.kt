/*
 * Drives the memo and report flows from a returning user's screens. Each result is checked in
 * three places: the dialogs shown, the Room memo table read through TestSupport.io, and the
 * backend read through TestSupport.backend. Every test calls start first, which records the user's
 * seq in me and the launched activity. openDetail then reaches a user's detail dialog from the
 * search grid, and received reads what a given user has been sent.
 */
package gartavia.com.randomchat

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.gartavia.rnd_and.dialog.RNDClaimDialog
import com.gartavia.rnd_and.dialog.RNDMemoDialog
import com.gartavia.rnd_and.dialog.RNDUserDetailDialog
import com.gartavia.rnd_and.ui.home.adapter.GalleryImageAdapter
import gartavia.com.randomchat.TestSupport.click
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
import gartavia.com.randomchat.TestSupport.io
import gartavia.com.randomchat.TestSupport.shownDialog
import gartavia.com.randomchat.TestSupport.uniqueId
import gartavia.com.randomchat.TestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 13-16: sending a memo, reporting, the memo list and a conversation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MemoTest {
    private lateinit var activity: MainActivity
    /**
     * The returning user's seq, set by start and 0 until then.
     */
    private var me = 0

    @Before
    fun newDevice() = TestSupport.newDevice()

    private fun start(): MainActivity {
        // Must run before openDetail or received is used, since both rely on activity and me.
        me = TestSupport.returningUser("나" + uniqueId())
        return TestSupport.launchReturning().also { activity = it }
    }

    /**
     * The backend's memo list for the reader, requested with end_index "20"; the tests use only
     * its length or its entry at index 0.
     */
    private fun received(reader: Int) = TestSupport.backend("/memo/select.json",
        JSONObject().put("your_user_seq", "$reader").put("end_index", "20")).getJSONArray("resultData")

    /** The detail dialog of a user in the grid. */
    private fun openDetail(nickname: String): RNDUserDetailDialog {
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Finds the user in the adapter's data, then clicks that row's view; an unknown nickname
        // gives -1 and the !! fails, as it does for a row that is not laid out.
        val position = (grid.adapter as GalleryImageAdapter).itemList.indexOfFirst { it.nickName == nickname }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.idle()
        return shownDialog() as RNDUserDetailDialog
    }

    @Test
    fun memoFromTheUserDetailReachesTheReaderAndIsKeptInRoom() {
        val nickname = "받을이" + uniqueId()
        // Signed up before start, so the grid built at launch can include this user.
        val other = TestSupport.signUp(uniqueId(), nickname)
        start()
        click(openDetail(nickname), R.id.dia_usersearch_memo)
        val memo = shownDialog() as RNDMemoDialog
        // The photo request button opens a chat request dialog, which is declined before the memo
        // is written.
        click(memo, R.id.dia_photo_req_btn)
        click(dialogTitled("채팅요청"), R.id.btnNegative)
        memo.findViewById<EditText>(R.id.dia_memo_text).setText("처음 뵙겠습니다")
        click(memo, R.id.dia_memo_req_btn)
        // Sending does not finish at once, so the Room row is polled before it is read.
        waitUntil("the memo in Room") { io { it.memoInfoPeerSelect(me, other) }.isNotEmpty() }
        // single() fails if the send stored more than one row for the pair.
        val stored = io { it.memoInfoPeerSelect(me, other) }.single()
        assertEquals("처음 뵙겠습니다", stored.message)
        assertEquals(nickname, stored.nickname)
        // The balance ends 60 below the 310 that PointsTest shows for a returning user, at 250.
        assertEquals(300 + 10 - 60, TestSupport.points(me))
        val delivered = received(other).getJSONObject(0)
        assertEquals("처음 뵙겠습니다", delivered.getString("message"))
        // The delivered memo must carry me as its my_user_seq.
        assertEquals(me, delivered.getInt("my_user_seq"))
    }

    @Test
    fun memoToAUserWhoBlockedMeShowsTheServersRefusal() {
        val nickname = "차단한이" + uniqueId()
        val other = TestSupport.signUp(uniqueId(), nickname)
        start()
        // The backend records the other user's block on me before anything is sent.
        TestSupport.block(other, me)
        click(openDetail(nickname), R.id.dia_usersearch_memo)
        val memo = shownDialog() as RNDMemoDialog
        memo.findViewById<EditText>(R.id.dia_memo_text).setText("안녕")
        click(memo, R.id.dia_memo_req_btn)
        // The refusal text must contain the server's wording, and the two checks below confirm
        // that neither a Room row nor a delivered memo was created.
        assertTrue(dialogText(dialogTitled("처리 실패"), R.id.tvDescription).contains("차단"))
        assertTrue(io { it.memoInfoPeerSelect(me, other) }.isEmpty())
        assertEquals(0, received(other).length())
    }

    @Test
    fun reportFromTheUserDetailIsConfirmed() {
        val nickname = "신고대상" + uniqueId()
        TestSupport.signUp(uniqueId(), nickname)
        start()
        click(openDetail(nickname), R.id.dia_usersearch_claim)
        val claim = shownDialog() as RNDClaimDialog
        click(claim, R.id.claim_btn_2)
        // The claim dialog closes once a reason is chosen, and the confirmation follows.
        assertTrue(!claim.isShowing)
        assertEquals("신고되었습니다.", dialogText(dialogTitled("신고하기"), R.id.tvDescription))
    }

    @Test
    fun memoListHasARowPerConversationDeletesOneAndOpensAnother() {
        start()
        // Signed up after start, so only the memos sent below put these users on the list.
        val alice = TestSupport.signUp(uniqueId(), "앨리스")
        val bob = TestSupport.signUp(uniqueId(), "밥")
        TestSupport.openScreen(activity, R.id.nav_memo_list)
        TestSupport.noDialogs()
        val list = activity.findViewById<RecyclerView>(R.id.memo_list)
        // With no memos yet, the list shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.memo_list_empty_view).visibility)

        TestSupport.sendMemo(alice, me, "하나", "앨리스")
        TestSupport.sendMemo(alice, me, "둘", "앨리스")
        TestSupport.sendMemo(bob, me, "셋", "밥")
        // The fragment's loader is called by hand so that it picks up memos sent after the screen
        // opened.
        TestSupport.currentScreen<com.gartavia.rnd_and.ui.home.memo.MemoListFragment>(activity).uiDataLoadHandler()
        // Three memos from two senders collapse into two rows, one per conversation.
        waitUntil("two conversations") { list.adapter!!.itemCount == 2 }
        TestSupport.noDialogs()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.memo_list_empty_view).visibility)
        // Finds a laid-out row by its title text; first throws if no visible row matches.
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.nickname).text == "${name}님과의 쪽지" }

        // Deleting Bob's row must clear his conversation from Room while Alice's two memos stay.
        row("밥").findViewById<Button>(R.id.block_delete_btn).performClick()
        waitUntil("the deleted conversation") { list.adapter!!.itemCount == 1 }
        assertTrue(io { it.memoInfoPeerSelect(me, bob) }.isEmpty())
        assertEquals(2, io { it.memoInfoPeerSelect(me, alice) }.size)

        // Tapping a row navigates to the detail screen with that conversation's user seq and
        // nickname.
        row("앨리스").performClick()
        TestSupport.idle()
        assertEquals(R.id.nav_memo_detail_list, TestSupport.destination(activity))
        val detail = TestSupport.currentScreen<com.gartavia.rnd_and.ui.home.memo.MemoDetailListFragment>(activity)
        assertEquals(alice, detail.yourUserSeq)
        assertEquals("앨리스", detail.yourNickname)
    }

    @Test
    fun conversationListsBothDirectionsSendsARepliesAndBlocks() {
        start()
        val alice = TestSupport.signUp(uniqueId(), "앨리스")
        TestSupport.sendMemo(alice, me, "안녕하세요", "앨리스")
        TestSupport.openScreen(activity, R.id.nav_memo_list)
        val list = activity.findViewById<RecyclerView>(R.id.memo_list)
        // Waits for both the adapter count and a laid-out child, since the next step clicks child
        // 0.
        waitUntil("the conversation") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        TestSupport.noDialogs()
        list.getChildAt(0).performClick()
        TestSupport.idle()
        // Looked up again after navigating: the detail screen uses the same memo_list id, so this
        // finds its list.
        val memos = activity.findViewById<RecyclerView>(R.id.memo_list)
        waitUntil("the conversation's memos") { memos.adapter!!.itemCount == 1 }
        TestSupport.noDialogs()

        activity.findViewById<EditText>(R.id.memo_input_message_edittext).setText("반가워요")
        activity.findViewById<Button>(R.id.memo_input_message_btn).performClick()
        waitUntil("the reply in the conversation") { memos.adapter!!.itemCount == 2 && memos.childCount == 2 }
        TestSupport.noDialogs()
        // The test does not fix the order of the two rows on screen, so their texts are compared
        // as a set.
        val texts = (0 until 2).map { memos.getChildAt(it).findViewById<TextView>(R.id.content).text.toString() }
        assertEquals(setOf("안녕하세요", "반가워요"), texts.toSet())
        assertEquals("반가워요", received(alice).getJSONObject(0).getString("message"))

        // This toolbar item opens the block confirmation; its positive button sends the block, and
        // a second dialog with the same title reports the result.
        shadowOf(activity).clickMenuItem(R.id.action_search_option)
        click(dialogTitled("차단하기"), R.id.btnPositive)
        assertEquals("상대방을 차단하였습니다. 사용자차단 관리 메뉴에서 차단취소를 할 수 있습니다.",
            dialogText(dialogTitled("차단하기"), R.id.tvDescription))
        // The backend's block list for me must now name Alice first.
        val blocked = TestSupport.backend("/user/blockSelect.json", JSONObject().put("my_user_seq", "$me")).getJSONArray("resultData")
        assertEquals("앨리스", blocked.getJSONObject(0).getString("nickname"))
    }
}

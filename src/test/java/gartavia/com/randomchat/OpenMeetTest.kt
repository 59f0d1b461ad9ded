/*
 * Runs one long scenario on the open meet board for a returning user, with twenty posts by another
 * user seeded through the backend beforehand. Each step checks the board's rows, the dialogs shown
 * and TestSupport.points. Later steps depend on the balance the earlier ones leave, so the steps
 * must stay in this order. The ActivityController is kept so that the same activity can be paused
 * and resumed at the end.
 */
package gartavia.com.randomchat

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartavia.rnd_and.dialog.RNDOpenMeetNoticeRegDialog
import com.gartavia.rnd_and.dialog.RNDOpenMeetRegDialog
import com.gartavia.rnd_and.dialog.RNDUserDetailDialog
import gartavia.com.randomchat.TestSupport.base64
import gartavia.com.randomchat.TestSupport.click
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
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
import org.robolectric.annotation.Config

/** Job 17: the open meet board, its posts and notices, filters and the tap on a row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OpenMeetTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    @Test
    fun postsAndNoticesSpendPointsFiltersNarrowAndARowOpensTheUser() {
        val nickname = "만남" + uniqueId()
        val me = TestSupport.returningUser(nickname)
        // more than one page of posts
        val poster = TestSupport.signUp(uniqueId(), "게시자")
        repeat(20) { TestSupport.backend("/openMeet/insert.json", JSONObject().put("user_seq", "$poster").put("memo", base64("글 $it")).put("usePoint", "N")) }
        // The controller is kept for the pause and resume at the end of the test.
        val controller = TestSupport.launch()
        val activity = TestSupport.launchReturning(controller)
        TestSupport.openScreen(activity, R.id.nav_open_meet)
        TestSupport.noDialogs()
        val list = activity.findViewById<RecyclerView>(R.id.listView)
        // Works only while row 0 is laid out, which is why the list is scrolled back to the top
        // before it is used again.
        fun firstRow() = list.findViewHolderForAdapterPosition(0)!!.itemView

        activity.findViewById<View>(R.id.open_meet_reg_popup_btn).performClick()
        val post = shownDialog() as RNDOpenMeetRegDialog
        post.openMeetNoticeRegMemo.setText("같이 산책해요 $nickname")
        click(post, R.id.btnPositive)
        // The wait needs more than one row and the new post at the top.
        waitUntil("the new post") { list.adapter!!.itemCount > 1 && firstRow().findViewById<TextView>(R.id.content).text == "같이 산책해요 $nickname" }
        TestSupport.noDialogs()
        // The row's name shows the poster's nickname followed by a gender marker.
        assertTrue(firstRow().findViewById<TextView>(R.id.nickname).text.startsWith("$nickname (男-"))
        // Posting costs 30, so 310 becomes 280.
        assertEquals(310 - 30, TestSupport.points(me))
        // the last row is the "more" button
        val moreRow = list.adapter!!.itemCount - 1
        list.scrollToPosition(moreRow)
        waitUntil("the more row") { list.findViewHolderForAdapterPosition(moreRow) != null }
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(moreRow)!!.itemView.findViewById<View>(R.id.more_btn).visibility)
        list.scrollToPosition(0)
        waitUntil("the top row") { list.findViewHolderForAdapterPosition(0) != null }

        // a 10-day notice costs 1000 points, more than the user has
        activity.findViewById<View>(R.id.open_meet_notice_reg_popup_btn).performClick()
        val notice = shownDialog() as RNDOpenMeetNoticeRegDialog
        notice.findViewById<RadioButton>(R.id.ten_day).performClick()
        // The ten-day choice sets the dialog's point cost to 1000 before anything is sent.
        assertEquals(1000, notice.point)
        notice.findViewById<EditText>(R.id.open_meet_notice_reg_memo).setText("공지 $nickname")
        click(notice, R.id.btnPositive)
        assertTrue(dialogText(dialogTitled("처리 실패"), R.id.tvDescription).contains("포인트"))
        click(dialogTitled("처리 실패"), R.id.btnPositive)
        // A refused notice takes nothing, so the balance is still 280.
        assertEquals(280, TestSupport.points(me))
        activity.findViewById<View>(R.id.open_meet_notice_reg_popup_btn).performClick()
        notice.findViewById<RadioButton>(R.id.one_day).performClick()
        click(notice, R.id.btnPositive)
        waitUntil("the notice") { firstRow().findViewById<TextView>(R.id.content).text == "공지 $nickname" }
        TestSupport.noDialogs()
        // The one-day notice takes 100 from 280, leaving 180.
        assertEquals(180, TestSupport.points(me))

        // women only: this man's posts leave the list
        activity.findViewById<RadioButton>(R.id.open_meet_gender_f).performClick()
        // A row counts as showing the post only when its data_area is shown and its content holds
        // the nickname; no such row may remain.
        waitUntil("the filtered list") {
            (0 until list.childCount).map { list.getChildAt(it) }
                .none { it.findViewById<View>(R.id.data_area).isShown && it.findViewById<TextView>(R.id.content).text.contains(nickname) }
        }
        TestSupport.noDialogs()
        activity.findViewById<RadioButton>(R.id.open_meet_gender_all).performClick()
        // The unfiltered list must show the notice at the top again.
        waitUntil("the whole list") { list.childCount > 1 && firstRow().findViewById<TextView>(R.id.content).text == "공지 $nickname" }
        TestSupport.noDialogs()

        // Tapping the notice row opens its author's detail, where the age is shown as not
        // disclosed.
        firstRow().performClick()
        TestSupport.idle()
        val detail = shownDialog() as RNDUserDetailDialog
        assertEquals("$nickname (성별 - 男 나이 - 비공개)", detail.findViewById<TextView>(R.id.dia_usersearch_user_info).text.toString())
        click(detail, R.id.dia_usersearch_closebtn)

        // back from the background, the board shows its first page again and does not grow
        val rows = list.adapter!!.itemCount
        // The same activity instance is paused and resumed, so the row count taken just before can
        // be compared directly.
        controller.pause().resume()
        TestSupport.noDialogs()
        assertEquals(rows, list.adapter!!.itemCount)
        assertEquals("공지 $nickname", firstRow().findViewById<TextView>(R.id.content).text)
    }
}

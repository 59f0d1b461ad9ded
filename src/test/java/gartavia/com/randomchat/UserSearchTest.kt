/*
 * Tests the user search grid that a returning user lands on. Its page size follows the view's
 * measured size, its page buttons load further pages, the options dialog narrows the search and
 * keeps its choices, and tapping a cell opens a user detail whose buttons each lead to their own
 * dialog. Users are signed up at the backend with a per-test tag or unique name in the nickname,
 * so asserts can tell them from users that other tests left behind. The grid and page bar are
 * looked up anew on every access, since screens are rebuilt when navigating.
 */
package gartavia.com.randomchat

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.dialog.RNDClaimDialog
import com.gartavia.rnd_and.dialog.RNDMemoDialog
import com.gartavia.rnd_and.dialog.RNDUserDetailDialog
import com.gartavia.rnd_and.dialog.RNDUserSearchOptionDialog
import com.gartavia.rnd_and.ui.home.adapter.GalleryImageAdapter
import gartavia.com.randomchat.TestSupport.base64
import gartavia.com.randomchat.TestSupport.click
import gartavia.com.randomchat.TestSupport.dialogTitled
import gartavia.com.randomchat.TestSupport.shownDialog
import gartavia.com.randomchat.TestSupport.uniqueId
import gartavia.com.randomchat.TestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10-12: the user grid and its pages, the search options, the user detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UserSearchTest {
    /**
     * Set in each test after launchReturning. The grid and page bar getters read from it.
     */
    private lateinit var activity: MainActivity

    @Before
    fun newDevice() = TestSupport.newDevice()

    /**
     * Looked up on every read, because coming back from another screen creates a new grid view.
     */
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Nicknames in the adapter's current item list, which each page load replaces.
     */
    private fun nicknames() = (grid.adapter as GalleryImageAdapter).itemList.map { it.nickName }

    /**
     * One button per result page, so its child count is the number of pages.
     */
    private val pageBar get() = activity.findViewById<LinearLayout>(R.id.page_btn_group)

    @Test
    fun gridShowsOnePageSizedFromTheViewAndPagesWithItsButtons() {
        val tag = uniqueId()
        TestSupport.returningUser("$tag-검색자")
        // 120 tagged users make more than one page, so a second page of tagged users exists too.
        repeat(120) { TestSupport.signUp(uniqueId(), "$tag-$it") }
        activity = TestSupport.launchReturning()
        // four square columns, as many whole rows as the view's height holds
        val pageSize = 4 * (CommonData.searchFragmentViewHeight / (CommonData.searchFragmentViewWidth / 4))
        assertEquals(grid.width, CommonData.searchFragmentViewWidth)
        assertEquals(pageSize, grid.adapter!!.itemCount)
        // Kept to tell the later pages apart from the first.
        val firstPage = nicknames()
        // The first page must hold only users made by this test.
        assertTrue(firstPage.all { it.startsWith(tag) })
        val cell = grid.getChildAt(0)
        assertEquals(cell.width, cell.height)
        assertEquals(grid.width / 4, cell.width)
        // the photo is the cell's main content; the texts lie over its lower part
        assertTrue(cell.findViewById<View>(R.id.ivGalleryImage).height * 3 >= cell.height * 2)

        // a button for every page, the last partial one too
        val count = TestSupport.backend("/user/searchSelect.json", JSONObject().put("sex", "A").put("age_seq", "1")
            .put("start_index", "0").put("end_index", "1").put("search_text", "")).getInt("count")
        // The page count is rounded up, so a partial last page still gets a button: 125 users at
        // 20 per page give (125 + 19) / 20, which is 7 buttons.
        assertEquals((count + pageSize - 1) / pageSize, pageBar.childCount)
        (pageBar.getChildAt(1) as Button).performClick()
        // The second button is child 1. The wait ends once the adapter's list differs from the
        // first page.
        waitUntil("the second page") { nicknames() != firstPage }
        TestSupport.noDialogs()
        assertEquals(pageSize, nicknames().size)
        // A full second page, all tagged and none repeated from the first.
        assertTrue(nicknames().all { it.startsWith(tag) && it !in firstPage })

        // back from another screen, the grid is set up and loaded again
        TestSupport.openScreen(activity, R.id.nav_notice)
        activity.onBackPressedDispatcher.onBackPressed()
        // The adapter may not exist yet while the screen is rebuilt, hence the ?. in the wait.
        waitUntil("the grid again") { grid.adapter?.itemCount == pageSize && nicknames() == firstPage }
        assertEquals((count + pageSize - 1) / pageSize, pageBar.childCount)
    }

    @Test
    fun searchOptionsNarrowTheGridAndAreKeptForTheNextSearch() {
        TestSupport.returningUser("옵션검색자")
        val tag = uniqueId()
        val her = TestSupport.signUp(uniqueId(), "$tag-여")
        // Only this user becomes female with age_seq 3, so the female, age and text options
        // together match her alone.
        TestSupport.backend("/user/update.json", JSONObject().put("user_seq", "$her").put("nickname", base64("$tag-여"))
            .put("introduce", base64("")).put("age_seq", "3").put("local_seq", "0").put("sex", "F").put("changePhotoYN", "N"))
        TestSupport.signUp(uniqueId(), "$tag-남")
        // Extra users give the unfiltered search more than one page, so the drop to a single
        // button below shows.
        repeat(30) { TestSupport.signUp(uniqueId(), "옵션$it") }
        activity = TestSupport.launchReturning()
        // Checks the starting state before narrowing, so the single button later is a real change.
        assertTrue(pageBar.childCount > 1)

        shadowOf(activity).clickMenuItem(R.id.action_search_option)
        var dialog = shownDialog() as RNDUserSearchOptionDialog
        dialog.findViewById<RadioButton>(R.id.search_option_sex_f).performClick()
        // Position 2 of the age spinner is chosen together with her age_seq of 3.
        dialog.findViewById<Spinner>(R.id.search_option_age).setSelection(2)
        dialog.findViewById<EditText>(R.id.search_option_text).setText(tag)
        // The positive button closes the dialog and starts the narrowed search.
        click(dialog, R.id.btnPositive)
        assertFalse(dialog.isShowing)
        // Only the tagged female user is left; the tagged male is filtered out by the sex option.
        waitUntil("the narrowed grid") { nicknames() == listOf("$tag-여") }
        // the new search's one page has one button
        assertEquals(1, pageBar.childCount)

        // Reopening the dialog must show the choices from the previous search.
        shadowOf(activity).clickMenuItem(R.id.action_search_option)
        dialog = shownDialog() as RNDUserSearchOptionDialog
        assertEquals(R.id.search_option_sex_f, dialog.findViewById<RadioGroup>(R.id.search_option_sex).checkedRadioButtonId)
        assertEquals(2, dialog.findViewById<Spinner>(R.id.search_option_age).selectedItemPosition)
        assertEquals(tag, dialog.findViewById<EditText>(R.id.search_option_text).text.toString())
        // The negative button closes the dialog without searching.
        click(dialog, R.id.btnNegative)
        assertFalse(dialog.isShowing)

        // with no network key yet, a search sends nothing and leaves no loading dialog open
        TestSupport.noDialogs()
        // Earlier dialogs were waited out above, so the check below sees only what this search
        // leaves behind.
        AES256.setSecretKey("")
        shadowOf(activity).clickMenuItem(R.id.action_search_option)
        click(shownDialog()!!, R.id.btnPositive)
        // Checked at once, without waiting, so a loading dialog left open by the search with no
        // key would show here.
        assertTrue(TestSupport.openDialogs().isEmpty())
    }

    @Test
    fun tappingAUserOpensItsDetailWhoseButtonsWork() {
        TestSupport.returningUser("구경꾼")
        val nickname = "상대" + uniqueId()
        TestSupport.signUp(uniqueId(), nickname)
        activity = TestSupport.launchReturning()
        // The user's cell must be laid out; otherwise findViewHolderForAdapterPosition returns
        // null and the !! fails.
        fun openDetail(): RNDUserDetailDialog {
            grid.findViewHolderForAdapterPosition(nicknames().indexOf(nickname))!!.itemView.performClick()
            TestSupport.idle()
            return shownDialog() as RNDUserDetailDialog
        }
        var detail = openDetail()
        // signUp registers every user with sex M and no age, so the info line shows male and the
        // age not made public.
        assertEquals("$nickname (성별 - 男 나이 - 비공개)", detail.findViewById<TextView>(R.id.dia_usersearch_user_info).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.dia_usersearch_connection_time).text.startsWith("접속일 : "))

        // Each button's dialog is answered before the detail is opened again for the next button.
        click(detail, R.id.dia_usersearch_chat_req)
        click(dialogTitled("채팅요청"), R.id.btnNegative)
        click(openDetail(), R.id.dia_usersearch_friend_req)
        click(dialogTitled("친구요청"), R.id.btnNegative)
        click(openDetail(), R.id.dia_usersearch_claim)
        // The claim and memo buttons open their own dialog classes, checked by type rather than by
        // title.
        assertTrue(shownDialog() is RNDClaimDialog)
        click(shownDialog()!!, R.id.claim_cancel_btn)
        click(openDetail(), R.id.dia_usersearch_memo)
        assertTrue(shownDialog() is RNDMemoDialog)
        click(shownDialog()!!, R.id.dia_memo_cancel_btn)
        detail = openDetail()
        // The close button must hide the detail itself.
        click(detail, R.id.dia_usersearch_closebtn)
        assertFalse(detail.isShowing)
    }
}

/*
 * Exercises drawer screens for a signed-in returning user: the notice text, the three agreement
 * texts, password change, the block list, account deletion and the two recommend links. The
 * before-method gives each test a fresh device, a user with a known id and signUp's default
 * password pw1234, and a settled MainActivity. Tests open a screen through the drawer menu, as a
 * user would. They check results in the views and also by calling the backend directly, which is
 * how the effects of password change, unblocking and deletion are verified.
 */
package gartavia.com.randomchat

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.keystore.RndKeyStore
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.click
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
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
import java.io.File

/** Jobs 18, 20-22, 24, 25: notice, agreement screen, password change, block list, account deletion, recommend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingScreensTest {
    /**
     * The settled activity from launchReturning, with the day's point dialog already dismissed.
     */
    private lateinit var activity: MainActivity
    /**
     * user_seq of the signed-in user, passed as my_user_seq when blocking.
     */
    private var me = 0
    /**
     * Kept so that login can try passwords against the same account.
     */
    private lateinit var id: String

    @Before
    fun signedIn() {
        TestSupport.newDevice()
        id = uniqueId()
        me = TestSupport.returningUser("설정맨", id)
        activity = TestSupport.launchReturning()
    }

    /**
     * Asks the backend directly. A resultCode of 300 marks a password that works, as the asserts
     * below use it.
     */
    private fun login(password: String) = TestSupport.backend("/user/login.json", JSONObject().put("id", id).put("password", password))

    @Test
    fun noticeShowsTheFirstNotice() {
        TestSupport.openScreen(activity, R.id.nav_notice)
        // The expected text is the first non-blank line of the server's notice file, trimmed, so
        // editing that file moves the expectation with it.
        val first = File("stubs/server/notices.txt").readLines().first { it.isNotBlank() }.trim()
        waitUntil("the notice") { activity.findViewById<TextView>(R.id.notice_textView).text == first }
    }

    @Test
    fun agreementScreenSwitchesItsThreeTexts() {
        TestSupport.openScreen(activity, R.id.nav_agree)
        val text = activity.findViewById<TextView>(R.id.agreeContentsTextView)
        // The service text is shown on opening, before any button is pressed.
        assertEquals(activity.getString(R.string.agreement_service_content), text.text.toString())
        activity.findViewById<Button>(R.id.agree2).performClick()
        assertEquals(activity.getString(R.string.agreement_location_content), text.text.toString())
        activity.findViewById<Button>(R.id.agree3).performClick()
        assertEquals(activity.getString(R.string.agreement_privacy_content), text.text.toString())
        // Pressing the first button again restores the first text, so switching works in both
        // directions.
        activity.findViewById<Button>(R.id.agree1).performClick()
        assertEquals(activity.getString(R.string.agreement_service_content), text.text.toString())
    }

    @Test
    fun passwordChangeChecksItsFieldsAndTheCurrentPassword() {
        TestSupport.openScreen(activity, R.id.nav_password)
        // Fills all three fields and saves. idle runs the main looper so that any dialog the save
        // shows is already open when the caller looks for it.
        fun change(current: String, new: String, confirm: String) {
            activity.findViewById<EditText>(R.id.password_org_edittext).setText(current)
            activity.findViewById<EditText>(R.id.password_new_edittext).setText(new)
            activity.findViewById<EditText>(R.id.password_new_confirm_edittext).setText(confirm)
            activity.findViewById<View>(R.id.password_save_btn).performClick()
            TestSupport.idle()
        }
        // The first pair differs, while the second matches but is short. Both must end in the same
        // error dialog, so length is checked along with equality.
        for ((new, confirm) in listOf("newpass1" to "newpass2", "abc" to "abc")) {
            change("pw1234", new, confirm)
            val error = dialogTitled("비밀번호 변경")
            assertTrue(dialogText(error, R.id.tvDescription).startsWith("입력한 새로운 비밀번호와"))
            click(error, R.id.btnNegative)
        }
        // A wrong current password with a valid new pair must be refused and leave pw1234 working
        // at the backend.
        change("wrong1", "newpass1", "newpass1")
        click(dialogTitled("처리 실패"), R.id.btnPositive)
        assertEquals(300, login("pw1234").getInt("resultCode"))

        change("pw1234", "newpass1", "newpass1")
        // The cleared current-password field marks a successful save, since the failed attempt
        // above left the fields filled.
        waitUntil("the cleared form") { activity.findViewById<EditText>(R.id.password_org_edittext).text.isEmpty() }
        assertEquals(300, login("newpass1").getInt("resultCode"))
        assertTrue(login("pw1234").getInt("resultCode") != 300)
    }

    @Test
    fun blockListUnblocksAndReloads() {
        TestSupport.block(me, TestSupport.signUp(uniqueId(), "막힌하나"))
        TestSupport.block(me, TestSupport.signUp(uniqueId(), "막힌둘"))
        TestSupport.openScreen(activity, R.id.nav_block)
        val list = activity.findViewById<RecyclerView>(R.id.block_list)
        // childCount is waited for as well, because the rows are read from laid-out children
        // below.
        waitUntil("the block list") { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        TestSupport.noDialogs()
        val names = (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.nickname).text.toString() }
        // Compared as sets, because the order of the rows is not asserted.
        assertEquals(setOf("막힌하나", "막힌둘"), names.toSet())

        list.getChildAt(0).findViewById<Button>(R.id.block_delete_btn).performClick()
        // The unblock is taken with this dialog's btnNegative, and the reloaded count below
        // confirms it went through.
        click(dialogTitled("차단취소"), R.id.btnNegative)
        waitUntil("the reloaded list") { list.adapter!!.itemCount == 1 }
        val left = TestSupport.backend("/user/blockSelect.json", JSONObject().put("my_user_seq", "$me")).getJSONArray("resultData")
        assertEquals(1, left.length())
        // The first row was removed, so the one entry left at the backend must be the second row's
        // user.
        assertEquals(names[1], left.getJSONObject(0).getString("nickname"))
    }

    @Test
    fun deletingTheAccountAsksThenSignsOut() {
        TestSupport.openScreen(activity, R.id.nav_delete_user)
        activity.findViewById<View>(R.id.user_delete_btn).performClick()
        // Two dialogs with different titles follow one another, and both must be answered before
        // the sign-out shows.
        click(dialogTitled("회웥 탈퇴"), R.id.btnPositive)
        click(dialogTitled("회원탈퇴"), R.id.btnNegative)
        // Sign-out writes -1 both to the stored user_seq and to CommonData.userSeq. A missing key
        // would read as the default 0 instead.
        assertEquals(-1, RndKeyStore.initSharedPreferences(app).getInt("user_seq", 0))
        assertEquals(-1, CommonData.userSeq)
        // The account is gone at the backend, so its old password no longer logs in.
        assertTrue(login("pw1234").getInt("resultCode") != 300)
    }

    @Test
    fun recommendButtonsOpenTheirAddresses() {
        TestSupport.openScreen(activity, R.id.nav_recommend)
        activity.findViewById<View>(R.id.police1_btn).performClick()
        // nextStartedActivity removes the intent it returns, so the second read gets the second
        // button's intent.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://cyber1388.kr:447", started.dataString)
        activity.findViewById<View>(R.id.police2_btn).performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals("https://m.police.go.kr/m/main.html", started.dataString)
    }
}

/*
 * Drives MainActivity under Robolectric through a new device's first start. It checks what that
 * start leaves in shared preferences, in AES256 and CommonData, and on screen. Each test begins
 * with TestSupport.newDevice, and most then call firstStart, which waits until a key is set and no
 * dialog is open. From there agreeAll, type and signIn step through the agreement overlay and the
 * dialogs in the order the app shows them. TestSupport.backend queries the server directly to
 * confirm what was stored.
 */
package gartavia.com.randomchat

import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.keystore.RndKeyStore
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.click
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
import gartavia.com.randomchat.TestSupport.openDialogs
import gartavia.com.randomchat.TestSupport.titleOf
import gartavia.com.randomchat.TestSupport.uniqueId
import gartavia.com.randomchat.TestSupport.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-5: the first start's key exchange, the agreement overlay, sign-in, sign-up and the identity check. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FirstStartTest {
    /**
     * Set by firstStart, or by a relaunch inside a test; every helper that looks up views reads
     * it, so firstStart must run before them.
     */
    private lateinit var activity: MainActivity

    @Before
    fun newDevice() = TestSupport.newDevice()

    /** A first start, settled once the key exchange and the user search are done. */
    private fun firstStart() {
        activity = TestSupport.launch().get()
        // The wait treats an empty secretKey as a key not yet exchanged, and it also needs every
        // dialog closed, so each test starts from a settled screen rather than mid-request.
        waitUntil("the key exchange") { AES256.secretKey != "" && openDialogs().isEmpty() }
    }

    /**
     * Each click moves the overlay one text on; the third hides it and opens the sign-in dialog,
     * as agreementOverlayStepsThroughThreeTextsThenSignIn checks.
     */
    private fun agreeAll() = repeat(3) { activity.findViewById<View>(R.id.agreeBtn).performClick() }

    /** Agrees to the three texts and signs in through the sign-in dialog. */
    private fun signIn(id: String, password: String) {
        // The sign-in dialog is looked up only after the overlay is gone, so agreeing has to come
        // first.
        agreeAll()
        val signIn = dialogTitled("로그인")
        type(signIn, id, password)
        click(signIn, R.id.btnPositive)
    }

    /**
     * zip stops at the shorter list, so two texts fill only the first two fields and the others
     * keep what they had; any text past the fourth is dropped. Sign-up passes the id, the
     * password, the password again and the nickname, in that order.
     */
    private fun type(dialog: android.app.Dialog, vararg texts: String) =
        listOf(R.id.tvEditOne, R.id.tvEditTwo, R.id.tvEditThree, R.id.tvEditFour).zip(texts)
            .forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }

    @Test
    fun firstStartExchangesKeyAndLoadsUserSearch_laterStartReusesIt() {
        firstStart()
        val prefs = RndKeyStore.initSharedPreferences(app)
        assertEquals(AES256.secretKey, RndKeyStore.getNetworkKey(prefs))
        // The key read back from the preferences key store must be exactly 32 characters long.
        assertEquals(32, AES256.secretKey.length)
        assertEquals("사용자 검색", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertTrue(openDialogs().isEmpty())
        val nickname = "검색될" + uniqueId()
        TestSupport.signUp(uniqueId(), nickname)

        // a later start takes the stored key at once, and its search comes back decrypted
        activity.finish()
        // Clearing the key before the relaunch makes the next assertion prove that the key came
        // from storage and was not left over from the first activity.
        AES256.setSecretKey("")
        activity = TestSupport.launch().get()
        // This is checked straight after launch with no wait, so the stored key must be in place
        // before the first request goes out.
        assertEquals(RndKeyStore.getNetworkKey(prefs), AES256.secretKey)
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the user grid") { grid.adapter?.itemCount ?: 0 > 0 }
        // The grid's first row must be the user just signed up, which shows that the search reply
        // was read with the reused key.
        assertEquals(nickname, grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.ivNickName).text.toString())
        // every request went through one queue: its four network threads, not four more per request
        waitUntil("one request queue") { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } == 4 }
    }

    @Test
    fun agreementOverlayStepsThroughThreeTextsThenSignIn() {
        firstStart()
        val title = activity.findViewById<Toolbar>(R.id.agreeTitle)
        val contents = activity.findViewById<TextView>(R.id.agreeContents)
        assertEquals("서비스 이용약관", title.title)
        assertEquals(activity.getString(R.string.agreement_service_content), contents.text.toString())
        val agree = activity.findViewById<View>(R.id.agreeBtn)
        agree.performClick()
        assertEquals("위치기반정보 이용약관", title.title)
        assertEquals(activity.getString(R.string.agreement_location_content), contents.text.toString())
        agree.performClick()
        assertEquals("개인정보 이용약관", title.title)
        assertEquals(activity.getString(R.string.agreement_privacy_content), contents.text.toString())
        agree.performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.agreeLayout).visibility)
        assertEquals("true", RndKeyStore.initSharedPreferences(app).getString("agreement", ""))
        dialogTitled("로그인")
    }

    @Test
    fun signInStoresTheUserAndShowsTheIdentityCheck() {
        // a start that finds the network key but no user
        TestSupport.exchangeKey()
        firstStart()
        val id = uniqueId()
        val seq = TestSupport.signUp(id, "로그인맨", "secret1")
        signIn(id, "secret1")
        // The preferences are read only after the completion dialog has appeared.
        dialogTitled("처리 완료")
        val prefs = RndKeyStore.initSharedPreferences(app)
        assertEquals(id, prefs.getString("id", ""))
        // -1 is the default passed in, so a missing user_seq fails this assertion instead of
        // passing by accident.
        assertEquals(seq, prefs.getInt("user_seq", -1))
        assertEquals("로그인맨", prefs.getString("nickname", ""))
        // The same seq must also be in the in-memory CommonData, not only in preferences.
        assertEquals(seq, CommonData.userSeq)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.athentication_view).visibility)
        // that start set the drawer up, so its menu opens a screen
        TestSupport.openScreen(activity, R.id.nav_notice)
        assertEquals(R.id.nav_notice, TestSupport.destination(activity))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndSignInAgain() {
        firstStart()
        val id = uniqueId()
        TestSupport.signUp(id, "틀린비번", "secret1")
        signIn(id, "nope")
        val error = dialogTitled("처리 실패")
        // Only one word of the server's description is matched, not the full text.
        assertTrue(dialogText(error, R.id.tvDescription).contains("비밀번호"))
        // A user_seq still at the -1 default means the failed sign-in stored no user.
        assertEquals(-1, RndKeyStore.initSharedPreferences(app).getInt("user_seq", -1))
    }

    @Test
    fun signUpFromSignInCreatesTheUser() {
        firstStart()
        agreeAll()
        // The negative button of the sign-in dialog leads to sign-up.
        click(dialogTitled("로그인"), R.id.btnNegative)
        val signUp = dialogTitled("가입하기")
        val id = uniqueId()
        type(signUp, id, "pass99", "pass99", "새내기")
        click(signUp, R.id.btnPositive)
        dialogTitled("처리 완료")
        val prefs = RndKeyStore.initSharedPreferences(app)
        assertEquals(id, prefs.getString("id", ""))
        assertEquals("새내기", prefs.getString("nickname", ""))
        assertNotEquals(-1, prefs.getInt("user_seq", -1))
        // the backend keeps the Base64-sent id, password and nickname as typed
        val login = TestSupport.backend("/user/login.json", JSONObject().put("id", id).put("password", "pass99"))
        assertEquals("새내기", login.getJSONObject("resultData").getString("nickname"))
    }

    @Test
    fun signUpChecksItsFieldsAndTheTakenId() {
        firstStart()
        val taken = uniqueId()
        TestSupport.signUp(taken, "먼저온사람")
        agreeAll()
        click(dialogTitled("로그인"), R.id.btnNegative)
        // Each pair holds the four fields to type and the exact error text expected. A mismatched
        // confirmation and an empty nickname share one message, and a three-character id ("abc")
        // or password ("pw1") gets the four-character rule.
        val cases = listOf(
            arrayOf(uniqueId(), "pass99", "pass98", "닉") to "입력되지 않은 항목이 있거나 비밀번호가 일치하지 않습니다. 다시 입력해주세요.",
            arrayOf(uniqueId(), "pass99", "pass99", "") to "입력되지 않은 항목이 있거나 비밀번호가 일치하지 않습니다. 다시 입력해주세요.",
            arrayOf("abc", "pass99", "pass99", "닉") to "아이디와 비밀번호는 4자이상 입력해주세요.",
            arrayOf(uniqueId(), "pw1", "pw1", "닉") to "아이디와 비밀번호는 4자이상 입력해주세요."
        )
        // Each pass looks up a fresh sign-up dialog, which relies on the previous pass's confirm
        // click bringing that dialog back.
        for ((fields, message) in cases) {
            val signUp = dialogTitled("가입하기")
            type(signUp, *fields)
            click(signUp, R.id.btnPositive)
            val error = dialogTitled("처리 실패")
            assertEquals(message, dialogText(error, R.id.tvDescription))
            // confirming the error brings the sign-up dialog back
            click(error, R.id.btnPositive)
        }
        val signUp = dialogTitled("가입하기")
        // The fields are valid but the id is the one signUp took above, so only the server can
        // reject it.
        type(signUp, taken, "pass99", "pass99", "닉")
        click(signUp, R.id.btnPositive)
        assertTrue(dialogText(dialogTitled("처리 실패"), R.id.tvDescription).contains("아이디"))
        // No rejected case may leave a user stored.
        assertEquals(-1, RndKeyStore.initSharedPreferences(app).getInt("user_seq", -1))
    }

    @Test
    fun identityCheckRedirectHidesTheViewAndUpdatesTheUser() {
        firstStart()
        val id = uniqueId()
        TestSupport.signUp(id, "인증할사람", "secret1")
        signIn(id, "secret1")
        // The identity view appears only after sign-in completes, so the test waits rather than
        // asserting at once.
        waitUntil("the identity check") { activity.findViewById<View>(R.id.athentication_view).visibility == View.VISIBLE }
        val webView = activity.findViewById<WebView>(R.id.athentication_webview)
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/randomchatsocial/kcpcert/start"))

        // The client installed by the activity is called directly with hand-built requests.
        val client = shadowOf(webView).webViewClient
        // the check's own pages load in the view
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://randomchat.example:8999/next")))
        // A false return means the WebView loads the URL itself, yet the client still acts on the
        // result=Y address by hiding the view, as the next line checks.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://authentication_result/?result=Y")))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.athentication_view).visibility)
        // The view hides at once, but the backend update does not arrive at once, so the login
        // reply is polled until athentication_yn reads Y.
        waitUntil("the backend to record the check") {
            TestSupport.backend("/user/login.json", JSONObject().put("id", id).put("password", "secret1"))
                .getJSONObject("resultData").getString("athentication_yn") == "Y"
        }
    }

    /**
     * A minimal request that reports a main-frame GET redirect with no headers and no gesture;
     * only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}

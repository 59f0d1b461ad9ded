/*
 * Drives MainActivity under Robolectric against the backend for a user whose sign-in data is
 * already stored. It checks that the first launch of a day grants points exactly once. It checks
 * that the FCM token reaches the backend both from the drawer header and from
 * PushService.onNewToken. It also checks that one memo push is handled differently on the search
 * screen, on the memo list and in the background. Each test starts from TestSupport.newDevice,
 * seeds users through direct backend calls, then asserts on views, dialogs and backend replies,
 * polling with waitUntil because the app's requests answer while the main looper is idled.
 */
package gartavia.com.randomchat

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
import gartavia.com.randomchat.TestSupport.openDialogs
import gartavia.com.randomchat.TestSupport.titleOf
import gartavia.com.randomchat.TestSupport.uniqueId
import gartavia.com.randomchat.TestSupport.waitUntil
import gartavia.com.randomchat.service.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Jobs 6-8: the returning visit, the push token and push messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReturningVisitAndPushTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    /**
     * A data-only message of type memo. Every push step reuses this same message, so what happens
     * depends only on where the app is when it arrives.
     */
    private val message = RemoteMessage.Builder("randomchat@fcm").addData("type", "memo").build()

    @Test
    fun returningVisitSkipsSignInAndGetsTheDaysPointsOnce() {
        // returningUser stores id, user_seq, nickname, photo and agreement in the keystore
        // preferences, so MainActivity takes the returning path instead of agreement and sign-in.
        val seq = TestSupport.returningUser("돌아온사람")
        val activity = TestSupport.launch().get()
        val points = dialogTitled("Point 지급")
        assertTrue(dialogText(points, R.id.tvDescription).contains("10 Point가 지급되었습니다."))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.agreeLayout).visibility)
        assertTrue(openDialogs().none { titleOf(it) == "로그인" })
        assertEquals(seq, CommonData.userSeq)
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("돌아온사람", header.findViewById<TextView>(R.id.nav_head_username).text.toString())
        // 310 is the balance right after signUp plus the 10 points named in the dialog, which puts
        // the starting balance at 300.
        assertEquals(310, TestSupport.points(seq))

        // a second visit the same day gives nothing
        TestSupport.click(points, R.id.btnPositive)
        // newDevice is not called again, so the preferences and the backend survive the finish and
        // the relaunch counts as a second visit on the same day.
        activity.finish()
        TestSupport.launch()
        TestSupport.noDialogs()
        // getShownDialogs keeps closed dialogs as well, so a count of one point dialog across both
        // launches proves the second launch showed none.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().count { titleOf(it) == "Point 지급" })
        assertEquals(310, TestSupport.points(seq))
    }

    @Test
    fun pushTokenReachesTheBackendFromTheHeaderButtonAndFromOnNewToken() {
        // searchUser reads only the first search hit, so the nickname is made unique to land on
        // exactly this user.
        val nickname = "토큰" + uniqueId()
        TestSupport.returningUser(nickname)
        val activity = TestSupport.launchReturning()
        assertEquals(0, TestSupport.searchUser(nickname).getInt("push_token_yn"))
        // MainActivity.setPushToken stores the token FCM hands it; the header's alert button sends it
        RndKeyStore.initSharedPreferences(app).edit().putString("token", "fcm-token-1").commit()
        // The backend still reports 0 here, so the change to 1 can only come from this click.
        activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<View>(R.id.nav_header_set_alert_button).performClick()
        waitUntil("the token at the backend") { TestSupport.searchUser(nickname).getInt("push_token_yn") == 1 }

        // a refreshed token goes out from PushService.onNewToken for the stored user
        val other = "새토큰" + uniqueId()
        // Stores a different, freshly signed-up user as user_seq. The second token can then only
        // reach that user if onNewToken sends it for the stored user.
        RndKeyStore.initSharedPreferences(app).edit().putInt("user_seq", TestSupport.signUp(uniqueId(), other)).commit()
        Robolectric.setupService(PushService::class.java).onNewToken("fcm-token-2")
        waitUntil("the refreshed token at the backend") { TestSupport.searchUser(other).getInt("push_token_yn") == 1 }
    }

    @Test
    fun pushMessageReloadsMemoScreensShowsADialogElsewhereAndNotifiesInTheBackground() {
        val me = TestSupport.returningUser("받는이")
        val controller = TestSupport.launch()
        TestSupport.click(dialogTitled("Point 지급"), R.id.btnPositive)
        TestSupport.noDialogs()
        val service = Robolectric.setupService(PushService::class.java)

        // in the foreground on the user search: the "memo arrived" dialog
        service.onMessageReceived(message)
        // The launch leaves the user search screen in front, and that is the case that gets a
        // dialog rather than a reload.
        dialogTitled("쪽지 도착")
        TestSupport.noDialogs()

        // on the memo list: the list reloads with the new memo
        TestSupport.openScreen(controller.get(), R.id.nav_memo_list)
        TestSupport.noDialogs()
        val list = controller.get().findViewById<RecyclerView>(R.id.memo_list)
        // Nothing has been sent to this user yet, so the list starts empty and a later count of 1
        // can only come from the reload.
        assertEquals(0, list.adapter!!.itemCount)
        // The memo is stored at the backend first, because the push carries only its type and the
        // reload must fetch the memo.
        TestSupport.sendMemo(TestSupport.signUp(uniqueId(), "보낸이"), me, "안녕하세요")
        service.onMessageReceived(message)
        waitUntil("the memo list to reload") { list.adapter!!.itemCount == 1 }

        // in the background: a notification
        controller.pause().stop()
        // ProcessLifecycleOwner reports the process stop only after a short delay. Advancing the
        // looper a second lets the app count as in the background before the next push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        service.onMessageReceived(message)
        // single fails if the background push posted no notification or more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("쪽지 도착", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("새로운 쪽지가 수신되었습니다.", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }
}

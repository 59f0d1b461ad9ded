/*
 * Opens the point screen for a returning user and follows both the balance label and
 * TestSupport.points through three buy buttons. The first purchase runs before
 * BillingClient.paysForTests is set and must add nothing. The test then sets the flag so that the
 * next two purchases complete as paid.
 */
package gartavia.com.randomchat

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import gartavia.com.randomchat.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 23: the point balance, and buying points through billing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PointsTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    @Test
    fun pointsShowTheBalanceAndAPaidPurchaseAddsItsPoints() {
        val me = TestSupport.returningUser("부자")
        val activity = TestSupport.launchReturning()
        TestSupport.openScreen(activity, R.id.nav_point_mng)
        val balance = activity.findViewById<TextView>(R.id.user_point_text)
        // A returning user's balance reads 310 once the screen has loaded it.
        waitUntil("the balance") { balance.text == "310 Point" }
        TestSupport.noDialogs()

        // unpaid: the flow ends cancelled and nothing is added
        activity.findViewById<View>(R.id.one_point_buy_btn).performClick()
        TestSupport.idle()
        TestSupport.noDialogs()
        assertEquals(310, TestSupport.points(me))

        // Set only after the unpaid check, so that the first purchase stays unpaid.
        BillingClient.paysForTests = true
        activity.findViewById<View>(R.id.five_point_buy_btn).performClick()
        // 310 plus 5500 from the five button.
        waitUntil("the new balance") { balance.text == "5810 Point" }
        activity.findViewById<View>(R.id.ten_point_buy_btn).performClick()
        // 5810 plus 11500 from the ten button, which the backend's 17310 must match.
        waitUntil("the new balance") { balance.text == "17310 Point" }
        assertEquals(17310, TestSupport.points(me))
    }
}

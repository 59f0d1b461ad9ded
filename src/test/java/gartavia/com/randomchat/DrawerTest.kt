/*
 * Drives the navigation drawer for a returning user in a Robolectric activity. The test uploads a
 * solid blue JPEG as the user's photo, stores its name in the preferences that RndKeyStore opens,
 * and launches the activity. It then checks that the header shows the nickname and the blue image,
 * opens each menu item's screen, and finally uses the header's settings button. Each test starts
 * from a fresh device state set up by TestSupport.newDevice.
 */
package gartavia.com.randomchat

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.google.android.material.navigation.NavigationView
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.time.Duration

/** Job 26: the drawer's screens, its header and the profile photo loaded through GlideApp. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DrawerTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    @Test
    fun everyMenuItemOpensItsScreenAndTheHeaderShowsTheUser() {
        val me = TestSupport.returningUser("서랍")
        // A 32 by 32 image filled with blue and saved at quality 95, so its center pixel stays
        // close to pure blue after JPEG compression.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }.toByteArray()
        // Uses commit rather than apply, so the photo name is written before the launched activity
        // reads it.
        RndKeyStore.initSharedPreferences(app).edit().putString("photo", TestSupport.uploadPhoto(me, "서랍", jpeg)).commit()
        val activity = TestSupport.launchReturning()
        val navView = activity.findViewById<NavigationView>(R.id.nav_view)
        val header = navView.getHeaderView(0)
        assertEquals("서랍", header.findViewById<TextView>(R.id.nav_head_username).text.toString())
        val image = header.findViewById<ImageView>(R.id.nav_header_userimage)
        // The photo loads asynchronously, so the test polls until a BitmapDrawable is set on the
        // view.
        waitUntil("the profile photo") { image.drawable is BitmapDrawable }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val center = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        // The loose thresholds, blue above 200 and red below 60, absorb changes from JPEG
        // compression and scaling. The pixel's hex value appears in the failure message.
        assertTrue("center pixel ${Integer.toHexString(center)}", Color.blue(center) > 200 && Color.red(center) < 60)

        for (i in 0 until navView.menu.size()) {
            val item = navView.menu.getItem(i)
            TestSupport.openScreen(activity, item.itemId)
            // The item's title is the failure message, which names the menu entry that did not
            // reach its own destination.
            assertEquals(item.title.toString(), item.itemId, TestSupport.destination(activity))
            TestSupport.noDialogs()
        }
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        header.findViewById<View>(R.id.nav_header_set_button).performClick()
        // Advances the main looper by one second so the drawer and the navigation it triggers
        // finish before the destination is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(R.id.nav_setting, TestSupport.destination(activity))
    }
}

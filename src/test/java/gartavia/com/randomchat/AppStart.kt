package gartavia.com.randomchat

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.gartavia.rnd_and.commons.http.AES256
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.shownDialog
import gartavia.com.randomchat.TestSupport.snapshot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (tools/start.sh): MainActivity launched on a new device against the backend stand-in, as
 * its host does; prints what the first screen shows and saves PNGs of it under target/screenshots.
 * The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        TestSupport.newDevice()
        val activity = TestSupport.launch().get()
        // Waits up to 30 000 ms for the key to be set and no dialog to be left showing.
        TestSupport.waitUntil("the key exchange and the first screen", 30_000) {
            AES256.secretKey != "" && shownDialog() == null
        }
        println("toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        // The agreement text is printed only when its layout is visible on this start.
        if (activity.findViewById<View>(R.id.agreeLayout).visibility == View.VISIBLE) {
            println("agreement: " + activity.findViewById<Toolbar>(R.id.agreeTitle).title)
            println(activity.findViewById<TextView>(R.id.agreeContents).text)
        }
        shownDialog()?.let {
            println("dialog: " + dialogText(it, R.id.tvTitle) + " / " + dialogText(it, R.id.tvDescription))
            // The dialog has its own window, so it is captured apart from the activity.
            println("saved " + snapshot(it.window!!.decorView, "start-dialog"))
        }
        println("saved " + snapshot(activity.window.decorView, "start-window"))
    }
}

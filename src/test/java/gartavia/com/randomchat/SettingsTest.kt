/*
 * Walks the profile settings form of a returning user through these steps in order: filled from
 * the backend, saved without a photo, saved with a camera photo that the backend then serves back,
 * saved with the photo removed, and reopened across an activity recreation. The profile is read
 * back through user/select at the backend and through the keystore preferences. The drawer header
 * must follow the nickname change. One test carries all the steps, because each save starts from
 * the profile the previous one left.
 */
package gartavia.com.randomchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.gartavia.rnd_and.ui.home.setting.SettingFragment
import com.google.android.material.navigation.NavigationView
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.base64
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
import java.net.URL

/** Job 19: the settings form, saved by GET or with a camera photo by multipart POST, and the drawer header. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SettingsTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    /**
     * The first resultData row of the backend profile for this user_seq.
     */
    private fun profile(seq: Int) = TestSupport.backend("/user/select.json", JSONObject().put("user_seq", "$seq"))
        .getJSONArray("resultData").getJSONObject(0)

    @Test
    fun settingsFillSaveWithAndWithoutAPhotoAndTheHeaderFollows() {
        val id = uniqueId()
        val me = TestSupport.returningUser("설정전", id)
        // Seeds known values (an introduction, age_seq 3 and sex F) for the form to show. Nickname
        // and introduce go base64-encoded, as the app sends them.
        TestSupport.backend("/user/update.json", JSONObject().put("user_seq", "$me").put("nickname", base64("설정전"))
            .put("introduce", base64("안녕하세요")).put("age_seq", "3").put("local_seq", "0").put("sex", "F").put("changePhotoYN", "N"))
        // The controller is kept so the activity can be recreated at the end. launchReturning then
        // settles this same activity.
        val controller = TestSupport.launch()
        val activity = TestSupport.launchReturning(controller)
        TestSupport.openScreen(activity, R.id.nav_setting)
        val nickname = activity.findViewById<EditText>(R.id.setting_nickname)
        waitUntil("the form") { nickname.text.toString() == "설정전" }
        TestSupport.noDialogs()
        assertEquals(id, activity.findViewById<EditText>(R.id.setting_user_id).text.toString())
        assertEquals("안녕하세요", activity.findViewById<EditText>(R.id.setting_introduce).text.toString())
        val gender = activity.findViewById<RadioGroup>(R.id.setting_gender)
        // Sex F checks the third radio button, the one at index 2.
        assertEquals(gender.getChildAt(2).id, gender.checkedRadioButtonId)
        // age_seq 3 shows as spinner position 2, one below the stored value.
        assertEquals(2, activity.findViewById<Spinner>(R.id.setting_age).selectedItemPosition)

        // a save without a photo goes by GET
        nickname.setText("설정후")
        // With no photo chosen, this save goes by GET.
        activity.findViewById<View>(R.id.setting_save_button).performClick()
        val header = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil("the header") { header.findViewById<TextView>(R.id.nav_head_username).text == "설정후" }
        TestSupport.noDialogs()
        // One save carries the new nickname to the backend, the stored preferences and the header.
        assertEquals("설정후", profile(me).getString("nickname"))
        assertEquals("설정후", RndKeyStore.initSharedPreferences(app).getString("nickname", ""))

        // a camera photo goes by multipart POST and is served back
        val screen = TestSupport.currentScreen<SettingFragment>(activity)
        // A 40 by 40 red bitmap, handed over in the data extra the way a camera thumbnail comes
        // back.
        val photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // the result may come while the photo view is not laid out yet
        activity.findViewById<View>(R.id.setting_user_photo).layout(0, 0, 0, 0)
        // Fed straight to the fragment with request code 1 and RESULT_OK, with no real camera
        // involved.
        screen.onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("data", photo))
        activity.findViewById<View>(R.id.setting_save_button).performClick()
        waitUntil("the uploaded photo") { profile(me).getString("photo_profile") != "" }
        TestSupport.noDialogs()
        // getProfilePhotoURL turns the stored file name into the address that the preferences must
        // hold.
        val url = CommonData.getProfilePhotoURL(profile(me).getString("photo_profile"))
        assertEquals(url, RndKeyStore.initSharedPreferences(app).getString("photo", ""))
        val served = URL(url).readBytes()
        // More than 100 bytes that begin with the JPEG start-of-image marker show that the backend
        // kept and serves an encoded image, not an empty file.
        assertTrue(served.size > 100 && served[0] == 0xFF.toByte() && served[1] == 0xD8.toByte())

        // deleting the photo is saved by GET with changePhotoYN Y
        activity.findViewById<View>(R.id.setting_delete_photo).performClick()
        activity.findViewById<View>(R.id.setting_save_button).performClick()
        // An empty photo_profile at the backend marks the deletion as saved.
        waitUntil("the deleted photo") { profile(me).getString("photo_profile") == "" }
        TestSupport.noDialogs()

        // settings opened anew (by way of another screen), and the activity recreated before the
        // form's reply arrives: the left screen's reply does no harm and the new screen fills
        TestSupport.uploadPhoto(me, "설정후", served)
        // A photo is first put back at the backend directly, so the reopened form has a full
        // profile to load. Passing through the notice screen makes settings a new screen.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_notice, 0)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_setting, 0)
        // Runs the pending navigation so the settings fragment exists and sends its form request
        // before the recreate.
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.executePendingTransactions()
        // Real time for the form request to go out and still be in flight when the activity is
        // torn down.
        Thread.sleep(500)
        controller.recreate()
        // The new activity is read from the controller, and the ?. covers the moment before its
        // form view exists.
        waitUntil("the form again") { controller.get().findViewById<EditText>(R.id.setting_nickname)?.text.toString() == "설정후" }
        TestSupport.noDialogs()
    }
}

/*
 * Checks the location step that a returning user's start triggers, in two cases. When both
 * location permissions are granted before launch, simulated fixes go through the LocationManager
 * shadow, and the backend's user search shows which fix was stored. When the permissions are not
 * granted, the test replays Dexter's permission activity itself and denies both.
 */
package gartavia.com.randomchat

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.karumi.dexter.DexterActivity
import gartavia.com.randomchat.TestSupport.app
import gartavia.com.randomchat.TestSupport.dialogText
import gartavia.com.randomchat.TestSupport.dialogTitled
import gartavia.com.randomchat.TestSupport.uniqueId
import gartavia.com.randomchat.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 9: Dexter asks for location; a fix goes to the backend once, a denial shows its dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LocationTest {
    @Before
    fun newDevice() = TestSupport.newDevice()

    /**
     * Builds a fix from the given provider with the current time and an accuracy of 5 metres.
     */
    private fun fix(provider: String, latitude: Double, longitude: Double) = Location(provider).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
        accuracy = 5f
    }

    @Test
    fun grantedLocationSendsTheFirstFixOnceAsLatitudeAndLongitude() {
        // Both permissions are granted before launch, unlike in deniedLocationShowsItsDialog,
        // which leaves them ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val nickname = "위치" + uniqueId()
        TestSupport.returningUser(nickname)
        TestSupport.launchReturning()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.5, 127.0))
        // The upload does not finish at once, so the search is polled until a latitude field
        // appears.
        waitUntil("the fix at the backend") { TestSupport.searchUser(nickname).has("latitude") }
        TestSupport.noDialogs()
        // Read again after the wait: the stored pair must be the first fix's 37.5 and 127.0,
        // within 1e-6.
        var user = TestSupport.searchUser(nickname)
        assertEquals(37.5, user.getDouble("latitude"), 1e-6)
        assertEquals(127.0, user.getDouble("longitude"), 1e-6)

        // a later fix, from either provider, is not sent again
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.1, 129.0))
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.1, 129.0))
        TestSupport.noDialogs()
        user = TestSupport.searchUser(nickname)
        // The latitude is still 37.5 and not 35.1, so neither later fix replaced the first.
        assertEquals(37.5, user.getDouble("latitude"), 1e-6)
    }

    @Test
    fun deniedLocationShowsItsDialog() {
        TestSupport.returningUser("거절" + uniqueId())
        TestSupport.launchReturning()
        // Dexter asks through its own activity; the user denies both
        val request = shadowOf(app).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, request.component!!.className)
        // The intent is replayed into a real DexterActivity so that its permission callback can be
        // fed by hand.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, request).setup().get()
        dexter.onRequestPermissionsResult(42,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // Denying both permissions must bring up this dialog with the exact explanation below.
        val dialog = dialogTitled("권한 필요")
        assertEquals("사용자와의 거리를 알기 위해서는 위치사용권한이 필요합니다.", dialogText(dialog, R.id.tvDescription))
    }
}

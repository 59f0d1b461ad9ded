/*
 * Checks CommonData's helpers and request builders under Robolectric, and checks ChCrypto's output
 * by decrypting it with the inverse cipher. Tests that depend on CommonData's GPS position or on
 * AES256's key set them first, because both are shared static state that persists between tests in
 * one process.
 */
package gartavia.com.randomchat

import android.net.Uri
import android.util.Base64
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.commons.http.ChCrypto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** CommonData's request builders and helpers, and the request encryption the backend decrypts. */
@RunWith(RobolectricTestRunner::class)
class CommonDataTest {

    @Test
    fun searchParamsCarryTheLocationOnlyWithADistance() {
        CommonData.gpsLatitude = 37.5
        CommonData.gpsLongitude = 127.0
        // Distance 8 is non-zero, so the request also carries the current latitude and longitude.
        // The quoted nickname checks that the text is escaped into JSON that JSONObject can parse
        // back unchanged.
        val near = JSONObject(CommonData.getUserSearchOptionParam("F", 3, 24, 12, 8, "kim \"k\""))
        assertEquals("F", near.getString("sex"))
        assertEquals("3", near.getString("age_seq"))
        assertEquals("24", near.getString("start_index"))
        assertEquals("12", near.getString("end_index"))
        assertEquals("8", near.getString("distance"))
        assertEquals(37.5, near.getString("latitude").toDouble(), 1e-6)
        assertEquals(127.0, near.getString("longitude").toDouble(), 1e-6)
        assertEquals("kim \"k\"", near.getString("search_text"))

        // Distance 0 leaves out both the location and the distance, even though a GPS position is
        // still set from above.
        val anywhere = JSONObject(CommonData.getUserSearchOptionParam("A", 1, 0, 12, 0, ""))
        assertFalse(anywhere.has("latitude") || anywhere.has("distance"))
    }

    @Test
    fun genderDistanceAndUpdateTimeTexts() {
        assertEquals("男", CommonData.getGenderDesc("M"))
        assertEquals("女", CommonData.getGenderDesc("F"))
        assertEquals("비공개", CommonData.getGenderDesc("S"))

        // The other user's latitude "0" yields "?km" rather than a computed distance.
        assertEquals("?km", CommonData.getDistance("0", "127.0"))
        CommonData.gpsLatitude = 37.5
        CommonData.gpsLongitude = 127.0
        assertEquals("0.0km", CommonData.getDistance("37.5", "127.0"))
        // A tenth of a degree of latitude is about 11.1 km, so the pattern accepts 10 or 11
        // followed by decimals.
        assertTrue(CommonData.getDistance("37.6", "127.0").matches(Regex("1[01]\\.\\d+km")))

        val format = SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.KOREA)
        // Formats a time that many seconds ago in the yy/MM/dd HH:mm:ss form that getUpdTime
        // reads. Whole units are shown, so 150 s gives 2 minutes and 3 h 100 s gives 3 hours.
        fun ago(seconds: Long) = CommonData.getUpdTime(format.format(System.currentTimeMillis() - seconds * 1000))
        assertTrue(ago(30).endsWith("초전"))
        assertEquals("2분전", ago(150))
        assertEquals("3시전", ago(3 * 3600 + 100))
        assertEquals("2일전", ago(2 * 86400 + 100))
    }

    @Test
    fun imagesArePlaceholdersByGenderOrEncryptedThumbnailAddresses() {
        assertEquals(R.drawable.no_user_image_man, CommonData.getImageURL("", "M"))
        assertEquals(R.drawable.no_user_image_girl, CommonData.getImageURL("", "F"))
        assertEquals(R.drawable.no_user_image, CommonData.getImageURL("", "S"))

        AES256.setSecretKey("0123456789abcdef0123456789ABCDEF")
        val url = Uri.parse(CommonData.getImageURL("p1_2.jpeg", "M") as String)
        assertEquals("app-server.example", url.host)
        assertEquals("/randomchatsocial/user/photo.jpeg", url.path)
        // The query parameter decrypts to JSON that names the thumb_-prefixed file, so the image
        // address carries the file name only in encrypted form.
        assertEquals("{\"file_name\":\"thumb_p1_2.jpeg\"}", decrypt(url.getQueryParameter("randomchatsocial")!!))
        assertEquals("", CommonData.getProfilePhotoURL(""))
    }

    /** The backend's side of ChCrypto: AES-256/CBC/PKCS5 under the network key, IV its first 16 bytes. */
    private fun decrypt(text: String): String {
        val key = AES256.secretKey.toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key.copyOf(16)))
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)))
    }

    @Test
    fun requestsAreEncryptedUnderTheNetworkKeyAndDifferByKey() {
        AES256.setSecretKey("0123456789abcdef0123456789ABCDEF")
        val body = "{\"nickname\":\"김철수\",\"requestSeq\":\"0\"}"
        val sealed = ChCrypto.aesEncrypt(body)
        // The Base64 output must not reveal the plaintext field names, and decryption must return
        // the body unchanged, including its non-ASCII nickname.
        assertFalse(sealed.contains("requestSeq"))
        assertEquals(body, decrypt(sealed))
        // The same body under another key must encrypt to different text. The IV also comes from
        // the key, so changing the key changes both.
        AES256.setSecretKey("fedcba9876543210fedcba9876543210")
        assertFalse(sealed == ChCrypto.aesEncrypt(body))
    }
}

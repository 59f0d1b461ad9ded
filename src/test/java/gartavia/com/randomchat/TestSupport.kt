package gartavia.com.randomchat

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.bumptech.glide.Glide
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.Permissions
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.commons.http.ChCrypto
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.google.firebase.FirebaseApp
import gartavia.com.randomchat.service.PushService
import org.apache.commons.codec.binary.Base64
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

/**
 * What the device and the push host do for the app here (the keystore, the content providers, the
 * permissions an installed app holds), the backend stand-in, and waiting on the main looper.
 */
object TestSupport {
    private var backend: Process? = null

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the backend stand-in when nothing answers on its port. */
    @Synchronized
    fun ensureBackend() {
        if (answering()) return
        File("target").mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        backend = ProcessBuilder(java, "stubs/server/BackendStub.java")
            .redirectErrorStream(true).redirectOutput(File("target/backend-stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { backend?.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        while (!answering()) {
            check(System.currentTimeMillis() < deadline) { "the backend stand-in did not start" }
            Thread.sleep(100)
        }
    }

    private fun answering() = try {
        Socket("127.0.0.1", 8999).close(); true
    } catch (e: IOException) {
        false
    }

    /**
     * A new device: the keystore stand-in, the app's process-wide state cleared as at a process
     * start, the lifecycle-process provider started, INTERNET granted.
     */
    fun newDevice() {
        ensureBackend()
        FakeAndroidKeyStore.install()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        AES256.setSecretKey("")
        CommonData.gpsLatitude = 0.0
        CommonData.gpsLongitude = 0.0
        CommonData.UserSearchOptionData.apply { setSex("S"); setAge(0); setDistance(0); setSearchText("") }
        PushService.currentFragment = null
        Permissions.isPermissionLocation = false
        Glide.tearDown()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "gartavia.com.randomchat.lifecycle-process")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The dialog shown last, while it is showing. */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogText(dialog: Dialog, id: Int): String = dialog.findViewById<TextView>(id).text.toString()

    fun snapshot(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun base64(text: String) = String(Base64.encodeBase64(text.toByteArray()))

    fun uniqueId() = "u" + System.nanoTime().toString(36)

    /** A request to the backend stand-in as the app sends it, encrypted under the network key. */
    fun backend(path: String, body: JSONObject): JSONObject {
        val param = URLEncoder.encode(ChCrypto.aesEncrypt(body.toString()), "utf-8")
        return JSONObject(URL("${HttpClient.baseUrl}$path?randomchatsocial=$param").readText())
    }

    /** The app's first-start key exchange, done ahead so that MainActivity starts with a stored key. */
    fun exchangeKey() {
        val prefs = RndKeyStore.initSharedPreferences(app)
        RndKeyStore.createPairKey(prefs)
        val publicKey = URLEncoder.encode(RndKeyStore.getPublicKey(prefs), "utf-8")
        val reply = JSONObject(URL("${HttpClient.baseUrl}/service/init.json?publicKey=$publicKey").readText())
        AES256.setSecretKey(RndKeyStore.getEncryptKey(prefs, reply.getJSONObject("resultData").getString("secretKey")))
    }

    /** Signs a new user up at the backend; returns its user_seq. */
    fun signUp(id: String, nickname: String, password: String = "pw1234"): Int {
        val body = JSONObject().put("id", base64(id)).put("password", base64(password)).put("nickname", base64(nickname))
            .put("requestSeq", "1").put("introduce", "-").put("uuid", "").put("sex", "M").put("purpose_seq", "1").put("type", "and")
        return backend("/user/insert.json", body).getJSONObject("resultData").getInt("seq")
    }

    /**
     * A user who signed in before: keys exchanged, a user at the backend and what sign-in stores,
     * so that MainActivity starts as a returning visit. Returns the user_seq.
     */
    fun returningUser(nickname: String = "나", id: String = uniqueId()): Int {
        exchangeKey()
        val seq = signUp(id, nickname)
        RndKeyStore.initSharedPreferences(app).edit().putString("id", id).putInt("user_seq", seq)
            .putString("nickname", nickname).putString("photo", "").putString("agreement", "true").commit()
        return seq
    }
}

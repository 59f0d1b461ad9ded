package gartavia.com.randomchat

import android.Manifest
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.findNavController
import com.android.billingclient.api.BillingClient
import com.android.volley.RequestQueue
import com.bumptech.glide.Glide
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.Permissions
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.commons.http.ChCrypto
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.db.MemoDao
import com.google.android.material.navigation.NavigationView
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.google.firebase.FirebaseApp
import com.karumi.dexter.Dexter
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
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * What the device and the push host do for the app here (the keystore, the content providers, the
 * permissions an installed app holds), the backend stand-in, and waiting on the main looper.
 */
object TestSupport {
    /**
     * The backend process started by this JVM, or null when one was already answering.
     */
    private var backend: Process? = null

    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the backend stand-in when nothing answers on its port. */
    @Synchronized
    fun ensureBackend() {
        // A backend left running by an earlier class or run is reused.
        if (answering()) return
        File("target").mkdirs()
        // Runs the single source file directly with the JDK that runs the tests.
        val java = File(System.getProperty("java.home"), "bin/java").path
        backend = ProcessBuilder(java, "stubs/server/BackendStub.java")
            .redirectErrorStream(true).redirectOutput(File("target/backend-stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { backend?.destroy() })
        // Waits up to 30 s, polling every 100 ms, for the port to accept connections.
        val deadline = System.currentTimeMillis() + 30_000
        while (!answering()) {
            check(System.currentTimeMillis() < deadline) { "the backend stand-in did not start" }
            Thread.sleep(100)
        }
    }

    private fun answering() = try {
        // Any connection on port 8999 counts as the backend answering.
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
        // Room's singleton is closed and dropped, so the next getDatabase opens a new database.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.run {
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
        AES256.setSecretKey("")
        // The shared Volley queue is stopped and dropped, so replies to an earlier test's requests
        // cannot reach this one.
        HttpClient::class.java.getDeclaredField("sharedQueue").apply { isAccessible = true }.run {
            (get(null) as RequestQueue?)?.stop()
            set(null, null)
        }
        CommonData.gpsLatitude = 0.0
        CommonData.gpsLongitude = 0.0
        CommonData.UserSearchOptionData.apply { setSex("S"); setAge(0); setDistance(0); setSearchText("") }
        PushService.currentFragment = null
        Permissions.isPermissionLocation = false
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Glide.tearDown()
        FirebaseApp.clearInstancesForTest()
        BillingClient.paysForTests = false
        // the process-wide lifecycle starts over, as in a new process
        ProcessLifecycleOwner.get().apply {
            // With zero counters and pause and stop marked as sent, the owner stands as in a
            // process that has started no activity yet.
            listOf("mStartedCounter", "mResumedCounter").forEach { field(it).setInt(this, 0) }
            listOf("mPauseSent", "mStopSent").forEach { field(it).setBoolean(this, true) }
            (lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        }
        // Starting the initializer's provider attaches ProcessLifecycleOwner to the application,
        // as at app start.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "gartavia.com.randomchat.lifecycle-process")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // A fixed ANDROID_ID, so every test's device reports the same id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    private fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * setup() takes the activity through create, start and resume and makes it visible.
     */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Replies arrive on other threads and post to the main looper; idle() runs what they
            // posted.
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; open dialogs: " + openDialogs().map { titleOf(it) ?: it.javaClass.simpleName } }
            // The short sleep lets network threads make progress between looper runs.
            Thread.sleep(20)
        }
    }

    /** The dialog shown last, while it is showing. */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * getShownDialogs also lists dialogs already closed, so only showing ones are kept.
     */
    fun openDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun dialogText(dialog: Dialog, id: Int): String = dialog.findViewById<TextView>(id).text.toString()

    /**
     * Null for dialogs without a tvTitle view.
     */
    fun titleOf(dialog: Dialog): String? = dialog.findViewById<TextView?>(R.id.tvTitle)?.text?.toString()

    /** Waits for an open alert dialog with this title. */
    fun dialogTitled(title: String, timeoutMs: Long = 15_000): Dialog {
        waitUntil("a dialog titled $title", timeoutMs) { openDialogs().any { titleOf(it) == title } }
        // The newest matching dialog, if the same title is open more than once.
        return openDialogs().last { titleOf(it) == title }
    }

    /** Waits until no dialog is open (the app's result dialogs close themselves after a second). */
    fun noDialogs() = waitUntil("the dialogs to close") { openDialogs().isEmpty() }

    fun click(dialog: Dialog, id: Int) {
        dialog.findViewById<View>(id).performClick()
        idle()
    }

    /** MainActivity of a returning user, settled: the day's point dialog closed and the search loaded. */
    fun launchReturning(controller: ActivityController<MainActivity> = launch()): MainActivity {
        val activity = controller.get()
        click(dialogTitled("Point 지급"), R.id.btnPositive)
        noDialogs()
        return activity
    }

    fun snapshot(view: View, name: String): File {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * toByteArray() encodes as UTF-8, so Korean text survives the round trip.
     */
    fun base64(text: String) = String(Base64.encodeBase64(text.toByteArray()))

    /**
     * nanoTime in base 36; for example 1000000 gives "ulfls". Ids stay unique as long as nanoTime
     * advances between calls.
     */
    fun uniqueId() = "u" + System.nanoTime().toString(36)

    /** A request to the backend stand-in as the app sends it, encrypted under the network key. */
    fun backend(path: String, body: JSONObject): JSONObject {
        // The encrypted text is URL-encoded because it can contain "+", "/" and "=".
        val param = URLEncoder.encode(ChCrypto.aesEncrypt(body.toString()), "utf-8")
        return JSONObject(URL("${HttpClient.baseUrl}$path?randomchatsocial=$param").readText())
    }

    /** The app's first-start key exchange, done ahead so that MainActivity starts with a stored key. */
    fun exchangeKey() {
        val prefs = RndKeyStore.initSharedPreferences(app)
        // Makes a new key pair on each call, so every exchange gets a new secret key.
        RndKeyStore.createPairKey(prefs)
        val publicKey = URLEncoder.encode(RndKeyStore.getPublicKey(prefs), "utf-8")
        val reply = JSONObject(URL("${HttpClient.baseUrl}/service/init.json?publicKey=$publicKey").readText())
        AES256.setSecretKey(RndKeyStore.getEncryptKey(prefs, reply.getJSONObject("resultData").getString("secretKey")))
    }

    /** Signs a new user up at the backend; returns its user_seq. */
    fun signUp(id: String, nickname: String, password: String = "pw1234"): Int {
        if (AES256.secretKey == "") exchangeKey()
        // id, password and nickname go base64-encoded; the other fields are fixed sign-up values.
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

    /** Opens a screen from the drawer menu, as the user does. */
    fun openScreen(activity: MainActivity, id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    fun destination(activity: MainActivity) = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    fun <T> currentScreen(activity: MainActivity): T {
        @Suppress("UNCHECKED_CAST")
        return activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0] as T
    }

    /** Runs Room work off the main thread, as Room requires. */
    fun <T> io(work: (MemoDao) -> T): T {
        var result: Result<T>? = null
        // An exception in the worker is caught as a Result and rethrown on the caller's thread by
        // getOrThrow.
        val thread = Thread { result = runCatching { work(AppDatabase.getDatabase(app).getMemoDao()) } }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    /** The user as the backend's search reports it. */
    fun searchUser(nickname: String): JSONObject = backend("/user/searchSelect.json", JSONObject()
        .put("sex", "A").put("age_seq", "0").put("start_index", "0").put("end_index", "1").put("search_text", nickname))
        .getJSONArray("resultData").getJSONObject(0)

    fun sendMemo(from: Int, to: Int, text: String, nickname: String = "보낸이"): JSONObject = backend("/memo/insert.json", JSONObject()
        .put("message", base64(text)).put("my_user_seq", "$from").put("your_user_seq", "$to")
        .put("usePoint", "N").put("point", "0").put("nickname", nickname))

    fun block(my: Int, your: Int) {
        backend("/user/blockInsert.json", JSONObject().put("my_user_seq", "$my").put("your_user_seq", "$your"))
    }

    fun points(seq: Int) = backend("/user/selectPoint.json", JSONObject().put("user_seq", "$seq"))
        .getJSONArray("resultData").getJSONObject(0).getInt("point")

    /** Uploads a profile photo as the settings screen does (multipart POST); returns its file name. */
    fun uploadPhoto(seq: Int, nickname: String, jpeg: ByteArray): String {
        val profile = JSONObject().put("user_seq", "$seq").put("nickname", base64(nickname)).put("introduce", base64(""))
            .put("age_seq", "1").put("local_seq", "0").put("sex", "S").put("changePhotoYN", "N")
        // The multipart body is written by hand: the encrypted profile as "randomchatsocial", then
        // the JPEG as "uploadimage".
        val connection = URL("${HttpClient.baseUrl}/user/update.json").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary")
        connection.outputStream.use {
            it.write(("--b0undary\r\nContent-Disposition: form-data; name=\"randomchatsocial\"\r\n\r\n" +
                ChCrypto.aesEncrypt(profile.toString()) + "\r\n--b0undary\r\nContent-Disposition: form-data; " +
                "name=\"uploadimage\"; filename=\"image\"\r\nContent-Type: jpeg\r\n\r\n").toByteArray())
            it.write(jpeg)
            it.write("\r\n--b0undary--\r\n".toByteArray())
        }
        // The file name the backend gave the stored photo.
        return JSONObject(connection.inputStream.reader().readText()).getJSONObject("resultData").getString("photo")
    }
}

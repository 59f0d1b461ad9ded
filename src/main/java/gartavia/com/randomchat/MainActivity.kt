/*
 * Runs app start-up, first-use onboarding and the navigation drawer for this single activity.
 * onCreate reads a stored network key: without one, initService trades a freshly made public key
 * for an AES secret; with one, it restores the key and the saved user_seq. From there the terms
 * overlay leads to the sign-in dialog, which can switch to the sign-up dialog; both store the
 * returned profile through CommonData and then register the push token. State is shared through
 * CommonData (sharedPref, userSeq, nickName) and the AES256 key, so CommonData.sharedPref must be
 * set before any other step reads it.
 */
package gartavia.com.randomchat

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.android.volley.Response
import com.bumptech.glide.request.RequestOptions
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.GlideApp
import com.gartavia.rnd_and.commons.Permissions
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.gartavia.rnd_and.keystore.RndKeyStore
import com.gartavia.rnd_and.ui.home.usersearch.UserSearchFragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.labters.lottiealertdialoglibrary.DialogTypes
import org.apache.commons.codec.binary.Base64
import org.json.JSONObject

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Counts presses of the agreement button: 1 and 2 swap in the next terms text, 3 stores
     * consent and opens sign-in, and later presses match no branch.
     */
    private var agreeStep = 0
    /**
     * Assigned only in setLayoutUI; onSupportNavigateUp reads it, so Up before the layout is set
     * up would throw for an uninitialized lateinit.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navHeaderSetButton: Button
    private lateinit var navHeaderSetAlertButton: Button
    private lateinit var athenticationHeaderSetAlertButton: Button
    private lateinit var agreeBtn: Button
    private lateinit var agreeContents: TextView
    private lateinit var agreeLayout: LinearLayout
    private lateinit var agreeTitle: Toolbar
    private lateinit var db: AppDatabase
    /**
     * Rebuilt each time userSignUp runs; its validation error dialogs show this same stored
     * instance again.
     */
    private lateinit var signUpDialog: RNDAlertDialog
    /**
     * Sign-up's "log in" button shows this instance, which is already built because sign-up can
     * only be opened from the sign-in dialog.
     */
    private lateinit var signInDialog: RNDAlertDialog
    private lateinit var athenticationView: RelativeLayout
    private lateinit var athenticationWebview: WebView

    /**
     * Request bodies send the ordinal, so SignIn is 0, SignUp is 1 and Init is 2; for example,
     * userLoginUpdate sends requestSeq 1.
     */
    enum class RequestSeq {
        SignIn, SignUp, Init
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase is set up before setPushToken asks FirebaseMessaging for a token.
        FirebaseApp.initializeApp(this)
        // Must come first: nearly every later step dereferences CommonData.sharedPref with !!,
        // which throws if it is still null.
        CommonData.sharedPref = RndKeyStore.initSharedPreferences(this)

        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        drawerLayout = findViewById(R.id.drawer_layout)
        agreeBtn = findViewById(R.id.agreeBtn)
        agreeContents = findViewById(R.id.agreeContents)
        agreeLayout = findViewById(R.id.agreeLayout)
        agreeTitle = findViewById(R.id.agreeTitle)

        db =  AppDatabase.getDatabase(this)

        Permissions.isPermissionInternet(this)
        CommonData.initUserData(this)

        athenticationView = findViewById(R.id.athentication_view)
        athenticationWebview = findViewById(R.id.athentication_webview)
        // The certification pages need scripts and DOM storage; the chrome client handles
        // page-level browser UI such as JavaScript dialogs.
        athenticationWebview.settings.javaScriptEnabled = true
        athenticationWebview.settings.domStorageEnabled = true
        athenticationWebview.webChromeClient = WebChromeClient()
        athenticationHeaderSetAlertButton = findViewById(R.id.athentication_header_set_alert_button)

        // The header button restarts certification from its first page, whatever page is showing.
        athenticationHeaderSetAlertButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                athenticationWebview.loadUrl("http://randomchat.example:8999/randomchatsocial/kcpcert/start")
            }
        })

        athenticationWebview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                Log.d("MainActivity", "shouldOverrideUrlLoading authentication_result:" + request.url.host)
                // The "authentication_result" host marks a finished certification; every other
                // page of the check loads in the view
                return if (request.url.host == "authentication_result") {
                    Log.d("MainActivity", "authentication_result")
                    hideWebView()
                    // Reports the finished certification for the current userSeq; the reply is
                    // only logged.
                    var body = String.format("{\"user_seq\":\"%d\",\"requestSeq\":\"0\",\"athentication_yn\":\"Y\"}", CommonData.userSeq)
                    HttpClient(this@MainActivity, "/user/athentication/update.json", body, Response.Listener {
                        Log.d("TAGTest", it.toString())
                    }).requestGet()
                    false
                } else {
                    false
                }
            }
        }

        // "-" marks that no network key is stored yet, so a new one is negotiated; any other value
        // is used directly as the AES secret.
        val networkKey = RndKeyStore.getNetworkKey(CommonData.sharedPref!!) as String
        if (networkKey == "-") {
            initService()
        } else {
            AES256.setSecretKey(networkKey)
            // -1 is the default for a missing user_seq and means no account has signed in on this
            // device.
            CommonData.userSeq = CommonData.sharedPref!!.getInt("user_seq", -1)
            if (CommonData.userSeq == -1) {
                // The layout is built before showAgreeView so the drawer exists behind the overlay
                // and dialogs.
                setLayoutUI()
                showAgreeView()
            } else {
                // A returning user skips onboarding: the overlay is hidden, the push token is
                // refreshed and the login update may award points.
                agreeLayout.visibility = View.GONE
                setLayoutUI()
                setPushToken()
                userLoginUpdate(CommonData.userSeq)
            }
        }
    }

    private fun showAgreeView() {
        // Consent is stored as the string "true"; a missing key reads as "false" and shows the
        // terms.
        if (CommonData.sharedPref!!.getString("agreement", "false") == "false") {
            agreeLayout.visibility = View.VISIBLE
            // Consume touches so nothing below the agreement overlay reacts
            agreeLayout.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return true
                }
            })

            // The first page shows the service terms while agreeStep is still 0.
            agreeTitle.title = "서비스 이용약관"
            agreeContents.movementMethod = ScrollingMovementMethod()
            agreeContents.text = getString(R.string.agreement_service_content)

            agreeBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Example: from 0, the first press makes 1 (location terms), the second makes
                    // 2 (privacy terms), the third makes 3 (store consent, hide overlay, sign in).
                    agreeStep++
                    if (agreeStep == 1) {
                        agreeTitle.title = "위치기반정보 이용약관"
                        agreeContents.text = getString(R.string.agreement_location_content)
                    } else if (agreeStep == 2) {
                        agreeTitle.title = "개인정보 이용약관"
                        agreeContents.text = getString(R.string.agreement_privacy_content)
                    } else if (agreeStep == 3) {
                        // Stored so the next launch's showAgreeView goes straight to sign-in.
                        CommonData.sharedPref!!.edit().putString("agreement", "true").apply()
                        agreeLayout.visibility = View.GONE
                        userSignIn()
                    }
                }
            })
        } else {
            agreeLayout.visibility = View.GONE
            userSignIn()
        }
    }

    /**
     * Always reloads the start page, so every call begins certification afresh; it runs after
     * sign-up and after a sign-in that reports athentication_yn "N".
     */
    internal fun showWebView() {
        athenticationView.visibility = View.VISIBLE
        athenticationWebview.loadUrl("http://randomchat.example:8999/randomchatsocial/kcpcert/start")
    }

    /**
     * Only hides the container; the WebView keeps whatever page it last loaded.
     */
    private fun hideWebView() {
        athenticationView.visibility = View.GONE
    }

    /**
     * Fetches the current messaging token asynchronously, keeps it in preferences and sends it to
     * the server under the current userSeq; a failed fetch is logged and nothing is stored or
     * sent.
     */
    internal fun setPushToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String?>) {
                if (!task.isSuccessful) {
                    Log.e("msg", "Fetching FCM registration token failed", task.exception)
                    return
                }
                val token = task.result
                Log.d("MainActivity", token)
                // A null token is kept as an empty string.
                CommonData.setDataPref(this@MainActivity, "token", token ?: "")
                val body = String.format("{\"user_seq\":\"%d\",\"push_token\":\"%s\",\"requestSeq\":\"0\"}", CommonData.userSeq, token)
                HttpClient(this@MainActivity, "/user/update.json", body, Response.Listener {
                    Log.d("TAGTest", it.toString())
                })
                        .requestNoDialogGet()
            }

        })
    }

    /**
     * Wires the drawer header, its two buttons and the NavController; it must run before anything
     * looks up fragments under nav_host_fragment.
     */
    private fun setLayoutUI() {
        val navView = findViewById<NavigationView>(R.id.nav_view)
        // Raised above its siblings in the drawer layout so it is drawn on top and gets touches
        // first.
        navView.bringToFront()
        navView.setNavigationItemSelectedListener(this)

        val navController = findNavController(R.id.nav_host_fragment)

        val headerView = navView.getHeaderView(0)
        val usernameView = headerView.findViewById<TextView>(R.id.nav_head_username)
        // This text is replaced at the end of the method by the stored "nickname" preference.
        usernameView.text = CommonData.getUserNickname(this)

        val img = headerView.findViewById<ImageView>(R.id.nav_header_userimage)
        GlideApp.with(this)
            .load(CommonData.getUserImage(this))
            .centerCrop()
            .apply(RequestOptions().circleCrop())
            .into(img)

        navHeaderSetAlertButton = headerView.findViewById(R.id.nav_header_set_alert_button)

        navHeaderSetAlertButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The header alert button hands token registration to CommonData.setPushToken.
                CommonData.setPushToken(this@MainActivity)
            }
        })

        navHeaderSetButton = headerView.findViewById(R.id.nav_header_set_button)

        navHeaderSetButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Navigates first, then closes the drawer so the settings screen is visible.
                navController.navigate(R.id.nav_setting)
                drawerLayout.closeDrawers()
            }
        })

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_user_search, R.id.nav_memo_list, R.id.nav_notice,
                R.id.nav_setting, R.id.nav_recommend, R.id.nav_agree,
                R.id.nav_password, R.id.nav_block, R.id.nav_point_mng,
                R.id.nav_delete_user, R.id.nav_open_meet
            ), drawerLayout
        ) {
            // Fallback for Up: returning false reports it unhandled, which lets
            // onSupportNavigateUp fall back to super.
            false
        }
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        val sharedPref = CommonData.sharedPref!!
        // The final header name comes from the "nickname" preference, or "" if none is stored.
        usernameView.setText(sharedPref.getString("nickname", ""))
    }

    /**
     * Negotiates the network key on first run. The agreement or sign-in flow starts at once, while
     * the key exchange runs in the background.
     */
    private fun initService() {
        showAgreeView()

        // A key pair is made and stored in the preferences; its public half becomes the request
        // body.
        RndKeyStore.createPairKey(CommonData.sharedPref!!)
        val publicKey = RndKeyStore.getPublicKey(CommonData.sharedPref!!)
        Log.d("key", publicKey)

        val jsonListener: Response.Listener<JSONObject> = Response.Listener {
            Log.d("TAGTest", it.toString())
            // getJSONObject and get throw if "resultData" or "secretKey" is absent, so the
            // listener stops before the key is set.
            it.getJSONObject("resultData").apply {
                val secretKey = this.get("secretKey") as String
                // The server's secret goes through RndKeyStore.getEncryptKey before becoming the
                // AES key used by later requests.
                AES256.setSecretKey(RndKeyStore.getEncryptKey(CommonData.sharedPref!!, secretKey))

                setLayoutUI()

                Log.d("MainActivity", "load data")
                // Requires a primary navigation fragment whose first child is a
                // UserSearchFragment; otherwise the !! or the cast throws.
                val userSearchFragment = this@MainActivity
                    .supportFragmentManager
                    .primaryNavigationFragment!!
                    .childFragmentManager
                    .fragments[0] as UserSearchFragment
                userSearchFragment.userSearchDataLoad()
            }
        }

        // Sent before any secret key is set on this path, so it uses the request variant without a
        // dialog or decryption.
        HttpClient(this, "/service/init.json", publicKey!!, jsonListener).requestNoDialogNoDecryptGet()
    }

    /**
     * Reports a login for an already known user; the reply's resultData.point drives the reward
     * dialog.
     */
    private fun userLoginUpdate(userSeq: Int) {
        val body = String.format("{\"user_seq\":\"%d\",\"requestSeq\":\"%d\",\"uuid\":\"%s\",\"type\":\"and\"}", userSeq, RequestSeq.SignUp.ordinal, CommonData.getUuid(this))
        HttpClient(this, "/user/loginUpdate.json", body, Response.Listener {
            Log.d("TAGTest", it.toString())
            val resultData: JSONObject = it.getJSONObject("resultData")
            receivePoint(resultData.getInt("point"))

        }).requestGet()
    }

    private fun receivePoint(point: Int) {
        // Only a positive point shows the dialog; 0 or a negative value shows nothing.
        if(point > 0) {
            RNDAlertDialog.Builder(this, DialogTypes.TYPE_SUCCESS)
                    .setTitle("Point 지급")
                    .setDescription(String.format("다시 방문해주셔서 감사합니다.\\r%d Point가 지급되었습니다.\\r3개월동안 이용을 안하실 경우\\r계정 정보가 삭제됩니다." , point))
                    .setPositiveListener(object : RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
        }
    }

    /**
     * Builds and shows the sign-up dialog with four inputs: id, password, password confirmation
     * and nickname.
     */
    private fun userSignUp() {
        signUpDialog = RNDAlertDialog.Builder(this, DialogTypes.TYPE_SUCCESS)
                .setTitle("가입하기")
                .setDescription("미성년자의 경우 이용이 제한됩니다.\r\n3개월동안 이용을 안하실 경우 계정정보가 삭제 됩니다.")
                .setInputOne("아이디")
                .setInputTwo("비밀번호")
                .setInputThree("비밀번호 확인")
                .setInputFour("별명")
                .setPositiveText("가입하기")
                .setNegativeText("로그인하기")
                .setPositiveListener(object : RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {

                        val id = dialog.tvEditOne.text.toString()
                        val password = dialog.tvEditTwo.text.toString()
                        val passwordC = dialog.tvEditThree.text.toString()
                        val nickname = dialog.tvEditFour.text.toString()
                        // Example: "abcd", "pw12", "pw12", "nick" passes both checks; "abc" passes
                        // this check but fails the next one, showing the length error.
                        if(id.isNotEmpty() && password.isNotEmpty() && passwordC.isNotEmpty() && nickname.isNotEmpty() && password == passwordC) {
                            if(id.length >= 4 && password.length >= 4) {
                                // Each field is Base64-encoded, and Base64 text holds no quotes or
                                // backslashes, so it can go straight into the JSON body.
                                val encId = String(Base64.encodeBase64(id.toByteArray()))
                                val encPw = String(Base64.encodeBase64(password.toByteArray()))
                                val encNn = String(Base64.encodeBase64(nickname.toByteArray()))
                                // introduce, sex and purpose_seq are fixed values; only id,
                                // password and nickname come from the dialog.
                                val body = String.format("{\"requestSeq\":\"%d\",\"id\":\"%s\",\"password\":\"%s\",\"introduce\":\"-\",\"nickname\":\"%s\",\"uuid\":\"%s\",\"sex\":\"M\",\"purpose_seq\":\"1\",\"type\":\"and\"}", RequestSeq.SignUp.ordinal,encId, encPw, encNn,  CommonData.getUuid(this@MainActivity))
                                HttpClient(this@MainActivity, "/user/insert.json", body, Response.Listener {
                                    Log.d("TAGTest", it.toString())
                                    val resultData: JSONObject = it.getJSONObject("resultData")

                                    // Sign-up reads the user number from "seq", while sign-in
                                    // reads it from "user_seq".
                                    val id = resultData.getString("id")
                                    CommonData.setDataPref(this@MainActivity, "id",  id)

                                    CommonData.setDataPref(this@MainActivity, "user_seq",  resultData.getInt("seq"))
                                    CommonData.userSeq = resultData.getInt("seq")

                                    val nickname = resultData.getString("nickname")
                                    CommonData.setDataPref(this@MainActivity, "nickname",  nickname)

                                    CommonData.nickName = resultData.getString("nickname")

                                    // A new account has no photo yet, so an empty string is
                                    // stored.
                                    val photo = ""
                                    CommonData.setDataPref(this@MainActivity, "photo",  photo)

                                    // The device's ANDROID_ID is stored as "udid".
                                    val udid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                                    CommonData.setDataPref(this@MainActivity, "udid",  udid)

                                    // After the result dialog, certification opens and the push
                                    // token is sent under the new userSeq.
                                    HttpClient.showLoginResultDialog(this@MainActivity, it, signUpDialog)
                                    showWebView()
                                    dialog.dismiss()

                                    setPushToken()
                                }).requestGet()
                                // The dialog closes right after the request is sent, before any
                                // reply arrives.
                                dialog.dismiss()
                            } else {
                                // Length error path: the dialog closes, and the error dialog's
                                // button shows signUpDialog again.
                                dialog.dismiss()
                                RNDAlertDialog.Builder(this@MainActivity, DialogTypes.TYPE_ERROR)
                                        .setTitle("처리 실패")
                                        .setDescription("아이디와 비밀번호는 4자이상 입력해주세요.")
                                        .setPositiveText("확인")
                                        .setPositiveListener(object : RNDAlertClickListener {
                                            override fun onClick(dialog: RNDAlertDialog) {
                                                dialog.dismiss()
                                                signUpDialog.show()
                                            }
                                        })
                                        .build()
                                        .show()
                            }
                        } else {
                            // Reached when any field is empty or the password and confirmation
                            // differ.
                            dialog.dismiss()
                            RNDAlertDialog.Builder(this@MainActivity, DialogTypes.TYPE_ERROR)
                                    .setTitle("처리 실패")
                                    .setDescription("입력되지 않은 항목이 있거나 비밀번호가 일치하지 않습니다. 다시 입력해주세요.")
                                    .setPositiveText("확인")
                                    .setPositiveListener(object : RNDAlertClickListener {
                                        override fun onClick(dialog: RNDAlertDialog) {
                                            dialog.dismiss()
                                            signUpDialog.show()
                                        }
                                    })
                                    .build()
                                    .show()
                        }
                    }

                })
                .setNegativeListener(object : RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {
                        dialog.dismiss()
                        // Switches back to the sign-in dialog.
                        signInDialog.show()
                    }

                })
                .build()
        // Not cancelable, so only its buttons can close it.
        signUpDialog.setCancelable(false)
        signUpDialog.show()

        // Clearing these flags after show() lets the inputs take focus and use the keyboard, and
        // the keyboard is asked to stay visible.
        signUpDialog.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }


    /**
     * Builds and shows the sign-in dialog; its second button rebuilds the sign-up dialog.
     */
    private fun userSignIn() {
        signInDialog = RNDAlertDialog.Builder(this, DialogTypes.TYPE_SUCCESS)
                .setTitle("로그인")
                .setDescription("반갑습니다.\r\n좋은 인연을 만들어 보세요.")
                .setInputOne("아이디")
                .setInputTwo("비밀번호")
                .setPositiveText("로그인하기")
                .setNegativeText("가입하기")
                .setPositiveListener(object : RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {
                        // JSONObject.quote adds the surrounding quotes and escapes the text, which
                        // is why id and password have no quotes in the template; ab"c becomes
                        // "ab\"c".
                        val body = String.format("{\"requestSeq\":\"%d\",\"id\":%s,\"password\":%s,\"uuid\":\"%s\",\"type\":\"and\"}",
                                RequestSeq.SignIn.ordinal, JSONObject.quote(dialog.tvEditOne.text.toString()), JSONObject.quote(dialog.tvEditTwo.text.toString()),  CommonData.getUuid(this@MainActivity))
                        HttpClient(this@MainActivity, "/user/login.json", body, Response.Listener {
                            Log.d("TAGTest", it.toString())
                            val resultData: JSONObject = it.getJSONObject("resultData")
                            val id = resultData.getString("id")
                            CommonData.setDataPref(this@MainActivity, "id", id)

                            CommonData.setDataPref(this@MainActivity, "user_seq", resultData.getInt("user_seq"))

                            val nickname = resultData.getString("nickname")
                            CommonData.setDataPref(this@MainActivity, "nickname", nickname)

                            // A null photo leaves the stored "photo" preference untouched.
                            if(!resultData.isNull("photo")) {
                                val photo = resultData.getString("photo")
                                CommonData.setDataPref(this@MainActivity, "photo",  photo)
                            }

                            val udid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                            CommonData.setDataPref(this@MainActivity, "udid", udid)

                            CommonData.nickName = resultData.getString("nickname")

                            CommonData.userSeq = resultData.getInt("user_seq")

                            // "N" means the account has not finished certification, which opens
                            // the WebView below.
                            val authentication = resultData.getString("athentication_yn")

                            HttpClient.showLoginResultDialog(this@MainActivity, it, signInDialog)
                            dialog.dismiss()
                            if(authentication == "N") {
                                showWebView()
                            }

                            setPushToken()
                        }).requestGet()
                    }

                })
                .setNegativeListener(object : RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {
                        dialog.dismiss()
                        userSignUp()
                    }

                })
                .build()
        // Same rules as the sign-up dialog: not cancelable and keyboard-ready.
        signInDialog.setCancelable(false)
        signInDialog.show()

        signInDialog.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

    }

    /**
     * Closes the start-side drawer and returns true, marking the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout.closeDrawer(Gravity.START)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Lets the NavController handle Up using the top-level set from setLayoutUI; when it cannot,
     * the activity's default Up runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Passes results to the superclass unchanged so hosted fragments still receive them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}

/*
 * A dialog that sends a memo to another user. onCreate lays out the window, opens the database and
 * calls findView, which binds the views and then calls setView to wire the buttons and choose a
 * Lottie animation. The send button runs sendData: it Base64-encodes the typed text, posts it with
 * both users' sequence numbers through HttpClient and, on success, saves a Memo row on the IO
 * dispatcher before clearing the input on Main. Instances come only from Builder, because the
 * constructor is private.
 */
package com.gartavia.rnd_and.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.db.Memo
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.codec.binary.Base64
import org.json.JSONObject

/**
 * mType picks the animation in setView, and yourNickname fills the prompt text and the saved Memo
 * row.
 */
class RNDMemoDialog private constructor(
    private val mActivity: Activity,
    private val mType: Int?,
    private var yourNickname: String,
    private var yourUserSeq : Int,
    private val mMemoReqListenerRNDAlert: RNDMemoClickListener?) : AlertDialog(mActivity){

    lateinit private var  memoDesc: TextView
    lateinit private var memoText: TextView
    lateinit private var  memoReqBtn: Button
    lateinit private var  memoCancelBtn: Button
    /**
     * Stays null until onCreate runs, so the db!! in sendData's success callback depends on the
     * dialog having been created first.
     */
    private var db: AppDatabase? = null
    private lateinit var lAnimation: LottieAnimationView
    private lateinit var photoReqBtn: Button
    private val mJob = Job()
    /**
     * Uses the Main dispatcher, so code after withContext(Dispatchers.IO) returns to the UI thread
     * and can touch views.
     */
    private val mScope = CoroutineScope(Dispatchers.Main + mJob)

    private val animationFadeIn: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_in)
    private val animationFadeOut: Animation = AnimationUtils.loadAnimation(context, R.anim.fade_out)

    /**
     * Shortens both loaded animations to 50 ms before they are ever started.
     */
    init {
        animationFadeIn.duration = 50
        animationFadeOut.duration = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_view_memo_dialog)
        // Makes the default dialog frame transparent, so only the inflated layout is visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.db = AppDatabase.getDatabase(mActivity)
        // Must follow setContentView, or the view ids would not resolve when the lateinit fields
        // are assigned.
        findView()
    }

    private fun findView(){
        lAnimation = findViewById(R.id.lAnimation)
        memoDesc = findViewById(R.id.dia_memo_desc)
        memoText = findViewById(R.id.dia_memo_text)
        memoCancelBtn = findViewById(R.id.dia_memo_cancel_btn)
        photoReqBtn = findViewById(R.id.dia_photo_req_btn)
        memoReqBtn = findViewById(R.id.dia_memo_req_btn)
        setView()
    }

    private fun sendData(){

        val myUserSeq = CommonData.getUserSeq(mActivity)
        val myUserNickname = CommonData.getUserNickname(mActivity)
        val message = memoText.text.toString()
        // Encodes the bytes from the platform default charset, so the text "hi" is sent as "aGk=".
        val memoMsg = String(Base64.encodeBase64(message.toByteArray()))

        // Every value goes out as a string: requestSeq is fixed at "0", point at "60", and
        // usePoint at "Y".
        val req = JSONObject()
            .put("message", memoMsg)
            .put("my_user_seq", myUserSeq.toString())
            .put("your_user_seq", yourUserSeq.toString())
            .put("requestSeq", 0.toString())
            .put("usePoint", "Y")
            .put("point", 60.toString())
            .put("nickname", myUserNickname.toString())
            .toString()

        val onSuccess = Response.Listener<JSONObject> {
                response ->
            val resultData = response.getJSONObject("resultData")
            // strip the separators so reg_date is stored as plain digits
            val regDate = resultData.getString("reg_date").replace(":", "").replace("/", "").replace(" ", "")

            // The insert runs on the IO dispatcher and the field is cleared back on Main; the
            // saved memo is the message as sent, whatever the field holds by then.
            mScope.launch {
                withContext(Dispatchers.IO) {
                    // Stores the plain message, not the Base64 memoMsg, together with the
                    // cleaned-up regDate, for example "2020/01/02 03:04" becomes "202001020304".
                    db!!.getMemoDao().memoInfoInsert(Memo(0, 0, message, regDate, myUserSeq, yourUserSeq, yourNickname, "", 0, 0, 0, "", "T" ))
                }
                // Runs only after the insert has finished.
                memoText.text = ""
            }


        }

        // Only a success listener is passed, so the local save and the clearing of the field
        // happen only on the success path.
        HttpClient(context, "/memo/insert.json", req, onSuccess).requestGet()
    }

    private fun setView() {
        memoDesc.text = yourNickname + "님께 보낼 메시지나 사진을 입력해주세요." +
                "전송시 Point가 소진됩니다."
        lAnimation.startAnimation(animationFadeIn)
        memoReqBtn.setOnClickListener {
            sendData()
        }
        memoCancelBtn.setOnClickListener {
            dismiss()
        }
        photoReqBtn.setOnClickListener {
            // The photo button only opens a warning alert, and that alert's single button closes
            // it.
            RNDAlertDialog.Builder(
                context = context,
                type = DialogTypes.TYPE_WARNING
            )
                .setTitle("채팅요청")
                .setDescription("준비중입니다.쪽지전송을 이용해주세요.")
                .setNegativeText("확인")
                .setNegativeListener(object : RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {
                        dialog.dismiss()
                    }
                })

                .build()
                .show()
        }
        // Loading and question animations loop forever, while success, error and warning play
        // once. Any other value, including null, sets no animation here.
        when (mType) {
            DialogTypes.TYPE_LOADING -> {
                lAnimation.setAnimation("loading.json")
                lAnimation.repeatCount = LottieDrawable.INFINITE
            }
            DialogTypes.TYPE_SUCCESS -> {
                lAnimation.setAnimation("success.json")
                lAnimation.repeatCount = 0
            }
            DialogTypes.TYPE_ERROR -> {
                lAnimation.setAnimation("error.json")
                lAnimation.repeatCount = 0
            }
            DialogTypes.TYPE_WARNING -> {
                lAnimation.setAnimation("warning.json")
                lAnimation.repeatCount = 0
            }
            DialogTypes.TYPE_QUESTION -> {
                lAnimation.setAnimation("question.json")
                lAnimation.repeatCount = LottieDrawable.INFINITE
            }
        }

        // Starts whatever animation the when block chose, after the fade-in that began above.
        lAnimation.playAnimation()
    }


    /**
     * As a data class, its equality and copy cover only the constructor parameters, not the
     * listener set afterwards.
     */
    data class Builder(
        private val activity: Activity,
        val type: Int? = null,
        private val yourNickname : String,
        private val yourUserSeq : Int
    ) {
        private var memoReqListenerRNDAlert: RNDMemoClickListener? = null
        val negativeListener: RNDMemoClickListener?
            get() = memoReqListenerRNDAlert
        fun setMemoReqListener(memoReqListener: RNDMemoClickListener?): Builder {
            this.memoReqListenerRNDAlert = memoReqListener
            return this
        }
        /**
         * Passes the listener given to setMemoReqListener, or null if that was never called.
         */
        fun build() = RNDMemoDialog(activity, type, yourNickname, yourUserSeq, memoReqListenerRNDAlert)
    }
}

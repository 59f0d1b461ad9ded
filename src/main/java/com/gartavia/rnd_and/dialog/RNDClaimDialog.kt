/*
 * Shows a report dialog with a Lottie animation, three report buttons and a cancel button. The
 * constructor stores the user pair and type and loads the fade animations. onCreate inflates the
 * layout and calls findView, which binds the views and then calls setView to attach the click
 * handlers and pick the animation asset. Each report button posts its claim type through sendData
 * and closes the dialog at once. A confirmation alert appears later, from the request's response
 * listener.
 */
package com.gartavia.rnd_and.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.android.volley.Response
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.labters.lottiealertdialoglibrary.DialogTypes
import gartavia.com.randomchat.R
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject

class RNDClaimDialog : AlertDialog {
    /**
     * Only build() can create the dialog, because the constructor is private; it passes the four
     * values straight through.
     */
    data class Builder(
        private val activity: Context,
        private val type: Int? = null,
        private val myUserSeq: Int,
        private val yourUserSeq: Int,
    ) {
        private var memoReqListenerRNDAlert: RNDMemoClickListener? = null
        fun build() =
            RNDClaimDialog(activity, type, myUserSeq, yourUserSeq)
    }

    private var memoText: TextView? = null
    private val mJob: CompletableJob = Job()
    /**
     * Coroutines launched in mScope run on the main thread as children of mJob, so cancelling mJob
     * cancels all of them.
     */
    private val mScope: CoroutineScope = CoroutineScope(Dispatchers.Main + mJob)

    private lateinit var db: AppDatabase
    private lateinit var lAnimation: LottieAnimationView
    private lateinit var claimBtn1: Button
    private lateinit var claimBtn2: Button
    private lateinit var claimBtn3: Button
    private lateinit var claimCancelBtn: Button // 취소 버튼

    private val myUserSeq: Int
    private val yourUserSeq: Int
    /**
     * When mType is null or matches none of the branches in setView, no asset is set before
     * playAnimation.
     */
    private var mType: Int?
    private val mActivity: Context
    private lateinit var animationFadeIn: Animation
    private lateinit var animationFadeOut: Animation

    private constructor(
        activity: Context,
        type: Int?,
        myUserSeq: Int,
        yourUserSeq: Int
    ) : super(activity) {
        mActivity = activity

        mType = type

        this.myUserSeq = myUserSeq
        this.yourUserSeq = yourUserSeq

        // The 50 ms durations replace whatever the resources define. Both animations are ready
        // before onCreate, because setView starts animationFadeIn.
        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        animationFadeIn.duration = 50
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animationFadeOut.duration = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires window features to be requested before setContentView, so this has to
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.rnd_view_claim_dialog)
        val window = window ?: throw NullPointerException()
        // A transparent window background lets the layout's own drawing show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        db = AppDatabase.getDatabase(mActivity)

        // This must run after setContentView, since findViewById searches the inflated layout;
        // setView is reached only through findView, after every lateinit view is assigned.
        findView()
    }

    private fun findView() {
        lAnimation = findViewById(R.id.lAnimation)
        claimBtn1 = findViewById(R.id.claim_btn_1)
        claimBtn2 = findViewById(R.id.claim_btn_2)
        claimBtn3 = findViewById(R.id.claim_btn_3)
        claimCancelBtn = findViewById(R.id.claim_cancel_btn)
        setView()
    }

    private fun sendData(type: Int) {
        // Every value is quoted as a JSON string. For example, type 2, myUserSeq 5 and yourUserSeq
        // 9 give {"type":"2","my_user_seq":"5","your_user_seq":"9","requestSeq":"0"}.
        val body = String.format("{\"type\":\"%d\",\"my_user_seq\":\"%d\",\"your_user_seq\":\"%d\",\"requestSeq\":\"%d\"}", type, myUserSeq, yourUserSeq,0)
        // Only a response listener is supplied, and it ignores the response body. The alert is
        // built from context because the claim dialog is usually dismissed by the time the
        // response arrives.
        HttpClient(context, "/user/claimInsert.json", body,
            Response.Listener<JSONObject> { response ->
                RNDAlertDialog.Builder(context, DialogTypes.TYPE_WARNING)
                    .setTitle("신고하기")
                    .setDescription("신고되었습니다.")
                    .setNegativeText("확인")
                    .setNegativeListener(object : RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
            }).requestGet()
    }

    private fun setView() {
        lAnimation.startAnimation(animationFadeIn)

        // The claim is sent and the dialog dismissed without waiting for the server; buttons 2 and
        // 3 do the same with types 2 and 3.
        claimBtn1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendData(1)
                dismiss()
            }

        })

        claimBtn2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendData(2)
                dismiss()
            }

        })

        claimBtn3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendData(3)
                dismiss()
            }
        })

        claimCancelBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }

        })



        // Loading and question assets loop forever (INFINITE), while success, error and warning
        // play once (repeatCount 0).
        if (mType == DialogTypes.TYPE_LOADING) {
            lAnimation.setAnimation("loading.json")
            lAnimation.repeatCount = LottieDrawable.INFINITE

        } else if (mType == DialogTypes.TYPE_SUCCESS) {
            lAnimation.setAnimation("success.json")
            lAnimation.repeatCount = 0
        } else if (mType == DialogTypes.TYPE_ERROR) {
            lAnimation.setAnimation("error.json")
            lAnimation.repeatCount = 0
        } else if (mType == DialogTypes.TYPE_WARNING) {
            lAnimation.setAnimation("warning.json")
            lAnimation.repeatCount = 0
        } else if (mType == DialogTypes.TYPE_QUESTION) {
            lAnimation.setAnimation("question.json")
            lAnimation.repeatCount = LottieDrawable.INFINITE
        }
        lAnimation.playAnimation()
    }
}

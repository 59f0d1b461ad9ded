/*
 * Builds a custom alert dialog for registering an open-meet notice. The Builder collects button
 * labels and click listeners, and build() passes them to the private constructor. When the dialog
 * is shown, onCreate inflates the layout, findView looks up the views, and setView configures
 * them, in that order. Each button click hands the dialog itself to its listener. That lets the
 * listener read the public memo field and the point value set by the duration radio group. The
 * point value stays 100 if the choice never changes.
 */
package com.gartavia.rnd_and.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

/**
 * The constructor is private, so the Builder is the only way to create an instance.
 */
class RNDOpenMeetNoticeRegDialog private constructor(
    context: Context,
    private val mType: Int?,
    private val mPositiveText: String?,
    private val mNegativeText: String?,
    private var mPositiveListenerNotice: RNDOpenMeetNoticeClickListener?,
    private var mNegativeListenerNotice: RNDOpenMeetNoticeClickListener?,
    private val positiveBtnColor: Int?,
    private val positiveTextColor: Int?,
    private val negativeBtnColor: Int?,
    private val negativeTextColor: Int?
) : AlertDialog(context) {
    private val mContext : Context = context
    private lateinit var lAnimation: LottieAnimationView
    private lateinit var btnPositive: Button
    private lateinit var btnNegative: Button
    private lateinit var setDays: RadioGroup
    lateinit var openMeetNoticeRegMemo : EditText
    /**
     * Starts at 100, matching the one-day option. It is rewritten by the radio group listener, and
     * button listeners can read it in onClick.
     */
    var point : Int = 100

    private lateinit var animationFadeIn: Animation
    private lateinit var animationFadeOut: Animation

    /**
     * Both fade animations are loaded at construction with a 50 ms duration, so the fade-in is
     * ready when setView starts it during onCreate.
     */
    init {
        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        animationFadeIn.duration = 50
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animationFadeOut.duration = 50
    }


    data class Builder(
        private val context: Context? = null,
        private val type: Int? = null
    ) {
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListenerNotice: RNDOpenMeetNoticeClickListener? = null
        private var negativeListenerNotice: RNDOpenMeetNoticeClickListener? = null
        private var positiveBtnColor: Int? = null
        private var positiveTextColor: Int? = null
        private var negativeBtnColor: Int? = null
        private var negativeTextColor: Int? = null

        fun setPositiveText(positiveText: String?) = apply { this.positiveText = positiveText }
        fun setNegativeText(negativeText: String?) = apply { this.negativeText = negativeText }
        fun setPositiveListener(positiveListenerNotice: RNDOpenMeetNoticeClickListener?) = apply { this.positiveListenerNotice = positiveListenerNotice }
        fun setNegativeListener(negativeListenerNotice: RNDOpenMeetNoticeClickListener?) = apply { this.negativeListenerNotice = negativeListenerNotice }

        /**
         * A null context makes the !! throw NullPointerException. build() only creates the dialog;
         * the caller still has to show it before onCreate runs.
         */
        fun build() =
            RNDOpenMeetNoticeRegDialog(
                context!!,
                type,
                positiveText,
                negativeText,
                positiveListenerNotice,
                negativeListenerNotice,
                positiveBtnColor,
                positiveTextColor,
                negativeBtnColor,
                negativeTextColor
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_open_meet_notice_reg_dialog)
        // With a transparent window background, only what the inflated layout draws is visible.
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // findViewById only works after setContentView has inflated the layout. findView then
        // calls setView, so views are configured only after they are bound.
        findView()
    }

    private fun findView(){
        lAnimation = findViewById(R.id.lAnimation)
        btnPositive = findViewById(R.id.btnPositive)
        btnNegative = findViewById(R.id.btnNegative)
        setDays = findViewById(R.id.set_days)

        openMeetNoticeRegMemo = findViewById(R.id.open_meet_notice_reg_memo)
        setView()
    }


    private fun setView(){
        lAnimation.startAnimation(animationFadeIn)

        // A button is visible only if it has a label. The click forwards to the listener, and a
        // null listener makes the click do nothing. The dialog is not dismissed here, so the
        // listener has to do that.
        if (mPositiveText != null) {
            this.btnPositive.text = mPositiveText
            this.btnPositive.visibility = View.VISIBLE
            this.btnPositive.setOnClickListener {
                mPositiveListenerNotice?.onClick(this)
            }
        } else {
            this.btnPositive.visibility = View.GONE
        }

        if (mNegativeText != null) {
            this.btnNegative.text = mNegativeText
            this.btnNegative.visibility = View.VISIBLE
            this.btnNegative.setOnClickListener {
                mNegativeListenerNotice?.onClick(this)
            }
        } else {
            this.btnNegative.visibility = View.GONE
        }

        // A null colour clears any filter on the background and leaves the drawable untinted.
        // Otherwise MULTIPLY tints it with the given colour.
        if (positiveBtnColor != null) {
            this.btnPositive.background.setColorFilter(positiveBtnColor, PorterDuff.Mode.MULTIPLY)
        } else {
            this.btnPositive.background.clearColorFilter()
        }

        // A null text colour falls back to black.
        if (positiveTextColor != null) {
            this.btnPositive.setTextColor(positiveTextColor)
        } else {
            this.btnPositive.setTextColor(Color.parseColor("#000000"))
        }

        if (negativeBtnColor != null) {
            this.btnNegative.background.setColorFilter(negativeBtnColor, PorterDuff.Mode.MULTIPLY)
        } else {
            this.btnNegative.background.clearColorFilter()
        }

        if (negativeTextColor != null) {
            this.btnNegative.setTextColor(negativeTextColor)
        } else {
            this.btnNegative.setTextColor(Color.parseColor("#000000"))
        }

        // Loading and question animations loop forever, while the others play once. A null or
        // unmatched type sets no animation, but playAnimation is still called.
        if (mType == DialogTypes.TYPE_LOADING) {
            lAnimation.setAnimation("loading.json")
            lAnimation.setRepeatCount(LottieDrawable.INFINITE)
        } else if (mType == DialogTypes.TYPE_SUCCESS) {
            lAnimation.setAnimation("success.json")
            lAnimation.setRepeatCount(0)
        } else if (mType == DialogTypes.TYPE_ERROR) {
            lAnimation.setAnimation("error.json")
            lAnimation.setRepeatCount(0)
        } else if (mType == DialogTypes.TYPE_WARNING) {
            lAnimation.setAnimation("warning.json")
            lAnimation.setRepeatCount(0)
        } else if (mType == DialogTypes.TYPE_QUESTION) {
            lAnimation.setAnimation("question.json")
            lAnimation.setRepeatCount(LottieDrawable.INFINITE)
        }
        lAnimation.playAnimation()

        // The chosen duration sets the point cost shown on the save button
        setDays.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.hundred_day -> {
                    btnPositive.text = "저장 (10000Point)"
                    point = 10000
                }
                R.id.ten_day -> {
                    btnPositive.text = "저장 (1000Point)"
                    point = 1000
                }
                R.id.one_day -> {
                    btnPositive.text = "저장 (100Point)"
                    point = 100
                }
            }
        }
    }
}

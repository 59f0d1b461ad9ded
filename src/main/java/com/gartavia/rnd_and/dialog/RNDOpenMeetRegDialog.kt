/*
 * Shows a dialog for writing an open-meet memo, built the same way as RNDAlertDialog. Builder
 * collects the button texts and listeners, and onCreate inflates the layout, then reuses
 * RNDAlertDialog's helpers to bind the buttons and play the type's animation. The memo text is not
 * read here: a listener receives this dialog and reads openMeetNoticeRegMemo itself.
 */
package com.gartavia.rnd_and.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText

import com.airbnb.lottie.LottieAnimationView

import gartavia.com.randomchat.R

/**
 * Open-meet post dialog: a memo field and up to two buttons, with a Lottie animation picked by
 * type. Built only through Builder.
 */
class RNDOpenMeetRegDialog private constructor(
    context: Context,
    private val mType: Int?,
    private val mPositiveText: String?,
    private val mNegativeText: String?,
    private val mPositiveListener: RNDOpenMeetRegClickListener?,
    private val mNegativeListener: RNDOpenMeetRegClickListener?
) : AlertDialog(context) {
    private lateinit var lAnimation: LottieAnimationView
    private lateinit var btnPositive: Button
    private lateinit var btnNegative: Button
    /**
     * Public so click listeners can take the typed memo. It is set only in onCreate, so it cannot
     * be read before the dialog has been shown.
     */
    lateinit var openMeetNoticeRegMemo: EditText

    data class Builder(
        private val context: Context? = null,
        private val type: Int? = null
    ) {
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: RNDOpenMeetRegClickListener? = null
        private var negativeListener: RNDOpenMeetRegClickListener? = null

        fun setPositiveText(positiveText: String?) = apply { this.positiveText = positiveText }
        fun setNegativeText(negativeText: String?) = apply { this.negativeText = negativeText }
        fun setPositiveListener(positiveListener: RNDOpenMeetRegClickListener?) = apply { this.positiveListener = positiveListener }
        fun setNegativeListener(negativeListener: RNDOpenMeetRegClickListener?) = apply { this.negativeListener = negativeListener }

        /**
         * Throws NullPointerException when the Builder was made without a context.
         */
        fun build() = RNDOpenMeetRegDialog(context!!, type, positiveText, negativeText, positiveListener, negativeListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before setContentView, which otherwise fixes the window with a title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_open_meet_reg_dialog)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        lAnimation = findViewById(R.id.lAnimation)
        btnPositive = findViewById(R.id.btnPositive)
        btnNegative = findViewById(R.id.btnNegative)
        openMeetNoticeRegMemo = findViewById(R.id.open_meet_notice_reg_memo)
        // A button with null text is hidden, and a null listener leaves a visible button that does
        // nothing when clicked.
        RNDAlertDialog.bindButton(btnPositive, mPositiveText) { mPositiveListener?.onClick(this) }
        RNDAlertDialog.bindButton(btnNegative, mNegativeText) { mNegativeListener?.onClick(this) }
        RNDAlertDialog.playTypeAnimation(lAnimation, mType)
    }
}

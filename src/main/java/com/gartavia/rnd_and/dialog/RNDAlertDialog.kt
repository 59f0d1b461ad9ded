/*
 * Shows a custom dialog whose content is fixed at build time. Builder gathers the texts, hints and
 * listeners, build copies them into the dialog, and onCreate inflates the layout, finds the views
 * and fills them. A view whose value is null is set to GONE, so its space collapses instead of
 * leaving a blank. The two companion helpers are shared with the other dialogs in this package,
 * which bind their buttons and play their animation the same way. The edit fields are public so
 * that a listener can read what the user typed.
 */
package com.gartavia.rnd_and.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

/**
 * The app's alert dialog: a Lottie animation picked by type, a title, a description, up to four
 * text fields and up to two buttons. Built only through Builder; a field shows only when its hint is
 * set, a button only when its text is set, and a button's listener gets this dialog.
 */
class RNDAlertDialog private constructor(
    context: Context,
    private val mType: Int?,
    private val mTitle: String?,
    private val mDescription: String?,
    private val mInputHints: List<String?>,
    private val mPositiveText: String?,
    private val mNegativeText: String?,
    private val mPositiveListener: RNDAlertClickListener?,
    private val mNegativeListener: RNDAlertClickListener?
) : AlertDialog(context) {

    private lateinit var lAnimation: LottieAnimationView
    private lateinit var tvTitle: TextView
    private lateinit var tvDescription: TextView
    private lateinit var btnPositive: Button
    private lateinit var btnNegative: Button
    /**
     * These are public and assigned only in onCreate, so reading them before the dialog has been
     * shown throws UninitializedPropertyAccessException.
     */
    lateinit var tvEditOne: EditText
    lateinit var tvEditTwo: EditText
    lateinit var tvEditThree: EditText
    lateinit var tvEditFour: EditText

    /**
     * A data class whose only constructor properties are context and type, so two Builders compare
     * equal by those alone. Each setter returns the Builder for chaining.
     */
    data class Builder(
        private val context: Context? = null,
        private val type: Int? = null
    ) {
        private var title: String? = null
        private var description: String? = null
        /**
         * Indexes 0 to 3 map to fields one to four, and a null entry hides its field.
         */
        private val inputHints = arrayOfNulls<String>(4)
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: RNDAlertClickListener? = null
        private var negativeListener: RNDAlertClickListener? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setDescription(description: String?) = apply { this.description = description }
        fun setInputOne(hint: String?) = apply { inputHints[0] = hint }
        fun setInputTwo(hint: String?) = apply { inputHints[1] = hint }
        fun setInputThree(hint: String?) = apply { inputHints[2] = hint }
        fun setInputFour(hint: String?) = apply { inputHints[3] = hint }
        fun setPositiveText(positiveText: String?) = apply { this.positiveText = positiveText }
        fun setNegativeText(negativeText: String?) = apply { this.negativeText = negativeText }
        fun setPositiveListener(positiveListener: RNDAlertClickListener?) = apply { this.positiveListener = positiveListener }
        fun setNegativeListener(negativeListener: RNDAlertClickListener?) = apply { this.negativeListener = negativeListener }

        /**
         * Throws NullPointerException when context is null. inputHints.toList() copies the array,
         * so later setInput calls on the Builder do not change a dialog that is already built.
         */
        fun build() = RNDAlertDialog(
            context!!, type, title, description, inputHints.toList(),
            positiveText, negativeText, positiveListener, negativeListener
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Has to come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_alert_dialog)
        // A transparent window background lets the layout's own shape show in place of the default
        // dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findView()
    }

    private fun findView() {
        lAnimation = findViewById(R.id.lAnimation)
        tvTitle = findViewById(R.id.tvTitle)
        tvDescription = findViewById(R.id.tvDescription)
        tvEditOne = findViewById(R.id.tvEditOne)
        tvEditTwo = findViewById(R.id.tvEditTwo)
        tvEditThree = findViewById(R.id.tvEditThree)
        tvEditFour = findViewById(R.id.tvEditFour)
        btnPositive = findViewById(R.id.btnPositive)
        btnNegative = findViewById(R.id.btnNegative)
        setView()
    }

    private fun setView() {
        tvTitle.text = mTitle
        tvTitle.visibility = if (mTitle != null) View.VISIBLE else View.GONE
        tvDescription.text = mDescription
        tvDescription.visibility = if (mDescription != null) View.VISIBLE else View.GONE

        // The list order matches mInputHints, so setInputThree drives tvEditThree. For example,
        // hints ["name", null, null, null] show only the first field.
        listOf(tvEditOne, tvEditTwo, tvEditThree, tvEditFour).forEachIndexed { index, editText ->
            editText.hint = mInputHints[index]
            editText.visibility = if (mInputHints[index] != null) View.VISIBLE else View.GONE
        }
        // The lambda captures this dialog, so a listener can read the edit fields or dismiss it.
        // With a null listener the click does nothing and the dialog stays open.
        bindButton(btnPositive, mPositiveText) { mPositiveListener?.onClick(this) }
        bindButton(btnNegative, mNegativeText) { mNegativeListener?.onClick(this) }
        playTypeAnimation(lAnimation, mType)
    }

    companion object {
        /** Shows the button with its text and click action, or hides it when it has no text. */
        fun bindButton(button: Button, text: String?, onClick: () -> Unit) {
            button.text = text
            button.visibility = if (text != null) View.VISIBLE else View.GONE
            // The click listener is set even on a hidden button, but it cannot be clicked while
            // the button is GONE.
            button.setOnClickListener { onClick() }
        }

        /**
         * Fades the animation view in and plays the animation of the dialog type, as the app's other
         * dialogs do: loading and question loop, the others play once; a null or unknown type keeps
         * the layout's own.
         */
        fun playTypeAnimation(lAnimation: LottieAnimationView, type: Int?) {
            // The fade lasts 50 ms, which replaces whatever duration R.anim.fade_in declares.
            lAnimation.startAnimation(AnimationUtils.loadAnimation(lAnimation.context, R.anim.fade_in).apply { duration = 50 })
            val asset = when (type) {
                DialogTypes.TYPE_LOADING -> "loading.json"
                DialogTypes.TYPE_SUCCESS -> "success.json"
                DialogTypes.TYPE_ERROR -> "error.json"
                DialogTypes.TYPE_WARNING -> "warning.json"
                DialogTypes.TYPE_QUESTION -> "question.json"
                else -> null
            }
            if (asset != null) {
                lAnimation.setAnimation(asset)
                // For example, TYPE_SUCCESS plays success.json once with repeatCount 0, while
                // TYPE_LOADING repeats loading.json indefinitely.
                val loops = type == DialogTypes.TYPE_LOADING || type == DialogTypes.TYPE_QUESTION
                lAnimation.repeatCount = if (loops) LottieDrawable.INFINITE else 0
            }
            lAnimation.playAnimation()
        }
    }
}

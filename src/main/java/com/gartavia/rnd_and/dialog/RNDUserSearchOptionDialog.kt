/*
 * Lets the user choose search options and turns them into a request string. onCreate fills the
 * controls from CommonData.UserSearchOptionData, so they show the last saved values. getQueryParam
 * reads the controls back, saves them into the same store, and then builds the request from the
 * stored values. getQueryParam therefore needs the views that onCreate finds, which exist only
 * once the dialog has been shown. The buttons and the animation use RNDAlertDialog's shared
 * helpers.
 */
package com.gartavia.rnd_and.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner

import com.airbnb.lottie.LottieAnimationView
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.CommonData.UserSearchOptionData

import gartavia.com.randomchat.R

/**
 * User search options: sex, age band, distance and a nickname text, kept in
 * CommonData.UserSearchOptionData so the dialog opens with the last choices. Built only through
 * Builder.
 */
class RNDUserSearchOptionDialog private constructor(
    context: Context,
    private val mType: Int?,
    private val mPositiveText: String?,
    private val mNegativeText: String?,
    private val mPositiveListener: RNDUserSearchOptionClickListener?,
    private val mNegativeListener: RNDUserSearchOptionClickListener?
) : AlertDialog(context) {
    private lateinit var lAnimation: LottieAnimationView
    private lateinit var btnPositive: Button
    private lateinit var btnNegative: Button
    private lateinit var sexGroup: RadioGroup
    private lateinit var ageSpinner: Spinner
    private lateinit var distanceGroup: RadioGroup
    private lateinit var searchText: EditText

    data class Builder(
        private val context: Context? = null,
        private val type: Int? = null
    ) {
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: RNDUserSearchOptionClickListener? = null
        private var negativeListener: RNDUserSearchOptionClickListener? = null

        fun setPositiveText(positiveText: String?) = apply { this.positiveText = positiveText }
        fun setNegativeText(negativeText: String?) = apply { this.negativeText = negativeText }
        fun setPositiveListener(positiveListener: RNDUserSearchOptionClickListener?) = apply { this.positiveListener = positiveListener }
        fun setNegativeListener(negativeListener: RNDUserSearchOptionClickListener?) = apply { this.negativeListener = negativeListener }

        fun build() = RNDUserSearchOptionDialog(context!!, type, positiveText, negativeText, positiveListener, negativeListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_user_search_option_dialog)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        lAnimation = findViewById(R.id.lAnimation)
        btnPositive = findViewById(R.id.btnPositive)
        btnNegative = findViewById(R.id.btnNegative)
        sexGroup = findViewById(R.id.search_option_sex)
        ageSpinner = findViewById(R.id.search_option_age)
        distanceGroup = findViewById(R.id.search_option_distance)
        searchText = findViewById(R.id.search_option_text)

        // The age bands come from R.array.age_array. A band's position maps to age_seq by adding
        // one, so position 0 is age_seq 1.
        val ageAdapter = ArrayAdapter.createFromResource(context, R.array.age_array, R.layout.common_color_spinner_layout)
        ageAdapter.setDropDownViewResource(R.layout.common_spinner_dropdown_layout)
        ageSpinner.adapter = ageAdapter

        // The controls start from the last choices
        sexGroup.check(when (UserSearchOptionData.getSex()) {
            "M" -> R.id.search_option_sex_m
            "F" -> R.id.search_option_sex_f
            else -> R.id.search_option_sex_all
        })
        // age is the age_seq of the band, 1-based like the setting screen's; 0 means none chosen yet
        ageSpinner.setSelection(maxOf(UserSearchOptionData.getAge() - 1, 0))
        // Finds the radio id whose km value equals the stored distance, so the stored value must
        // be one of the four in DISTANCES. For example, a stored 16 checks distance_two.
        distanceGroup.check(DISTANCES.entries.first { it.value == UserSearchOptionData.getDistance() }.key)
        searchText.setText(UserSearchOptionData.getSearchText())

        RNDAlertDialog.bindButton(btnPositive, mPositiveText) { mPositiveListener?.onClick(this) }
        RNDAlertDialog.bindButton(btnNegative, mNegativeText) { mNegativeListener?.onClick(this) }
        RNDAlertDialog.playTypeAnimation(lAnimation, mType)
    }

    /**
     * Keeps the chosen options and returns the search request for their first page of
     * pageItemCount rows.
     */
    fun getQueryParam(pageItemCount: Int): String {
        // Any id other than the male and female buttons, including -1 when none is checked, is
        // saved as "A".
        UserSearchOptionData.setSex(when (sexGroup.checkedRadioButtonId) {
            R.id.search_option_sex_m -> "M"
            R.id.search_option_sex_f -> "F"
            else -> "A"
        })
        // Position 2 saves age_seq 3, which onCreate turns back into position 2 the next time the
        // dialog opens.
        UserSearchOptionData.setAge(ageSpinner.selectedItemPosition + 1)
        // An unchecked group gives id -1, which is not a key in DISTANCES, so the distance falls
        // back to 0, the search without a location.
        UserSearchOptionData.setDistance(DISTANCES[distanceGroup.checkedRadioButtonId] ?: 0)
        UserSearchOptionData.setSearchText(searchText.text.toString())
        // Built from the values just stored, with a start index of 0 so the search begins again at
        // its first page. pageItemCount is passed as the fourth argument, which the request
        // carries as end_index.
        return CommonData.getUserSearchOptionParam(
            UserSearchOptionData.getSex(),
            UserSearchOptionData.getAge(),
            0,
            pageItemCount,
            UserSearchOptionData.getDistance(),
            UserSearchOptionData.getSearchText()
        )
    }

    /**
     * The keys are radio button ids, so this one map serves both directions: onCreate looks up an
     * id by its value, and getQueryParam looks up a value by its id.
     */
    companion object {
        /** Distance choices in km; 0 searches without a location. */
        private val DISTANCES = mapOf(R.id.distance_all to 0, R.id.distance_one to 8, R.id.distance_two to 16, R.id.distance_three to 25)
    }
}

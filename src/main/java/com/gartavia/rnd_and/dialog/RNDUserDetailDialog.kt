/*
 * Shows a modal card for one gallery user, with their photo, last access time and a nickname,
 * gender and age line. Its buttons close the card, open a memo dialog, show placeholder notices
 * for chat and friend requests, or open a claim dialog. Instances come only from Builder. The fade
 * animations are loaded at construction. onCreate then inflates the layout and calls findView,
 * which binds data and listeners and finally calls setView to pick and play the Lottie header.
 */
package com.gartavia.rnd_and.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.GlideApp
import com.gartavia.rnd_and.ui.home.adapter.GalleryItem
import com.labters.lottiealertdialoglibrary.DialogTypes
import gartavia.com.randomchat.R

/**
 * The constructor is private, so Builder.build is the only way in; onCreate replaces the
 * AlertDialog's default look with its own layout.
 */
class RNDUserDetailDialog private constructor(
    activity: Activity,
    private var mType: Int?,
    private var galleryItem: GalleryItem,
    private var mPositiveListenerNotice: RNDUserDetailClickListener?,
    private var mNegativeListenerNotice: RNDUserDetailClickListener?
) : android.app.AlertDialog(activity) {

    /**
     * type defaults to null, which makes setView skip choosing an asset; the listener setters
     * return the builder through apply so calls chain.
     */
    data class Builder(private val activity: Activity, private val type: Int? = null,
                       private val galleryItem : GalleryItem) {
        private var positiveListenerNotice: RNDUserDetailClickListener? = null
        private var negativeListenerNotice: RNDUserDetailClickListener? = null

        fun setPositiveListener(listener: RNDUserDetailClickListener?) = apply { positiveListenerNotice = listener }
        fun setNegativeListener(listener: RNDUserDetailClickListener?) = apply { negativeListenerNotice = listener }

        fun build() = RNDUserDetailDialog(
            activity,
            type,
            galleryItem,
            positiveListenerNotice,
            negativeListenerNotice
        )
    }

    private lateinit var usersearchPhotoImageView: ImageView
    private lateinit var usersearchConnectionTimeTextView: TextView
    private lateinit var usersearchUserInfoTextView: TextView
    private lateinit var diaUsersearchClosebtn: Button
    private lateinit var diaUsersearchMemobtn: Button
    private lateinit var diaUsersearchChatReqbtn: Button
    private lateinit var diaUsersearchClaimbtn: Button
    private lateinit var usersearchFriendReqbtn: Button

    private lateinit var lAnimation: LottieAnimationView
    private lateinit var animationFadeIn: Animation
    private lateinit var animationFadeOut: Animation

    /**
     * Glide and the memo dialog receive this activity, while the alert and claim dialogs are built
     * from the dialog's own context.
     */
    private var mActivity: Activity = activity

    /**
     * Runs before onCreate, so both animations exist when setView starts the fade-in; the 50 ms
     * duration overrides whatever length the anim resources declare.
     */
    init {
        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in)
        animationFadeIn.duration = 50
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
        animationFadeOut.duration = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView; the transparent background lets
        // the layout's own shape show instead of the default dialog frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rnd_user_detail_dialog)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Binding happens only here, after setContentView, because findViewById finds nothing
        // until the layout is set.
        findView()
    }

    private fun findView() {
        lAnimation = findViewById(R.id.lAnimation)

        // The URL is built by CommonData.getImageURL from imageUrl and gender, then center-cropped
        // into the photo view, with loading tied to the activity through Glide.with.
        GlideApp.with(mActivity).load(CommonData.getImageURL(galleryItem.imageUrl, galleryItem.gender)).centerCrop().into(findViewById<ImageView>(R.id.dia_usersearch_photo))

        usersearchConnectionTimeTextView = findViewById(R.id.dia_usersearch_connection_time)
        // updTime is appended as it stands after a fixed label, with no date formatting.
        val strTime = String.format("접속일 : " + galleryItem.updTime)
        usersearchConnectionTimeTextView.text = strTime

        usersearchUserInfoTextView = findViewById(R.id.dia_usersearch_user_info)
        // The gender code is shown through CommonData.getGenderDesc, and the nickname leads,
        // followed by gender and age in parentheses.
        val strUserInfo = galleryItem.nickName + " (성별 - " + CommonData.getGenderDesc(galleryItem.gender)+ " 나이 - " + galleryItem.age + ")"
        usersearchUserInfoTextView.text = strUserInfo

        diaUsersearchClosebtn = findViewById<Button>(R.id.dia_usersearch_closebtn)
        diaUsersearchClosebtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        });
        diaUsersearchMemobtn = findViewById<Button>(R.id.dia_usersearch_memo)
        diaUsersearchMemobtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Dismisses first so only the memo dialog, keyed by this user's userSeq and
                // nickName, remains on screen.
                dismiss()
                CommonData.showSendMemoDialog(mActivity, galleryItem.userSeq, galleryItem.nickName)
            }
        });
        diaUsersearchChatReqbtn = findViewById<Button>(R.id.dia_usersearch_chat_req)
        diaUsersearchChatReqbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                val txtMsg = "준비중입니다.쪽지전송을 이용해주세요."
                // No chat request is sent; the button only shows a warning alert whose single
                // negative button closes it.
                RNDAlertDialog.Builder(context, DialogTypes.TYPE_WARNING)
                    .setTitle("채팅요청")
                    .setDescription(txtMsg)
                    .setNegativeText("확인")
                    .setNegativeListener(object : RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
            }
        });
        diaUsersearchClaimbtn = findViewById<Button>(R.id.dia_usersearch_claim)
        diaUsersearchClaimbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Unlike the other buttons, this shows the claim dialog before dismissing; it
                // receives the current user's seq from CommonData and the viewed user's seq.
                RNDClaimDialog.Builder(context, DialogTypes.TYPE_WARNING, CommonData.userSeq, galleryItem.userSeq).build().show()
                dismiss()
            }
        });
        usersearchFriendReqbtn = findViewById<Button>(R.id.dia_usersearch_friend_req)
        usersearchFriendReqbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
                // Same placeholder pattern as the chat button, with its own title and message.
                val txtMsg = "준비중입니다."
                RNDAlertDialog.Builder(context, DialogTypes.TYPE_WARNING)
                    .setTitle("친구요청")
                    .setDescription(txtMsg)
                    .setNegativeText("확인")
                    .setNegativeListener(object : RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    })
                    .build()
                    .show()
            }
        });
        // Must follow the binding above, since setView uses lAnimation.
        setView()
    }

    private fun setView() {
        // This fade-in is a view animation on the Lottie view, separate from the Lottie playback
        // started at the end.
        lAnimation.startAnimation(animationFadeIn)
        // With a null type or an unlisted code, no asset is set and playAnimation runs on whatever
        // the view already holds.
        mType?.let {
            when (it) {
                // Success, error and warning play once (repeatCount 0); question and loading loop
                // with LottieDrawable.INFINITE.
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
                DialogTypes.TYPE_LOADING -> {
                    lAnimation.setAnimation("loading.json")
                    lAnimation.repeatCount = LottieDrawable.INFINITE
                }
            }
        }

        lAnimation.playAnimation()
    }
}

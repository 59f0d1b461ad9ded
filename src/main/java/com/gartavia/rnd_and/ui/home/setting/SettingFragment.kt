/*
 * Shows the signed-in user's profile (id, photo, nickname, introduction, gender and age) and sends
 * edits to the server. onCreateView binds the views, wires the buttons and calls requestData,
 * whose reply fills the form. A camera capture passes through dispatchTakePictureIntent and
 * onActivityResult into setUserPicture, which keeps JPEG bytes in userPicImageBytes; the delete
 * button sets isDeletePhoto and drops those bytes. On save, savePostData runs when bytes are
 * pending and no delete is pending, and saveGetData runs otherwise. Both build their request with
 * createParam, and each reply refreshes the navigation drawer header and stored preferences
 * through updateNavData.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.google.android.material.navigation.NavigationView
import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService
import java.io.ByteArrayOutputStream
import org.apache.commons.codec.binary.Base64
import org.json.JSONObject

class SettingFragment : Fragment() {

    private lateinit var userIdEditText:EditText
    private lateinit var userPhotoImageView: ImageView
    private lateinit var nicknameEditText: EditText
    private lateinit var introduceEditText: EditText
    private lateinit var genderRadioGroup: RadioGroup
    private lateinit var ageSpinner: Spinner
    private lateinit var saveButton: Button
    private lateinit var changePhotoButton: Button
    private lateinit var deletePhotoButton: Button
    /**
     * JPEG bytes of the last captured photo that have not been uploaded yet. This is null when
     * there is no capture, after the delete button, and after a successful post save; whether it
     * is null decides which save path runs.
     */
    private var userPicImageBytes: ByteArray? = null
    /**
     * Set by the delete button and cleared by a new capture and in onCreateView. While it is true,
     * createParam sends changePhotoYN "Y" with an empty photo, and updateNavData puts the
     * placeholder image in the drawer header.
     */
    private var isDeletePhoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        PushService.setCurrentFragment(this@SettingFragment)
        // The options menu is enabled on each resume so that onPrepareOptionsMenu runs and hides
        // the search action while this screen is shown.
        setHasOptionsMenu(true)
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.action_search_option)
        searchItem.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }


    // 저장을위한 파라미터 신규
    private fun createParam():String{
        // 사진 삭제한경우
        if(isDeletePhoto){
            // Delete case: the same fields as the other branch plus an empty photo value and
            // changePhotoYN "Y". Nickname and introduction are sent as Base64 of their
            // default-charset bytes, so quote characters typed by the user never appear in this
            // hand-built JSON. The spinner position is shifted by one, so position 0 is sent as
            // age_seq 1.
            return String.format(
                "{\"requestSeq\":\"%d\",\"user_seq\":\"%d\",\"nickname\":\"%s\",\"age_seq\":\"%d\",\"local_seq\":\"%d\",\"introduce\":\"%s\",\"sex\":\"%s\",\"changePhotoYN\":\"%s\",\"photo\":\"\"}",
                RequestSeq.Update.ordinal,
                CommonData.getUserSeq(requireActivity()),
                String(Base64.encodeBase64(nicknameEditText.text.toString().toByteArray())),
                ageSpinner.selectedItemPosition+1, // 0부터 시작함
                0, // 지역값은 0 고정
                String(Base64.encodeBase64(introduceEditText.text.toString().toByteArray())),
                getIndexGender(),
                "Y")
        }else{
            // No-delete case: changePhotoYN is "N" and there is no photo key. A newly captured
            // photo, if there is one, is handed to requestPost separately and is not part of this
            // string.
            return String.format(
                "{\"requestSeq\":\"%d\",\"user_seq\":\"%d\",\"nickname\":\"%s\",\"age_seq\":\"%d\",\"local_seq\":\"%d\",\"introduce\":\"%s\",\"sex\":\"%s\",\"changePhotoYN\":\"%s\"}",
                RequestSeq.Update.ordinal,
                CommonData.getUserSeq(requireActivity()),
                String(Base64.encodeBase64(nicknameEditText.text.toString().toByteArray())),
                ageSpinner.selectedItemPosition+1, // 0부터 시작함
                0, // 지역값은 0 고정
                String(Base64.encodeBase64(introduceEditText.text.toString().toByteArray())),
                getIndexGender(),
                "N")
        }
    }

    // 설정저장후 navgationDrawer header 수정함
    private fun updateNavData(username: String, photoURI: String) {
        // Two-argument overload, called after a post save, which returns a photo name along with
        // the nickname.
        Log.d("SettingFragment", "updateNavData/2"+photoURI)

        // Runs the nickname update and the deleted-photo placeholder first, then overwrites the
        // header image with the given URL.
        updateNavData(username)

        val imageView = requireActivity().findViewById<NavigationView>(R.id.nav_view)
            .getHeaderView(0)
            .findViewById<ImageView>(R.id.nav_header_userimage)

        // prefence에 photo 저장한거 바꾸기
        CommonData.setDataPref(requireActivity(), "photo", photoURI)
        // Loads through the application context, so the load is not bound to this fragment's
        // lifecycle.
        Glide.with(requireActivity().applicationContext).load(GlideUrl(photoURI)).into(imageView)
    }

    /**
     * Nickname-only overload, used by saveGetData and by the two-argument overload.
     */
    private fun updateNavData(username: String) {
        Log.d("SettingFragment", "updateNavData/1")
        val headerView = requireActivity().findViewById<NavigationView>(R.id.nav_view)
            .getHeaderView(0)
        val usernameView = headerView.findViewById<TextView>(R.id.nav_head_username)
        usernameView.text = username
        val imageView = headerView.findViewById<ImageView>(R.id.nav_header_userimage)
        // prefence에 nickanme 저장한거 바꾸기
        CommonData.setDataPref(requireActivity(), "nickname", username)
        // Only the delete case changes the image here. Otherwise the header photo stays as it was
        // on the get path, or is set afterwards by the caller on the post path.
        if (isDeletePhoto) {
            imageView.setImageResource(R.drawable.no_user_image)
        }
    }

    // 저장시에 데이터 넘김
    private fun savePostData() {
        // set http
        HttpClient(
            requireContext(),
            "/user/update.json",
            createParam(),
            Response.Listener { response ->
                Log.d("SettingFragment","savePostData 1")
                // Expects resultData to be an object with photo and nickname; org.json's getString
                // throws JSONException if either key is missing.
                response.getJSONObject("resultData").apply {
                    Log.d("SettingFragment","savePostData 2")
                    val photo = getString("photo")
                    val nickname = getString("nickname")

                    val photoURL = CommonData.getProfilePhotoURL(photo)
                    // An empty URL leaves the settings image view unchanged. The URL is still
                    // passed on to updateNavData below.
                    if (photoURL != "") {
                        Log.d("SettingFragment", photoURL)
                        Glide.with(requireActivity())
                            .load(GlideUrl(photoURL))
                            .into(userPhotoImageView)

                    }
                    Log.d("SettingFragment","savePostData 3")
                    // 기존정보 초기화
                    userPicImageBytes = null
                    // 메뉴에 사진,닉네임 수정
                    updateNavData(nickname, photoURL)
                }
            }
        ).requestPost(userPicImageBytes!!) // post 전송
    }

    // 저장시에 get으로 전송
    private fun saveGetData() {
        // Used when no new photo is pending or a delete was requested. The delete itself travels
        // as changePhotoYN in createParam.
        HttpClient(
            requireContext(),
            "/user/update.json",
            createParam(),
            Response.Listener { response ->
                response.getJSONObject("resultData").apply {
                    // Only the nickname is read from this reply; the drawer photo changes only
                    // when isDeletePhoto is set.
                    val nickname = getString("nickname")
                    // 메뉴에 사진,닉네임 수정
                    updateNavData(nickname)
                }

            }
        ).requestGet() // get 전송
    }

    // 성별에 따른 인덱스값을 알려줌
    private fun getIndexGender(): String {
        // Maps the checked child's position to a code: 0 gives S, 1 gives M and 2 gives F. If no
        // child is checked, or the checked one sits beyond index 2, the result falls through to S.
        // Every child is cast to RadioButton.
        val genderCount = genderRadioGroup.childCount
        for (i in 0 until genderCount) {
            val radioButton = genderRadioGroup[i] as RadioButton
            if (radioButton.isChecked) {
                if (i == 0) return "S"
                if (i == 1) return "M"
                if (i == 2) return "F"
            }
        }
        return "S" //기본값
    }

    // 사용자 정보 요청
    private fun requestData() {
        // requestSeq is the enum ordinal (View is 0, Update is 1), so reordering RequestSeq
        // changes the value the server receives.
        val param = String.format(
            "{\"requestSeq\":\"%d\",\"user_seq\":\"%d\"}",
            RequestSeq.View.ordinal,
            CommonData.getUserSeq(requireActivity())
        )
        HttpClient(
            requireActivity(),
            "/user/select.json",
            param,
            Response.Listener { response ->
                Log.d("HTTPres", response.toString())
                val resultData = response.getJSONArray("resultData")
                // Only the first element is used; an empty array makes org.json throw here.
                val objSetting = resultData[0] as JSONObject
                var userPhotoURL = ""
                var userPhoto = ""
                if (objSetting.has("photo_profile")) {
                    userPhoto = objSetting.getString("photo_profile")
                    // 전체URL 만들기
                    userPhotoURL = CommonData.getProfilePhotoURL(userPhoto)
                }
                // age_seq is 1-based and the spinner is 0-based, so age_seq 3 selects position 2.
                // This reverses the +1 in createParam.
                val userAge = objSetting.getInt("age_seq") - 1
                val userNickname = objSetting.getString("nickname")
                if (objSetting.has("introduce")) {
                    introduceEditText.setText(objSetting.getString("introduce"))
                }
                val userCode = objSetting.getString("id")
                if (objSetting.has("sex")) {
                    // Any other code leaves the radio group as it was.
                    when (objSetting.getString("sex")) {
                        "S" -> (genderRadioGroup.get(0) as RadioButton).isChecked = true
                        "M" -> (genderRadioGroup.get(1) as RadioButton).isChecked = true
                        "F" -> (genderRadioGroup.get(2) as RadioButton).isChecked = true
                    }
                }
                val carName = objSetting.getString("carType")
                // Tests the raw photo value rather than the built URL; an absent photo_profile key
                // leaves it empty and shows the placeholder.
                if (userPhoto != "") {
                    // The image view's own context: the reply may come after the user left this screen.
                    Glide.with(userPhotoImageView.context.applicationContext)
                        .load(GlideUrl(userPhotoURL))
                        .into(userPhotoImageView)
                } else {
                    userPhotoImageView.setImageResource(R.drawable.no_user_image)
                }
                userIdEditText.setText(userCode)
                nicknameEditText.setText(userNickname)
                ageSpinner.setSelection(userAge)
            }
        ).requestGet()
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // resolveActivity returns null when no app can take a picture, and then the button does
        // nothing.
        if (takePictureIntent.resolveActivity(requireActivity().packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 촬영 취소 시 무시
        if (requestCode != REQUEST_IMAGE_CAPTURE || resultCode != Activity.RESULT_OK) return
        // Without EXTRA_OUTPUT, the camera app returns a small thumbnail Bitmap under the "data"
        // extra.
        val extras = data!!.extras
        val imageBitmap = extras!!["data"] as Bitmap?
        isDeletePhoto = false
        // The delete flag is cleared before the bytes are stored, so the next save takes the post
        // path with this photo.
        setUserPicture(imageBitmap!!)
    }
    
    private fun setUserPicture(inputImage: Bitmap) {
        // Compresses the capture as JPEG at quality 90, keeps those bytes for upload and decodes
        // them back for display, so the preview is the image that will be sent.
        val targetW = userPhotoImageView.width
        val targetH = userPhotoImageView.height
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight
        // No image has been decoded through bmOptions at this point, so outWidth and outHeight are
        // still their defaults and both quotients are 0 (e.g. 0 / 300 = 0). A view that has not
        // been laid out yet reports width or height 0, so the divisors are at least 1.
        val scaleFactor = Math.min(photoW / targetW.coerceAtLeast(1), photoH / targetH.coerceAtLeast(1))
        bmOptions.inJustDecodeBounds = false
        // BitmapFactory treats an inSampleSize below 1 as 1, so with the 0 computed above the
        // bytes are decoded at full size.
        bmOptions.inSampleSize = scaleFactor
        val byteArrayOutputStream = ByteArrayOutputStream()
        inputImage.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        userPicImageBytes = byteArray
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, bmOptions)
        // decodeByteArray returns null for bytes it cannot decode, and then the previous image
        // stays on screen.
        if (bitmap != null) {
            userPhotoImageView.setImageBitmap(bitmap)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reset each time the view is created so that a delete requested on an earlier view does
        // not carry over; userPicImageBytes is not reset here.
        isDeletePhoto = false
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        userIdEditText  = view.findViewById(R.id.setting_user_id)
        userPhotoImageView   = view.findViewById(R.id.setting_user_photo)
        nicknameEditText   = view.findViewById(R.id.setting_nickname)
        introduceEditText   = view.findViewById(R.id.setting_introduce)
        genderRadioGroup = view.findViewById(R.id.setting_gender)
        ageSpinner = view.findViewById(R.id.setting_age)

        //저장버튼
        saveButton = view.findViewById(R.id.setting_save_button)
        saveButton.setOnClickListener(View.OnClickListener {
            // A pending capture is uploaded only if the user has not pressed delete since. A
            // capture after a delete clears the flag again in onActivityResult.
            if (userPicImageBytes != null && !isDeletePhoto) {
                savePostData()
            } else {
                saveGetData()
            }
        })

        //사진변경
        changePhotoButton = view.findViewById(R.id.setting_change_photo)
        changePhotoButton.setOnClickListener(View.OnClickListener { dispatchTakePictureIntent() })

        //사진삭제
        deletePhotoButton = view.findViewById(R.id.setting_delete_photo)
        deletePhotoButton.setOnClickListener(View.OnClickListener {
            isDeletePhoto = true
            // Dropping the bytes sends the next save down the get path, which carries the delete
            // as changePhotoYN "Y".
            userPicImageBytes = null
            userPhotoImageView.setImageResource(R.drawable.no_user_image)
        })
        val adapterSpinner = ArrayAdapter.createFromResource(requireActivity(), R.array.age_array, R.layout.common_color_spinner_layout)
        adapterSpinner.setDropDownViewResource(R.layout.common_spinner_dropdown_layout)
        // The adapter is attached before requestData is issued, so the spinner already has entries
        // when the reply calls setSelection.
        ageSpinner.setAdapter(adapterSpinner)

        // 서버 정보 가져옴
        requestData()
        return view
    }

    /**
     * Only the ordinals are used, as the requestSeq value in createParam and requestData.
     */
    private enum class RequestSeq {
        View,
        Update
    }

    /**
     * REQUEST_IMAGE_CAPTURE is the request code that onActivityResult checks before reading a
     * captured photo.
     */
    companion object{
        @JvmStatic
        fun newInstance() = SettingFragment()

        //사진 찍은 정보
        private const val REQUEST_IMAGE_CAPTURE = 1
    }
}

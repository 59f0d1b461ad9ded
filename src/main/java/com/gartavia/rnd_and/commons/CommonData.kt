/*
 * Holds app-wide session state and helpers shared across screens: the preferences handle, the
 * signed-in user's sequence and nickname, the last GPS fix and the current search filters. Getters
 * that use !! need sharedPref assigned first. initUserData copies stored values into userSeq and
 * nickName, and setPushToken later sends userSeq. Request bodies are hand-built JSON strings, and
 * photo URLs carry an AES-encrypted, URL-encoded file name.
 */
package com.gartavia.rnd_and.commons

import android.app.Activity
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import android.view.WindowManager
import com.android.volley.Response
import com.gartavia.rnd_and.commons.http.ChCrypto
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDMemoClickListener
import com.gartavia.rnd_and.dialog.RNDMemoDialog
import com.labters.lottiealertdialoglibrary.DialogTypes
import gartavia.com.randomchat.R
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

object CommonData {

    /**
     * Mutable search filter state kept for the process lifetime, starting at sex "S", age and
     * distance 0, page 1 and empty text.
     */
    object UserSearchOptionData {
        private var sex = "S"
        private var age = 0
        private var distance = 0
        private var page = 1
        private var searchText = ""

        fun getDistance(): Int { return distance }
        fun setDistance(pDistance: Int) { distance = pDistance }
        fun getPage(): Int { return page }
        fun setPage(pPage : Int) { page = pPage }
        fun getSex(): String { return sex }
        fun setSex(pSex : String) { sex = pSex }
        fun getAge(): Int { return age }
        fun setAge(pAge : Int) { age = pAge }
        fun getSearchText(): String { return searchText }
        fun setSearchText(pSearchText : String) { searchText = pSearchText }
    }

    /**
     * Builds the body with String.format, not a JSON library. Only psearchText is escaped, by
     * JSONObject.quote, which also adds its surrounding quotes; every other value sits inside
     * literal quotes as a string.
     */
    fun getUserSearchOptionParam(
        psex: String,
        ageSeq: Int,
        pstartIndex: Int,
        pendIndex: Int,
        distance: Int,
        psearchText: String
    ): String {
        val requestSeq = 0

        val photoYN = "N"
        val carYN = "N"

        val result: String
        // distance == 0: no location filter
        // distance > 0: the current position and the distance are sent as well
        if (distance == 0) {
            result = String.format(
                "{\"requestSeq\":\"%d\",\"sex\":\"%s\",\"age_seq\":\"%d\",\"start_index\":\"%d\",\"end_index\":\"%d\",\"paging_yn\":\"Y\",\"search_text\":%s,\"photoYN\":\"%s\",\"carYN\":\"%s\"}",
                requestSeq,
                psex,
                ageSeq,
                pstartIndex,
                pendIndex,
                JSONObject.quote(psearchText),
                photoYN,
                carYN
            )
        }
        else {
            // Latitude and longitude come from the shared GPS fields, and %f prints them with six
            // decimal places.
            result = String.format(
                "{\"requestSeq\":\"%d\",\"sex\":\"%s\",\"age_seq\":\"%d\",\"start_index\":\"%d\",\"end_index\":\"%d\",\"paging_yn\":\"Y\",\"latitude\":\"%f\",\"longitude\":\"%f\",\"distance\":\"%d\",\"search_text\":%s,\"photoYN\":\"%s\",\"carYN\":\"%s\"}",
                requestSeq,
                psex,
                ageSeq,
                pstartIndex,
                pendIndex,
                gpsLatitude,
                gpsLongitude,
                distance,
                JSONObject.quote(psearchText),
                photoYN,
                carYN
            )
        }
        return result
    }

    /**
     * Must be assigned before the getters below, which use !! and throw while it is null;
     * setDataPref instead does nothing while it is null.
     */
    var sharedPref: SharedPreferences? = null
    var userSeq = 0
    var nickName: String = ""

    /**
     * Last known position, 0.0 until set, used as the reference point by getUserSearchOptionParam
     * and getDistance.
     */
    var gpsLatitude = 0.0
    var gpsLongitude = 0.0
    var searchFragmentViewWidth = 0
    var searchFragmentViewHeight = 0

    fun getUuid(activity: Activity): String? {
        return sharedPref!!.getString("udid", "")
    }

    /**
     * Returns -1 when no user_seq has been stored.
     */
    fun getUserSeq(activity: Activity? = null): Int {
        return sharedPref!!.getInt("user_seq", -1)
    }

    fun getUserNickname(activity: Activity): String? {
        return sharedPref!!.getString("nickname", "-")
    }

    /**
     * Passes "S" as the gender, so an empty stored photo resolves to the generic placeholder
     * drawable rather than a gendered one.
     */
    fun getUserImage(activity: Activity): Any? {
        val photo = sharedPref!!.getString("photo", "")
        return CommonData.getImageURL(photo!!, "S")
    }

    /**
     * Writes only String or Int values; other types are skipped, but commit still runs
     * synchronously on the unchanged editor.
     */
    fun setDataPref(
        activity: Activity,
        key: String,
        value: Any
    ) {
        val editor = sharedPref?.edit()
        if (value is String) {
            editor?.putString(key, value)
        } else if (value is Int) {
            editor?.putInt(key, value)
        }
        editor?.commit()
    }

    /**
     * Wraps the name in a JSON object, AES-encrypts it through ChCrypto and URL-encodes the result
     * as the randomchatsocial query value; an empty name yields "" instead of a URL.
     */
    @Throws(UnsupportedEncodingException::class)
    fun getProfilePhotoURL(fileName: String): String {
        var randomchatsocial = fileName

        if (!fileName.equals("")) {
            var origindata = String.format(
                "{\"file_name\":\"%s\"}",
                fileName
            )

            val encodeData = ChCrypto.aesEncrypt(origindata)
            randomchatsocial = URLEncoder.encode(encodeData, "utf-8")

            return String.format(
                "%s/user/photo.jpeg?randomchatsocial=%s",
                "http://app-server.example:8999/randomchatsocial",
                randomchatsocial
            )
        }

        return ""
    }

    /**
     * Same scheme as getProfilePhotoURL but for the prefixed thumbnail, e.g. "a.jpg" is encrypted
     * as {"file_name":"thumb_a.jpg"}; an empty name is returned unchanged.
     */
    fun getThumbPhotoURL(fileName: String): String {
        var randomchatsocial = fileName

        if (!fileName.equals("")) {
            randomchatsocial = String.format("thumb_%s", randomchatsocial)

            var origindata = String.format(
                "{\"file_name\":\"%s\"}",
                randomchatsocial
            )

            val encodeData = ChCrypto.aesEncrypt(origindata)
            randomchatsocial = URLEncoder.encode(encodeData, "utf-8")

            return String.format(
                "%s/user/photo.jpeg?randomchatsocial=%s",
                "http://app-server.example:8999/randomchatsocial",
                randomchatsocial
            )
        }
        else {
            return fileName
        }
    }

    fun getDistance(latitude: String, longitude: String): String {
        if (latitude!="0" && longitude!="0") {
            val distance = FloatArray(1)
            Location.distanceBetween(
                gpsLatitude,
                gpsLongitude,
                latitude.toDouble(),
                longitude.toDouble(),
                distance
            )
            // Converts metres to kilometres rounded to two decimals: 12345.6 m gives 12.3456,
            // times 100 rounds to 1235, divided by 100 prints "12.35km".
            return (Math.round(distance[0] * 1.0f / 1000 * 100f) * 1.0f / 100).toString() + "km"
        } else {
            return "?km"
        }
    }

    /**
     * Parses startTime and reports the seconds elapsed until now in the largest unit exceeded.
     * Bounds are exclusive, so 86400 s shows as 24 hours and 90000 s as 1 day. A future time falls
     * through to the seconds branch, and malformed input throws ParseException.
     */
    @Throws(ParseException::class)
    fun getUpdTime(startTime: String): String {
        val sdf = SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.KOREA)
        val cal = Calendar.getInstance()

        val startDate = sdf.parse(startTime)
        val endDate = cal.time

        var timeDiff = (endDate.time - startDate.time) / 1000

        return if (timeDiff > 86400) {
            (timeDiff / 86400).toString() + "일전"
        } else if (timeDiff > 3600) {
            (timeDiff / 3600).toString() + "시전"
        } else if (timeDiff > 60) {
            (timeDiff / 60).toString() + "분전"
        } else {
            timeDiff.toString() + "초전"
        }
    }

    fun getGenderDesc(gender: String): String {
        return when (gender) {
            "M" -> "男"
            "F" -> "女"
            else -> "비공개"
        }
    }

    /**
     * Returns an Int drawable ID chosen by gender when the URL is empty, otherwise a thumbnail URL
     * String, hence Any?; callers must handle both.
     */
    fun getImageURL(imageUrl: String, gender: String): Any? {
        Log.d("CommonData", "gender: $gender")
        if (imageUrl.equals("")) {
            if (gender.equals("M")) {
                return R.drawable.no_user_image_man
            } else if (gender.equals("F")) {
                return R.drawable.no_user_image_girl
            } else {
                return R.drawable.no_user_image
            }
        } else {
            return CommonData.getThumbPhotoURL(imageUrl)
        }
    }

    /**
     * Flags are cleared after show() so the dialog window can take focus for text input, with the
     * soft keyboard forced visible.
     */
    fun showSendMemoDialog(activity: Activity, yourUserSeq: Int, yourNickname: String) {
        val dialog = RNDMemoDialog.Builder(activity, DialogTypes.TYPE_SUCCESS, yourNickname, yourUserSeq)
            .setMemoReqListener(object : RNDMemoClickListener {
                override fun onClick(dialogs: RNDMemoDialog) {
                    dialogs.dismiss()
                }
            })
            .build()
        dialog.show()
        dialog.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }

    }

    /**
     * Sends the userSeq field rather than the stored preference, so initUserData must run first or
     * 0 is sent; the response is only logged.
     */
    fun setPushToken(activity: Activity) {
        val token = sharedPref!!.getString("token", "")
        var body = String.format("{\"user_seq\":\"%s\",\"push_token\":\"%s\",\"requestSeq\":\"1\"}", userSeq, token)
        HttpClient(activity, "/user/update.json", body,
            object : Response.Listener<JSONObject> {
                override fun onResponse(obj: JSONObject?) {
                    Log.d("TAGTest", obj.toString())
                }
            }).requestNoDialogGet()
    }

    /**
     * A null nickname would become the string "null" through toString.
     */
    fun initUserData(activity: Activity) {
        userSeq = getUserSeq(activity)
        nickName = getUserNickname(activity).toString()
    }
}

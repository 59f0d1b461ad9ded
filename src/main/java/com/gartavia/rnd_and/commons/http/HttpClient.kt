/*
 * Sends requests to one fixed server through a single shared Volley queue and reports the outcome
 * in dialogs. Most calls encrypt the param string with ChCrypto.aesEncrypt and send it as
 * "randomchatsocial", either URL-encoded in the query string or, for the image upload, as a
 * multipart form field. The variants differ in what the user sees. Some show a loading dialog that
 * is dismissed when a reply or error arrives, and then hand the reply JSON to showResultDialog.
 * showResultDialog branches on resultCode 300 and calls resListener only on success.
 */
package com.gartavia.rnd_and.commons.http

import android.content.Context
import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.labters.lottiealertdialoglibrary.DialogTypes
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

/**
 * url is a path appended to baseUrl, param is the plain text to send, and resListener receives the
 * server's JSON, in the dialog variants only for a success reply.
 */
class HttpClient (
    private val context: Context,
    private val url: String,
    private val param: String,
    private val resListener: Response.Listener<JSONObject>,
) {
    companion object {
        /**
         * Joined to url with no separator, so url must start with "/": url "/user" gives
         * ".../randomchatsocial/user".
         */
        const val baseUrl = "http://server.example:8999/randomchatsocial"

        // One queue for the app, so its dispatcher threads start once and not with every request
        private var sharedQueue: RequestQueue? = null

        /**
         * Synchronized so that two threads asking at once cannot each build a queue. The
         * application context keeps the cached queue from holding on to an Activity.
         */
        @Synchronized
        private fun requestQueue(context: Context): RequestQueue =
            sharedQueue ?: Volley.newRequestQueue(context.applicationContext).also { sharedQueue = it }

        /**
         * The server's reply decides the dialog: resultCode 300 gives a success dialog, and any
         * other value, including a string "300", gives an error dialog. message is cast to String
         * here, so it must be a JSON string.
         */
        fun showLoginResultDialog (context: Context, response: JSONObject, preDialog: RNDAlertDialog) {
            if (response.get("resultCode") == 300) {
                RNDAlertDialog.Builder(context, DialogTypes.TYPE_SUCCESS)
                    .setTitle("처리 완료")
                    .setDescription(response.get("message") as String)
                    .setPositiveText("확인")
                    .setPositiveListener(object: RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }
                    }).build().show()
            } else {
                RNDAlertDialog.Builder(context, DialogTypes.TYPE_ERROR)
                    .setTitle("처리 실패")
                    .setDescription(response.get("message") as String)
                    .setPositiveText("확인")
                    .setPositiveListener(object: RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                            // Showing preDialog again after the error is acknowledged returns the
                            // user to the dialog they came from, so they can try again.
                            preDialog.show()
                        }
                    }).build().show()
            }
        }
    }

    // A request that got no reply (its caller waits for one) shows the failure dialog of a refused one
    private val showNoReplyDialog = Response.ErrorListener { error ->
        showResultDialog(JSONObject().put("resultCode", 0).put("message", error.toString()))
    }

    /**
     * resultCode 300 counts as success; every other code, including the 0 that showNoReplyDialog
     * builds, takes the error branch with the message shown.
     */
    fun showResultDialog (response: JSONObject) {
        if (response.get("resultCode") == 300) {
            RNDAlertDialog.Builder(context, DialogTypes.TYPE_SUCCESS)
                .setTitle("처리 완료")
                .build().apply {
                    show()
                    Log.d("HttpClient", response.toString())
                    // The listener runs while the success dialog is still up, before the timer
                    // closes it.
                    resListener.onResponse(response)
                    // Each call makes its own Timer. The task cancels that Timer after its single
                    // run, so its thread ends instead of waiting for more tasks.
                    Timer().apply {
                        val timerTask = object : TimerTask() {
                            override fun run() {
                                dismiss()
                                this@apply.cancel()
                            }
                        }
                        // The success dialog closes itself after 1000 ms without any tap.
                        schedule(timerTask, 1000);
                    }
                }

        } else {
            RNDAlertDialog.Builder(context, DialogTypes.TYPE_ERROR)
                .setTitle("처리 실패")
                .setDescription(response.get("message").toString())
                .setPositiveText("확인")
                .setPositiveListener(object: RNDAlertClickListener {
                    override fun onClick(dialog: RNDAlertDialog) {
                        dialog.dismiss()
                    }
                }).build().show()
        }
    }

    /**
     * Uploads imageData as a multipart POST. The loading dialog stays up until Volley calls back.
     * An error only closes it, with no failure dialog.
     */
    fun requestPost (imageData: ByteArray) {
        // Dialog
        RNDAlertDialog.Builder(context, DialogTypes.TYPE_LOADING)
            .setTitle("요청 처리중")
            .build().apply {
                show()

                val httpUrl = String.format("%s%s", baseUrl, url)

                Log.d("http", param)
                Log.d("http", httpUrl)

                val multipartRequest = object : VolleyFileUploadRequest(Method.POST, httpUrl,
                    { response ->
                        // Dialog Dismiss
                        dismiss()

                        Log.d("HttpClient", String(response.data))
                        // The body is decoded with the platform's default charset and must be a
                        // JSON object for the result dialog to follow.
                        val result = JSONObject(String(response.data))

                        // Result Dialog
                        showResultDialog(result)
                    },
                    { error ->
                        System.out.println("error is: $error")
                        // Dialog Dismiss
                        dismiss()
                    }) {
                    // The multipart body carries one file part, under the key "uploadimage".
                    override fun getByteData(): MutableMap<String, FileDataPart> {
                        val params = HashMap<String, FileDataPart>()
                        params["uploadimage"] = FileDataPart("image", imageData, "jpeg")
                        Log.d("http", params.toString())
                        return params
                    }

                    @Throws(AuthFailureError::class)
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        // The encrypted param travels as an ordinary form field next to the image
                        // part.
                        params["randomchatsocial"] = ChCrypto.aesEncrypt(param)
                        return params
                    }
                }
                // to add to request queue
                requestQueue(this@HttpClient.context).add(multipartRequest)
        }
    }

    // 사용자 검색용
    fun requestUserSearchGet () {
        Log.d("HttpClient", "queryParam:$param")
        // aes_encrypt
        val encData = ChCrypto.aesEncrypt(param)
        // The encrypted text is URL-encoded so that any reserved characters in it survive inside
        // the query string.
        val encodedParam = URLEncoder.encode(encData,"utf-8")

        // URI 생성
        val queue = requestQueue(context)
        val httpUrl = String.format("%s%s?randomchatsocial=%s", baseUrl, url, encodedParam)

        Log.d("http", httpUrl)

        val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, httpUrl, null,
            { response ->
                // Result Dialog
                showResultDialog(response)
            }, showNoReplyDialog
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["randomchatsocial"] = encData
                return params
            }
        }

        queue.add(jsonRequest)
    }

    /**
     * Works like requestUserSearchGet but behind a loading dialog. On error the dialog is only
     * dismissed, so the user sees no failure message and resListener is not called.
     */
    fun requestGet () {
        // Dialog
        RNDAlertDialog.Builder(context, DialogTypes.TYPE_LOADING)
            .setTitle("요청 처리중")
            .build().apply {
                show()
                Log.d("HttpClient", "queryParam:$param")
                // aes_encrypt
                val encData = ChCrypto.aesEncrypt(param)
                val encodedParam = URLEncoder.encode(encData,"utf-8")

                // URI 생성
                val queue = requestQueue(this@HttpClient.context)
                val httpUrl = String.format("%s%s?randomchatsocial=%s", baseUrl, url, encodedParam)

                Log.d("http", httpUrl)

                val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, httpUrl, null,
                    { response ->
                        // Dialog Dismiss
                        dismiss()

                        // Result Dialog
                        showResultDialog(response)
                    }, {
                        // Error
                        // Dialog Dismiss
                        dismiss()
                    }
                ) {
                    @Throws(AuthFailureError::class)
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        params["randomchatsocial"] = encData
                        return params
                    }
                }

                queue.add(jsonRequest)
            }
    }

    /**
     * Fire and forget: the same encrypted GET, but both the reply and any error are discarded and
     * nothing is shown.
     */
    fun requestNoDialogGet () {
        Log.d("HttpClient", "queryParam:$param")
        // aes_encrypt
        val encData = ChCrypto.aesEncrypt(param)
        val encodedParam = URLEncoder.encode(encData,"utf-8")

        // URI 생성
        val queue = requestQueue(context)
        val httpUrl = String.format("%s%s?randomchatsocial=%s", baseUrl, url, encodedParam)

        Log.d("http", httpUrl)

        val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, httpUrl, null,
            { response ->
                // no listener
            }, {}
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["randomchatsocial"] = encData
                return params
            }
        }
        queue.add(jsonRequest)
    }

    // param 을 encrypt 하지 않고 그대로 전송
    // server -> client (리스너 필요)
    fun requestNoDialogNoDecryptGet (
    ) {
        Log.d("HttpClient", "queryParam:$param")
        // param is only URL-encoded, not encrypted, and goes under the query key publicKey instead
        // of randomchatsocial.
        val encodedParam = URLEncoder.encode(param,"utf-8")

        // URI 생성
        val queue = requestQueue(context)
        val httpUrl = String.format("%s%s?publicKey=%s", baseUrl, url, encodedParam)

        Log.d("http", httpUrl)

        // Unlike the dialog variants, the reply reaches resListener whatever its resultCode. Only
        // a failed request shows a dialog.
        val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(Method.GET, httpUrl, null,
            { response ->
                // no loading dialog
                resListener.onResponse(response)
            }, showNoReplyDialog
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["randomchatsocial"] = param
                return params
            }
        }
        queue.add(jsonRequest)
    }


}

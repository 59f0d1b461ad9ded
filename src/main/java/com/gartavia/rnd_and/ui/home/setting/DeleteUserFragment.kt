/*
 * Lets the user delete their own account from a single button. A tap opens an error-styled
 * confirmation dialog, and only its positive button sends CommonData.userSeq to /user/delete.json;
 * the negative button just closes it. When the server replies, a second dialog reports the
 * deletion. Only when that dialog is acknowledged is the stored user_seq set to -1, both in shared
 * preferences and in CommonData.userSeq, so the two copies change together and only after the
 * server has answered.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

import org.json.JSONObject

class DeleteUserFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_delete_user, container, false)

        val deleteBtn = rootView.findViewById<Button>(R.id.user_delete_btn)

        deleteBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                RNDAlertDialog.Builder(requireActivity(), DialogTypes.TYPE_ERROR)
                    .setTitle("회웥 탈퇴")
                    .setDescription("정말 탈퇴하시겠습니까?")
                    .setPositiveText("탈퇴")
                    .setNegativeText("취소")
                    .setPositiveListener(object: RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            // With CommonData.userSeq 15 the body is
                            // {"user_seq":"15","requestSeq":"0"}, with the number sent quoted as a
                            // string.
                            val reqBody = String.format("{\"user_seq\":\"%d\",\"requestSeq\":\"0\"}", CommonData.userSeq)

                            HttpClient(requireActivity(), "/user/delete.json", reqBody, object : Response.Listener<JSONObject> {
                                // The reply's contents are not inspected; reaching this listener
                                // is taken as a completed deletion.
                                override fun onResponse(response: JSONObject?) {
                                    RNDAlertDialog.Builder(
                                        requireActivity(), DialogTypes.TYPE_WARNING)
                                        .setTitle("회원탈퇴")
                                        .setDescription("계정관련 모든 정보가 삭제하여 탈퇴처리하였습니다.")
                                        .setNegativeText("확인")
                                        .setNegativeListener(object: RNDAlertClickListener {
                                            override fun onClick(dialog: RNDAlertDialog) {
                                                // The persisted value and the in-memory copy are
                                                // both reset to -1 here; sharedPref must already be
                                                // set, because the !! throws on null.
                                                CommonData.sharedPref!!.edit().putInt("user_seq", -1).apply()
                                                CommonData.userSeq = -1
                                                dialog.dismiss()
                                            }
                                        })
                                        .build().show()
                                }

                            }).requestGet()

                            // The confirmation closes right after the request is queued, without
                            // waiting for the reply, so the result dialog appears on its own
                            // later.
                            dialog.dismiss()
                        }

                    })
                    .setNegativeListener(object: RNDAlertClickListener {
                        override fun onClick(dialog: RNDAlertDialog) {
                            dialog.dismiss()
                        }

                    })
                    .build().show()
            }

        })

        return rootView
    }
}

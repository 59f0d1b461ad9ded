/*
 * Shows a password-change screen with fields for the current password, the new one and its
 * confirmation, plus a save button. Save checks that the new password matches its confirmation and
 * has at least 4 characters, and shows an error dialog otherwise. When the check passes, it builds
 * a JSON body with the user sequence and the Base64-encoded current and new passwords, and sends
 * it through HttpClient. All three fields are cleared once a response arrives. On resume the
 * fragment registers with PushService and hides the search action.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import org.apache.commons.codec.binary.Base64

/**
 * A simple [Fragment] subclass.
 * Use the [PasswrodFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PasswrodFragment : Fragment() {

    lateinit var passwordOrgEdittext: EditText
    lateinit var passwordNewEdittext: EditText
    lateinit var passwordNewConfirmEdittext: EditText
    private lateinit var passwordSaveBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so PushService is pointed back at this fragment whenever it
        // returns to the foreground.
        PushService.setCurrentFragment(this)
        // Turning the options menu on here is what makes onPrepareOptionsMenu below run for this
        // fragment.
        setHasOptionsMenu(true)
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu must contain action_search_option. findItem returns null otherwise, and
        // assigning that to the non-null MenuItem throws.
        val item: MenuItem = menu.findItem(R.id.action_search_option)
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val  view = inflater.inflate(R.layout.fragment_passwrod, container, false)

        passwordSaveBtn = view.findViewById(R.id.password_save_btn)
        passwordSaveBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val userSeq = CommonData.getUserSeq(requireActivity())
                val passwordOrg : String = passwordOrgEdittext.text.toString()
                val passwordNew : String = passwordNewEdittext.text.toString()
                val passwordNewConfirm : String = passwordNewConfirmEdittext.text.toString()

                // Only the new password is checked. For example, "abc" typed twice fails on
                // length, and "abcd" with "abce" fails on mismatch.
                if(passwordNew != passwordNewConfirm || passwordNew.length < 4) {
                    RNDAlertDialog.Builder(context, DialogTypes.TYPE_ERROR)
                        .setTitle("비밀번호 변경")
                        .setDescription("입력한 새로운 비밀번호와 새로운 비밀번호 확인이 일치하지 않거나 비밀번호는 4자리 이상이어야 합니다.")
                        .setNegativeText("확인")
                        .setNegativeListener(object : RNDAlertClickListener {
                            override  fun onClick(dialog: RNDAlertDialog) {
                                dialog.dismiss()
                            }
                        }).build().show()

                }  else {

                    // userSeq goes through %d, so it must be an integer. Both passwords are
                    // Base64-encoded before insertion, so quotes or backslashes in them cannot
                    // break the JSON text.
                    var sendData =
                        String.format("{\"requestSeq\":\"0\",\"user_seq\":\"%d\",\"password\":\"%s\",\"new_password\":\"%s\"}",
                            userSeq,
                            Base64.encodeBase64(passwordOrg.toByteArray()).toString(charset = Charsets.UTF_8),
                            Base64.encodeBase64(passwordNew.toByteArray()).toString(charset = Charsets.UTF_8)
                        )



                    // The fields are cleared only inside the response listener, so they keep their
                    // text until the server responds.
                    HttpClient(
                        requireContext(), "/user/passwordUpdate.json",
                        sendData,
                        Response.Listener { response ->
                            passwordOrgEdittext.text.clear()
                            passwordNewEdittext.text.clear()
                            passwordNewConfirmEdittext.text.clear()
                        }).requestGet()
                }
            }
        })

        // These lateinit fields are bound before the view is returned, and therefore before any
        // click can reach the listener that reads them.
        passwordOrgEdittext = view.findViewById(R.id.password_org_edittext)
        passwordNewEdittext = view.findViewById(R.id.password_new_edittext)
        passwordNewConfirmEdittext = view.findViewById(R.id.password_new_confirm_edittext)

        return view
    }

    /**
     * newInstance ignores both parameters and just returns a new fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            PasswrodFragment()
    }
}

/*
 * Shows a paged list of open-meet posts filtered by gender and distance, and lets the user post
 * entries through two dialogs whose buttons name a point cost. onCreateView wires the list, the
 * radio groups, the dialogs and their buttons. Each filter change, each successful post and each
 * onResume calls loadData(true), which resets the page counter, builds a JSON request from the
 * radio selections and the stored GPS values, and sends it. On response the "resultData" array
 * goes to the adapter and a redraw is posted to the main looper; pageSize counts the pages fetched
 * since the last reset.
 */
package com.gartavia.rnd_and.ui.home.openmeet

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDOpenMeetNoticeClickListener
import com.gartavia.rnd_and.dialog.RNDOpenMeetNoticeRegDialog
import com.gartavia.rnd_and.dialog.RNDOpenMeetRegClickListener
import com.gartavia.rnd_and.dialog.RNDOpenMeetRegDialog
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import org.apache.commons.codec.binary.Base64
import org.json.JSONArray

class OpenMeetFragment : Fragment() {

    private lateinit var listView: RecyclerView
    private lateinit var genderRadio: RadioGroup
    private lateinit var distanceRadio: RadioGroup
    private lateinit var openMeetRegDialog: RNDOpenMeetRegDialog
    private lateinit var openMeetRegPopupBtn: Button

    private lateinit var openMeetNoticeRegDialog: RNDOpenMeetNoticeRegDialog
    private lateinit var openMeetNoticeRegPopupBtn: Button
    private var pageSize: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_openmeet, container, false)

        listView = root.findViewById(R.id.listView)

        listView.addItemDecoration(DividerItemDecoration(this.requireActivity(), LinearLayoutManager.VERTICAL))
        listView.layoutManager = LinearLayoutManager(context)
        // The adapter starts with an empty array and gets a reference to this fragment; loadData
        // later casts listView.adapter back to OpenMeetRecyclerViewAdapter, so setting an adapter
        // of another type would make those casts throw.
        listView.adapter = OpenMeetRecyclerViewAdapter(JSONArray(), this)

        genderRadio = root.findViewById(R.id.open_meet_gender)
        distanceRadio = root.findViewById(R.id.open_meet_distance)


        openMeetNoticeRegDialog = RNDOpenMeetNoticeRegDialog
                .Builder(activity, 0)
                .setPositiveText("저장 (100 Point)")
                .setPositiveListener(object: RNDOpenMeetNoticeClickListener {
                    override fun onClick(dialog: RNDOpenMeetNoticeRegDialog) {
                        // The memo is Base64-encoded before it goes into the hand-built JSON
                        // string, so quotes or line breaks typed by the user cannot break the
                        // JSON; the point value comes from the dialog rather than being fixed.
                        val params = String.format(
                                "{\"requestSeq\":\"0\",\"user_seq\":\"%d\",\"memo\":\"%s\",\"usePoint\":\"Y\",\"point\":\"%d\"}",
                                CommonData.userSeq,
                                Base64.encodeBase64(dialog.openMeetNoticeRegMemo.text.toString().toByteArray()).toString(Charsets.UTF_8),
                                dialog.point
                        )
                        // On success the list reloads from its first page so the new post shows
                        // up; the dialog is dismissed right after the request is queued, without
                        // waiting for the reply.
                        HttpClient(requireActivity(), "/openMeet/insert.json", params,
                                Response.Listener { response ->
                                    loadData(true)
                                }
                        ).requestGet()
                        dialog.dismiss()
                    }
                })
                .setNegativeText("닫기")
                .setNegativeListener(object: RNDOpenMeetNoticeClickListener {
                    override fun onClick(dialog: RNDOpenMeetNoticeRegDialog) {
                        dialog.dismiss()
                    }
                })
                .build()


        openMeetRegDialog = RNDOpenMeetRegDialog
                .Builder(activity, DialogTypes.TYPE_QUESTION)
                .setPositiveText("저장 (30 Point)")
                .setPositiveListener(object: RNDOpenMeetRegClickListener {
                    override fun onClick(dialog: RNDOpenMeetRegDialog) {
                        // Same request as the notice dialog, except that point is fixed at "30" to
                        // match the button text; the memo is read from this dialog's
                        // openMeetNoticeRegMemo field.
                        val params = String.format(
                                "{\"requestSeq\":\"0\",\"user_seq\":\"%d\",\"memo\":\"%s\",\"usePoint\":\"Y\",\"point\":\"30\"}",
                                CommonData.userSeq,
                               Base64.encodeBase64(dialog.openMeetNoticeRegMemo.text.toString().toByteArray()).toString(Charsets.UTF_8)
                        )
                        HttpClient(requireActivity(), "/openMeet/insert.json", params,
                                Response.Listener { response ->
                                    loadData(true)
                                }
                        ).requestGet()
                        dialog.dismiss()
                    }
                })
                .setNegativeText("닫기")
                .setNegativeListener(object: RNDOpenMeetRegClickListener{
                    override fun onClick(dialog: RNDOpenMeetRegDialog) {
                        dialog.dismiss()
                    }
                })
                .build()

        openMeetRegPopupBtn = root.findViewById(R.id.open_meet_reg_popup_btn)
        openMeetRegPopupBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openMeetRegDialog.show()
            }
        })

        openMeetNoticeRegPopupBtn = root.findViewById(R.id.open_meet_notice_reg_popup_btn)
        openMeetNoticeRegPopupBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openMeetNoticeRegDialog.show()
            }
        })

        // checkedId is unused because loadData reads the current selection of both groups itself;
        // any change restarts the list at page zero.
        genderRadio.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                loadData(true)
            }
        })

        distanceRadio.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                loadData(true)
            }
        })

        return root
    }

    /**
     * Maps the checked button to a sex code; any other id, including -1 when nothing is checked,
     * gives "A".
     */
    private fun getGenderValue(): String = when (genderRadio.checkedRadioButtonId) {
        R.id.open_meet_gender_m -> "M"
        R.id.open_meet_gender_f -> "F"
        else -> "A"
    }

    /**
     * Distance codes are "0", "8", "16" and "25"; any other id gives "A", which is not "0", so
     * loadData sends it in the branch that also carries latitude and longitude.
     */
    private fun getDistanceValue(): String = when (distanceRadio.checkedRadioButtonId) {
        R.id.distance_all -> "0"
        R.id.distance_one -> "8"
        R.id.distance_two -> "16"
        R.id.distance_three -> "25"
        else -> "A"
    }


    /**
     * Hides the search option while this screen is shown; this callback only runs for the fragment
     * once setHasOptionsMenu(true) has been called in onResume.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val actionSearchOption = menu.findItem(R.id.action_search_option)
        actionSearchOption.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Bound to the main looper, so notifyDataSetChanged runs on the UI thread whichever thread
     * delivers the response; the message content is ignored and any message rebinds the whole
     * list.
     */
    class ListDataUpdateHandler(private val adapter: OpenMeetRecyclerViewAdapter) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            adapter.notifyDataSetChanged()
        }
    }


    /**
     * start_index is pageSize * 20, so after two successful loads without a reset it is 40, while
     * end_index is always sent as "20".
     */
    fun loadData(remove: Boolean) {
        // Reset before the params are built, so a reload asks for start_index 0.
        if (remove) pageSize = 0
        // "0" means no distance limit, so location parameters are left out
        val params: String =
            if (getDistanceValue() == "0") String.format(
                    "{\"requestSeq\":\"0\",\"sex\":\"%s\",\"start_index\":\"%d\",\"end_index\":\"20\",\"addAdType\":\"N\",\"paging_yn\":\"Y\"}",
                    getGenderValue(),
                    pageSize * 20
            )
            else String.format(
                    "{\"requestSeq\":\"0\",\"sex\":\"%s\",\"start_index\":\"%d\",\"end_index\":\"20\",\"addAdType\":\"N\",\"paging_yn\":\"Y\",\"distance\":\"%s\",\"latitude\":\"%f\",\"longitude\":\"%f\"}",
                    getGenderValue(),
                    pageSize * 20,
                    getDistanceValue(),
                    CommonData.gpsLatitude,
                    CommonData.gpsLongitude
            )
        Log.d("OpenMeetFragment", "OpenMeetFragment params:$params")
        HttpClient(requireActivity(), "/openMeet/select.json", params,
                   Response.Listener { response ->
                       (listView.adapter as OpenMeetRecyclerViewAdapter).updateListData(response.getJSONArray("resultData"), remove)
                       ListDataUpdateHandler(listView.adapter as OpenMeetRecyclerViewAdapter).sendEmptyMessage(0)
                       // Incremented only inside the success listener, so a request that fails
                       // leaves the counter unchanged and the next call asks for the same block
                       // again.
                       pageSize += 1
                   }
        ).requestGet()
    }


    override fun onResume() {
        super.onResume()
        // Registers this fragment as PushService's current fragment each time it becomes visible.
        PushService.currentFragment = this
        setHasOptionsMenu(true)
        // Passes true, so the list starts again from its first page instead of growing with
        // every return to this screen.
        loadData(true)
    }
}

/*
 * Lists the current user's blocked users. The list starts with an empty adapter. On every resume
 * the fragment registers itself with PushService and fetches /user/blockSelect.json for this user.
 * The response's resultData replaces the adapter's data, and a main-looper Handler then calls
 * notifyDataSetChanged.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import org.json.JSONArray
import org.json.JSONObject

class BlockFragment : Fragment(){
    /**
     * Stays 1 unless newInstance arguments supply a value.
     */
    private var columnCount = 1
    private lateinit var listView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_block_list, container, false)

        // Set the adapter
        listView = view.findViewById(R.id.block_list)
        listView.layoutManager =
            LinearLayoutManager(context)

        // Starts empty; rows appear only after loadData's response arrives.
        listView.adapter =
            BlockRecyclerViewAdapter(JSONArray(), this)


        return view
    }

    fun loadData() {
        val myUserSeq = CommonData.getUserSeq(requireActivity())
        // For user seq 42 the body is {"requestSeq":"0","my_user_seq":"42"}.
        val jsonRequest = String.format(
                "{\"requestSeq\":\"0\",\"my_user_seq\":\"%d\"}",
                myUserSeq)

        HttpClient(requireActivity(), "/user/blockSelect.json",jsonRequest, Response.Listener<JSONObject> { response ->
            (listView.adapter as BlockRecyclerViewAdapter).updateListData(response.getJSONArray("resultData"))
            // A new Handler is made per response. Message 0 only triggers the refresh, since
            // handleMessage ignores its contents.
            ListDataUpdateHandler(listView.adapter as BlockRecyclerViewAdapter).sendEmptyMessage(0)
        }).requestGet()
    }


    companion object {
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            BlockFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
    /**
     * Bound to the main looper, so notifyDataSetChanged runs on the UI thread whatever thread
     * posts the message.
     */
    class ListDataUpdateHandler(private val adapter: BlockRecyclerViewAdapter) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering before loading means the fragment is current in PushService while the
        // request is in flight. Every return to this screen refetches the list.
        PushService.setCurrentFragment(this)
        loadData()
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // As in AgreeFragment, the menu must contain this item or setting isVisible throws.
        val writeMenu = menu.findItem(R.id.action_search_option)
        writeMenu.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

}

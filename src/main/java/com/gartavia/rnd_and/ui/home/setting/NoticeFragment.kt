/*
 * Shows one notice text, fetched from /notice/select.json each time the view is created, and hides
 * the search action from the options menu while this screen is shown. onResume registers this
 * fragment as PushService.currentFragment and turns on its options menu, which makes
 * onPrepareOptionsMenu run.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.gartavia.rnd_and.commons.http.HttpClient

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Notice Screen
 *
 */
class NoticeFragment : Fragment() {

    private lateinit var noticeTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val rootView = inflater.inflate(R.layout.fragment_notice, container, false)

        noticeTextView = rootView.findViewById(R.id.notice_textView)

        // activity!! requires the fragment to be attached when its view is built; a recreated view
        // sends the request again.
        HttpClient(activity!!, "/notice/select.json", "{\"requestSeq\":\"0\"}", object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                val dataArray = response!!.getJSONArray("resultData")

                // Only the first entry of resultData is shown, taken from its "contents" string,
                // so the array must hold at least one object.
                val data = dataArray.get(0) as JSONObject

                val notice = data.getString("contents")

                noticeTextView.text = notice
            }

        }).requestGet()

        return rootView
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            NoticeFragment()
    }

    override fun onResume() {
        super.onResume()


        PushService.currentFragment = this
        // Without this call onPrepareOptionsMenu is not invoked, and the search action would stay
        // visible.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu must contain action_search_option, because the result is used without a null
        // check.
        val item: MenuItem = menu.findItem(R.id.action_search_option)
        item.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }
}

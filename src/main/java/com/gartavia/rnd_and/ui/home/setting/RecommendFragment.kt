package com.gartavia.rnd_and.ui.home.setting

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [RecommendFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RecommendFragment : Fragment() {
    private lateinit var police1Btn: Button
    private lateinit var police2Btn: Button

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RecommendFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            RecommendFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        PushService.setCurrentFragment(this)

        // this fragment modify option menu
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The search action has no use on this screen, so it is hidden while the fragment is
        // shown.
        menu.findItem(R.id.action_search_option).isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_recommend, container, false)

        // 사이버수사대 클릭 이벤트
        police1Btn = rootView.findViewById(R.id.police1_btn)
        // Both buttons open external pages in another app instead of inside this app.
        police1Btn.setOnClickListener {
            // 다른 앱으로 연결하기 위해 goToUrl 함수 실행
            goToUrl("https://cyber1388.kr:447")
        }

        // 경찰청 클릭 이벤트
        police2Btn = rootView.findViewById(R.id.police2_btn)
        police2Btn.setOnClickListener {
            goToUrl("https://m.police.go.kr/m/main.html")
        }

        return rootView
    }

    private fun goToUrl(url: String) {
        val uri = Uri.parse(url)
        // Hands the link to whichever app handles ACTION_VIEW for it, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}

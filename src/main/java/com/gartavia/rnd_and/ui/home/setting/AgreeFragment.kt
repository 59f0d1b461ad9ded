/*
 * Shows one agreement text at a time in a single TextView, starting with the service terms. Three
 * buttons switch it to the service, location or privacy text. While resumed, it hides the search
 * option item in the host's menu.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import gartavia.com.randomchat.R

class AgreeFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_agree, container, false)
        val agreeContents = rootView.findViewById<TextView>(R.id.agreeContentsTextView)
        val agreeBtn1 = rootView.findViewById<Button>(R.id.agree1)
        // The initial text matches the first button, so the screen opens on the service terms.
        agreeContents.setText(R.string.agreement_service_content)
        agreeBtn1.setOnClickListener {
            agreeContents.setText(R.string.agreement_service_content)
        }
        val agreeBtn2 = rootView.findViewById<Button>(R.id.agree2)
        agreeBtn2.setOnClickListener {
            agreeContents.setText(R.string.agreement_location_content)
        }
        val agreeBtn3 = rootView.findViewById<Button>(R.id.agree3)
        agreeBtn3.setOnClickListener {
            agreeContents.setText(R.string.agreement_privacy_content)
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Opting into the options menu on resume makes the host call onPrepareOptionsMenu below.
        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // The menu must contain action_search_option. Otherwise findItem gives null and setting
        // isVisible throws.
        val writeMenu = menu.findItem(R.id.action_search_option)
        writeMenu.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }
}

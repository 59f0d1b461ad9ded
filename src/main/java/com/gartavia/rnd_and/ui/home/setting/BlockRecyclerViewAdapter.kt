/*
 * Shows the blocked users as rows built from a JSONArray, where each entry is an object with
 * "nickname" and "block_user_seq". A row's button sends that row's block_user_seq to
 * /user/blockDelete.json through HttpClient. When a reply comes back, the adapter shows a
 * confirmation dialog and calls blockFragment.loadData(). updateListData swaps the array that
 * getItemCount and onBindViewHolder read, so the adapter only renders rows and starts the unblock
 * request.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * values is read by position on every bind, so each of its entries must be a JSONObject;
 * blockFragment supplies the Activity for HTTP and dialogs and is asked to reload after an
 * unblock.
 */
class BlockRecyclerViewAdapter(private var values: JSONArray, private var blockFragment: BlockFragment) :
    RecyclerView.Adapter<BlockRecyclerViewAdapter.ViewHolder>() {

    private var db: AppDatabase? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_block, parent, false)
        db = AppDatabase.getDatabase(blockFragment.requireActivity())

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position] as JSONObject
        holder.nicknameView.text = item.getString("nickname")
        // Holders are recycled, so the content text is cleared on every bind and no earlier row's
        // text carries over.
        holder.contentView.text = ""

        holder.blockDeleteBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // With block_user_seq 7 this builds {"block_user_seq":"7","requestSeq":"0"}, so
                // the number goes out quoted as a string; getInt throws if the key is absent.
                val reqBody = String.format("{\"block_user_seq\":\"%d\",\"requestSeq\":\"0\"}", item.getInt("block_user_seq"))

                HttpClient(blockFragment
                    .requireActivity(), "/user/blockDelete.json", reqBody, object: Response.Listener<JSONObject> {
                    // The response body is never read, so any reply that reaches this listener is
                    // treated as a successful unblock.
                    override fun onResponse(response: JSONObject?) {
                        RNDAlertDialog.Builder(
                            blockFragment.requireActivity(), DialogTypes.TYPE_WARNING)
                            .setTitle("차단취소")
                            .setDescription("상대방 메시지 차단을 취소하였습니다.")
                            .setNegativeText("확인")
                            .setNegativeListener(object: RNDAlertClickListener {
                                override fun onClick(dialog: RNDAlertDialog) {
                                    dialog.dismiss()
                                }
                            })
                            .build().show()
                        // Reloads once the server has lifted the block, so the row is gone.
                        blockFragment.loadData()
                    }
                    }).requestGet()
            }
        })
    }

    fun updateListData(values: JSONArray) {
        this.values.apply {
            for (i in 0..this.length()) {
                this.remove(i)
            }
        }
        // From here on getItemCount and onBindViewHolder read the new array; this method calls no
        // notify method, so the RecyclerView redraws only when told elsewhere.
        this.values = values
    }

    override fun getItemCount(): Int = values.length()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nicknameView: TextView = view.findViewById(R.id.nickname)
        val contentView: TextView = view.findViewById(R.id.content)
        val blockDeleteBtn: Button = view.findViewById(R.id.block_delete_btn)

        // Appends the content text, which onBindViewHolder always sets to empty.
        override fun toString(): String {
            return super.toString() + " '" + contentView.text + "'"
        }
    }
}

/*
 * Shows a JSONArray of user posts as list rows, followed by one extra row that holds only a "more"
 * button. Each data row shows the nickname with gender and distance, the memo text and a circular
 * profile photo loaded through Glide. Tapping a row builds a GalleryItem from the row's JSON and
 * opens a user detail dialog. The "more" button calls back into OpenMeetFragment.loadData, and
 * updateListData replaces or appends the backing array. It does not notify the adapter, so the
 * caller must refresh the list afterwards.
 */
package com.gartavia.rnd_and.ui.home.openmeet

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.GlideApp
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.dialog.RNDUserDetailDialog
import com.gartavia.rnd_and.ui.home.adapter.GalleryItem
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

 class OpenMeetRecyclerViewAdapter(private var values: JSONArray,
    private var openMeetFragment: OpenMeetFragment
) : RecyclerView.Adapter<OpenMeetRecyclerViewAdapter.ViewHolder>() {
    private lateinit var db: AppDatabase

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_openmeet_cell, parent, false)
        db = AppDatabase.getDatabase(openMeetFragment.requireActivity())
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The extra last row is the "more" button
        if(position == values.length()) {
                holder.dataArea.visibility = View.GONE
                holder.moreBtn.visibility = View.VISIBLE
                holder.moreBtn.setOnClickListener{
                    openMeetFragment.loadData(false)
                }
        } else {
            holder.dataArea.visibility = View.VISIBLE
            holder.moreBtn.visibility = View.GONE
            // Here position is always below values.length(), because getItemCount adds exactly one
            // row and that last position is handled above.
            val obj = values.get(position) as JSONObject
            // If latitude or longitude is missing, the string "0" is passed to
            // CommonData.getDistance instead.
            val latitude = if(obj.has("latitude")) obj.getString("latitude") else "0"
            val longitude = if(obj.has("longitude")) obj.getString("longitude") else "0"
            // org.json getString throws JSONException when the key is absent, so every row must
            // carry user_nickname, user_sex and memo.
            val userNick = obj.getString("user_nickname")
            val userSex = obj.getString("user_sex")

            // For a nickname "kim" this produces "kim (" + gender description + "-" + distance +
            // ")".
            holder.nicknameView.text =  "${userNick} ("+CommonData.getGenderDesc(userSex)+"-"+CommonData.getDistance(latitude, longitude)+")"
            holder.contentView.text = obj.getString("memo")
            holder.contentView.visibility = View.VISIBLE

            // The image URL comes from CommonData.getImageURL using the photo field and sex;
            // centerCrop is applied first, then circleCrop.
            GlideApp.with(openMeetFragment.requireActivity())
                .load(CommonData.getImageURL(obj.getString("user_photo"), userSex))
                .centerCrop()
                .apply( RequestOptions().circleCrop() )
                .into(holder.profileImageView)
            // The listener captures this bind's obj, and each rebind replaces it. Keys read only
            // here, such as push_token_yn, upd_date, age_desc and user_seq, throw only when the
            // row is tapped.
            holder.itemView.setOnClickListener {
                val galleryItem = GalleryItem(obj.getString("user_photo"), obj.getString("user_nickname"), "", obj.getInt("push_token_yn"), obj.getString("upd_date"), obj.getString("user_sex"),obj.getString("age_desc"), obj.getInt("user_seq"))
                RNDUserDetailDialog.Builder(openMeetFragment.requireActivity(), DialogTypes.TYPE_SUCCESS, galleryItem).build().show()
            }
        }
        Log.d("OpenMeetRecyclerViewAdapter", "OpenMeetRecyclerViewAdapter position : ${position} value size : ${values.length()}")
    }

    @Throws(JSONException::class)
    fun updateListData(values: JSONArray, remove: Boolean) {
        if(remove) {
            this.values = values
        } else {
            // With an empty input the range is 0..-1, which is empty, so nothing is appended.
            for (i in 0..values.length().minus(1)) {
                this.values.put(values.get(i))
            }
        }
    }

    override fun getItemCount(): Int {
        // The +1 is the "more" row, so an empty list still shows one row.
        return values.length() + 1
    }

    /**
     * Looks up each cell view once, when the holder is created.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentView : TextView = view.findViewById(R.id.content)
        val nicknameView : TextView = view.findViewById(R.id.nickname)
        val profileImageView : ImageView = view.findViewById(R.id.profile_image)
        val dataArea: LinearLayout = view.findViewById(R.id.data_area)
        val moreBtn: Button = view.findViewById(R.id.more_btn)

        override fun toString(): String {
            return super.toString() + " '" + contentView.text + "'"
        }
    }
}

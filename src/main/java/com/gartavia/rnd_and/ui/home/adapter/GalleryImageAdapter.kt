/*
 * Shows GalleryItem entries as cells in a RecyclerView grid. Each cell gets a nickname, distance,
 * update time and a push-token icon, plus a circular image that Glide loads from the URL
 * CommonData builds from the image path and gender. Callers fill itemList directly and empty it
 * with removeAllItemList; neither call notifies the adapter, so a notify call has to follow. A tap
 * on a cell's container reaches listener with the bound position. The Context used for Glide is
 * captured when a holder is created, so binding depends on creation having happened first.
 */
package com.gartavia.rnd_and.ui.home.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.GlideApp
import com.gartavia.rnd_and.commons.SquareLayout

import gartavia.com.randomchat.R

class GalleryImageAdapter(private val itemMargin: Int) : RecyclerView.Adapter<GalleryImageAdapter.ViewHolder>() {

    /**
     * Backs getItemCount and onBindViewHolder by index, so positions match list order.
     */
    val itemList: ArrayList<GalleryItem> = ArrayList()
    private var context: Context? = null
    private lateinit var ivNickName: TextView
    private lateinit var ivUpdTimeText: TextView
    private lateinit var ivLocation: TextView
    private lateinit var ivPushToken: ImageView
    var listener: GalleryImageClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Kept so onBindViewHolder can hand a Context to Glide.
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.common_item_gallery_image, parent, false)
        ivNickName = view.findViewById(R.id.ivNickName)
        ivUpdTimeText = view.findViewById(R.id.ivUpdTimeText)
        ivLocation = view.findViewById(R.id.ivLocation)
        ivPushToken = view.findViewById(R.id.ivPushToken)

        return ViewHolder(view)
    }

    fun removeAllItemList()
    {
        Log.d("GalleryImageAdapter","itemList:"+itemList.size)
        itemList.clear()
        Log.d("GalleryImageAdapter","remove itemList:"+itemList.size)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = itemList[position]
        holder.ivNickName.text = item.nickName
        holder.ivLocation.text = item.distance
        holder.ivUpdTimeText.text = item.updTime
        val pushTokenView = holder.itemView.findViewById<ImageView>(R.id.ivPushToken)
        // The icon shows only when pushToken is 0; a value such as 1 hides it with INVISIBLE,
        // which keeps its space in the layout.
        if(item.pushToken != 0 ) pushTokenView.visibility = View.INVISIBLE else pushTokenView.visibility = View.VISIBLE
        GlideApp.with(context!!)
                .load(CommonData.getImageURL(item.imageUrl, item.gender))
                .centerCrop()
                .apply(RequestOptions().circleCrop())
                .into(holder.ivGalleryImage)
        // The listener is set again on each bind, so a recycled view reports its latest position;
        // taps are ignored while listener is null.
        holder.itemView.findViewById<SquareLayout>(R.id.container).setOnClickListener {
            if (listener != null) listener!!.onClick(position)
        }
    }

    /**
     * Inner so the init block can read itemMargin.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivNickName: TextView = itemView.findViewById(R.id.ivNickName)
        val ivUpdTimeText: TextView = itemView.findViewById(R.id.ivUpdTimeText)
        val ivLocation: TextView = itemView.findViewById(R.id.ivLocation)
        val ivGalleryImage: ImageView = itemView.findViewById(R.id.ivGalleryImage)
        /**
         * The cast holds only under a GridLayoutManager, because inflating with the parent gives
         * the view the parent's params type.
         */
        val params = itemView.layoutParams as GridLayoutManager.LayoutParams

        init {
            // Sets only a top margin; itemMargin 8 leaves an 8 px gap above each cell.
            params.setMargins(0, itemMargin, 0, 0)
            itemView.layoutParams = params
        }
    }
}

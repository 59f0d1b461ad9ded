package com.gartavia.rnd_and.ui.home.memo

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.gartavia.rnd_and.db.Memo

import gartavia.com.randomchat.R

/**
 * The memos of one conversation, a row each with its message and date; memos the signed-in user
 * sent stand on the right, received ones on the left.
 */
class MemoDetailListRecyclerViewAdapter(
    private var values: ArrayList<Memo>,
    private var fragment: MemoDetailListFragment
) : RecyclerView.Adapter<MemoDetailListRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_memo_detail, parent, false)
        // The layout root must be a LinearLayout, or this cast throws.
        return ViewHolder(view as LinearLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val memo = values[position]
        holder.contentView.text = memo.message
        holder.dateView.text = memo.reg_date
        // A row counts as sent only when my_user_seq equals the fragment's myUserSeq.
        val isSent = memo.my_user_seq == fragment.myUserSeq
        // Gravity and colour are set on every bind, because recycled rows keep the previous
        // memo's.
        holder.row.gravity = if (isSent) Gravity.END else Gravity.START
        holder.contentView.setBackgroundColor(Color.parseColor(if (isSent) "#FFF3B0" else "#E3E8EE"))
    }

    fun updateListData(values: ArrayList<Memo>) {
        // Swaps the list only; the caller notifies the adapter on the main thread.
        this.values = values
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        val contentView: TextView = row.findViewById(R.id.content)
        val dateView: TextView = row.findViewById(R.id.memo_date)
    }
}

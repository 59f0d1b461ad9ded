package com.gartavia.rnd_and.ui.home.memo

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.db.Memo

import gartavia.com.randomchat.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemoListRecyclerViewAdapter(
    private var values: ArrayList<Memo>,
    private var memoListFragment: MemoListFragment
) :
    RecyclerView.Adapter<MemoListRecyclerViewAdapter.ViewHolder>() {

    private lateinit var db : AppDatabase
    // 코루틴을 위한 job 할당
    private val mJob = Job()
    /**
     * Runs on Main with one shared Job, so all delete coroutines share this adapter's lifetime.
     */
    val mScope = CoroutineScope(Dispatchers.Main + mJob)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_memo, parent, false)

        val context = memoListFragment.requireContext()
        // Reassigned on every created holder; the delete listener reads this field, so a click
        // before any holder exists cannot happen.
        db = AppDatabase.getDatabase(context)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val memo = values[position]
        holder.itemNickNameTextView.setText(memo.nickname  + "님과의 쪽지")
        holder.contentView.text = memo.message

        holder.itemView.setOnClickListener {
            Log.d("MemoListRecyclerViewAdapter", "position : " + position)
            // Opens the conversation this row shows, even if the list changed since it was bound.
            val bundle : Bundle = Bundle()

            // 현재 접속자가 시작한 쪽지인지, 받은 쪽지인지에 따라서 유저 정보가 바뀜
            // 현재 접속자가 시작한 쪽지인 경우, your_user_seq가 상대방
            // 현재 접속자가 받은 쪽지인 경우, my_user_seq가 상대방
            if (CommonData.userSeq == memo.my_user_seq!!) {
                bundle.putInt("yourUserSeq", memo.your_user_seq!!)
            } else {
                bundle.putInt("yourUserSeq", memo.my_user_seq!!)
            }
            bundle.putString("nickname", memo.nickname)
            // 상대방의 nickname 보내주기
            this@MemoListRecyclerViewAdapter.memoListFragment.findNavController()
                .navigate(R.id.action_nav_memo_list_to_nav_memo_detail_list, bundle)
        }

        holder.memoDeleteBtn.setOnClickListener {
            // DB에 쓰기 작업 발생
            // 비동기 == 함수의 종료만을 기다리지 않고 바로 다음 코드 실행
            // 작업1(I/O).연산 = 비동기, 언제 끝날지 모름
            // 특정 위치에서 detach됨, 다른 스레드에서 실행됨 -> suspend
            mScope.launch {
                // 실제로 db작업을 io스레드로 보냄
                withContext(Dispatchers.IO) {
                    // Deletes every memo for this pair of seqs, not only the tapped row; the row's
                    // memo captured at bind time supplies both seqs. Throws if either is null.
                    db.getMemoDao().memoYourInfoAllDelete(memo.my_user_seq!!, memo.your_user_seq!!)
                    // 지우고 나서 다시 reloadData 실행
                    memoListFragment.reloadData()
                }
            }
        }


    }

    fun updateListData(values: ArrayList<Memo>){
        this.values.clear()
        // Clearing the old list before swapping means any other holder of that list instance sees
        // it emptied; the adapter keeps only the new reference and does not notify itself here.
        this.values = values
    }

    override fun getItemCount(): Int = values.size

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemNickNameTextView: TextView = view.findViewById(R.id.nickname)
        val contentView: TextView = view.findViewById(R.id.content)
        val memoDeleteBtn : Button = view.findViewById(R.id.block_delete_btn)


        override fun toString(): String {
            return super.toString() + " '" + contentView.text + "'"
        }
    }
}

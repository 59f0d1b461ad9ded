/*
 * Shows the memos exchanged between the signed-in user and one peer, whose user seq and nickname
 * come from the fragment arguments. Sending a memo base64-encodes the typed text, posts it to the
 * memo insert endpoint and, once the server replies, stores it in the local Room database before
 * reloading. Each onResume pulls memos from the server, inserts every row locally and then reloads
 * the list from the database for this pair of users. All database work runs on the IO dispatcher
 * inside mScope, and list updates run on the main thread. db is only set in onCreateView, which
 * comes before onResume, so loadData and reloadData find it already set. The options menu opens a
 * dialog that blocks the peer through another endpoint.
 */
package com.gartavia.rnd_and.ui.home.memo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.db.Memo
import com.gartavia.rnd_and.dialog.RNDAlertClickListener
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.labters.lottiealertdialoglibrary.DialogTypes

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.codec.binary.Base64
import org.json.JSONObject

class MemoDetailListFragment : Fragment() {
    /**
     * Handed to the adapter as its first, empty data; later lists arrive through updateListData in
     * reloadData.
     */
    private val memoList = ArrayList<Memo>()
    private var columnCount = 1
    lateinit var memoListView: RecyclerView
    lateinit var memoInputMessageEdittext: EditText // 메시지 입력창
    private var memoInputMessageBtn: Button?  = null

    var myNickName: String? = null
    var yourNickname: String = ""

    /**
     * Null until onCreateView; every use dereferences it with !!, so calling loadData or
     * reloadData before onCreateView would throw.
     */
    var db : AppDatabase? = null

    var myUserSeq: Int = 0
    var yourUserSeq: Int = 0

    /**
     * Kept in a field only so the menu handler can build the dialog and then show it.
     */
    private var blockUserDialog  : RNDAlertDialog? = null


    // Dispatchers.Main
    private val mJob = Job()
    /**
     * Every coroutine here is a child of mJob, so cancelling mJob in onDestroy stops them all
     * together.
     */
    val mScope = CoroutineScope(Dispatchers.Main + mJob)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val argument: Bundle? = this.arguments
        if (argument != null) {
            // getInt returns 0 when the key is absent.
            columnCount = argument.getInt(ARG_COLUMN_COUNT)
        }
        myUserSeq = CommonData.getUserSeq(requireActivity())
        myNickName = CommonData.getUserNickname(requireActivity())

        // The !! throws if the fragment has no arguments. newInstance only stores the column
        // count, so without extra keys yourUserSeq reads as 0.
        yourUserSeq = argument!!.getInt("yourUserSeq")
        // Concatenating onto "" turns a missing nickname into the text "null" instead of leaving a
        // null value.
        yourNickname = "".plus( argument.getString("nickname"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_memo_detail_list, container, false)

        // These views come from the layout inflated just above, so they are only valid after
        // onCreateView has run.
        memoListView = view.findViewById(R.id.memo_list)
        memoInputMessageEdittext = view.findViewById(R.id.memo_input_message_edittext)
        memoInputMessageBtn = view.findViewById(R.id.memo_input_message_btn)

        memoInputMessageBtn?.setOnClickListener {
            val msgValue = memoInputMessageEdittext.text.toString()
            // base 64 인코딩
            val encodeMsg = Base64.encodeBase64(msgValue.toByteArray())
            // Base64 keeps quotes or line breaks typed in the message, and quote() those in the
            // nickname, from breaking this hand-built JSON string. Every number goes out quoted as
            // text, with requestSeq 0, usePoint "N" and point 0.
            val baseMsg = String.format("{\"message\":\"%s\",\"my_user_seq\":\"%d\",\"your_user_seq\":\"%d\",\"requestSeq\":\"%d\",\"usePoint\":\"%s\",\"point\":\"%d\",\"nickname\":%s}", String(encodeMsg), myUserSeq, yourUserSeq, 0, "N", 0, JSONObject.quote(myNickName))


            // Runs only when the server replies, and expects a resultData object that holds the
            // server's reg_date.
            val responseListener = Response.Listener<JSONObject> { response ->
                val res            = response.getJSONObject("resultData")
                // Strips colons, slashes and spaces so the stamp becomes one run of characters;
                // for example "12/34 56:78" turns into "12345678".
                val memoRegDate    = res.getString("reg_date").replace(":", "").replace("/", "").replace(" ", "")
                mScope.launch {
                    withContext(Dispatchers.IO) {
                        // Only the message, date, both user seqs and the peer nickname come from
                        // real data; the remaining fields are fixed zeros, empty strings and "T".
                        db!!.getMemoDao().memoInfoInsert(
                            Memo(
                                0, 0,
                                // the message as sent, not what the field holds by the time the reply comes
                                msgValue,
                                memoRegDate,
                                myUserSeq,
                                yourUserSeq,
                                yourNickname,
                                "",
                                0,
                                0,
                                0,
                                "",
                                "T"
                            )
                        )
                        // This runs on the IO thread, but reloadData launches its own coroutine
                        // and refreshes the list on the main thread.
                        reloadData()
                    }
                }
                // The field is cleared when the reply arrives, not when the button is pressed, so
                // it keeps its text while the request is in flight.
                memoInputMessageEdittext.setText("")

            }
            // Sends baseMsg to the insert path. Nothing is written locally unless responseListener
            // is called.
            HttpClient(requireActivity(), "/memo/insert.json", baseMsg, responseListener).requestGet()
        }

        db = AppDatabase.getDatabase(requireActivity())

        memoListView.adapter = MemoDetailListRecyclerViewAdapter(memoList, this)

        return view
    }

    /**
     * Reads every memo stored for this pair of user seqs on the IO dispatcher, then continues on
     * the main dispatcher with the result.
     */
    internal fun reloadData() {
        mScope.launch {
            val resultList = withContext(Dispatchers.IO) {
                db!!.getMemoDao().memoInfoPeerSelect(
                    myUserSeq, yourUserSeq
                )
            }
            Log.d("MemoListFragment", "memo list size :" + resultList.size)

            Log.d("MemoListFragment", resultList.toString())
            // On the main thread the list is swapped and the adapter told in the same step.
            (memoListView.adapter as MemoDetailListRecyclerViewAdapter).updateListData(resultList as ArrayList<Memo>)

            // handleMessage is called directly instead of posting the message, so
            // notifyDataSetChanged runs at once inside this coroutine on the main thread.
            val handler = ListDataUpdateHandler(memoListView.adapter as MemoDetailListRecyclerViewAdapter)
            handler.handleMessage(handler.obtainMessage())
        }
    }

    /**
     * Makes the search option visible on this screen; onOptionsItemSelected uses that item as the
     * block action.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.action_search_option)
        item.isVisible = true

        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Posts to the main looper, so loadData runs on the main thread whichever thread calls this,
     * one queue turn later.
     */
    fun uiDataLoadHandler() {
        val uiHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                loadData()
            }
        }
        uiHandler.obtainMessage().sendToTarget() // 핸들러로 메시지 전송
    }

    /**
     * Refreshes the whole adapter, whatever the message holds.
     */
    class ListDataUpdateHandler(private val adapter : MemoDetailListRecyclerViewAdapter) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            adapter.notifyDataSetChanged()
        }
    }

    fun loadData() {
        val userSeq = CommonData.getUserSeq(requireActivity())
        // Sends the signed-in user's own seq under the your_user_seq key, with requestSeq and
        // end_index fixed at 0 and 20.
        val baseMsg = String.format("{\"requestSeq\":\"0\",\"end_index\":\"20\",\"your_user_seq\":\"%d\"}", userSeq)

        val responseListener = Response.Listener<JSONObject> { response ->
            val res = response.getJSONArray("resultData")
            val resultDataCount = res.length()
            Log.d("memo", "resultDataCount:" + resultDataCount)

            mScope.launch {
                withContext(Dispatchers.IO) {
                    // With zero rows nothing is inserted, but reloadData below still runs and
                    // shows what is already stored.
                    if (resultDataCount > 0) {
                        for (i in 0 until resultDataCount) {
                            // Each row is inserted one at a time. A missing key makes the getter
                            // throw and ends the loop, leaving the rows before it already stored.
                            val jsonObject = res.get(i) as JSONObject
                            val memoRegDate =
                                jsonObject.getString("reg_date").replace(":", "").replace("/", "").replace(" ", "")


                            db!!.getMemoDao().memoInfoInsert(
                                Memo(
                                    0,
                                    jsonObject.getInt("memo_seq"),
                                    jsonObject.getString("message"),
                                    memoRegDate,
                                    jsonObject.getInt("my_user_seq"),
                                    jsonObject.getInt("your_user_seq"),
                                    jsonObject.getString("nickname"),
                                    jsonObject.getString("photo"),
                                    jsonObject.getLong("longitude"),
                                    jsonObject.getLong("latitude"),
                                    jsonObject.getInt("carType"),
                                    "",
                                    jsonObject.getString("type")
                                )
                            )
                        }
                    }
                }
                // reloads once the inserts are done, so the new memos are listed
                reloadData()
            }
        }
        HttpClient(requireActivity(), "/memo/select.json", baseMsg, responseListener).requestGet()
    }

    /**
     * Fetches from the server each time the fragment comes back to the foreground, then registers
     * itself with PushService so pushes can reach the current screen.
     */
    override fun onResume() {
        super.onResume()
        loadData()
        PushService.setCurrentFragment(this) // 현재 프래그먼트 정보전달을 위해
        setHasOptionsMenu(true)
    }

    /**
     * Stops the database and list work still running in mScope for this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stops the database and network work still running for this screen
        mJob.cancel()
    }

    /**
     * Returns true only for the block item. Other items return false without calling super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d("MemoDetailListFragment", "onOptionsItemSelected")
        return when (item.itemId) {
            R.id.action_search_option -> {
                val blockTitle = "차단하기"
                val blockUserDesc = "상대방의 쪽지나 요청을 차단하시겠습니까?"
                blockUserDialog =
                    RNDAlertDialog.Builder(requireActivity(), DialogTypes.TYPE_ERROR)
                        .setTitle(blockTitle)
                        .setDescription(blockUserDesc)
                        .setPositiveText("차단하기")
                        .setNegativeText("취소하기")
                        .setPositiveListener(RNDAlertClickListener { dialog ->
                            val requestMsg = String.format("{\"requestSeq\":\"0\",\"my_user_seq\":\"%d\",\"your_user_seq\":\"%d\"}", myUserSeq, yourUserSeq)
                            // Runs for any response from the block request; the body is only
                            // logged, never checked.
                            val responseListener =
                                Response.Listener<JSONObject> { response ->
                                    Log.d("TAGTest", response.toString())
                                    val alertDialogTitle = "차단하기"
                                    val alertDialogDesc = "상대방을 차단하였습니다. 사용자차단 관리 메뉴에서 차단취소를 할 수 있습니다."
                                    // Shows a success dialog as its own window, which closes
                                    // through its own button.
                                    RNDAlertDialog.Builder(
                                        requireActivity(),
                                        DialogTypes.TYPE_SUCCESS
                                    )
                                        .setTitle(alertDialogTitle)
                                        .setDescription(
                                            alertDialogDesc
                                        )
                                        .setPositiveText("확인")
                                        .setPositiveListener(RNDAlertClickListener { it.dismiss() })
                                        .build().show()

                                    // The confirm dialog was already dismissed at the end of the
                                    // positive listener, so this second dismiss comes later, if at
                                    // all.
                                    dialog.dismiss()
                                }

                            HttpClient(
                                requireActivity(),
                                "/user/blockInsert.json",
                                requestMsg,
                                responseListener
                            ).requestGet()

                            // Closes the confirm dialog as soon as the request is started, without
                            // waiting for the reply.
                            dialog.dismiss()
                        })
                        .setNegativeListener { dialog-> dialog.dismiss() }
                        .build()


                blockUserDialog!!.show()
                true
            }
            else -> false
        }
    }

    /**
     * newInstance stores only the column count. Callers must also put yourUserSeq and nickname
     * into the arguments, or onCreate reads them as 0 and null.
     */
    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            MemoDetailListFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}

/*
 * Lists memos from the local database and pulls new ones from the server each time the screen
 * resumes. onCreateView opens the database and wires the list view to an adapter built over an
 * initially empty list. onResume calls loadData, which posts a request, inserts each returned memo
 * on the IO dispatcher and then calls reloadData. reloadData reads the memos back through
 * memoInfoSelect and hands them to the adapter, and ListDataUpdateHandler toggles the empty view
 * and refreshes the list. Every coroutine is a child of mJob, so onDestroy cancels any still
 * pending.
 */
package com.gartavia.rnd_and.ui.home.memo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.db.AppDatabase
import com.gartavia.rnd_and.db.Memo
import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shows the memos stored in the local database and refreshes them from the server.
 */
class MemoListFragment : Fragment() {

    /**
     * Read from the arguments in onCreate, and set through newInstance.
     */
    private var columnCount = 1
    private val mJob = Job()
    /**
     * Coroutines launched here run on the main thread. Only the withContext(Dispatchers.IO) blocks
     * leave it.
     */
    val mScope: CoroutineScope = CoroutineScope(Dispatchers.Main + mJob)
    lateinit var memoListView : RecyclerView ;
    lateinit var memoListEmptyView : FrameLayout ;
    var db: AppDatabase? = null;
    /**
     * Starts empty and is the list the adapter is built with in onCreateView.
     */
    private var memoList = arrayListOf<Memo>() ;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // getInt returns 0 when the key is absent from a non-null bundle.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_memo_list, container, false)

        memoListView = view.findViewById<RecyclerView>(R.id.memo_list) ;
        memoListEmptyView = view.findViewById<FrameLayout>(R.id.memo_list_empty_view)
        // db and memoListView are set here, so reloadData and the loadData callback must only run
        // after onCreateView. Otherwise db!! or the lateinit access throws.
        db = AppDatabase.getDatabase(requireActivity())
        memoListView.adapter = MemoListRecyclerViewAdapter(memoList,this@MemoListFragment)

        return view
    }


    fun reloadData(){
        mScope.launch {
            var listData = withContext(Dispatchers.IO) {
                // The query runs on the IO dispatcher, and the rest of the coroutine resumes on
                // the main thread.
                db!!.getMemoDao().memoInfoSelect()
            }
            Log.d("MemoListFragment", "memo list size :" + listData.size)
            // The size is captured before the list goes to the adapter, and it later decides
            // whether the empty view shows.
            var memoListSize = listData.size
            Log.d("MemoListFragment", listData.toString())
            var adapter : MemoListRecyclerViewAdapter = memoListView.adapter as MemoListRecyclerViewAdapter
            adapter.updateListData(listData as ArrayList<Memo>)
            // Back on the main thread, the adapter's list is replaced and the adapter told in the
            // same step, so the list view never reads a list it was not told of.
            var uiUpdateHandler =  ListDataUpdateHandler(adapter,memoListEmptyView,memoListSize)
            // handleMessage is called directly instead of sending the message, so the empty view
            // and notifyDataSetChanged update at once on the main thread.
            uiUpdateHandler.handleMessage(uiUpdateHandler.obtainMessage())
        }
    }

    fun uiDataLoadHandler() {
        // This handler is bound to the main looper, so loadData runs on the main thread on a later
        // pass of the looper, not inside this call.
        var task = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // process incoming messages here
                super.handleMessage(msg)
                loadData()
            }
        }

        task.obtainMessage().sendToTarget()
    }

    fun loadData(){
        // The request body is built by string concatenation, using the user sequence from
        // CommonData.
        val requestData = "{\"requestSeq\":\"0\",\"end_index\":\"20\",\"your_user_seq\":\""+ CommonData.getUserSeq(
            requireActivity()
        )+"\"}";
        // The listener receives the parsed response. resultData must be present, or getJSONArray
        // throws.
        HttpClient(requireActivity(),"/memo/select.json",requestData, Response.Listener { response ->

            val jsonArray = response.getJSONArray("resultData")
            val count = jsonArray.length()
            Log.d("memo","resultDataCount:" + count)
            mScope.launch {
                withContext(Dispatchers.IO) {
                    if (count > 0) {

                        // The range 0..count-1 visits each element once. When count is 0 the loop
                        // is skipped, but reloadData still runs.
                        for (i in 0..count - 1) {
                            val jObject = jsonArray.get(i) as JSONObject
                            // Colons, slashes and spaces are stripped, so "11/22 33:44" is stored
                            // as "11223344".
                            var regDate = jObject.getString("reg_date").replace(":", "").replace("/", "").replace(" ", "")
                            db!!.getMemoDao().memoInfoInsert(
                                Memo(
                                    0,
                                    jObject.getInt("memo_seq"),
                                    jObject.getString("message"),
                                    regDate,
                                    jObject.getInt("my_user_seq"),
                                    jObject.getInt("your_user_seq"),
                                    jObject.getString("nickname"),
                                    jObject.getString("photo"),
                                    jObject.getLong("longitude"),
                                    jObject.getLong("latitude"),
                                    jObject.getInt("carType"),
                                    "",
                                    jObject.getString("type")
                                )
                            )
                        }
                    }
                }
                // reloads once the inserts are done, so the new memos are listed
                reloadData()
            }

        }).requestGet()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen requests the server's memos again and
        // inserts them.
        loadData()
        PushService.setCurrentFragment(this)
        // Lets onPrepareOptionsMenu below be called for this fragment.
        this.setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the database and network work still running for this screen
        mJob.cancel()
    }

    override fun onPrepareOptionsMenu(menu:Menu){
        var searchOptionMenu = menu.findItem(R.id.action_search_option)
        // Hides the search option item while this list is shown.
        searchOptionMenu.isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Holds a fixed size taken at creation, so each instance reflects one reload.
     */
    class ListDataUpdateHandler(private val adapter : MemoListRecyclerViewAdapter, private val memoListEmptyView : FrameLayout, private val memoListSize : Int) : Handler(Looper.getMainLooper()){

        override fun handleMessage(msg: Message) {
            // The empty view is hidden while memos are listed and shown again when none are left.
            if ( memoListSize > 0 ){
                memoListEmptyView.visibility = View.GONE
            } else {
                memoListEmptyView.visibility = View.VISIBLE
            }
            adapter.notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * Bundle key shared by newInstance and onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
                MemoListFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}

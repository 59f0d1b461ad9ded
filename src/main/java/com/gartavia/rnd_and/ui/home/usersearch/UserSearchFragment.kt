/*
 * Shows user search results as a paged grid and lets the user change the search options or the
 * page. After the view is created, a global layout listener waits for the RecyclerView to have a
 * size. It then works out the items per page and the item margin, builds the adapter and runs the
 * first search. Each response's count builds the row of page buttons once per search, and its rows
 * refill the adapter's item list. pageItemCount is set by that layout step and is used by every
 * later request, whether it comes from the first load, the search dialog or a page button.
 */
package com.gartavia.rnd_and.ui.home.usersearch

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.Permissions
import com.gartavia.rnd_and.commons.http.AES256
import com.gartavia.rnd_and.commons.http.HttpClient
import com.gartavia.rnd_and.dialog.RNDAlertDialog
import com.gartavia.rnd_and.dialog.RNDUserDetailDialog
import com.gartavia.rnd_and.dialog.RNDUserSearchOptionClickListener
import com.gartavia.rnd_and.dialog.RNDUserSearchOptionDialog
import com.gartavia.rnd_and.ui.home.adapter.GalleryImageAdapter
import com.gartavia.rnd_and.ui.home.adapter.GalleryImageClickListener
import com.gartavia.rnd_and.ui.home.adapter.GalleryItem
import com.labters.lottiealertdialoglibrary.DialogTypes
import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService
import org.json.JSONArray
import org.json.JSONObject

class UserSearchFragment : Fragment(), GalleryImageClickListener {

    private lateinit var userSearchModel: UserSearchModel
    private lateinit var userSearchView: View
    /**
     * The 1-based page shown as selected. Each new search resets it to 1, and a page button sets
     * it from its tag.
     */
    private var currentPageIndex = 1
    /**
     * Cleared by each new search and set when the first response builds the buttons, so page
     * requests keep the existing bar.
     */
    private var isAlreadyCreatePageBar = false
    /**
     * The number of grid columns, which is also the divisor for the square cell size in
     * loadDataAndCreateUI.
     */
    private val PAGE_COL_COUNT = 4
    private lateinit var barContainer: LinearLayout

    private lateinit var userSearchUIAdapter: GalleryImageAdapter
    /**
     * Lets the layout listener do its setup only once for each created view.
     */
    private var isCheckedSize = false
    /**
     * The number of rows requested per page, worked out from the RecyclerView size. It stays 0
     * until that size is known.
     */
    private var pageItemCount = 0
    private var itemMargin = 0

    private lateinit var recyclerView:RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        userSearchModel = ViewModelProviders.of(this).get(UserSearchModel::class.java)
        val root = inflater.inflate(R.layout.fragment_usersearch, container, false)
        userSearchModel.text.observe(viewLifecycleOwner, Observer {
        })
        return root
    }
    private fun searchUserData(queryParam:String){
        Log.d("UserSearchFragment","searchUserData:"+ queryParam)
        Permissions.isPermissionLocation(requireActivity())
        // The dialog is built here but shown only when a request is sent. loadDataWithImages
        // dismisses it after adding the rows.
        val loadingDialog: RNDAlertDialog =  RNDAlertDialog.Builder(context, DialogTypes.TYPE_LOADING)
            .setTitle("요청 처리중")
            .build()

        var listener = object : Response.Listener<JSONObject> {
            override fun onResponse(result: JSONObject) {
                //파싱 count
                val resultCount: Int = result.getInt("count")
                //파싱 resultData
                val resultData: JSONArray = result.getJSONArray("resultData")

                // The page count is rounded up, so a last partial page gets its button: 50 results
                // at 12 per page give 5. This line assumes pageItemCount is above zero, which is
                // only true once loadDataAndCreateUI has run.
                createPageBar(userSearchView, (resultCount + pageItemCount - 1) / pageItemCount)
                Log.d("UserSearchFragment","resultData length:"+ resultData.length())
                loadDataWithImages(resultData, loadingDialog)
            }
        }

        // When the key is empty, no request is sent and no loading dialog is shown.
        if(AES256.secretKey != ""){
            loadingDialog.show()
            HttpClient(requireContext(), "/user/searchSelect.json", queryParam, listener).requestUserSearchGet()
        }
    }

    private fun openSearchDialog(){
        val dialog: RNDUserSearchOptionDialog = RNDUserSearchOptionDialog.Builder(context, DialogTypes.TYPE_QUESTION)
            .setPositiveText("확인")
            .setNegativeText("닫기")
            .setPositiveListener(object : RNDUserSearchOptionClickListener {
                override fun onClick(dialog: RNDUserSearchOptionDialog) {

                    // The dialog builds the query with the current page size, so a result page
                    // fills the grid.
                    val queryParam: String = dialog.getQueryParam(pageItemCount)

                    Log.d("UserSearchFragment", queryParam)
                    // a new search starts at its first page, and its result count builds the bar again
                    currentPageIndex = 1
                    isAlreadyCreatePageBar = false
                    searchUserData(queryParam)

                    dialog.dismiss()
                }
            }).setNegativeListener(object : RNDUserSearchOptionClickListener{
                override fun onClick(dialog: RNDUserSearchOptionDialog) {
                    dialog.dismiss()
                }
            }).build()
        dialog.show()
        val window = dialog.window
        if (window != null) {
            // Clearing these two flags lets the dialog window take focus and use the soft
            // keyboard. The input mode then keeps the keyboard shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    private fun loadDataWithImages(resultData: JSONArray , loadingDialog: RNDAlertDialog) {
        // Rows from the previous page are removed, so the grid shows only this response.
        userSearchUIAdapter.removeAllItemList()

        // An empty array makes the range 0..-1, so nothing is added and the grid stays empty.
        for (dataIndex in 0 .. resultData.length()-1){
            Log.d("UserSearchFragment", "loadDataWithImages data index:"+ dataIndex)
            val userData: JSONObject = resultData.getJSONObject(dataIndex)
            var photo:String = ""
            // photo, latitude and longitude are optional. The other keys are read with getString
            // or getInt, which throw a JSONException if the key is missing.
            if(userData.has("photo")){
                photo = userData.getString("photo")
            }else{
                photo = ""
            }
            val nickName = userData.getString("nickname")
            val pushYn = userData.getInt("push_token_yn")
            // Missing coordinates are passed to CommonData.getDistance as "0".
            var latitude = "0"
            var longitude = "0"

            if(userData.has("latitude")){
                latitude = userData.getString("latitude")
            }

            if(userData.has("longitude")){
                longitude = userData.getString("longitude")
            }
            // Items go straight into the adapter's list, and one notifyDataSetChanged after the
            // loop redraws the grid.
            val imageList = userSearchUIAdapter.itemList
            var strDistance = CommonData.getDistance(latitude, longitude);

            var strUpdateTime = CommonData.getUpdTime(userData.getString("upd_date"))

            var gender = userData.getString("sex")
            var age = userData.getString("age_desc")

            var userSeq = userData.getInt("user_seq")

                    imageList.add(GalleryItem(photo, nickName, strDistance, pushYn,
            strUpdateTime, gender, age, userSeq))

        }

        userSearchUIAdapter.notifyDataSetChanged()
        loadingDialog.dismiss()
    }

    /**
     * position indexes the same itemList that loadDataWithImages fills.
     */
    override fun onClick(position: Int) {
        RNDUserDetailDialog.Builder(
            requireActivity(),
            DialogTypes.TYPE_SUCCESS,
            userSearchUIAdapter.itemList.get(position)
        ).build().show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("UserSearchFragment", "onViewCreatedonViewCreatedonViewCreated")

        userSearchView = view
        recyclerView = view.findViewById(R.id.recycler_view)
        // A view made again for this fragment (back from another screen) is set up and loaded again.
        isCheckedSize = false
        // This listener fires on every layout pass and is never removed. The isCheckedSize check
        // makes only the first pass with a nonzero size do the setup.
        var viewTreeObserver = recyclerView?.viewTreeObserver
        viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                loadDataAndCreateUI()
            }
        })
    }


    override fun onResume() {
        super.onResume()
        // Tells PushService that this fragment is the current one each time it resumes.
        PushService.setCurrentFragment(this)

        setHasOptionsMenu(true)


    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        // Shows the search option item. onOptionsItemSelected answers it by opening the search
        // dialog.
        val searchItem = menu.findItem(R.id.action_search_option)
        searchItem.setVisible(true)

        super.onPrepareOptionsMenu(menu)
    }


    private fun loadDataAndCreateUI(){
        if(isCheckedSize == false){
            // Width and height are 0 before the first measure, so setup waits for a later layout
            // pass.
            if(recyclerView.height > 0){
                if(recyclerView.width > 0){
                    isCheckedSize = true
                    CommonData.searchFragmentViewHeight = recyclerView.height
                    CommonData.searchFragmentViewWidth = recyclerView.width

                    // Cells are square: with a width of 1080 and a height of 1500, colItemSize is
                    // 270, rowItemMaxCount is 5 and pageItemCount is 20.
                    val colItemSize = CommonData.searchFragmentViewWidth / PAGE_COL_COUNT

                    var rowItemMaxCount = CommonData.searchFragmentViewHeight/colItemSize

                    pageItemCount = PAGE_COL_COUNT * rowItemMaxCount;

                    // The height left over is shared among the gaps above, between and below the
                    // rows: (1500 - 5*270)/6 gives 25.
                    itemMargin = (CommonData.searchFragmentViewHeight - (colItemSize*rowItemMaxCount))/(rowItemMaxCount+1)

                    // The adapter can only be made now, because its margin depends on the measured
                    // size.
                    userSearchUILayout(userSearchView, itemMargin)

                    if(AES256.secretKey != ""){
                        Log.d("UserSearchFragment", "load data")
                        userSearchDataLoad()
                    }
                }
            }
        }
    }

    /**
     * Loads the first page with default options. The third argument is the row offset and the
     * fourth is the page size, as the page buttons also use them.
     */
    fun userSearchDataLoad(){
        val userSearchOptionParam = CommonData.getUserSearchOptionParam("A",
            1,
            0,
            pageItemCount,
            0,
            "")
        Log.d("UserSearchFragment","param : "+userSearchOptionParam)

        currentPageIndex = 1
        isAlreadyCreatePageBar = false
        searchUserData(userSearchOptionParam)

    }

    private fun createPageBar(view: View?, pageCount: Int){

        // The bar is built from the first response of each search; its pages keep the same buttons.
        if(isAlreadyCreatePageBar == false){
            isAlreadyCreatePageBar = true
            // barContainer is lateinit and is first set here, so resetPageToolbarColor may only
            // run after a bar has been built.
            barContainer = view?.findViewById<View>(R.id.page_btn_group) as LinearLayout
            barContainer.removeAllViews()
            // One LayoutParams object, 100 px wide, is shared by all buttons.
            val params = ConstraintLayout.LayoutParams(100, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            // Buttons run from 1 to pageCount; with a pageCount of 0, none are created.
            for (pageIndex in 1..pageCount) {
                val button = Button(view?.context)
                // The tag carries the page number to the click handler.
                button.tag = pageIndex
                button.text = "$pageIndex"
                button.setBackgroundColor(Color.TRANSPARENT)
                if (currentPageIndex == pageIndex) {
                    button.setTextColor(Color.parseColor("#E91E1E"))
                } else {
                    button.setTextColor(Color.parseColor("#297999"))
                }

                button.layoutParams = params
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Every button gets the default colour before the tapped one is marked.
                        resetPageToolbarColor()
                        (v as Button).setTextColor(Color.parseColor("#E91E1E"))
                        currentPageIndex = v.tag as Int
                        Log.d(
                            "UserSearchFrament",
                            "click page index : " + currentPageIndex
                        )
                        // The offset skips the earlier pages: page 3 at 20 per page asks for rows
                        // from offset 40. isAlreadyCreatePageBar stays true, so the response keeps
                        // these buttons.
                        searchUserData(
                            CommonData.getUserSearchOptionParam("A",
                                1,
                                pageItemCount * (currentPageIndex-1),
                                pageItemCount,
                                0,
                                ""))
                    }
                })
                barContainer.addView(button)
            }
        }
    }

    private fun resetPageToolbarColor(){
        // Each child is cast to Button, which holds because createPageBar adds only buttons to
        // this container.
        for(childView in barContainer.children){
            (childView as Button).setTextColor(Color.parseColor("#297999"))
        }
    }

    private fun userSearchUILayout(view: View, itemMargin:Int) {
        userSearchUIAdapter = GalleryImageAdapter(itemMargin)
        // Grid taps come back to onClick, which opens the detail dialog for that item.
        userSearchUIAdapter.listener = this

        recyclerView.layoutManager  =GridLayoutManager(activity, PAGE_COL_COUNT)
        recyclerView.adapter = userSearchUIAdapter
    }

    /**
     * Returns true only for the search option item, so other items are left to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.action_search_option ->{
                openSearchDialog()
                true
            }
            else ->{
                false
            }
        }


    }
}

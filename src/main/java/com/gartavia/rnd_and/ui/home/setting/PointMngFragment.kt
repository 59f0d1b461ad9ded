/*
 * Shows the user's point balance and sells point packs through Google Play Billing. onCreateView
 * builds a BillingClient and connects it; when setup succeeds, retrieveSkuDetails fetches the
 * product details, sorts them by price and stores them so the three buy buttons can launch a
 * purchase flow. Play reports results to onPurchasesUpdated, which consumes each purchase; a
 * successful consume maps the product id to a point amount, sends it to the server, then reloads
 * the balance through loadData. onResume registers with PushService and reloads the balance, and
 * onDestroy ends the billing connection.
 */
package com.gartavia.rnd_and.ui.home.setting

import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Response
import com.gartavia.rnd_and.commons.CommonData
import com.gartavia.rnd_and.commons.http.HttpClient

import gartavia.com.randomchat.R
import gartavia.com.randomchat.service.PushService

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed as the purchase listener when the BillingClient is built, so Play delivers purchase
 * results to onPurchasesUpdated here.
 */
class PointMngFragment : Fragment(), PurchasesUpdatedListener {

    companion object {
        private const val TAG = "PointMngFragment"
    }

    private lateinit var userPointText: TextView
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only when a non-empty product list arrives, sorted by ascending price, so index 0
     * is the cheapest product.
     */
    private lateinit var skuDetailsList: List<SkuDetails>

    /**
     * 인앱상품 목록을 설정합니다.
     */
    fun skuDetailsResult(skuDetailsList: List<SkuDetails>){
        // An empty result leaves any previously stored list unchanged.
        if(skuDetailsList.isEmpty()) return
        Log.d(TAG,skuDetailsList.toString())
        this.skuDetailsList = skuDetailsList
    }


    /**
     * BillingClient 는 한번 사용되면 다시는 사용할 수 없기 때문에
     * onDestroy 에서 close 합니다.
     *
     */
    override fun onDestroy() {
        super.onDestroy()
        // endConnection is called only when the client reports it is ready.
        if(billingClient.isReady){
            Log.d(TAG, "BillingClient can only be used once -- closing connection")
            billingClient.endConnection()
        }
    }

    override fun onResume() {
        super.onResume()

        PushService.setCurrentFragment(this)

        // Reloading on every resume refreshes the balance whenever the fragment comes back to the
        // foreground.
        loadData()

        setHasOptionsMenu(true)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hides the search action from the shared options menu while this fragment is shown.
        menu.findItem(R.id.action_search_option).isVisible = false
        super.onPrepareOptionsMenu(menu)
    }

    // 포인트 정보를 로딩합니다.
    private fun loadData(){
        val userSeq = CommonData.getUserSeq(requireActivity())
        // The %d conversion needs an integer userSeq; 42 yields
        // {"requestSeq":"0","user_seq":"42"}.
        val params = String.format("{\"requestSeq\":\"0\",\"user_seq\":\"%d\"}", userSeq)
        HttpClient(
            requireContext(), "/user/selectPoint.json", params,
            Response.Listener { response ->
                // 서버로 부터 받은 리절트 값을 포인트에 노출합니다.

                val dataList = response.getJSONArray("resultData")
                // Only the first element of resultData is read, and its point value is shown
                // unchanged; 5500 becomes "5500 Point".
                val data = dataList[0] as JSONObject
                val point = data["point"]
                Log.d(TAG, "point : ${point}")
                userPointText.text = "${point} Point"
            }
        ).requestGet()
    }

    // 포인트 업데이트 처리를 합니다.
    fun updatePointProc(point: Int){
        val userSeq = CommonData.getUserSeq(requireActivity())
        // Same request shape with the point amount added; userSeq 42 and point 1000 give
        // {"requestSeq":"0","user_seq":"42","point":"1000"}.
        val params = String.format("{\"requestSeq\":\"0\",\"user_seq\":\"%d\",\"point\":\"%d\"}", userSeq, point)
        // After the server answers, the displayed balance is fetched again rather than computed
        // locally.
        HttpClient(
            requireContext(), "/user/updatePoint.json", params,
            Response.Listener { response ->
                // 업데이트 후 포인트 정보를 다시 로딩합니다.
                loadData()
            }
        ).requestGet()
    }

    // 포인트 업데이트
    fun updatePoint(point: String){
        // Maps a consumed product id to the points it credits; "point_5500" credits 5500, and any
        // other id is only logged and credits nothing.
        when(point){
            "point_1000"->{
                updatePointProc(1000)
            }
            "point_5500"->{
                updatePointProc(5500)
            }
            "point_11500"->{
                updatePointProc(11500)
            }
            else->{
                Log.d(TAG, "updatePoint?????????????")
            }
        }
    }

    // 인앱 결재
    fun makePurchase(skuDetails: SkuDetails){
        Log.d(TAG,"makePurchase")
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // When the fragment has no activity, no purchase flow is launched.
        activity?.let {
            billingClient.launchBillingFlow(it, flowParams)
        }
    }

    // 인앱 상품 가져오기
    private fun retrieveSkuDetails() {
        Log.d(TAG,"retrieveSkuDetails")
        // Product ids come from the sku_ids string array resource and are queried as one-time
        // in-app products.
        val skuList = requireActivity().resources.getStringArray(R.array.sku_ids).toList()

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                if(skuDetailsList.size > 1){
                    // Sorting by priceAmountMicros makes the button order follow price regardless
                    // of the order of the response.
                    skuDetailsList.sortBy { it.priceAmountMicros }
                }
                skuDetailsResult(skuDetailsList)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_point_mng, container, false)

        Log.d(TAG, "PointMngFragment onCreateView")
        userPointText = view.findViewById(R.id.user_point_text)

        // BillingClient 초기화
        // - BillingClient 설정
        // - BillingClient 상태 리스너 설정
        // - 구매 버튼 리스너 설정
        billingClient = BillingClient.newBuilder(requireActivity())
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // BillingClient 상태 리스너 설정
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(TAG,billingResult.responseCode.toString())
                // Products are queried only after a successful setup; any other response code
                // leaves the product list unset.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 연결 설정이 완료되었습니다. 구매할 수 있는 제품을 쿼리합니다.
                    // - 인앱으로 구매할 수 있는 아이템을 가져옵니다.
                    Log.d(TAG,"onBillingSetupFinished")
                    retrieveSkuDetails()
                }
            }

            // A disconnect is only logged, and no reconnection is attempted here.
            override fun onBillingServiceDisconnected() {
                // Google Play와의 연결이 끊겼습니다.
                Log.d(TAG,"onBillingServiceDisconnected")
            }
        })

        // 구매 버튼 리스너 설정
        // 각 리스너의 해당 위치에 해당하는 인앱 상품의 정보가 담겨있음
        view.findViewById<Button>(R.id.one_point_buy_btn).setOnClickListener {
            // The fixed indices tie the buttons to the price-sorted list, from cheapest at 0 to
            // most expensive at 2.
            makePurchase(skuDetailsList[0])
        }
        view.findViewById<Button>(R.id.five_point_buy_btn).setOnClickListener {
            makePurchase(skuDetailsList[1])
        }
        view.findViewById<Button>(R.id.ten_point_buy_btn).setOnClickListener {
            makePurchase(skuDetailsList[2])
        }

        return view
    }


    // 구매자가 구매를 완료하면 반환되는 listener
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.d(TAG,"onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // A user cancel, an error code or a null list is only logged.
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null){
            // 구매된 아이템을 각각 처리합니다.
            purchases.forEach { handlePurchase(it) }
        }
    }

    // 구매 성공시 처리를 합니다.
    // 구매한 아이템을 consume 하여 다시 구매할 수 있도록 한 뒤 포인트를 충전합니다.
    fun handlePurchase(purchase: Purchase){
        // Consuming the purchase token lets the same in-app product be bought again.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        Log.d(TAG, "purchase.sku : [" + purchase.sku + "]")

        billingClient.consumeAsync(consumeParams, object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {
                // Points are credited only after a successful consume, and a failed consume is
                // logged without any credit.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 구매가 성공적으로 완료되었습니다. 포인트를 업데이트합니다.
                    updatePoint(purchase.sku)
                    Log.d(TAG, "consumeAsync OK")
                } else {
                    // 구매가 실패했습니다.
                    Log.d(TAG, "consumeAsync Error")
                }
            }
        })
    }
}

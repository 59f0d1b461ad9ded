// Stand-in for Play billing (com.android.billingclient): Play cannot be had here, and the 4.x library on Maven
// Central lacks the Purchase.sku that PointMngFragment reads. Only the members the app calls. It answers
// unpaid: it connects, prices each requested id in the order asked, and a billing flow ends cancelled with no
// purchase, unless a test has set paysForTests; then the flow reports a Purchase of that sku with a token,
// which consumeAsync accepts once. Callbacks arrive on the main thread, as Play's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val sku: String, val priceAmountMicros: Long)

class Purchase(val sku: String, val purchaseToken: String)

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }
    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, outToken: String)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Set by a test only: the next billing flows pay instead of ending cancelled. */
        @JvmStatic var paysForTests = false
        private val issuedTokens = mutableSetOf<String>()
        @JvmStatic fun newBuilder(context: Context) = Builder(context)
    }

    private val main = Handler(Looper.getMainLooper())
    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skusList.mapIndexed { index, sku -> SkuDetails(sku, (index + 1) * 1_000_000L) }
        main.post { responseListener.onSkuDetailsResponse(result(), details.toMutableList()) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        if (!paysForTests) {
            main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null) }
        } else {
            val purchase = Purchase(params.skuDetails.sku, UUID.randomUUID().toString())
            synchronized(issuedTokens) { issuedTokens.add(purchase.purchaseToken) }
            main.post { listener.onPurchasesUpdated(result(), mutableListOf(purchase)) }
        }
        return result()
    }

    fun consumeAsync(params: ConsumeParams, consumeListener: ConsumeResponseListener) {
        val owned = synchronized(issuedTokens) { issuedTokens.remove(params.purchaseToken) }
        val result = if (owned) result() else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "unknown purchase token")
        main.post { consumeListener.onConsumeResponse(result, params.purchaseToken) }
    }

    private fun result() = BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)
}

/*
 * Connects to Google Play Billing, publishes the product catalogue and user-facing text through
 * two state flows, and sends each completed purchase to the server's verify endpoint before
 * acknowledging it. connect must run first; after a successful setup it loads product details for
 * both subscription and one-time types, recording each product's type, and then restores purchases
 * the account already owns. Purchases reach verify either from the client listener after buy or
 * from restore, and verify does its network work on the main-dispatcher scope. close ends the
 * connection.
 */
package com.tornerex.task.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync

import com.tornerex.task.Api
import com.tornerex.task.BuildConfig

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

class Billing(
    context: Context,
    private val uid: () -> String?
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and Dispatchers.Main
     * makes every flow update happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Starts as Loading and is later replaced by NotConfigured, Unavailable or Ready.
     */
    val shop = MutableStateFlow<Shop>(Shop.Loading)
    /**
     * Holds only the latest user-facing text; each new event overwrites the previous one.
     */
    val message = MutableStateFlow<String?>(null)
    /**
     * Splits a comma-separated list, trimming entries and dropping blank ones, so " a, ,b" gives
     * [a, b].
     */
    private val productIds = BuildConfig.PLAY_PRODUCTS.split(',')
        .map(String::trim)
        .filter(String::isNotEmpty)
    /**
     * Filled by load with each product id's Play product type, and read by verify for listener
     * purchases that arrive without a kind.
     */
    private val types = HashMap<String, String>()

    /**
     * The application context is used so the client does not hold on to the Context passed in; an
     * OK result with null purchases does nothing.
     */
    internal val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases?.forEach(::verify)
            else onError(result)
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .build()

    fun connect() {
        // With no product ids, no connection is started, so neither load nor restore runs.
        if (productIds.isEmpty()) {
            shop.value = Shop.NotConfigured
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(r: BillingResult) {
                if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                    shop.value = Shop.Unavailable("Google Play billing isn't available on this device.")
                    return
                }
                scope.launch {
                    // load finishes before restore starts, so the catalogue is published before
                    // owned purchases are verified.
                    load()
                    restore()
                }
            }

            // Nothing here reconnects; the screen must call connect again.
            override fun onBillingServiceDisconnected() {
                shop.value = Shop.Unavailable("Lost connection to Google Play. Reopen this screen to retry.")
            }
        })
    }

    private suspend fun load() {
        val all = mutableListOf<ProductDetails>()
        for (kind in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(productIds.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it).setProductType(kind).build()
                })
                .build()
            val r = client.queryProductDetails(params)
            // A null list from a failed query adds nothing; an id returned under both types ends
            // up recorded as INAPP because that query runs second.
            r.productDetailsList?.forEach {
                all.add(it)
                types[it.productId] = kind
            }
        }
        // Unavailable only when both queries returned nothing.
        shop.value = if (all.isEmpty()) Shop.Unavailable("The configured products aren't active in Google Play yet.")
            else Shop.Ready(all)
    }

    fun buy(activity: Activity, p: ProductDetails) {
        // Without a user id the purchase flow is silently skipped.
        val user = uid() ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(p)
        // Subscriptions use their first offer; one-time products have no offer list, so no token
        // is set.
        p.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params.build()))
            .setObfuscatedAccountId(hash(user))
            .build()
        val r = client.launchBillingFlow(activity, flow)
        // Failures go through onError, so a user cancel stays silent.
        if (r.responseCode != BillingClient.BillingResponseCode.OK) onError(r)
    }

    suspend fun restore() {
        for (kind in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            val params = QueryPurchasesParams.newBuilder().setProductType(kind).build()
            client.queryPurchasesAsync(params).purchasesList.forEach {
                // The kind is passed explicitly, so restored purchases never depend on the types
                // map.
                verify(it, if (kind == BillingClient.ProductType.SUBS) "subs" else "inapp")
            }
        }
    }

    /**
     * Only PURCHASED reaches the server, PENDING only sets a message, and other states are
     * ignored. The kind comes from knownKind, else types, else auto-renew; a listener purchase for
     * an unloaded id that auto-renews is sent as "subs".
     */
    private fun verify(p: Purchase, knownKind: String? = null) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
            scope.launch {
                val productId = p.products.firstOrNull() ?: return@launch
                val kind = knownKind
                    ?: types[productId]
                    ?: if (p.isAutoRenewing) "subs" else "inapp"
                // On failure the purchase stays unacknowledged, so a later restore reports it
                // again.
                runCatching {
                    Api.post(
                        "/api/billing/play/verify",
                        JSONObject()
                            .put("productId", productId)
                            .put("purchaseToken", p.purchaseToken)
                            .put("kind", kind)
                    )
                }.onSuccess {
                    message.value = "Thanks — Tornerex Task Pro is active."
                    // Acknowledges only after the server accepted it; the callback result is
                    // ignored.
                    if (!p.isAcknowledged) {
                        client.acknowledgePurchase(
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                        ) { }
                    }
                }.onFailure { e ->
                    message.value = e.message ?: "We couldn't verify the purchase yet. It will retry next time."
                }
            }
        } else if (p.purchaseState == Purchase.PurchaseState.PENDING) {
            message.value = "Your purchase is pending. Access starts once Google Play confirms payment."
        }
    }

    private fun onError(r: BillingResult) {
        if (r.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) return
        message.value = "Google Play: " + r.debugMessage.ifBlank { "purchase didn't complete" }
    }

    fun close() = client.endConnection()

    companion object {
        // Google Play only receives a SHA-256 hex digest of the user id.
        fun hash(uid: String): String =
            MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())
                .joinToString("") { "%02x".format(it) }

        // A null map gives an inactive entitlement with null fields; active is set only by a
        // Boolean true, mistyped fields become null, and expiresAt accepts any Number, so 1.7E12
        // becomes 1700000000000.
        fun entitlement(m: Map<String, Any?>?): Entitlement {
            if (m == null) return Entitlement(false, null, null, null, null)
            return Entitlement(
                active = m["active"] == true,
                source = m["source"] as? String,
                productId = m["productId"] as? String,
                expiresAt = (m["expiresAt"] as? Number)?.toLong(),
                state = m["state"] as? String
            )
        }
    }
}

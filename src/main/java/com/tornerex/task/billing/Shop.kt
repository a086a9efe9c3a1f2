/*
 * Shop status: loading, not configured, unavailable with a reason, or ready with billing product
 * details.
 */
package com.tornerex.task.billing

import com.android.billingclient.api.ProductDetails

sealed interface Shop {
    data object Loading : Shop
    data object NotConfigured : Shop
    data class Unavailable(val why: String) : Shop
    data class Ready(val products: List<ProductDetails>) : Shop
}

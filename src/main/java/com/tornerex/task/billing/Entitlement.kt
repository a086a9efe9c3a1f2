/*
 * Immutable entitlement snapshot: active flag plus optional source, product, expiry and state.
 */
package com.tornerex.task.billing

data class Entitlement(
    val active: Boolean,
    val source: String?,
    val productId: String?,
    val expiresAt: Long?,
    val state: String?,
)

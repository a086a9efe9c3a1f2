/*
 * Holds one OAuth grant as listed by the grants endpoint.
 */
package com.tornerex.task

data class AgentGrant(
    val id: String,
    val client: String,
    val createdAt: Long,
    val lastUsedAt: Long?,
)

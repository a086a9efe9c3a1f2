/*
 * Revokes a grant, then either reloads the grant list or stores the failure message.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.Agent
import com.tornerex.task.AgentGrant

/** Revokes one agent grant, reloading the list on success or showing the error on failure. */
suspend fun revokeGrant(
    grant: AgentGrant,
    error: MutableState<String?>,
    grants: MutableState<List<AgentGrant>?>,
) {
    // The reload runs only if revoke returns normally; a thrown exception's message, possibly
    // null, goes to error.
    runCatching { Agent.revoke(grant.id) }
        .onSuccess { loadAiCard(error, grants) }
        .onFailure { error.value = it.message }
}

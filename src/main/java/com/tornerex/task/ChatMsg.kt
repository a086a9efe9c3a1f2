/*
 * Holds one chat message with its run id, agent changes and undo state.
 */
package com.tornerex.task

data class ChatMsg(val id: Long, val user: Boolean, val text: String,
    val runId: String? = null,
    val changes: List<AgentChange> = emptyList(),
    val undone: Boolean = false, val error: String? = null,
    val undoResult: Int = 0)

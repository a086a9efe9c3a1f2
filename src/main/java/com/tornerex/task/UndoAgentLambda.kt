/*
 * Undoes an agent run and records the outcome on the chat message whose id matches msgId.
 */
package com.tornerex.task

import java.util.concurrent.CancellationException

// Undoes an agent run and updates the chat message that belongs to it.
internal class UndoAgentLambda(
    private val run: String,
    private val model: DriftViewModel,
    private val msgId: Long,
) {
    suspend fun invoke() {
        try {
            val reverted = Agent.undo(run)
            // Only the matching message is replaced; the others pass through unchanged.
            model.chat = model.chat.map { if (it.id == msgId) it.copy(undone = true, error = null, undoResult = reverted) else it }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of appearing as a chat
            // error.
            throw e
        } catch (e: Exception) {
            // `undo_unavailable` is final, so the run id is dropped; other failures keep it so
            // undo can be tried again.
            val terminal = e is ApiError && e.code == "undo_unavailable"
            model.chat = model.chat.map {
                if (it.id == msgId) it.copy(runId = if (terminal) null else it.runId, error = model.agentMessage(e)) else it
            }
        } finally {
            // This runs on success, failure and cancellation, so the undoing state is always
            // cleared.
            model.agentUndoing = null
        }
    }
}

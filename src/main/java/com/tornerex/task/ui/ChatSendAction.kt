/*
 * A no-argument callback that hands the view model, project id and mutable draft to
 * sendChatDraft.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel

internal class ChatSendAction(
    private val vm: DriftViewModel,
    private val pid: Long,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        sendChatDraft(vm, pid, draft)
    }
}

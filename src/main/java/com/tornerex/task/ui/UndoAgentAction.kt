/*
 * Binds one chat message to the view model's undo, passing only its id.
 */
package com.tornerex.task.ui

import com.tornerex.task.ChatMsg
import com.tornerex.task.DriftViewModel

internal class UndoAgentAction(
    private val vm: DriftViewModel,
    private val msg: ChatMsg,
) : () -> Unit {
    override fun invoke() = vm.undoAgent(msg.id)
}

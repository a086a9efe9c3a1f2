/*
 * A no-argument callback that deletes the captured message by id from project pid through the view
 * model.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel
import com.tornerex.task.Message

internal class DeleteMessageAction(
    private val vm: DriftViewModel,
    private val pid: Long,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        vm.deleteMessage(pid, message.id)
    }
}

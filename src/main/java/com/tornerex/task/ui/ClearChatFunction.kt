/*
 * Wraps the view model's chat clearing as a reusable no-argument callback object.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

internal class ClearChatFunction(
    private val vm: DriftViewModel,
) : () -> Unit {
    override fun invoke() = vm.clearChat()
}

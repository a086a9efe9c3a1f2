/*
 * Exposes the view model's agent request as a no-argument callback object.
 */
package com.tornerex.task.ui

import com.tornerex.task.DriftViewModel

internal class AskAgentFunction(
    private val vm: DriftViewModel,
) : () -> Unit {
    override fun invoke() = vm.askAgent()
}

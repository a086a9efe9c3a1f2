/*
 * Adapts a text callback into a call to the shared send helper.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel

internal class SendFunction(
    private val ready: Boolean,
    private val vm: DriftViewModel,
    private val draft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        send(ready, vm, draft, text)
    }
}

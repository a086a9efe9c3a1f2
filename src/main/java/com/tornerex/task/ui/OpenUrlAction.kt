/*
 * A no-argument callback that opens the captured message's url via openCallLink; when url is
 * null, invoking it does nothing.
 */
package com.tornerex.task.ui

import android.content.Context
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Message

internal class OpenUrlAction(
    private val message: Message,
    private val context: Context,
    private val vm: DriftViewModel,
) : () -> Unit {
    override fun invoke() {
        message.url?.let { openCallLink(context, vm, it) }
    }
}

/*
 * On dispose, reads the current save callback and the latest string and optional Long from their
 * State holders and calls save once with them.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue

private class TodoEditorDispose(
    private val saveDelegate: State<(String, Long?) -> Unit>,
    private val latestDelegate: State<Pair<String, Long?>>,
) : DisposableEffectResult {

    override fun dispose() {
        val save by saveDelegate
        val latest by latestDelegate
        save(latest.first, latest.second)
    }
}

/*
 * Lets a DisposableEffect return an object whose dispose() stops the given RambleSession.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.DisposableEffectResult

internal class RambleSessionDisposable(
    private val session: RambleSession,
) : DisposableEffectResult {
    override fun dispose() = session.stop()
}

/*
 * A disposal result that closes the project chat in the view model when its DisposableEffect
 * leaves composition or restarts.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.DisposableEffectResult
import com.tornerex.task.DriftViewModel

internal class ProjectChatDisposer(private val vm: DriftViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.closeProjectChat()
    }
}

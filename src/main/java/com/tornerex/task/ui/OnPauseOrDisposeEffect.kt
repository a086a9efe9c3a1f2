/*
 * Adapts a LifecycleResumePauseEffectScope into the result object that a Compose resume/pause
 * lifecycle effect calls when the lifecycle pauses or the effect leaves composition.
 */
package com.tornerex.task.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeEffect(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}

/*
 * Adapts a VoiceRecorder into a DisposableEffectResult, so a DisposableEffect can return an object
 * whose dispose() calls cancel().
 */
package com.tornerex.task.ui

import androidx.compose.runtime.DisposableEffectResult

import com.tornerex.task.voice.VoiceRecorder

/** Cancels the recorder when the effect leaves composition. */
internal class VoiceRecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() = recorder.cancel()
}

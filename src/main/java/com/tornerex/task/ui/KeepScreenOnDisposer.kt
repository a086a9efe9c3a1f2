/*
 * A disposal result that clears keepScreenOn on the view when its DisposableEffect ends.
 */
package com.tornerex.task.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}

/*
 * Handles taps on this pointer area with an empty handler, so taps trigger nothing.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.todoEditorTap() {
    detectTapGestures(onTap = {})
}

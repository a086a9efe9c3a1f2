/*
 * Builds a pointer-input handler that sets the shared expanded id to null on any tap anywhere in
 * the modified area.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// -- tap anywhere to dismiss an open expansion --
fun expandedTapHandler(expanded: MutableState<Long?>): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { _ ->
        expanded.value = null
    }
}

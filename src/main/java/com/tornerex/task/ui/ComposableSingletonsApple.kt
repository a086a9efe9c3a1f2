/*
 * Supplies one shared composable that draws a Material 3 snackbar for the SnackbarData it is
 * given, with 12 dp side padding and 14 dp rounded corners.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsApple {
    /**
     * Only the container colour changes with Drift.dark: it uses Drift.raised when dark and the
     * fixed colour literal otherwise.
     */
    val snackbar: @Composable ((SnackbarData) -> Unit) = { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier.padding(horizontal = 12.dp),
            containerColor = if (Drift.dark) Drift.raised else Color(0xF21C1C1E),
            contentColor = Color(0xFFFFFFFF.toInt()),
            actionColor = Drift.tealSoft,
            shape = RoundedCornerShape(14.dp)
        )
    }
}

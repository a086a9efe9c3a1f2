/*
 * Supplies shared composable lambdas for bottom sheets: a drag handle and a Cancel label.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal val dragHandle: @Composable (() -> Unit) =
    @Composable {
    // Half-transparent faint colour keeps the 36 by 5 dp handle subtle.
    BottomSheetDefaults.DragHandle(color = Drift.faint.copy(alpha = 0.5f),
              width = 36.dp,
              height = 5.dp)
}

/**
 * The RowScope receiver fits a button's content slot.
 */
internal val cancelButton: @Composable (RowScope.() -> Unit) =
    @Composable {
    Text("Cancel",
              style = MaterialTheme.typography.bodyLarge,
              color = Drift.teal)
}

/*
 * Draws the overflow menu for editing a task, plus a small icon-button helper. A "…" button in the
 * bottom-right corner opens a dropdown. Each item closes the menu, then reports the chosen
 * attribute through onAttr or calls its own callback. The caller's flags and the task's current
 * fields decide which items appear and how they are labelled.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.tornerex.task.TaskX

/**
 * Shows a 20dp icon tinted muted, with label as its content description, and forwards taps to
 * onClick.
 */
@Composable
private fun ToolIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = label, tint = Drift.muted, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun TodoEditor(
    editing: TaskX,
    onAttr: (Attr) -> Unit,
    onMove: (() -> Unit)?,
    showCalendar: Boolean,
    isNew: Boolean,
    onDelete: () -> Unit,
) {
    // Remembered open state, so the menu stays open across recompositions; only the button sets it
    // true, while dismissal or any item click sets it false.
    var moreOpen by remember { mutableStateOf(false) }

    Box {
        // Bottom-right: "…" opens the more menu.
        IconButton(
            onClick = { moreOpen = true },
            modifier = Modifier.align(Alignment.BottomEnd),
        ) { Icon(Icons.Rounded.MoreHoriz, "more", tint = Drift.muted) }

        // Every item closes the menu before running its action.
        DropdownMenu(
            expanded = moreOpen,
            onDismissRequest = { moreOpen = false },
        ) {
            // The label follows the task state, so a null repeat shows "Repeat…" and any set value
            // shows "Change repeat…"; the estimate item below works the same way.
            DropdownMenuItem(
                text = { Text(if (editing.repeat == null) "Repeat…" else "Change repeat…") },
                onClick = { moreOpen = false; onAttr(Attr.Repeat) },
            )
            DropdownMenuItem(
                text = { Text(if (editing.estimateMin == null) "Estimate time…" else "Change estimate…") },
                onClick = { moreOpen = false; onAttr(Attr.Estimate) },
            )
            DropdownMenuItem(
                text = { Text("Comments") },
                onClick = { moreOpen = false; onAttr(Attr.Comments) },
            )
            // The move item is added only when a move callback is supplied, so a null onMove hides
            // it.
            onMove?.let { move -> DropdownMenuItem(
                text = { Text("Move to a list…") },
                onClick = { moreOpen = false; move() },
            ) }
            if (showCalendar) {
                DropdownMenuItem(
                    text = { Text("Add to calendar…") },
                    onClick = { moreOpen = false; onAttr(Attr.Calendar) },
                )
            }
            // Delete is left out while the task is new.
            if (!isNew) {
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { moreOpen = false; onDelete() },
                )
            }
        }
    }
}

/*
 * Shared slot contents for the to-do sheets: dialog button labels, a muted "Deadline" header,
 * icons and two empty bodies. Each is built once when the object initializes, so every
 * recomposition reuses the same lambda instead of allocating a new one. Each value goes through
 * rowSlot or slot: slot wraps it with composableLambdaInstance under a fixed integer key with
 * tracking off, and rowSlot keeps the row-scoped lambda itself. Callers only read these
 * internal vals, and no mutable state is shared.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Capture-free slot contents of the to-do sheets, each held once as a keyed composable lambda instance.
object ComposableSingletonsTodoSheets {
    /**
     * Tracking is off for every entry because none of the bodies captures a value that can change.
     */
    internal val whenSetText = rowSlot(
        key = -378909084,
        tracked = false,
    ) {
        Text("Set")
    }

    internal val whenCancelText = rowSlot(
        key = 1144853538,
        tracked = false,
    ) {
        Text("Cancel")
    }

    /**
     * The label keeps the RowScope receiver, like the other rowSlot entries, so it fits where
     * row-scoped content is expected.
     */
    internal val setDeadlineText = rowSlot(
        key = -809055011,
        tracked = false,
    ) {
        Text("Set Deadline")
    }

    /**
     * Drift.danger sets this destructive label apart from the neutral Cancel labels.
     */
    internal val removeDeadlineText = rowSlot(
        key = -830467396,
        tracked = false,
    ) {
        Text(
            text = "Remove",
            color = Drift.danger,
        )
    }

    internal val deadlineCancelText = rowSlot(
        key = -59150601,
        tracked = false,
    ) {
        Text("Cancel")
    }

    /**
     * The MaterialTheme typography is read when the lambda composes, so theme changes still apply
     * to this shared instance.
     */
    internal val deadlineTitle = slot(
        key = 486973207,
        tracked = false,
    ) {
        Text(
            text = "Deadline",
            modifier = Modifier.padding(start = 24.dp, top = 16.dp),
            color = Drift.muted,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    /**
     * This body emits nothing, giving a stable, allocation-free empty content value.
     */
    internal val emptyDeadlineHeadline = slot(
        key = 1829327081,
        tracked = false,
    ) {
    }

    internal val freeSlotIcon = slot(
        key = 204110031,
        tracked = false,
    ) {
        Badge(Icons.Outlined.CalendarMonth, Drift.red, filled = false)
    }

    /**
     * Its body matches the previous entry, but the different key keeps it a separate instance with
     * its own identity.
     */
    internal val removeFromCalendarIcon = slot(
        key = 953588076,
        tracked = false,
    ) {
        Badge(Icons.Outlined.CalendarMonth, Drift.red, filled = false)
    }

    /**
     * contentDescription gives accessibility services a spoken label for an otherwise text-free
     * icon.
     */
    internal val speakIcon = slot(
        key = -824125634,
        tracked = false,
    ) {
        Icon(
            imageVector = Icons.Outlined.Mic,
            contentDescription = "Speak a to-do",
            tint = Drift.teal,
        )
    }

    /**
     * This is a second empty body, distinct from the earlier one only by its key.
     */
    internal val emptyWhenTitle = slot(
        key = 1244255085,
        tracked = false,
    ) {
    }

    internal val projectIcon = slot(
        key = -1779884569,
        tracked = false,
    ) {
        Badge(Icons.Outlined.Folder, Drift.gray)
    }

    internal val cancelText = rowSlot(
        key = -1898144500,
        tracked = false,
    ) {
        Text("Cancel")
    }

    /**
     * "Cancel" is held four times under different keys, one instance for each place that uses it.
     */
    internal val otherCancelText = rowSlot(
        key = 611045474,
        tracked = false,
    ) {
        Text("Cancel")
    }

    // Button content (RowScope receiver) stays the lambda itself: Compose calls it as a RowScope
    // function, which a composable lambda instance is not.
    @Suppress("UNUSED_PARAMETER")
    private fun rowSlot(
        key: Int,
        tracked: Boolean,
        block: @Composable RowScope.() -> Unit,
    ): @Composable RowScope.() -> Unit = block

    // Wraps receiver-less content in a composable lambda instance with a fixed key.
    private fun slot(
        key: Int,
        tracked: Boolean,
        block: @Composable () -> Unit,
    ): @Composable () -> Unit =
        composableLambdaInstance(key, tracked, block) as @Composable () -> Unit
}

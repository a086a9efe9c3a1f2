/*
 * Holds fixed composable pieces for the search screen: a small faint clear icon, a teal Cancel
 * label, a hint for an empty query, and section headers for lists, projects, areas and to-dos.
 * Each is a val built once and reused wherever it is passed.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state besides these vals, which are created on first access to the object.
 */
internal object ComposableSingletonsSearchScreen {
    // Clear icon shown inside the search field
    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Cancel, "Clear", Modifier.size(18.dp), tint = Drift.faint)
    }

    /**
     * The RowScope receiver fits a row-based slot such as a button's content; it draws only the
     * text and handles no clicks.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Drift.teal, style = MaterialTheme.typography.bodyLarge)
    }

    // Hint shown while the query is empty
    internal val emptyQueryHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Find to-dos, projects and areas by name or notes. Type # to filter by tag.",
            Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = Drift.muted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Header above the matching lists, drawn by SectionLabel as a lazy list item.
     */
    internal val listsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Lists")
    }

    internal val projectsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Projects")
    }

    internal val areasTitle: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Areas")
    }

    /**
     * Header above the matching to-dos; like the other headers it takes no parameters, so its text
     * never changes.
     */
    internal val todosTitle: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("To-dos")
    }
}

/*
 * Holds ready-made composable lambdas for icons, labels and footnotes that screens pass into slot
 * parameters. Each value is built once, when the object is first accessed, and is then reused, so
 * callers hand over the same instance on every recomposition. Lambdas with a LazyItemScope or
 * RowScope receiver fit lazy-list item and row-shaped slots directly; the rest fit plain
 * composable slots.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.ArrowForwardIos
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas used by the views that capture no local state, kept as
 * shared singletons.
 */
internal object ComposableSingletonsViews {

    /**
     * Sized at 16dp, below the Icon default of 24dp, so the close mark stays small; the content
     * description keeps it announced by screen readers.
     */
    internal val deleteComment: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Close,
            contentDescription = "Delete comment",
            modifier = Modifier.size(16.dp),
            tint = Drift.faint
        )
    }

    /**
     * Has no size modifier, so it takes the Icon default of 24dp.
     */
    internal val send: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.Send,
            contentDescription = "Send",
            tint = Drift.teal
        )
    }

    /**
     * Uses the same default size and teal tint as send, so these action icons match.
     */
    internal val viewList: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ViewList,
            contentDescription = "View as list",
            tint = Drift.teal
        )
    }

    /**
     * Has no styling of its own, so it takes the text style and content color of the slot it is
     * placed in.
     */
    internal val calendarText: @Composable () -> Unit = {
        Text("Calendar")
    }

    // Icons.AutoMirrored mirrors these arrows in RTL, so a "previous" control
    // still points the right way in right-to-left locales.
    internal val previousMonth: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBackIos,
            contentDescription = "Previous month",
            modifier = Modifier.size(18.dp),
            tint = Drift.teal
        )
    }

    /**
     * Uses the same 18dp size as previousMonth, so the two arrows stay the same size.
     */
    internal val nextMonth: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowForwardIos,
            contentDescription = "Next month",
            modifier = Modifier.size(18.dp),
            tint = Drift.teal
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed straight as item content in a LazyColumn or
     * LazyRow.
     */
    internal val nothingPlannedFootnote: @Composable LazyItemScope.() -> Unit = {
        Footnote("Nothing planned. Add something below.")
    }

    internal val filterOptions: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.MoreHoriz,
            contentDescription = "Filter options",
            tint = Drift.teal
        )
    }

    internal val editFilterText: @Composable () -> Unit = {
        Text("Edit filter")
    }

    /**
     * The danger color marks this as the destructive choice, while the edit label keeps the
     * inherited color.
     */
    internal val deleteFilterText: @Composable () -> Unit = {
        Text("Delete filter", color = Drift.danger)
    }

    internal val cantReadFilterFootnote: @Composable LazyItemScope.() -> Unit = {
        Footnote(
            "This filter can't be read. Check the brackets and that each & or | has something on both sides."
        )
    }

    internal val nothingMatchesFootnote: @Composable LazyItemScope.() -> Unit = {
        Footnote("Nothing matches right now.")
    }

    internal val worklogText: @Composable () -> Unit = {
        Text("Worklog")
    }

    internal val trackTimeFootnote: @Composable LazyItemScope.() -> Unit = {
        Footnote(
            "Track time on a to-do (the ▶ Track button in it) or finish something, and your days show up here."
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton.
     */
    internal val removeButton: @Composable RowScope.() -> Unit = {
        Text("Remove", color = Drift.danger)
    }

    /**
     * Muted rather than danger, so declining reads as a softer choice than Remove.
     */
    internal val declineButton: @Composable RowScope.() -> Unit = {
        Text("Decline", color = Drift.muted)
    }
}

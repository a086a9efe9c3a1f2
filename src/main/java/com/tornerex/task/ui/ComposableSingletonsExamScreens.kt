/*
 * Keeps the exam screens' fixed UI pieces in one object: the empty-list message, section headings,
 * option-menu icon and labels, and dialog button texts. Each lambda is held in a val of an object,
 * so it is created once and the same instance is handed out on every use. None of them reads
 * outside state. Lambdas typed on LazyItemScope are meant for lazy-list items, those on RowScope
 * for button content, and the rest for plain composable slots.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable lambdas used by the exam screens. */
@Suppress("unused")
object ComposableSingletonsExamScreens {

    /**
     * Shown as a list item when there are no exams; StudyEmpty gets the School icon, a title and a
     * hint about planning revision.
     */
    internal val noExamsYet: @Composable LazyItemScope.() -> Unit = {
        StudyEmpty(
            Icons.Outlined.School,
            "No exams yet",
            "Add an exam and the topics it covers. Plan my revision then spreads study sessions over the days left."
        )
    }

    internal val doneAndPastTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("Done and Past")
    }

    /**
     * Same content as the lambda further down: two vals with equal bodies are still separate
     * instances.
     */
    internal val reviewFlashcardsIcon: @Composable () -> Unit = {
        Badge(Icons.Outlined.Style, CardColor, filled = false)
    }

    /**
     * The content description gives screen readers a label, since the icon has no visible text.
     */
    internal val examOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreHoriz, contentDescription = "Exam options", tint = Drift.teal)
    }

    internal val editText: @Composable () -> Unit = {
        Text("Edit")
    }

    /**
     * Drift.danger marks this entry as destructive, as with Remove below.
     */
    internal val deleteExamText: @Composable () -> Unit = {
        Text("Delete Exam", color = Drift.danger)
    }

    internal val topicsTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("Topics")
    }

    internal val seeProText: @Composable RowScope.() -> Unit = {
        Text("See Pro", color = Drift.teal, style = MaterialTheme.typography.labelLarge)
    }

    internal val flashcardsIcon: @Composable () -> Unit = {
        Badge(Icons.Outlined.Style, CardColor, filled = false)
    }

    internal val notesTitle: @Composable LazyItemScope.() -> Unit = {
        GroupTitle("Notes")
    }

    internal val setText: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Has no receiver, so it suits a plain composable title slot; the 24dp start and 16dp top
     * padding are set here, not by the caller.
     */
    internal val examDateTitle: @Composable () -> Unit = {
        Text(
            "Exam date",
            modifier = Modifier.padding(start = 24.dp, top = 16.dp),
            color = Drift.muted,
            style = MaterialTheme.typography.labelLarge
        )
    }

    internal val setExamDateText: @Composable RowScope.() -> Unit = {
        Text("Set")
    }

    internal val removeExamDateText: @Composable RowScope.() -> Unit = {
        Text("Remove", color = Drift.danger)
    }

    internal val examDateCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}

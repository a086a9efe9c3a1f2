/*
 * Builds the exams list as lazy-list items: a note when the model has no exams, upcoming exams in
 * the given order, a "Past" header with past exams sorted newest first, and then a flashcards row.
 * Tapping any row pushes a route string onto nav.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam

/** List content of the exams screen: upcoming exams, past exams and the flashcards entry. */
private fun LazyListScope.addExamItems(
    model: DriftViewModel,
    upcoming: List<Exam>,
    past: List<Exam>,
    now: Long,
    nav: Nav,
    dueCount: Int,
) {
    // Tests model.exams rather than upcoming or past, so this note depends only on the model's
    // list.
    if (model.exams.isEmpty()) item("empty") { EmptyNote("Add exams to start") }
    if (upcoming.isNotEmpty()) item("upcoming") {
        Grouped {
            // The third argument is true for every row but the last. With three exams, indices 0
            // and 1 get true and index 2 gets false.
            upcoming.forEachIndexed { i, ex ->
                ExamLine(ex, now, i != upcoming.lastIndex, { nav.push("exam/${ex.id}") })
            }
        }
    }
    if (past.isNotEmpty()) {
        item("past-title") { SectionHeader("Past") }
        item("past") {
            Grouped {
                // Sorts inside the item, so past exams show latest date first whatever order the
                // caller passes.
                val sorted = past.sortedByDescending { it.date }
                sorted.forEachIndexed { i, ex ->
                    ExamLine(ex, now, i != sorted.lastIndex, { nav.push("exam/${ex.id}") })
                }
            }
        }
    }

    // Added unconditionally, so it appears even with no exams. The trailing text appears only when
    // dueCount is above zero: 3 gives "3 due", 0 gives none.
    item("cards") {
        Column(Modifier.padding(top = 16.dp)) {
            Grouped {
                GroupRow(
                    title = "All Flashcards", icon = { Icon(Icons.Filled.Layers, contentDescription = null) },
                    trailing = if (dueCount > 0) "$dueCount due" else null,
                    onClick = { nav.push("deck/all") },
                    chevron = true, separator = false,
                )
            }
        }
    }
}

/*
 * Renders the exams tab by splitting the view model's exams into upcoming ones (not done, dated
 * today or later) and all others, and listing both as tiles on a study page. It adds a revision
 * card when cards are due and opens an exam sheet whose callback id navigates to that exam.
 * Helpers turn an integer status into a color and glyph, and format an exam's day and time.
 */
package com.tornerex.task.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam

private const val DAY_MS = 86_400_000L

@Composable
fun ExamsScreen(vm: DriftViewModel, snackbar: SnackbarHostState, nav: Nav) {
    // rememberSaveable keeps the sheet open across configuration changes.
    var sheet by rememberSaveable { mutableStateOf(false) }
    val today = vm.today
    val upcoming = vm.exams.filter { !it.done && it.day >= today }
    // Exact complement of upcoming, so each exam appears once.
    val others = vm.exams.filter { it.done || it.day < today }
    val dueCount = vm.cards.count { c -> c.due <= today }
    StudyPage("Exams", "exams", nav, snackbar, trailing = {
        NewPill("New exam") { sheet = true }
    }) {
        upcoming.forEachIndexed { i, ex ->
            item("ex$i") { ExamTile(ex, today, nav) }
        }
        if (upcoming.isEmpty()) item("exNone") { Empty("Plan upcoming tests, or tap an exam to review past attempts.") }
        if (others.isNotEmpty()) item("exPast") { SectionLabel("Past") }
        others.forEachIndexed { i, ex ->
            item("exo$i") { ExamTile(ex, today, nav, showStatus = true, status = vm.examStatus(ex), score = vm.examScores[ex.id]) }
        }
        if (dueCount > 0) item("exDue") { RevisionCard(dueCount) { nav.setTab("review") } }
    }
    // Null is passed for the exam to edit.
    if (sheet) ExamSheet(vm, null, { sheet = false }) { id -> nav.push("exam/$id") }
}

/**
 * Values other than 1 or 2 fall back to gray.
 */
private fun statusColor(s: Int): Color = Color(
    when (s) {
        1 -> 0xFFF59E0B
        2 -> 0xFF22C55E
        else -> 0xFF94A3B8
    }
)

private fun statusGlyph(s: Int): String = when (s) {
    1 -> "◐"
    2 -> "●"
    else -> "○"
}

private fun examWhen(e: Exam, today: Long): String {
    // listOfNotNull drops a null label or time, so a lone part gets no separator.
    val parts = listOfNotNull(dayLabel(e.day, today), e.time?.let(::timeLabel))
    return parts.joinToString(" · ")
}

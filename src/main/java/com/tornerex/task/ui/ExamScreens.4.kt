/*
 * Shows the detail page for one exam, found by id in the view model's exam list, or a missing-item
 * page when no exam has that id. On each composition it works out what the page shows from the
 * view model's lists: the readiness percentage, the linked project, the notes and the flashcard
 * counts. It then lays these out as keyed items inside StudyPage. Two local states control
 * overlays: menu opens the overflow dropdown, and sheet picks which overlay is drawn after the
 * page. Taps go to the view model (cycling a topic, planning revision, deleting) or to nav routes.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Queue
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.tornerex.task.DriftViewModel
import com.tornerex.task.Study

@Composable
fun ExamScreen(
    vm: DriftViewModel,
    id: Long,
    route: String,
    snackbar: SnackbarHostState,
    nav: Nav,
) {
    val exam = vm.exams.firstOrNull { it.id == id }
    // With no matching exam, the missing page is shown and nothing below runs, so later lines can
    // use exam without null checks.
    if (exam == null) {
        StudyMissing(vm, route, nav, snackbar, "exam")
        return
    }
    val today = vm.today
    var menu by remember { mutableStateOf(false) }
    // Both menu items and the empty-topics row set this. The when at the end reads it, so only one
    // overlay is open at a time.
    var sheet by remember { mutableStateOf<String?>(null) } // "edit" / "delete"

    val ready = Study.readiness(exam)
    val project = exam.projectId?.let { id -> vm.projects.firstOrNull { it.id == id } }
    // Sorting on !pinned puts pinned notes first, because false sorts before true. Negating
    // updatedAt puts newer notes first. For example, pinned(5), unpinned(9), unpinned(7) comes out
    // as 5, 9, 7.
    val notes = vm.notes.filter { it.examId == id }
        .sortedWith(compareBy({ !it.pinned }, { -it.updatedAt }))
    val cards = vm.cards.filter { it.examId == id }
    // Uses <= so overdue cards count as due too; a card due three days ago is included.
    val dueCards = cards.count { it.due <= today }

    // Plan state. The note is only shown when it belongs to this exam.
    val planning = vm.planning == id
    // vm.planning holds the id of the exam being planned, or null when idle. So planning is true
    // only for this exam, while the plan button below is disabled whenever any exam is being
    // planned.
    val planNote = vm.planNote?.takeIf { it.first == id }?.second

    StudyPage(
        title = exam.title,
        route = route,
        nav = nav,
        snackbar = snackbar,
        menu = {
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Filled.MoreVert, "More") }
                DropdownMenu(
                    expanded = menu,
                    onDismissRequest = { menu = false },
                    containerColor = Drift.raised,
                ) {
                    // Closing the menu before setting sheet keeps the dropdown from staying open
                    // behind the edit sheet.
                    DropdownMenuItem(
                        text = { Text("Edit") },
                        onClick = { menu = false; sheet = "edit" },
                        leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Delete exam", color = Drift.destructive) },
                        onClick = { menu = false; sheet = "delete" },
                        leadingIcon = {
                            Icon(Icons.Outlined.Delete, null, tint = Drift.destructive)
                        },
                    )
                }
            }
        },
    ) {
        item("head") {
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(
                    examWhen(exam, today),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Drift.muted,
                )
                // Done is checked first, so a finished exam reads Done even if its day is today or
                // past. A future exam two days away reads "2 days left" and one a day away reads
                // "1 day left". Done or past exams are drawn muted.
                Text(
                    when {
                        exam.done -> "Done"
                        exam.day == today -> "Today"
                        exam.day < today -> daysLeft(exam.day, today)
                        else -> "${exam.day - today} ${if (exam.day - today == 1L) "day" else "days"} left"
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.headlineMedium.merge(tabular),
                    color = if (exam.done || exam.day < today) Drift.muted else Drift.text,
                )
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Ready",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelLarge,
                        color = Drift.muted,
                    )
                    // The same ready value feeds both this percentage and the bar below, so the
                    // two always agree.
                    Text(
                        "$ready%",
                        style = MaterialTheme.typography.labelLarge.merge(tabular),
                        color = Drift.teal,
                    )
                }
                ReadinessBar(ready, Modifier.padding(top = 6.dp))
            }
        }

        item("topics-title") { SectionHeader("What it covers", null) }
        item("topics") {
            // With no topics, the Add Topics row opens the same edit sheet as the menu's Edit
            // item.
            if (exam.topics.isEmpty()) {
                Grouped { GroupRow("Add Topics", onClick = { sheet = "edit" }, divider = false, color = Drift.teal) }
                Footnote("List what the exam covers. Readiness grows as topics move to confident.")
            } else {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Topics are passed to cycleTopic by their position in the list, not by value,
                    // so duplicate topic names still cycle separately.
                    exam.topics.forEachIndexed { index, topic ->
                        TopicChip(topic) { vm.cycleTopic(id, index) }
                    }
                }
                Footnote("Tap a topic to move it from not started to learning to confident.")
            }
        }

        // Revision plan: the plan button, its status note and the linked project.
        item("plan") {
            Column(Modifier.padding(top = 20.dp)) {
                // The label switches only for this exam's planning. The enabled check uses
                // vm.planning directly, so planning another exam also blocks this button.
                PrimaryButton(
                    if (planning) "Planning…" else "Plan my revision",
                    onClick = { vm.planRevision(id) },
                    modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                    enabled = vm.planning == null,
                )
                planNote?.let {
                    // The polite live region lets screen readers announce the plan note when it
                    // appears or changes, without cutting off other speech.
                    Text(
                        it,
                        modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp)
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        style = MaterialTheme.typography.bodyMedium, color = Drift.muted,
                    )
                }
                // The upgrade button, which pushes the "pro" route, shows only when a plan note is
                // present and the view model reports that planning needs Pro.
                if (planNote != null && vm.planNeedsPro) {
                TextButton(
                    onClick = { nav.push("pro") },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text("Make a revision plan") }
                }
                // The explanatory footnote fills the section only while it would otherwise be
                // empty: no note, no linked project and no plan running.
                if (planNote == null && project == null && !planning) {
                    Footnote("Adds study and review to-dos for every topic that isn't confident yet, spaced over the days left, with a mock test the day before.")
                }
                // project comes from exam.projectId. It is null when the exam has no project id or
                // no project in the list has that id.
                if (project != null) {
                    Spacer(Modifier.height(12.dp))
                    Grouped { ProjectRow(vm, project, nav) }
                }
            }
        }

        item("cards") {
            Column(Modifier.padding(top = 16.dp)) {
                Grouped {
                    // The detail joins the due count and the total with " · ". Ten cards with
                    // three due gives "3 due · 10", none due gives "10", and no cards gives null,
                    // so no detail is shown.
                    GroupRow(
                        title = "Flashcards",
                        onClick = { nav.push("deck/exam/$id") },
                        leading = { Icon(Icons.Outlined.Queue, null, tint = Drift.muted) },
                        detail = listOfNotNull(
                            dueCards.takeIf { it > 0 }?.let { "$it due" },
                            cards.size.takeIf { it > 0 }?.toString(),
                        ).joinToString(" · ").ifEmpty { null },
                        chevron = true,
                        divider = false,
                    )
                }
            }
        }

        item("notes-title") { SectionHeader("Notes", null) }
        item("notes") {
            Grouped {
                // A divider goes only before the second and later notes, so there is none above
                // the first row.
                notes.forEachIndexed { i, note ->
                    if (i > 0) Divider()
                    NoteRow(note, nav)
                }
                // The new-note route carries this exam's id as a query parameter.
                GroupRow(
                    "Add Note", onClick = { nav.push("note/new?exam=$id") },
                    divider = false, color = Drift.teal,
                )
            }
        }
    }

    // Overlays are drawn after StudyPage, on top of it. Confirming a delete calls deleteExam and
    // then nav.back, so the user leaves this exam's page; dismissing either overlay clears sheet.
    when (sheet) {
        "edit" -> ExamSheet(vm, id, { sheet = null })
        "delete" -> ConfirmDialog(
            title = "Delete “${exam.title}”?",
            detail = "Its notes and flashcards stay, without the exam. The revision project stays too.",
            confirm = "Delete",
            onDismiss = { sheet = null },
            onConfirm = { vm.deleteExam(id); nav.back() },
        )
    }
}

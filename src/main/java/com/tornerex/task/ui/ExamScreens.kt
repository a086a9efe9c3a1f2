/*
 * Renders the exams tab by splitting the view model's exams into upcoming ones (not done, dated
 * today or later) and all others, and listing both as tiles on a study page. It adds a revision
 * card when cards are due and opens an exam sheet whose callback id navigates to that exam.
 * Helpers turn an integer status into a color and glyph, and format an exam's day and time.
 */
package com.tornerex.task.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Queue
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam
import com.tornerex.task.Note
import com.tornerex.task.Project
import com.tornerex.task.Study
import com.tornerex.task.Topic

private const val DAY_MS = 86_400_000L

@Composable
fun ExamsScreen(vm: DriftViewModel, snackbar: SnackbarHostState, nav: Nav) {
    // rememberSaveable keeps the sheet open across configuration changes.
    var sheet by rememberSaveable { mutableStateOf(false) }
    val today = vm.today
    val upcoming = vm.exams.filter { !it.done && it.day >= today }
    // Exact complement of upcoming, so each exam appears once.
    val others = vm.exams.filter { it.done || it.day < today }.sortedWith(ExamDayComparator())
    val dueCount = vm.cards.count { c -> c.due <= today }
    StudyPage("Exams", "exams", nav, snackbar, trailing = {
        NewPill("New exam") { sheet = true }
    }) {
        upcoming.forEachIndexed { i, ex ->
            item("ex$i") { ExamTile(ex, today, nav) }
        }
        if (upcoming.isEmpty()) item("exNone") { Footnote("Plan upcoming tests, or tap an exam to review past attempts.") }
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

/*
 * Builds the exams list as lazy-list items: a note when the model has no exams, upcoming exams in
 * the given order, a "Past" header with past exams sorted newest first, and then a flashcards row.
 * Tapping any row pushes a route string onto nav.
 */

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
    if (model.exams.isEmpty()) item("empty") { Footnote("Add exams to start") }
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
                val sorted = past.sortedByDescending { it.day }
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
                    label = "All Flashcards", icon = { Icon(Icons.Filled.Layers, contentDescription = null) },
                    trailing = if (dueCount > 0) "$dueCount due" else null,
                    onClick = { nav.push("deck/all") },
                    chevron = true, divider = false,
                )
            }
        }
    }
}

/*
 * Renders one clickable exam row for a list. The row's look depends on whether the exam is still
 * active, meaning not done and not yet past. All the row's text is merged into a single spoken
 * description for accessibility.
 */

// One exam row: day count badge, title, readiness ring and an optional divider.
@Composable
private fun ExamLine(exam: Exam, today: Long, divider: Boolean, onClick: () -> Unit) {
    // Days until the exam, so day 105 seen on day 100 gives 5. A past exam gives a negative count,
    // and today's exam gives 0.
    val left = exam.day - today
    val readiness = Study.readiness(exam)
    // An exam on its own day, where left is 0, still counts as active. Done or past exams are
    // drawn muted.
    val active = !exam.done && left >= 0
    Column(Modifier.clickable(onClick = onClick, role = Role.Button)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(start = 16.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child Texts' own semantics, so a screen
                    // reader reads this one joined string instead of each piece. An example would
                    // be "title, when, done, 40% ready".
                    contentDescription = listOf(
                        exam.title,
                        examWhen(exam, today),
                        if (exam.done) "done" else daysLeft(exam.day, today),
                        "$readiness% ready",
                    ).joinToString(", ")
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) examColor.copy(alpha = 0.14f) else Drift.fill),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Inactive rows show a dash, so a negative count is never displayed.
                Text(
                    if (active) "$left" else "–",
                    style = MaterialTheme.typography.titleLarge.merge(tabular),
                    color = if (active) examColor else Drift.muted,
                )
                if (active) {
                    // Only exactly 1 takes the singular, so a count of 0 reads "0 days".
                    Text(
                        if (left == 1L) "day" else "days",
                        style = MaterialTheme.typography.labelSmall,
                        color = Drift.muted,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives this column all the width left over, which keeps the ring pinned to
            // the end. A long title is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    exam.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (active) Drift.text else Drift.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${examWhen(exam, today)} · $readiness% ready",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Drift.muted,
                    maxLines = 1,
                )
            }
            // The ring shows readiness against 100, matching the percent printed in the subtitle.
            ProgressRing(
                readiness,
                100,
                Modifier,
                22.dp,
                if (active) Drift.teal else Drift.muted,
                false,
            )
        }
        // The 78.dp inset is the 16 start padding plus the 48 badge plus the 14 spacer. This lines
        // the divider up with the title text rather than the badge.
        if (divider) Hairline(start = 78.dp)
    }
}

/*
 * Shows the detail page for one exam, found by id in the view model's exam list, or a missing-item
 * page when no exam has that id. On each composition it works out what the page shows from the
 * view model's lists: the readiness percentage, the linked project, the notes and the flashcard
 * counts. It then lays these out as keyed items inside StudyPage. Two local states control
 * overlays: menu opens the overflow dropdown, and sheet picks which overlay is drawn after the
 * page. Taps go to the view model (cycling a topic, planning revision, deleting) or to nav routes.
 */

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
    val menuOpen = remember { mutableStateOf(false) }
    var menu by menuOpen
    // Both menu items and the empty-topics row set this. The when at the end reads it, so only one
    // overlay is open at a time.
    val action = remember { mutableStateOf("") }
    var sheet by action // "edit" / "delete"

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
                ) { examMenuContent(vm, exam, menuOpen, action) }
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

        item("topics-title") { SectionHeader("What it covers") }
        item("topics") {
            // With no topics, the Add Topics row opens the same edit sheet as the menu's Edit
            // item.
            if (exam.topics.isEmpty()) {
                Grouped { GroupRow("Add Topics", onClick = { sheet = "edit" }, divider = false, tint = Drift.teal) }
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
                        label = "Flashcards",
                        onClick = { nav.push("deck/exam/$id") },
                        icon = { Icon(Icons.Outlined.Queue, null, tint = Drift.muted) },
                        trailing = listOfNotNull(
                            dueCards.takeIf { it > 0 }?.let { "$it due" },
                            cards.size.takeIf { it > 0 }?.toString(),
                        ).joinToString(" · ").ifEmpty { null },
                        chevron = true,
                        divider = false,
                    )
                }
            }
        }

        item("notes-title") { SectionHeader("Notes") }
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
                    divider = false, tint = Drift.teal,
                )
            }
        }
    }

    // Overlays are drawn after StudyPage, on top of it. Confirming a delete calls deleteExam and
    // then nav.back, so the user leaves this exam's page; dismissing either overlay clears sheet.
    when (sheet) {
        "edit" -> ExamSheet(vm, id, { sheet = "" })
        "delete" -> ConfirmDialog(
            title = "Delete “${exam.title}”?",
            detail = "Its notes and flashcards stay, without the exam. The revision project stays too.",
            confirm = "Delete",
            onDismiss = { sheet = "" },
            onConfirm = { vm.deleteExam(id); nav.back() },
        )
    }
}

/*
 * Builds the exam detail UI: a dropdown menu for one exam, a tappable project row, the exam's
 * notes list and a status chip for a topic. The menu state and pending action are MutableState
 * holders owned by the caller. Each menu item closes the menu first. It then either records an
 * action string for the caller to handle or updates the exam through the view model. Navigation is
 * done by pushing route strings built from ids onto Nav.
 */

private fun isMenuOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun readAction(state: MutableState<String>) = state.value

@Composable
private fun ColumnScope.examMenuContent(
    model: DriftViewModel,
    exam: Exam,
    menuOpen: MutableState<Boolean>,
    action: MutableState<String>,
) {
    // Edit and Delete change no data here. They only store "edit" or "delete" in action, so the
    // enclosing screen decides what happens next.
    DropdownMenuItem(text = { Text("Edit") }, onClick = {
        setMenuOpen(menuOpen, false)
        setScreenText(action, "edit")
    })
    DropdownMenuItem(
        text = { Text(if (exam.done) "Mark as Not Done" else "Mark as Done") },
        onClick = {
            setMenuOpen(menuOpen, false)
            model.updateExam(exam.copy(done = !exam.done))
        },
    )
    DropdownMenuItem(text = { Text("Delete") }, onClick = {
        setMenuOpen(menuOpen, false)
        setScreenText(action, "delete")
    })
}

@Composable
private fun ColumnScope.ProjectRow(
    model: DriftViewModel,
    project: Project,
    nav: Nav,
) {
    // Tapping pushes "project/<id>", so project id 7 opens "project/7".
    ProjectLine(model, project, false) { nav.push("project/${project.id}") }
}

@Composable
private fun ColumnScope.notesContent(
    list: List<Note>,
    nav: Nav,
    examId: Long,
    model: DriftViewModel,
) {
    // Notes are drawn in list order. An empty list leaves only the New Note row.
    list.forEach { note ->
        NoteLine(model, note, true) { nav.push("note/${note.id}") }
    }
    // The route carries the exam id, so for examId 3 the new-note screen is pushed as
    // "note/new/3".
    GroupRow("New Note", { nav.push("note/new/$examId") }, chevron = false, tint = Drift.teal)
}

@Composable
private fun TopicChip(
    topic: Topic,
    onTap: () -> Unit,
) {
    // One status color tints both the glyph and the background, at 0.24 alpha in dark mode and
    // 0.16 in light mode.
    val c = statusColor(topic.status)
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.copy(alpha = if (Drift.dark) 0.24f else 0.16f))
            .clickable(
                onClickLabel = "Change status",
                role = Role.Button,
                onClick = onTap,
            )
            .semantics {
                // The status name is looked up in Study.STATUS so screen readers announce it
                // alongside the "Change status" click label.
                stateDescription = Study.STATUS[topic.status]
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(statusGlyph(topic.status), color = c, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(6.dp))
        // The title is kept to one ellipsized line so long titles don't make the chip taller than
        // its 44dp minimum.
        Text(
            topic.title,
            color = Drift.text,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Renders the add/edit sheet for an exam, built from a title, a day, an optional time, topic chips
 * and notes, and writes the result back through DriftViewModel. Fields are seeded once from the
 * matching exam, edited in local Compose state, and committed together when Save is pressed. The
 * date and time dialogs are drawn outside the sheet and chosen by the picker state. The notes
 * editor hands the sheet a save callback, so one Save press stores both the exam and any open
 * notes.
 */

/**
 * Runs in create mode when id is null or matches no exam; otherwise it edits that exam. onCreated
 * receives the id that addExam returns.
 */
@Composable
fun ExamSheet(vm: DriftViewModel, id: Long?, onDismiss: () -> Unit, onCreated: (Long) -> Unit = {}) {
    // A null result means create mode, and it drives the titles, the button label and which
    // view-model call save uses.
    val existing = vm.exams.firstOrNull { it.id == id }
    // today is a day index, comparable to exam days and to the millis/86_400_000 values the date
    // picker produces.
    val today = vm.today
    val context = LocalContext.current

    // Seeded from the existing exam only on first composition; later changes to vm.exams do not
    // overwrite edits in progress.
    var title by rememberSaveable { mutableStateOf(existing?.title ?: "") }
    var day by rememberSaveable { mutableStateOf(existing?.day) }
    var time by rememberSaveable { mutableStateOf(existing?.time) }
    // Held with remember rather than rememberSaveable, so unlike the fields above it is not part
    // of saved instance state.
    val topicDrafts = remember { mutableStateOf(existing?.topics ?: emptyList()) }
    var topicInput by rememberSaveable { mutableStateOf("") }
    // Which picker dialog is open: "date", "time" or none.
    var picker by remember { mutableStateOf<String?>(null) }
    // Null until the open NotesEditor registers its save function through registerSave.
    var notesSave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The new exam's id, for its notes.
    var created by remember { mutableStateOf<Long?>(null) }
    // Title and day are required; time, topics and notes are optional.
    val canSave = title.isNotBlank() && day != null

    // Commits a pending topic, then adds or updates the exam.
    fun save() {
        addTopic(topicInput, topicDrafts) { topicInput = "" }
        // Returns early without saving if no day is set, though canSave already guarantees one on
        // the Save path.
        val examDay = day ?: return
        if (existing == null) {
            // addExam returns the new exam's id, which is forwarded so the caller can react to the
            // created exam.
            onCreated(vm.addExam(title.trim(), examDay, time, topicDrafts.value).also { created = it })
        } else {
            vm.updateExam(existing.id, title.trim(), examDay, time, topicDrafts.value)
        }
    }

    Sheet(
        onDismiss = onDismiss,
        title = if (existing == null) "New Exam" else "Edit Exam",
        confirm = if (existing == null) "Add" else "Save",
        // Saves the exam, then flushes an open Notes editor and closes.
        onConfirm = {
            if (canSave) {
                // The exam is written before the notes callback runs.
                save()
                notesSave?.invoke()
                onDismiss()
            }
        },
        confirmEnabled = canSave,
    ) {
        // Whether notes are shown survives configuration changes, but it starts closed every time
        // the sheet opens.
        var notesOpen by rememberSaveable { mutableStateOf(false) }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = Drift.line,
                focusedBorderColor = Drift.teal,
                cursorColor = Drift.teal,
            ),
        )
        // The trailing Add icon and the keyboard Send action pass the input to addTopic with a
        // callback that clears the field.
        AppTextField(
            topicInput,
            { topicInput = it },
            Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Drift.text, fontSize = 16.sp),
            trailingIcon = { ImeActionButton(Icons.Default.Add, "Add topic") { addTopic(topicInput, topicDrafts) { topicInput = "" } } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { addTopic(topicInput, topicDrafts) { topicInput = "" } }),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().background(Drift.grouped, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    // The placeholder is drawn only while the input is empty, and inner() then
                    // draws the editable text on top of it.
                    if (topicInput.isEmpty()) Text("Add a topic…", fontSize = 16.sp, color = Drift.faint)
                    inner()
                }
            },
        )
        // The chip row is omitted when there are no topics.
        if (topicDrafts.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                topicDrafts.value.forEach { topic ->
                    val i = topicDrafts.value.indexOf(topic)
                    // Removing a chip assigns a new filtered list, so the state change triggers
                    // recomposition.
                    GlassChip(topic.title, false, { topicDrafts.value = topicDrafts.value.filterIndexed { j, _ -> j != i } })
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clearing the day with the close icon also disables Save, because canSave needs a
            // day.
            PillButton(day?.let { shortDay(it, today) } ?: "Select date…", trailing = {
                if (day != null) Icon(Icons.Default.Close, null, Modifier.size(14.dp).pressable { day = null }, tint = Drift.muted)
            }) { picker = "date" }
            // time is minutes since midnight and is formatted by timeLabel.
            PillButton(time?.let { timeLabel(it) } ?: "Set time…", trailing = {
                if (time != null) Icon(Icons.Default.Close, null, Modifier.size(14.dp).pressable { time = null }, tint = Drift.muted)
            }) { picker = "time" }
            PillButton(if (notesOpen) "Hide notes" else "Notes…", trailing = {
                Icon(if (notesOpen) Icons.Default.ExpandMore else Icons.Default.Notes, null, Modifier.size(16.dp), tint = Drift.muted)
            }) { notesOpen = !notesOpen }
        }
        // Composed only while notes are open, so active is always true here.
        if (notesOpen) {
            NotesEditor(
                notes = existing?.notes ?: "",
                onSave = { vm.setExamNotes(id ?: created, it) },
                registerSave = { notesSave = it },
                active = notesOpen,
            )
        }
    }

    // Only one dialog shows at a time, and every OK, Cancel or dismiss path resets picker to null.
    when (picker) {
        "date" -> {
            // Defaults to two weeks after today. A day index of 20000 becomes 1_728_000_000_000
            // UTC millis.
            val baseDay = day ?: (today + 14)
            val initialDate = baseDay * DAY_MS
            val state = rememberDatePickerState(
                initialSelectedDateMillis = initialDate,
                // Exam dates: future days only — plus, when editing, its own (possibly past) day.
                selectableDates = object : SelectableDates {
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                        // Integer division turns the picker's UTC midnight millis back into a day
                        // index. A new exam has no day, so only today and later days pass.
                        val d = utcTimeMillis / DAY_MS
                        return d >= today || d == (existing?.day)
                    }
                },
            )
            // If no date is selected, OK leaves day unchanged and just closes the dialog.
            DatePickerDialog(
                onDismissRequest = { picker = null },
                confirmButton = {
                    TextButton(onClick = {
                        state.selectedDateMillis?.let { day = it / DAY_MS }
                        picker = null
                    }) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { picker = null }) { Text("Cancel") } },
                colors = DatePickerDefaults.colors(containerColor = Drift.raised),
            ) {
                // The empty title and the hidden mode toggle leave only the calendar grid.
                DatePicker(
                    state = state,
                    title = {},
                    showModeToggle = false,
                    colors = DatePickerDefaults.colors(
                        containerColor = Drift.raised,
                        selectedDayContentColor = Drift.onTeal,
                        selectedDayContainerColor = Drift.teal,
                        todayContentColor = Drift.teal,
                        todayDateBorderColor = Drift.teal,
                    ),
                )
            }
        }

        "time" -> {
            // Defaults to 9:00 when no time is set, and the clock follows the device's 12- or
            // 24-hour setting. A stored 870 opens at 14:30.
            val state = rememberTimePickerState(
                initialHour = time?.div(60) ?: 9,
                initialMinute = time?.rem(60) ?: 0,
                is24Hour = DateFormat.is24HourFormat(context),
            )
            // OK converts back to minutes, so 14:30 gives 14 * 60 + 30 = 870.
            AlertDialog(
                onDismissRequest = { picker = null },
                confirmButton = {
                    TextButton(onClick = { time = state.hour * 60 + state.minute; picker = null }) { Text("OK") }
                },
                dismissButton = {
                    Row {
                        // Clear appears only when a time exists, and it removes the time as well
                        // as closing the dialog.
                        if (time != null) TextButton(onClick = {
                            time = null
                            picker = null
                        }) { Text("Clear") }
                        // Cancel closes the dialog and keeps the previous time.
                        TextButton(onClick = { picker = null }) { Text("Cancel") }
                    }
                },
                text = { TimePicker(state = state, colors = TimePickerDefaults.colors(clockDialColor = Drift.grouped, selectorColor = Drift.teal)) },
                containerColor = Drift.raised,
            )
        }
    }
}

/*
 * Builds the body of a Compose sheet for creating or editing an exam, and saves what it collects.
 * Each field lives in a MutableState holder passed in by the caller, and small readers return the
 * current values. ExamSheetFields draws the name field, date and time rows, a topic draft field,
 * the removable topic list and a footnote. examSheetSave reads the same holders to add a new exam
 * or update the prior one.
 */

/**
 * Each reader returns the holder's current value, so reading it inside a composable makes that
 * composable recompose when the value changes.
 */
private fun sheetName(name: MutableState<String>): String {
    return name.value
}

private fun sheetDay(state: MutableState<Long?>): Long? {
    return state.value
}

private fun sheetTime(state: MutableState<Int?>): Int? {
    return state.value
}

private fun sheetTopics(topics: MutableState<List<Topic>>): List<Topic> {
    return topics.value
}

private fun sheetNewTopic(new_topic: MutableState<String>): String {
    return new_topic.value
}

private fun sheetPicker(open_picker: MutableState<String>): String {
    return open_picker.value
}

/**
 * Returns the stored callback without calling it.
 */
private fun sheetOnDismiss(pending_back: MutableState<() -> Unit>): () -> Unit {
    return pending_back.value
}

// A topic still typed in the field is added before the exam is stored.
private fun examSheetSave(prior: Exam?, vm: DriftViewModel, onSave: (Long) -> Unit, day: MutableState<Long?>, topics: MutableState<List<Topic>>, new_topic: MutableState<String>, name: MutableState<String>, time_minutes: MutableState<Int?>) {
    val date = sheetDay(day)
    // With no date chosen, the save does nothing: no exam is added or updated and onSave is not
    // called.
    if (date == null) return
    val finalTopics = Study.addTopic(sheetTopics(topics), sheetNewTopic(new_topic))
    // A null prior means a new exam. onSave gets the new id only when addExam returns a non-null
    // Long, and the update branch never calls onSave.
    if (prior == null) {
        vm.addExam(sheetName(name), date, sheetTime(time_minutes), finalTopics)?.let { onSave(it) }
    } else {
        // copy keeps every field of prior other than the four replaced here.
        vm.updateExam(prior.copy(title = sheetName(name), day = date, time = sheetTime(time_minutes), topics = finalTopics))
    }
}

@Composable
private fun ExamSheetFields(name: MutableState<String>, new_topic: MutableState<String>, pending_back: MutableState<() -> Unit>, open_picker: MutableState<String>, day: MutableState<Long?>, today: Long, time_minutes: MutableState<Int?>, topics: MutableState<List<Topic>>, sheetScope: ColumnScope, onClose: () -> Unit) {
    setSheetOnDismiss(pending_back, onClose)
    val exam_name = sheetName(name)
    // Input is cut to 200 characters before it is stored, so a 250-character paste keeps the first
    // 200.
    GlassField(exam_name, { setSheetName(name, it.take(200)) }, "Exam, e.g. Physics final", modifier = Modifier.padding(horizontal = 16.dp))
    Spacer(Modifier.height(16.dp))
    Grouped {
        // Shows "Choose" until a date exists, and dayLabel gets today so the label can be relative
        // to it.
        val date_label = sheetDay(day)?.let { dayLabel(it, today) } ?: "Choose"
        // The date and time rows only set open_picker to "date" or "time".
        GroupRow("Date", onClick = { setScreenText(open_picker, "date") }, trailing = date_label, chevron = true)
        val time_label = sheetTime(time_minutes)?.let { timeLabel(it) } ?: "None"
        // divider = false leaves no rule under the last row of the group.
        GroupRow("Time", onClick = { setScreenText(open_picker, "time") }, trailing = time_label, chevron = true, divider = false)
    }
    GroupTitle("Topics")
    val draft = sheetNewTopic(new_topic)
    // Adding merges the draft through the same Study.addTopic call that the save uses, then clears
    // the draft to "".
    GlassField(draft, { setSheetText(new_topic, it.take(200)) }, "Add a topic", modifier = Modifier.padding(horizontal = 16.dp), onDone = {
        val added = Study.addTopic(sheetTopics(topics), sheetNewTopic(new_topic))
        setSheetTopics(topics, added)
        setSheetText(new_topic, "")
    })
    // This snapshot serves the empty check and the cap test, while the Grouped block reads the
    // list again when it draws.
    val listed = sheetTopics(topics)
    if (!listed.isEmpty()) {
        Spacer(Modifier.height(12.dp))
        Grouped {
            val current = sheetTopics(topics)
            current.forEachIndexed { i, topic ->
                Row(modifier = Modifier.fillMaxWidth().heightIn(52.dp).padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(statusGlyph(topic.status), color = statusColor(topic.status), style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(10.dp))
                    Text(topic.title, modifier = Modifier.weight(1f), color = Drift.text, style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    IconButton(onClick = { removeSheetTopic(topic, topics) }) { Icon(Icons.Outlined.Close, contentDescription = "Remove " + topic.title, tint = Drift.muted) }
                }
                // Dividers go only between rows, so three topics get dividers after indices 0 and
                // 1.
                if (i != sheetTopics(topics).lastIndex) Hairline(start = 16.dp)
            }
        }
    }
    // The footnote switches at 100 or more topics, so exactly 100 shows the cap message.
    val at_cap = listed.size >= Study.MAX_TOPICS
    Footnote(if (at_cap) "An exam can have at most 100 topics." else "Topics start as not started. Mark progress on the exam's page.")
}

/*
 * Private setters that each write one value into a Compose MutableState, so every screen or sheet
 * field changes by assignment through one of them; removing a topic builds a new list and stores
 * it instead of mutating the old one.
 */

// Small state setters and a helper that removes a topic from the sheet's topic list.
private fun removeSheetTopic(topic: Topic, state: MutableState<List<Topic>>) {
    // minus drops only the first element equal to topic; if none matches, a list with the same
    // contents is written back.
    setSheetTopics(state, sheetTopics(state).minus(topic))
}

private fun setScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSheetId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSheetCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setSheetTopics(state: MutableState<List<Topic>>, value: List<Topic>) {
    state.value = value
}

private fun setSheetNotes(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSheetName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The stored value is a callback.
 */
private fun setSheetOnDismiss(state: MutableState<() -> Unit>, value: () -> Unit) {
    state.value = value
}

/*
 * The helpers the pieces above call: the study pages' frame, the exam list's tiles and the exam
 * sheet's fields.
 */

/** The flashcard badge's colour. */
internal val CardColor get() = Drift.indigo

/** The colour of an exam's day count. */
private val examColor get() = Drift.amber

/** "3 days left", "Today", or "2 days ago" for a past day. */
private fun daysLeft(day: Long, today: Long): String = (day - today).let { n ->
    when {
        n == 0L -> "Today"
        n > 0 -> "$n ${if (n == 1L) "day" else "days"} left"
        else -> "${-n} ${if (n == -1L) "day" else "days"} ago"
    }
}

/** A pushed study screen: back label, title and menu on top, an optional floating button, and a list. */
@Composable
fun StudyPage(
    title: String,
    route: String,
    nav: Nav,
    snackbar: SnackbarHostState,
    trailing: (@Composable () -> Unit)? = null,
    menu: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackLabel(nav.backLabel(route), nav.back) },
                actions = { menu?.invoke() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Drift.pageGrouped),
            )
        },
        floatingActionButton = { trailing?.invoke() },
        snackbarHost = { AppSnackbarHost(snackbar) },
        containerColor = Drift.pageGrouped,
    ) { pad ->
        LazyColumn(
            contentPadding = PaddingValues(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding() + 96.dp),
            content = content,
        )
    }
}

/** The page for a study route whose item no longer exists. */
@Composable
fun StudyMissing(vm: DriftViewModel, route: String, nav: Nav, snackbar: SnackbarHostState, what: String) {
    StudyPage("Not found", route, nav, snackbar) {
        item("missing") { Footnote("This $what was deleted or hasn't synced yet.") }
    }
}

/** Empty state with an icon, a title and a body. */
@Composable
internal fun StudyEmpty(icon: ImageVector, title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Badge(icon, examColor, size = 48.dp)
        Text(title, Modifier.padding(top = 12.dp), color = Drift.text, style = MaterialTheme.typography.titleMedium)
        Text(body, Modifier.padding(top = 4.dp), color = Drift.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One exam as a tile of the exams list; past exams can show their status and score. */
@Composable
private fun ExamTile(exam: Exam, today: Long, nav: Nav, showStatus: Boolean = false, status: Int = 0, score: Int? = null) {
    Grouped(Modifier.padding(top = 8.dp)) {
        ExamLine(exam, today, showStatus) { nav.push("exam/${exam.id}") }
        if (showStatus) {
            Text(
                "${statusGlyph(status)} ${Study.STATUS[status]}" + (score?.let { " · $it%" } ?: ""),
                Modifier.padding(start = 78.dp, top = 6.dp, bottom = 10.dp),
                color = statusColor(status), style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** The due flashcards' entry to the review tab. */
@Composable
private fun RevisionCard(due: Int, onClick: () -> Unit) {
    Grouped(Modifier.padding(top = 16.dp)) {
        GroupRow(
            "Review Flashcards", onClick, icon = ComposableSingletonsExamScreens.reviewFlashcardsIcon,
            trailing = "$due due", chevron = true, divider = false,
        )
    }
}

/** Readiness as a bar from 0 to 100. */
@Composable
private fun ReadinessBar(ready: Int, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress = { ready / 100f },
        modifier = modifier.fillMaxWidth(),
        color = Drift.teal,
        trackColor = Drift.fill,
    )
}

/** A note of the exam page; opens the note. */
@Composable
private fun NoteRow(note: Note, nav: Nav) {
    GroupRow(note.title, { nav.push("note/${note.id}") }, trailing = Study.sourceLabel(note.source), chevron = true, divider = false)
}

@Composable
private fun NoteLine(model: DriftViewModel, note: Note, divider: Boolean, onClick: () -> Unit) {
    GroupRow(note.title, onClick, trailing = Study.sourceLabel(note.source), chevron = true, divider = divider)
}

/** Adds a non-blank draft topic to the list, then clears the draft. */
private fun addTopic(input: String, drafts: MutableState<List<Topic>>, clear: () -> Unit) {
    if (input.isBlank()) return
    drafts.value = Study.addTopic(drafts.value, input)
    clear()
}

@Composable
private fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle,
    trailingIcon: @Composable () -> Unit,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    decorationBox: @Composable (@Composable () -> Unit) -> Unit,
) {
    BasicTextField(
        value, onValueChange, modifier, textStyle = textStyle, singleLine = true,
        keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        cursorBrush = SolidColor(Drift.teal),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { decorationBox(inner) }
                trailingIcon()
            }
        },
    )
}

@Composable
private fun ImeActionButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description, tint = Drift.teal) }
}

/** A glass pill with a label and trailing content. */
@Composable
private fun PillButton(text: String, trailing: @Composable () -> Unit, onClick: () -> Unit) {
    GlassButton(onClick, shape = Pill) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text, color = Drift.text, style = MaterialTheme.typography.labelLarge)
            trailing()
        }
    }
}

private fun Modifier.pressable(onClick: () -> Unit) = clickable(role = Role.Button, onClick = onClick)

/** The exam's free notes; while active it registers a save of its text with the sheet. */
@Composable
private fun NotesEditor(notes: String, onSave: (String) -> Unit, registerSave: (() -> Unit) -> Unit, active: Boolean) {
    var text by rememberSaveable { mutableStateOf(notes) }
    LaunchedEffect(active) { if (active) registerSave { onSave(text) } }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        label = { Text("Notes") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
}

/*
 * The flashcard deck (all cards, one exam's cards, and the review tab) with its review, quiz and
 * new-card form, and the note editor that saves when it is left.
 */
package com.tornerex.task.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.Card
import com.tornerex.task.Cards
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Note
import com.tornerex.task.QuizQuestion
import com.tornerex.task.Study

/** "deck/exam/<id>" shows that exam's cards; "deck/all" and the review tab show every card. */
@Composable
fun DeckScreen(vm: DriftViewModel, route: String, snackbar: SnackbarHostState, nav: Nav) {
    // Yields the id only when the route had the "deck/exam/" prefix: "deck/exam/42" gives 42,
    // while "deck/all" and "review" come back unchanged from removePrefix, fail the takeIf and
    // give null. A null id means the deck holds every card.
    val examId = route.removePrefix("deck/exam/").takeIf { it != route }?.toLongOrNull()
    // Null when there is no exam id or no exam has it, so the page title falls back below.
    val exam = vm.exams.firstOrNull { it.id == examId }
    val today = vm.today
    val deck = vm.cards.filter { examId == null || it.examId == examId }
    // The review session: ids still to review, how many were graded, and whether the answer shows.
    val queue = remember { mutableStateOf<List<Long>>(emptyList()) }
    val reviewed = remember { mutableIntStateOf(0) }
    val shown = remember { mutableStateOf(false) }
    // The first queued id whose card is still in the deck. Ids of cards that left the deck are
    // skipped, and an empty queue gives null, which shows the start row instead of a card.
    val card = queue.value.firstNotNullOfOrNull { id -> deck.firstOrNull { it.id == id } }
    // Quiz state: the questions, the index of the one being asked and the option tapped. Like the
    // review state, it uses plain remember, so it does not survive a configuration change.
    var quiz by remember { mutableStateOf<List<QuizQuestion>>(emptyList()) }
    var asked by remember { mutableIntStateOf(0) }
    var picked by remember { mutableStateOf<Int?>(null) }
    // The new-card fields use rememberSaveable, so half-typed text survives recreation.
    var front by rememberSaveable { mutableStateOf("") }
    var back by rememberSaveable { mutableStateOf("") }

    StudyPage(exam?.title ?: if (route == "review") "Review" else "Flashcards", route, nav, snackbar) {
        item("review") {
            Grouped(Modifier.padding(top = 8.dp)) {
                if (card == null) {
                    // Due means a due day on or before today. Tapping queues those ids and resets
                    // the count and the answer flag. With nothing due, the queue stays empty and
                    // no card appears.
                    val due = deck.filter { it.due <= today }
                    GroupRow(
                        if (due.isEmpty()) "Nothing due" else "Review ${due.size} due",
                        { queue.value = due.map { it.id }; reviewed.intValue = 0; shown.value = false },
                        trailing = reviewed.intValue.takeIf { it > 0 }?.let { "$it reviewed" },
                        chevron = due.isNotEmpty(), divider = false,
                    )
                } else {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(card.front, color = Drift.text, style = MaterialTheme.typography.titleLarge)
                        // The back stays hidden until asked for. Grading clears shown again for
                        // the next card.
                        if (!shown.value) PrimaryButton("Show Answer", { shown.value = true }, Modifier.fillMaxWidth())
                        else {
                            Text(card.back, color = Drift.muted, style = MaterialTheme.typography.bodyLarge)
                            val grade = GradeAction(card, vm, queue, reviewed, shown)
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // One button per entry of Cards.GRADES, and the button's index is
                                // the grade passed on.
                                Cards.GRADES.forEachIndexed { g, label -> QuietButton(label, { grade(g) }, Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
        item("quiz") {
            // Null before any quiz is started and once asked passes the last question, which
            // brings back the Quiz Me row.
            val q = quiz.getOrNull(asked)
            Grouped(Modifier.padding(top = 16.dp)) {
                if (q == null) {
                    GroupRow("Quiz Me", { quiz = Study.quiz(deck); asked = 0; picked = null },
                        trailing = if (deck.size < 4) "Needs 4 cards" else null, divider = false)
                } else {
                    Text(q.card.front, Modifier.padding(16.dp), color = Drift.text, style = MaterialTheme.typography.titleMedium)
                    // Only the first tap on an option counts. Once one is picked, the right answer
                    // turns green, whichever was chosen.
                    q.options.forEachIndexed { i, o ->
                        GroupRow(o, { if (picked == null) picked = i }, selected = picked == i,
                            tint = if (picked != null && i == q.answer) Drift.green else Drift.text)
                    }
                    picked?.let {
                        // Next clears the pick and moves the index on. After the last question,
                        // getOrNull ends the quiz.
                        GroupRow(if (it == q.answer) "Right. Next" else "Not quite. Next", { asked++; picked = null },
                            chevron = true, divider = false)
                    }
                }
            }
        }
        item("add") {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader("New card")
                GlassField(front, { front = it }, "Front")
                GlassField(back, { back = it }, "Back")
                // The new card takes the route's exam id, which is null outside an exam deck. The
                // fields are cleared after adding, and the button stays disabled until both sides
                // have text.
                PrimaryButton("Add Card", { vm.addCard(front, back, examId); front = ""; back = "" },
                    Modifier.fillMaxWidth(), enabled = front.isNotBlank() && back.isNotBlank())
            }
        }
        if (deck.isNotEmpty()) item("cards") {
            Grouped {
                // Earliest due first, so overdue cards head the list.
                val sorted = deck.sortedBy { it.due }
                sorted.forEachIndexed { i, c ->
                    // A card due before today is due now.
                    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(c.front, Modifier.weight(1f), color = Drift.text, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                        Text(dayLabel(maxOf(c.due, today), today), color = Drift.muted, style = MaterialTheme.typography.bodyLarge)
                    }
                    // A hairline only between rows, never after the last one.
                    if (i != sorted.lastIndex) Hairline(start = 16.dp)
                }
            }
        }
    }
}

/** Grades the shown card and moves the review on to the next one. */
internal fun reviewModeGrade(card: Card, vm: DriftViewModel, queue: MutableState<List<Long>>, reviewed: MutableIntState, shown: MutableState<Boolean>, grade: Int) {
    // The order matters: the card is graded first, then its id leaves the queue so the next
    // recomposition picks the following card. Then the count rises and the answer hides again.
    vm.reviewCard(card, grade)
    queue.value = queue.value - card.id
    reviewed.intValue++
    shown.value = false
}

/** "note/<id>" edits a note; "note/new?exam=<id>" and "note/new/<id>" write a new one for that exam. */
@Composable
fun NoteScreen(vm: DriftViewModel, route: String, snackbar: SnackbarHostState, nav: Nav) {
    // "note/12" gives 12. Both new-note routes leave "new?exam=3" or "new/3", which fail to parse,
    // so a null id means a new note.
    val id = route.removePrefix("note/").toLongOrNull()
    val found = vm.notes.firstOrNull { it.id == id }
    // An id that names no note shows the missing-item page instead of an empty editor.
    if (id != null && found == null) {
        StudyMissing(vm, route, nav, snackbar, "note")
        return
    }
    // "new?exam=3" and "new/3" both end as "3", because substringAfter returns the whole string
    // when "exam=" is absent. For "note/12" this would give 12, but it is only used when there is
    // no found note.
    val examFor = route.substringAfterLast('/').substringAfter("exam=").toLongOrNull()
    // The note as it was opened; leaving writes the fields over the note as it is now.
    val opened = remember { found ?: Note(System.currentTimeMillis(), "", examId = examFor) }
    // Re-read on each recomposition, so an existing note reflects the view model's latest copy
    // while opened stays fixed.
    val existing = found ?: opened
    // Set when the note is deleted, so leaving does not write it back.
    val gone = remember { mutableStateOf(false) }
    val title = rememberSaveable { mutableStateOf(opened.title) }
    val body = rememberSaveable { mutableStateOf(opened.body) }
    // 0 stands for no project or exam here and is turned back into null when saving.
    val projectId = rememberSaveable { mutableStateOf(opened.projectId ?: 0L) }
    val examId = rememberSaveable { mutableStateOf(opened.examId ?: 0L) }
    val pinned = rememberSaveable { mutableStateOf(opened.pinned) }
    val leave = NoteLeaveAction(nav, gone, existing, vm, existing.tags, opened, title, body, projectId, examId, pinned)
    // System back goes through leave, so leaving this way saves too.
    BackHandler(onBack = leave)
    val exam = vm.exams.firstOrNull { it.id == examId.value }

    // The page gets a Nav whose back is leave, so its back button saves as well. Delete marks the
    // note gone before calling leave, which then only goes back.
    StudyPage(
        if (id == null) "New Note" else "Note", route, Nav(nav.push, leave, nav.replace, nav.backLabel, nav.setTab), snackbar,
        menu = {
            if (id != null) IconButton(onClick = { vm.deleteNote(id); gone.value = true; leave() }) {
                Icon(Icons.Outlined.Delete, "Delete note", tint = Drift.danger)
            }
        },
    ) {
        item("title") { GlassField(title.value, { title.value = it }, "Title", Modifier.padding(horizontal = 16.dp)) }
        item("body") {
            OutlinedTextField(
                value = body.value, onValueChange = { body.value = it },
                label = { Text("Note") }, minLines = 8,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        }
        item("about") {
            // listOfNotNull drops whichever of the exam line and the source label is missing.
            listOfNotNull(exam?.let { "For ${it.title}" }, Study.sourceLabel(existing.source)).forEach { Footnote(it) }
            ToggleRow("Pinned", null, pinned.value, { pinned.value = it })
        }
    }
}

/** Saves the note when it was changed and isn't empty or deleted, then goes back. Ids of 0 mean none. */
internal fun noteScreenLeave(
    nav: Nav, gone: MutableState<Boolean>, existing: Note, vm: DriftViewModel, tags: List<String>, opened: Note,
    title: MutableState<String>, body: MutableState<String>, projectId: MutableState<Long>, examId: MutableState<Long>,
    pinned: MutableState<Boolean>,
) {
    // Copied from the current note, so fields this screen does not edit keep their latest values.
    // A blank title becomes "Untitled".
    val edited = existing.copy(
        title = title.value.trim().ifEmpty { "Untitled" }, body = body.value, tags = tags,
        projectId = projectId.value.takeIf { it != 0L }, examId = examId.value.takeIf { it != 0L }, pinned = pinned.value,
    )
    // Compared with the note as opened, with the title trimmed. Turning "Math" into "Math " is no
    // change.
    val changed = title.value.trim() != opened.title || body.value != opened.body || pinned.value != opened.pinned ||
        edited.projectId != opened.projectId || edited.examId != opened.examId
    // A new note left blank is never saved. A note with only a body saves as "Untitled".
    if (!gone.value && changed && (title.value.isNotBlank() || body.value.isNotBlank())) vm.saveNote(edited)
    // Goes back whether or not anything was saved.
    nav.back()
}

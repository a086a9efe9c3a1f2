/*
 * The to-do sheets. AttrSheet opens the picker of the attribute a to-do editor asks for (When,
 * Deadline, Tags, Move, Priority, Repeat, Estimate, Comments, Calendar) and writes the choice
 * through the view model. NewTodoSheet is Home's "New to-do": a draft editor saved into the Inbox.
 * NewListSheet adds a project or an area, FilterSheet saves (or edits) a filter query.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Filters
import com.tornerex.task.Freq
import com.tornerex.task.Group
import com.tornerex.task.Home
import com.tornerex.task.Repeat
import com.tornerex.task.SavedFilter
import com.tornerex.task.Task
import com.tornerex.task.TaskList
import com.tornerex.task.TaskX
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DAY_MS = 86_400_000L

/** Writes [transform] of the to-do through the view model, then closes the sheet. */
internal fun setWhenSheetTask(vm: DriftViewModel, task: Task, close: () -> Unit, transform: (Task) -> Task) {
    vm.updateTask(transform(task))
    close()
}

/** The sheet of attribute [a] for to-do [t]; [close] ends it. */
@Composable
internal fun AttrSheet(vm: DriftViewModel, a: Attr, t: Task, close: () -> Unit) {
    val x = vm.extras[t.id] ?: TaskX()
    val s = ComposableSingletonsTodoSheets
    when (a) {
        Attr.When -> {
            val dates = rememberDatePickerState(initialSelectedDateMillis = t.day?.let { it * DAY_MS })
            DatePickerDialog(
                onDismissRequest = close,
                confirmButton = { TextButton(onClick = { whenSheetSetDay(dates, t, vm, close); close() }, content = s.`lambda$_378909084`) },
                dismissButton = { TextButton(onClick = close, content = s.`lambda$1144853538`) },
            ) {
                // The day chips stand in the headline's place: the dialog has no room below the month.
                DatePicker(dates, title = s.`lambda$1244255085`, headline = { ProvideTextStyle(MaterialTheme.typography.labelLarge) {
                    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        GlassChip("Today", t.day == vm.today && !t.evening, {
                            setWhenSheetTask(vm, t, close) { it.copy(home = Home.ANYTIME, day = vm.today, evening = false) } })
                        GlassChip("This Evening", t.day == vm.today && t.evening, {
                            setWhenSheetTask(vm, t, close) { it.copy(home = Home.ANYTIME, day = vm.today, evening = true) } })
                        GlassChip("Someday", t.day == null && t.home == Home.SOMEDAY, {
                            setWhenSheetTask(vm, t, close) { it.copy(home = Home.SOMEDAY, day = null, time = null, evening = false) } })
                        GlassChip("No date", t.day == null && t.home != Home.SOMEDAY, {
                            setWhenSheetTask(vm, t, close) { it.copy(home = Home.ANYTIME, day = null, time = null, evening = false) } })
                    }
                } })
            }
        }
        Attr.Deadline -> {
            val dates = rememberDatePickerState(initialSelectedDateMillis = x.deadline?.let { it * DAY_MS })
            DatePickerDialog(
                onDismissRequest = close,
                confirmButton = {
                    TextButton(onClick = {
                        dates.selectedDateMillis?.let { vm.updateExtras(t.id, x.copy(deadline = it / DAY_MS)) }
                        close()
                    }, content = s.`lambda$_809055011`)
                },
                dismissButton = {
                    if (x.deadline != null) TextButton(onClick = { vm.updateExtras(t.id, x.copy(deadline = null)); close() }, content = s.`lambda$_830467396`)
                    else TextButton(onClick = close, content = s.`lambda$_59150601`)
                },
            ) { DatePicker(dates, title = s.`lambda$486973207`, headline = s.`lambda$1829327081`) }
        }
        Attr.Tags -> Sheet(close, title = "Tags") { _ ->
            var text by remember { mutableStateOf("") }
            fun add(tag: String) {
                val tg = tag.trim().removePrefix("#").replace(" ", "-").lowercase()
                if (tg.isNotEmpty() && tg !in t.tags) vm.updateTask(t.copy(tags = t.tags + tg))
                text = ""
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A tag of the to-do: tap to take it off.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    t.tags.forEach { tg -> TagPill(tg) { vm.updateTask(t.copy(tags = t.tags - tg)) } }
                }
                GlassField(text, { text = it.take(40) }, "New tag", onDone = { add(text) })
                // Tags used on other to-dos: tap to add.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    vm.tasks.flatMap { it.tags }.distinct().filter { it !in t.tags }.forEach { tg -> TagPill(tg) { add(tg) } }
                }
            }
        }
        Attr.Move -> Sheet(close, title = "Move") { done ->
            Grouped {
                GroupRow("Inbox", { vm.updateExtras(t.id, x.copy(project = null, heading = null)); done() },
                    icon = { Badge(listIcon(TaskList.INBOX), listColor(TaskList.INBOX)) }, selected = x.project == null)
                vm.projects.filter { !it.done }.forEach { p ->
                    GroupRow(p.title, { vm.updateExtras(t.id, x.copy(project = p.id, heading = null)); done() },
                        icon = s.`lambda$_1779884569`, selected = x.project == p.id)
                }
            }
        }
        Attr.Priority -> Sheet(close, title = "Priority") { done ->
            Grouped {
                (1..4).forEach { p ->
                    GroupRow(priorityLabel(p), { vm.updateTask(t.copy(priority = p)); done() }, selected = t.priority == p, divider = p != 4)
                }
            }
        }
        Attr.Repeat -> Sheet(close, title = "Repeat") { done ->
            Grouped {
                (listOf(null) + Freq.entries.map { Repeat(it) }).forEach { r ->
                    GroupRow(r?.label() ?: "Never", { vm.updateExtras(t.id, x.copy(repeat = r)); done() }, selected = x.repeat == r)
                }
            }
        }
        Attr.Estimate -> Sheet(close, title = "Estimate") { done ->
            Grouped {
                listOf(null, 15, 30, 45, 60, 90, 120).forEach { m ->
                    GroupRow(m?.let(::dur) ?: "None", { vm.updateExtras(t.id, x.copy(estimateMin = m)); done() }, selected = x.estimateMin == m)
                }
            }
        }
        Attr.Comments -> Sheet(close, title = "Comments") { _ ->
            var text by remember { mutableStateOf("") }
            // The comment of a shared to-do being edited: its author taps it, changes it and sends.
            var editing by remember { mutableStateOf<String?>(null) }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A shared to-do's comments are its project's, each under its author's name; only your own can change.
                if (vm.sharedTask(t.id) != null) vm.sharedComments.filter { it.taskId == t.id }.forEach { c ->
                    val mine = c.author == vm.myUid
                    CommentRow("${c.authorName.ifBlank { "Member" }}: ${c.text}", if (mine) ({ editing = c.id; text = c.text }) else null,
                        if (mine) ({ vm.deleteComment(c.id) }) else null)
                } else vm.comments.filter { it.taskId == t.id }.sortedBy { it.createdAt }.forEach { c ->
                    CommentRow(c.text, null) { vm.deleteComment(c.id) }
                }
                GlassField(text, { text = it.take(2000) }, "Add a comment") {
                    IconButton(onClick = {
                        if (text.isNotBlank()) {
                            editing.let { if (it != null) vm.editComment(it, text) else vm.addComment(t.id, text) }
                            text = ""
                            editing = null
                        }
                    }, content = ComposableSingletonsViews.send)
                }
            }
        }
        Attr.Calendar -> Sheet(close, title = "Add to calendar") { done ->
            val scope = rememberCoroutineScope()
            val msg = remember { mutableStateOf<String?>(null) }
            var slots by remember { mutableStateOf<List<Pair<OffsetDateTime, OffsetDateTime>>>(emptyList()) }
            val day = LocalDate.ofEpochDay(t.day ?: vm.today)
            LaunchedEffect(t.id) {
                runCatching { vm.freeSlots(day, x.estimateMin ?: 30, false) }
                    .onSuccess { slots = it }.onFailure { msg.value = it.message }
            }
            val hm = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            Grouped {
                slots.forEach { (start, end) ->
                    GroupRow("${start.format(hm)} – ${end.format(hm)}", { scope.launch { calendarSheetCreate(vm, t, start, end, done, msg) } },
                        icon = s.`lambda$204110031`)
                }
                if (vm.hasBlock(t.id)) GroupRow("Remove from calendar", { scope.launch { calendarSheetRemove(vm, t, done, msg) } },
                    icon = s.`lambda$953588076`, tint = Drift.danger, divider = false)
            }
            msg.value?.let { Footnote(it) }
        }
        // A shared to-do goes to one of its project's members.
        Attr.Assign -> Sheet(close, title = "Assign") { done ->
            val sp = vm.sharedProject(x.project ?: 0)
            val assignee = vm.sharedTask(t.id)?.assignee
            Grouped {
                GroupRow("Nobody", { vm.assign(t.id, null); done() }, selected = assignee == null)
                sp?.members?.forEachIndexed { i, uid ->
                    val name = memberName(sp, uid)
                    GroupRow(name, { vm.assign(t.id, uid); done() }, icon = { Avatar(name, 28.dp) },
                        selected = assignee == uid, divider = i != sp.members.lastIndex)
                }
            }
        }
    }
}

/** A comment's text, which [onEdit] (if any) takes on a tap, and its delete button (if [onDelete]). */
@Composable
private fun CommentRow(text: String, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f).clickable(onEdit != null) { onEdit?.invoke() }, color = Drift.text,
            style = MaterialTheme.typography.bodyMedium)
        if (onDelete != null) IconButton(onClick = onDelete, content = ComposableSingletonsViews.deleteComment)
    }
}

/** Home's "New to-do": a draft editor whose to-do goes into the Inbox when the sheet closes. */
@Composable
fun NewTodoSheet(vm: DriftViewModel, onSpeak: () -> Unit, onDismiss: () -> Unit) {
    val draftOpen = remember { mutableStateOf(true) }
    val created = remember { mutableStateOf(System.currentTimeMillis()) }
    val draftGroup = remember { mutableStateOf<Group>(Group.Plain) }
    val expanded = remember { mutableStateOf<Long?>(null) }
    val attr = remember { mutableStateOf<Pair<Attr, Long>?>(null) }
    // An attribute picked on the draft: its sheet, once the saved to-do has arrived.
    attr.value?.let { (a, id) ->
        val t = vm.tasks.firstOrNull { it.id == id }
        if (t != null) AttrSheet(vm, a, t, onDismiss)
        // A blank draft adds nothing, so no to-do comes for the sheet.
        else LaunchedEffect(id) { delay(2_000); onDismiss() }
        return
    }
    if (!draftOpen.value) { LaunchedEffect(Unit) { onDismiss() }; return }
    Sheet(onDismiss, title = "New To-Do", confirm = "Add", onConfirm = { draftOpen.value = false }) { _ ->
        IconButton(onSpeak, Modifier.align(Alignment.End), content = ComposableSingletonsTodoSheets.`lambda$_824125634`)
        if (expanded.value == null) TodoEditor(
            Task(0, ""), TaskX(), vm.today, null, focusTitle = true,
            onSave = SaveDraft(draftOpen, TaskList.INBOX, vm.today, vm, null, created, draftGroup),
            onChecklist = {}, onCheck = {}, onAttr = DraftAttr(created, expanded, attr),
            onFocus = null, onDelete = {}, onClose = { draftOpen.value = false }, canCalendar = false,
        )
    }
}

/** Home's "Add List": a project (in an area, if one is picked) or an area. */
@Composable
fun NewListSheet(vm: DriftViewModel, onDismiss: () -> Unit) {
    var kind by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf("") }
    var area by remember { mutableStateOf<Long?>(null) }
    fun create() {
        if (name.isBlank()) return
        if (kind == 0) vm.addProject(name, area) else vm.addArea(name)
        onDismiss()
    }
    Sheet(onDismiss, title = "New List", confirm = "Create", confirmEnabled = name.isNotBlank(), onConfirm = ::create) { _ ->
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassSegmented(listOf("Project", "Area"), kind, { kind = it })
            GlassField(name, { name = it.take(120) }, if (kind == 0) "Project name" else "Area name, e.g. Work", onDone = ::create)
            if (kind == 0 && vm.areas.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                vm.areas.forEach { a -> GlassChip(a.title, area == a.id, { area = if (area == a.id) null else a.id }) }
            }
        }
    }
}

/** Home's "Add Filter", or editing [filter]: a name and a query, saved only when the query reads. */
@Composable
fun FilterSheet(vm: DriftViewModel, filter: SavedFilter?, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(filter?.title ?: "") }
    var query by remember { mutableStateOf(filter?.query ?: "") }
    fun hits() = Filters.run(query, vm.tasks, vm.extras, vm.projects, vm.today)
    val hits = hits()
    fun save() {
        if (name.isBlank() || hits() == null) return
        vm.saveFilter(filter?.copy(title = name.trim(), query = query.trim())
            ?: SavedFilter(System.currentTimeMillis(), name.trim(), query.trim()))
        onDismiss()
    }
    Sheet(onDismiss, title = if (filter == null) "New Filter" else "Edit Filter", confirm = "Save",
        confirmEnabled = name.isNotBlank() && hits != null, onConfirm = ::save) { _ ->
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassField(name, { name = it.take(80) }, "Filter name")
            GlassField(query, { query = it.take(300) }, "Query, e.g. #work & today", onDone = ::save)
        }
        Footnote(when {
            query.isBlank() -> "Combine #tags, @projects, p1 to p4, today, overdue, no date… with &, |, ! and brackets."
            hits == null -> "This filter can't be read. Check the brackets and that each & or | has something on both sides."
            else -> "${hits.size} to-dos match now."
        })
    }
}

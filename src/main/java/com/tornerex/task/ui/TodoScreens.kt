/*
 * The to-do screens: a smart list (list/<LIST>[/<taskId>]), a project (project/<id>[/<taskId>]), an
 * area (area/<id>) and a saved filter (filter/<id>); a project's page opens with its shared part
 * (SharedProjectSection). Each turns the view model's tasks into the
 * sections Projects or Filters return (Upcoming also as a month of days) and hands them to TodoList, which flattens them into header
 * and task rows (LRow), draws each to-do as a TodoRow, opens the tapped one as a TodoEditor and
 * keeps a draft editor for a new to-do. The editor's callbacks go to the view model, and an
 * attribute it asks for opens its sheet (TodoSheets.kt). A draft is saved when its editor leaves
 * composition, through saveDraft, which reads it with QuickAdd in the list it was typed in.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Filters
import com.tornerex.task.Group
import com.tornerex.task.Home
import com.tornerex.task.Project
import com.tornerex.task.Projects
import com.tornerex.task.QuickAdd
import com.tornerex.task.Section
import com.tornerex.task.Task
import com.tornerex.task.TaskList
import com.tornerex.task.TaskX
import com.tornerex.task.focus.FocusMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Opens the to-do screen a route names: list/<LIST>[/<taskId>], project/<id>[/<taskId>], area/<id>, filter/<id>. */
@Composable
internal fun TodoRoute(vm: DriftViewModel, route: String, pad: PaddingValues, nav: Nav) {
    val part = route.split('/')
    val id = part.getOrNull(1)?.toLongOrNull()
    val open = part.getOrNull(2)?.toLongOrNull()
    // Keyed by the route, so another list or to-do opened in its place starts afresh.
    key(route) {
        when (part[0]) {
            "list" -> TaskList.entries.firstOrNull { it.name == part.getOrNull(1) }?.let { ListScreen(vm, it, open, pad, nav) }
            "project" -> id?.let { ProjectScreen(vm, it, open, pad, nav) }
            "area" -> id?.let { AreaScreen(vm, it, pad, nav) }
            "filter" -> id?.let { FilterScreen(vm, it, pad, nav) }
        }
    }
}

/** A smart list: Today (day, then evening), Upcoming (by day), Inbox, Anytime and Someday (by project), Logbook (by day done). */
@Composable
fun ListScreen(vm: DriftViewModel, list: TaskList, openId: Long?, pad: PaddingValues, nav: Nav) {
    val today = vm.today
    val tasks = vm.tasks
    val extras = vm.extras
    val projects = vm.projects
    val sections = when (list) {
        TaskList.TODAY -> Projects.today(tasks, extras, today)
        TaskList.UPCOMING -> Projects.upcoming(tasks, extras, today)
        TaskList.INBOX -> listOf(Section(Group.Plain,
            Projects.inbox(tasks, extras, projects.filter { !it.done }.map { it.id }.toSet(), today)))
        TaskList.ANYTIME -> Projects.grouped(tasks, extras, projects, today, false)
        TaskList.SOMEDAY -> Projects.grouped(tasks, extras, projects, today, true)
        TaskList.LOGBOOK -> Projects.logbook(tasks, today)
    }
    // Upcoming can show a month instead (the first of it; null for the list): its days with to-dos
    // marked, and the picked day's to-dos, where a new one goes too.
    var month by rememberSaveable { mutableStateOf<Long?>(null) }
    var picked by rememberSaveable { mutableStateOf(today + 1) }
    val first = month
    if (list != TaskList.UPCOMING || first == null) {
        TodoList(vm, list.label, sections, list, null, openId, pad, nav, canAdd = list != TaskList.LOGBOOK,
            movable = list != TaskList.LOGBOOK) {
            if (list == TaskList.UPCOMING) TextButton(onClick = { month = LocalDate.ofEpochDay(picked).withDayOfMonth(1).toEpochDay() }) {
                ComposableSingletonsViews.calendarText()
            }
        }
    } else {
        val day = Section(Group.Day(picked), sections.firstOrNull { it.group == Group.Day(picked) }?.tasks.orEmpty())
        val marked = sections.mapNotNull { (it.group as? Group.Day)?.day }.toSet()
        TodoList(vm, list.label, listOf(day), list, null, openId, pad, nav,
            top = { item("month") { MonthGrid(LocalDate.ofEpochDay(first), today, picked, marked, { month = it.toEpochDay() }, { picked = it }) } },
        ) {
            IconButton(onClick = { month = null }, content = ComposableSingletonsViews.viewList)
        }
    }
}

/** A month, Monday first, with arrows to the months around it; days with to-dos in [marked] stand out. */
@Composable
private fun MonthGrid(first: LocalDate, today: Long, picked: Long, marked: Set<Long>, onMonth: (LocalDate) -> Unit, onPick: (Long) -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onMonth(first.minusMonths(1)) }, content = ComposableSingletonsViews.previousMonth)
            Text(first.format(DateTimeFormatter.ofPattern("MMMM yyyy")), Modifier.weight(1f), color = Drift.text,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { onMonth(first.plusMonths(1)) }, content = ComposableSingletonsViews.nextMonth)
        }
        val lead = first.dayOfWeek.value - 1
        val days = first.lengthOfMonth()
        for (week in 0 until (lead + days + 6) / 7) Row {
            for (d in 0..6) Box(Modifier.weight(1f).height(40.dp), contentAlignment = Alignment.Center) {
                val n = week * 7 + d - lead + 1
                if (n in 1..days) {
                    val day = first.plusDays(n - 1L).toEpochDay()
                    Text("$n",
                        Modifier.clip(CircleShape).background(if (day == picked) Drift.teal else Color.Transparent)
                            .clickable { onPick(day) }.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = when { day == picked -> Drift.onTeal; day in marked -> Drift.teal; day < today -> Drift.faint; else -> Drift.text },
                        fontWeight = if (day in marked) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** A project: its open to-dos under their headings, then the done ones by the day they were done. */
@Composable
fun ProjectScreen(vm: DriftViewModel, id: Long, openId: Long?, pad: PaddingValues, nav: Nav) {
    val p = vm.projects.firstOrNull { it.id == id } ?: return
    val (done, total) = Projects.progress(p.id, vm.tasks, vm.extras)
    val sections = Projects.project(p, vm.tasks, vm.extras) +
        Projects.logbook(Projects.doneIn(p, vm.tasks, vm.extras), vm.today)
    TodoList(vm, p.title, sections, TaskList.ANYTIME, p, openId, pad, nav, ctx = RowContext(showProject = false),
        top = { item("shared") { SharedProjectSection(vm, p, nav) } }) {
        ProgressRing(done, total, size = 22.dp)
    }
}

/** An area: its open projects, each with its open to-dos. */
@Composable
fun AreaScreen(vm: DriftViewModel, id: Long, pad: PaddingValues, nav: Nav) {
    val a = vm.areas.firstOrNull { it.id == id } ?: return
    val list = vm.projects.filter { !it.done && it.areaId == a.id }
    val sections = list.map { p -> Section(Group.InProject(p.id), Projects.project(p, vm.tasks, vm.extras).flatMap { it.tasks }) }
    TodoList(vm, a.title, sections, TaskList.ANYTIME, null, null, pad, nav, canAdd = false, movable = false,
        ctx = RowContext(showProject = false),
        top = {
            item("projects") { Grouped {
                if (list.isEmpty()) GroupRow("No projects yet", {}, divider = false, tint = Drift.muted)
                list.forEachIndexed { i, p -> ProjectLine(vm, p, i != list.lastIndex) { nav.push("project/${p.id}") } }
            } }
        })
}

/** A saved filter: the to-dos its query matches now, with its options to edit or delete it. */
@Composable
fun FilterScreen(vm: DriftViewModel, id: Long, pad: PaddingValues, nav: Nav) {
    val f = vm.filters.firstOrNull { it.id == id } ?: return
    var menu by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    val hits = Filters.run(f.query, vm.tasks, vm.extras, vm.projects, vm.today)
    TodoList(vm, f.title, hits?.let { listOf(Section(Group.Plain, it)) } ?: emptyList(), TaskList.INBOX, null, null, pad, nav,
        canAdd = false, movable = false,
        empty = if (hits == null) ComposableSingletonsViews.cantReadFilterFootnote else ComposableSingletonsViews.nothingMatchesFootnote) {
        Box {
            IconButton(onClick = { menu = true }, content = ComposableSingletonsViews.filterOptions)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Drift.raised) {
                DropdownMenuItem(text = ComposableSingletonsViews.editFilterText, onClick = { menu = false; editing = true })
                DropdownMenuItem(text = ComposableSingletonsViews.deleteFilterText,
                    onClick = { menu = false; vm.deleteFilter(f.id); nav.back() })
            }
        }
    }
    if (editing) FilterSheet(vm, f) { editing = false }
}

/**
 * The shared body of the to-do screens: a title (with [actions]), the [sections] as header and
 * to-do rows, the open to-do as an editor, a draft editor for a new to-do in [list] (and
 * [project]) and the sheet of the attribute an editor asks for. Tapping outside an editor closes it.
 */
@Composable
internal fun TodoList(
    vm: DriftViewModel,
    title: String,
    sections: List<Section>,
    list: TaskList,
    project: Project?,
    openId: Long?,
    pad: PaddingValues,
    nav: Nav,
    canAdd: Boolean = true,
    movable: Boolean = true,
    ctx: RowContext = RowContext(),
    empty: (@Composable LazyItemScope.() -> Unit)? = ComposableSingletonsViews.nothingPlannedFootnote,
    top: LazyListScope.() -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    val today = vm.today
    // The open to-do (a route with a task id opens that one), its pending attribute sheet, and the draft.
    val expanded = rememberSaveable { mutableStateOf(openId) }
    val attr = remember { mutableStateOf<Pair<Attr, Long>?>(null) }
    val draftOpen = rememberSaveable { mutableStateOf(false) }
    val created = rememberSaveable { mutableStateOf(0L) }
    val draftGroup = remember { mutableStateOf<Group>(Group.Plain) }
    // Header rows only over sections that have a label and something in them.
    val rows: List<LRow> = sections.flatMap { s ->
        val head = if (s.tasks.isNotEmpty() && groupLabel(vm, s.group, today, project) != null) listOf(HeaderRow(s.group, "h${s.group}")) else emptyList()
        head + s.tasks.map(::TaskRow)
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().pointerInput(Unit, expandedTapHandler(expanded)),
            contentPadding = PaddingValues(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding() + 96.dp),
        ) {
            item("title") {
                Row(Modifier.padding(start = 20.dp, end = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), color = Drift.text, style = MaterialTheme.typography.headlineMedium)
                    actions()
                }
            }
            top()
            // Keyed by the id the draft will take, so a new draft starts empty.
            if (draftOpen.value && expanded.value == null) item("draft${created.value}") {
                TodoEditor(
                    Task(0, ""), TaskX(), today, project?.title, focusTitle = true,
                    onSave = SaveDraft(draftOpen, list, today, vm, project, created, draftGroup),
                    onChecklist = {}, onCheck = {}, onAttr = DraftAttr(created, expanded, attr),
                    onFocus = null, onDelete = {}, onClose = { draftOpen.value = false }, canCalendar = false,
                )
            }
            if (rows.isEmpty() && !draftOpen.value && empty != null) item("empty", content = empty)
            items(rows, key = { it.key }) { r ->
                when (r) {
                    is HeaderRow -> SectionLabel(groupLabel(vm, r.group, today, project) ?: "")
                    is TaskRow -> {
                        val t = r.task
                        val section = sections.first { r.task in it.tasks }.tasks
                        TodoItem(vm, t, ctx, expanded, attr, nav,
                            if (movable) moveActions(vm, section, section.indexOf(t)) else emptyList())
                    }
                }
            }
        }
        if (canAdd) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = pad.calculateBottomPadding())) {
            NewPill("New to-do") {
                expanded.value = null
                created.value = System.currentTimeMillis()
                draftGroup.value = sections.firstOrNull()?.group ?: Group.Plain
                draftOpen.value = true
            }
        }
    }
    attr.value?.let { (a, id) ->
        vm.tasks.firstOrNull { it.id == id }?.let { t -> AttrSheet(vm, a, t) { attr.value = null } }
    }
}

/** One to-do: its row, or its editor while it is the open one. */
@Composable
private fun TodoItem(
    vm: DriftViewModel, t: Task, ctx: RowContext, expanded: MutableState<Long?>,
    attr: MutableState<Pair<Attr, Long>?>, nav: Nav, moves: List<CustomAccessibilityAction>,
) {
    val x = vm.extras[t.id]
    val projectName = x?.project?.let { pj -> vm.projects.firstOrNull { it.id == pj }?.title }
    val tracking = vm.focus?.taskId == t.id
    val onCheck = { if (t.done) vm.reopen(t.id) else vm.complete(t.id) }
    val onTrack = { if (tracking) vm.endFocus() else vm.startFocus(FocusMode.STOPWATCH, 0, t.id) }
    // A shared project's to-do: assignable to a member, with the project's comments.
    val st = vm.sharedTask(t.id)
    val assignee = st?.assignee?.let { memberName(vm.sharedProject(st.x.project ?: 0), it) }
    if (expanded.value == t.id) {
        // Edits start from the extras as they are when made, so a note saved on closing keeps a checklist just added.
        val ex = { vm.extras[t.id] ?: TaskX() }
        TodoEditor(
            t, x ?: TaskX(), vm.today, projectName, focusTitle = false,
            onSave = { title, notes ->
                if (title.isNotBlank() && title.trim() != t.title) vm.updateTask(t.copy(title = title.trim()))
                if (notes != ex().notes) vm.updateExtras(t.id, ex().copy(notes = notes))
            },
            onChecklist = { vm.updateExtras(t.id, ex().copy(checklist = it)) },
            onCheck = onCheck,
            onAttr = { attr.value = it to t.id },
            onFocus = { vm.startFocus(FocusMode.TIMER, vm.prefs.focusMin, t.id); nav.push("focus") },
            onDelete = { expanded.value = null; vm.deleteTask(t.id) },
            onClose = { expanded.value = null },
            canCalendar = vm.calStatus?.connected == true,
            tracking = tracking,
            onTrack = onTrack,
            assignee = assignee,
            assignable = st != null,
        )
    } else {
        val children = Projects.children(t.id, vm.tasks, vm.extras)
        TodoRow(
            t, x, vm.today, checked = t.done, projectName = projectName, ctx = ctx,
            onCheck = onCheck, onOpen = { expanded.value = t.id },
            modifier = Modifier.semantics { customActions = moves },
            tracking = tracking,
            subtasks = if (children.isEmpty()) null else children.count { it.done } to children.size,
            comments = if (st != null) vm.sharedComments.count { it.taskId == t.id } else vm.comments.count { it.taskId == t.id },
            assignee = assignee,
        )
    }
}

/** "Move up" and "Move down" for the to-do at [i] of its section: its new order lies between its new neighbours. */
private fun moveActions(vm: DriftViewModel, section: List<Task>, i: Int): List<CustomAccessibilityAction> {
    fun moveTo(to: Int): Boolean {
        val rest = section.filterIndexed { j, _ -> j != i }
        val order = Projects.between(
            rest.getOrNull(to - 1)?.let { Projects.orderOf(it, vm.extras[it.id]) },
            rest.getOrNull(to)?.let { Projects.orderOf(it, vm.extras[it.id]) },
        )
        val t = section[i]
        vm.updateExtras(t.id, (vm.extras[t.id] ?: TaskX()).copy(order = order))
        return true
    }
    return listOfNotNull(
        if (i > 0) CustomAccessibilityAction("Move up") { moveTo(i - 1) } else null,
        if (i < section.lastIndex) CustomAccessibilityAction("Move down") { moveTo(i + 1) } else null,
    )
}

/** The label over a section, or null for the sections that need none (Today's day part, the plain part). */
private fun groupLabel(vm: DriftViewModel, g: Group, today: Long, project: Project?): String? = when (g) {
    Group.Plain, Group.Today -> null
    Group.Evening -> "This Evening"
    is Group.Day -> dayLabel(g.day, today)
    is Group.DoneOn -> dayLabel(g.day, today)
    is Group.InProject -> vm.projects.firstOrNull { it.id == g.project }?.title
    is Group.UnderHeading -> project?.headings?.firstOrNull { it.id == g.heading }?.title
}

/**
 * Adds a draft's text as a to-do in the list (and project or section) it was typed in; the draft
 * closes either way, and a blank title adds nothing. What QuickAdd reads wins; with no day or list
 * named, Today's list gives today (its evening section the evening), Upcoming's the section's day
 * (else tomorrow), Anytime and Someday their own list.
 */
internal fun saveDraft(
    draftOpen: MutableState<Boolean>, list: TaskList, today: Long, vm: DriftViewModel, project: Project?,
    created: MutableState<Long>, draftGroup: MutableState<Group>, title: String, notes: String,
) {
    draftOpen.value = false
    if (title.isBlank()) return
    val p = QuickAdd.parse(title, LocalDateTime.now())
    if (p.title.isBlank()) return
    val g = draftGroup.value
    val t = Task(created.value, p.title, p.home, p.day, p.time, p.evening, priority = p.priority, tags = p.tags)
    val placed = if (p.day != null || p.home != Home.INBOX) t else when (list) {
        TaskList.TODAY -> t.copy(home = Home.ANYTIME, day = today, evening = g == Group.Evening)
        TaskList.UPCOMING -> t.copy(home = Home.ANYTIME, day = (g as? Group.Day)?.day ?: (today + 1))
        TaskList.ANYTIME -> t.copy(home = Home.ANYTIME)
        TaskList.SOMEDAY -> t.copy(home = Home.SOMEDAY)
        else -> t
    }
    vm.addTask(placed, TaskX(
        notes = notes,
        project = project?.id ?: (g as? Group.InProject)?.project,
        heading = (g as? Group.UnderHeading)?.heading,
    ))
}

/**
 * An attribute picked on a draft: the to-do the draft becomes (its id is [created]) opens once
 * saved, with that attribute's sheet. Opening it closes the draft, which saves it.
 */
internal fun draftAttr(
    created: MutableState<Long>, expanded: MutableState<Long?>, attr: MutableState<Pair<Attr, Long>?>, a: Attr,
) {
    expanded.value = created.value
    attr.value = a to created.value
}

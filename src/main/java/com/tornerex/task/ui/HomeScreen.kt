/*
 * Builds the home page as one lazily composed scrolling list. Above the list sit a search bar and
 * shortcut icons. Below them come a grid of smart-list tiles with counts, then optional sync,
 * invitation, exam and focus sections, and then projects, shared projects, areas, saved filters,
 * study and tools. HomeScreen reads its data from the view model, derives the tile counts and
 * project groupings, and sends every tap through nav.push with a string route or through one of
 * the callbacks it was given. Tile draws one smart list with an animated count, and focusClock
 * gives the focus row a time string that refreshes every second.
 */
package com.tornerex.task.ui

import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Filters
import com.tornerex.task.Project
import com.tornerex.task.Projects
import com.tornerex.task.TaskList

/** The home page: smart-list tiles, projects, areas, filters, study and tools. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: DriftViewModel, snackbar: SnackbarHostState, nav: Nav, onAdd: () -> Unit, onNewList: () -> Unit, onNewFilter: () -> Unit, onStudy: () -> Unit) {
    val today = vm.today
    val projects = vm.projects
    // Smart-list counts, computed once here and handed to the Tiles as plain numbers.
    val openIds = remember(projects) { projects.filter { !it.done }.map { it.id }.toSet() }
    val tasks = vm.tasks
    val extras = vm.extras
    // Recomputed only when tasks, extras, projects or today change. TODAY, UPCOMING, ANYTIME and
    // SOMEDAY sum task counts across the returned groups, while INBOX counts its entries directly.
    // ANYTIME and SOMEDAY differ only in the last flag passed to grouped. LOGBOOK has no entry, so
    // counts[LOGBOOK] is null and that tile shows no number.
    val counts = remember(tasks, extras, projects, today) {
        mapOf(
            TaskList.TODAY to Projects.today(tasks, extras, today).sumOf { it.tasks.size },
            TaskList.UPCOMING to Projects.upcoming(tasks, extras, today).sumOf { it.tasks.size },
            TaskList.INBOX to Projects.inbox(tasks, extras, openIds, today).size,
            TaskList.ANYTIME to Projects.grouped(tasks, extras, projects, today, false).sumOf { it.tasks.size },
            TaskList.SOMEDAY to Projects.grouped(tasks, extras, projects, today, true).sumOf { it.tasks.size },
        )
    }
    // Done projects are left out of every project section below.
    val open = projects.filter { !it.done }
    // Shared projects get their own section, not the "Projects" group.
    val loose = open.filter {
        vm.sharedProject(it.id) == null &&
            (it.areaId == null || vm.areas.none { a -> a.id == it.areaId })
    }
    // Any open shared project, whatever its area.
    val shared = open.filter { vm.sharedProject(it.id) != null }
    // Used for both the bar and the scaffold background, so the unscrolled bar blends into the
    // page.
    val pageGrouped = Drift.pageGrouped

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // The whole bar is the search button.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(end = 4.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Drift.fill)
                            .clickable(onClickLabel = "Search", role = Role.Button) { nav.push("search") }
                            .heightIn(min = 48.dp) // minimum touch target
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No content description on the icon: the clickable Row already carries
                        // the "Search" label.
                        Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), tint = Drift.muted)
                        Spacer(Modifier.width(6.dp))
                        Text("Search", color = Drift.muted, style = MaterialTheme.typography.bodyLarge)
                    }
                },
                actions = {
                    // Study first, then the common destinations, Settings last.
                    StudyShortcut(onStudy)
                    IconButton(onClick = { nav.push("assistant") }) { AssistantIcon() }
                    IconButton(onClick = { nav.push("appearance") }) { AppearanceIcon() }
                    IconButton(onClick = { nav.push("settings") }) { SettingsIcon() }
                },
                // The bar sits on the page's grouped tone; once scrolled it uses Drift.bg.
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pageGrouped,
                    scrolledContainerColor = Drift.bg,
                ),
            )
        },
        snackbarHost = { AppSnackbarHost(snackbar) },
        floatingActionButton = { NewPill("New to-do", onAdd) },
        floatingActionButtonPosition = FabPosition.Center,
        containerColor = pageGrouped,
    ) { pad ->
        // Sections compose lazily as they scroll in; the bottom pad clears the
        // floating "New to-do" pill.
        LazyColumn(
            Modifier.fillMaxSize().padding(top = pad.calculateTopPadding()),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                top = 8.dp, bottom = pad.calculateBottomPadding() + 110.dp,
            ),
        ) {
            // A banner for a failed server sync.
            vm.syncError?.let { err ->
                item(key = "sync") { Footnote(err, Modifier.padding(bottom = 8.dp)) }
            }
            // Pending invitations, if any.
            item(key = "invites") { InviteCards(vm) }

            // The tiles share one item, so the grid scrolls as a single block.
            item(key = "tiles") {
                // The tile grid: three rows of two, as a plain Column inside its item.
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Pairs read left to right, top to bottom; this order decides which list sits
                    // in which column.
                    listOf(TaskList.TODAY to TaskList.UPCOMING, TaskList.INBOX to TaskList.ANYTIME, TaskList.SOMEDAY to TaskList.LOGBOOK)
                        .forEach { (left, right) ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                                // The route is built from the enum name, for example "list/TODAY".
                                Tile(left, counts[left], Modifier.weight(1f)) { nav.push("list/" + left.name) }
                                Tile(right, counts[right], Modifier.weight(1f)) { nav.push("list/" + right.name) }
                            }
                        }
                }
            }

            // Always added; whether anything shows is left to ExamCountdownCard.
            item(key = "exam-countdown") {
                ExamCountdownCard(vm, nav)
            }

            // The running focus session, if any - open it to keep going.
            val focus = vm.focus
            // Reading vm.focus into a local val lets the item lambda use it as non-null.
            if (focus != null) item(key = "focusing") {
                Column {
                    Spacer(Modifier.height(16.dp))
                    Grouped {
                        // If the task is no longer found, the row reads just "Focusing"; with a
                        // title "Essay" it reads "Focusing on Essay".
                        val title = vm.tasks.firstOrNull { it.id == focus.taskId }?.title
                        // focusClock ticks once a second while this row stays composed.
                        GroupRow(
                            "Focusing" + (title?.let { " on $it" } ?: ""), { nav.push("focus") }, icon = { FocusingIcon() },
                            trailing = focusClock(focus), chevron = true, divider = false,
                        )
                    }
                }
            }

            // The title and rows are added only when there is at least one loose project.
            if (loose.isNotEmpty()) {
                item(key = "projects-title") { ProjectsTitle() }
                item(key = "projects") { Grouped {
                    // Every row but the last gets a divider.
                    loose.forEachIndexed { i, p -> ProjectLine(vm, p, i != loose.lastIndex) { nav.push("project/${p.id}") } }
                } }
            }

            // Projects shared with you - separate from your own.
            if (shared.isNotEmpty()) {
                item(key = "shared-title") { SharedTitle() }
                item(key = "shared") { Grouped {
                    shared.forEachIndexed { i, p ->
                        // Member count of the shared project, or 1 when unknown.
                        val people = vm.sharedProject(p.id)?.members?.size ?: 1
                        ProjectLine(vm, p, i != shared.lastIndex, people) { nav.push("project/${p.id}") }
                    }
                } }
            }
            // Each area, shown even while empty.
            for (a in vm.areas) {
                // Filters only by area id, so a shared project with a matching area appears both
                // under Shared and under its area.
                val list = open.filter { it.areaId == a.id }
                // Keys are derived from area ids, and LazyColumn needs every key to be unique, so
                // two areas with the same id would clash.
                item(key = "a${a.id}-title") {
                    // Tappable to open the area.
                    GroupTitle(a.title, Modifier.clickable { nav.push("area/${a.id}") })
                }
                item(key = "a${a.id}") { Grouped {
                    // An empty area still gets a tappable placeholder row that opens the area.
                    if (list.isEmpty()) GroupRow("No projects yet", { nav.push("area/${a.id}") }, divider = false, tint = Drift.muted)
                    list.forEachIndexed { i, p -> ProjectLine(vm, p, i != list.lastIndex) { nav.push("project/${p.id}") } }
                } }
            }

            item(key = "addlist") {
                Column(verticalArrangement = Arrangement.Top) {
                    Spacer(Modifier.height(16.dp))
                    Grouped { GroupRow("Add List", onNewList, icon = { AddListIcon() }, divider = false, tint = Drift.teal) }

                    // The hint appears only when there are no open projects and no areas at all.
                    if (open.isEmpty() && vm.areas.isEmpty()) {
                        Footnote("Start a project, or an area like Work or Home.")
                    }
                }
            }

            // Saved search filters.
            item(key = "filters-title") { FiltersTitle() }
            item(key = "filters") { Grouped {
                vm.filters.forEach { f ->
                    val n = Filters.run(f.query, vm.tasks, vm.extras, vm.projects, today)?.size
                    GroupRow(f.title, { nav.push("filter/${f.id}") }, icon = { FilterIcon() },
                        trailing = n?.takeIf { it > 0 }?.toString(), chevron = true)
                }
                // Always last, so it carries no divider.
                GroupRow("Add Filter", onNewFilter, icon = { AddFilterIcon() }, divider = false, tint = Drift.teal)
            } }

            item(key = "study-title") { StudyTitle() }
            item(key = "study") { StudyRows(vm, nav) }

            // Tools: focus timer, worklog, habits, screen time and app blocking.
            item(key = "tools-title") { ToolsTitle() }
            item(key = "tools") { Grouped {
                // Both this row and the Focusing row push the same "focus" route.
                GroupRow("Focus Timer", { nav.push("focus") }, icon = { FocusTimerIcon() }, chevron = true)
                GroupRow("Worklog", { nav.push("worklog") }, icon = { WorklogIcon() }, chevron = true)
                GroupRow("Habits", { nav.push("habits") }, icon = { HabitsIcon() }, chevron = true)
                GroupRow("Screen Time", { nav.push("insights") }, icon = { ScreenTimeIcon() }, chevron = true)
                // The last row turns its divider off.
                GroupRow("App Blocking", { nav.push("blocking") }, icon = { AppBlockingIcon() }, chevron = true, divider = false)
            } }
        }
    }
}

/**
 * One project as a grouped row: a ring of its done to-dos, its title, then the number of people
 * sharing it when given, else its open to-dos, and a chevron.
 */
@Composable
fun ProjectLine(vm: DriftViewModel, project: Project, divider: Boolean = true, people: Int? = null, onClick: () -> Unit) {
    // The to-dos filed in this project, open and done.
    val filed = vm.tasks.filter { vm.extras[it.id]?.project == project.id }
    val done = filed.count { it.done }
    GroupRow(
        project.title, onClick,
        icon = { ProgressRing(done, filed.size, size = 20.dp) },
        trailing = people?.let { if (it == 1) "1 person" else "$it people" }
            ?: (filed.size - done).takeIf { it > 0 }?.toString(),
        chevron = true, divider = divider,
    )
}

/** The study space's button in the home bar. */
@Composable
private fun StudyShortcut(onStudy: () -> Unit) {
    IconButton(onClick = onStudy) {
        Icon(Icons.Outlined.School, contentDescription = "Study", tint = Drift.teal)
    }
}

/**
 * One smart-list tile. Its single interaction source feeds both bouncy and clickable, so the press
 * scale and the ripple react to the same presses.
 */
@Composable
private fun Tile(list: TaskList, count: Int?, modifier: Modifier, onClick: () -> Unit) {
    // The count sits top-right and animates when it changes; it is computed once
    // for the whole grid (see HomeScreen) and arrives here as a number.
    val interaction = remember { MutableInteractionSource() }
    // Clipping before background and clickable rounds both the paper fill and the ripple. The
    // merged semantics read, for example, "Today, 4", or just the label when the count is null.
    Column(
        // Bouncy press feedback plus a ripple.
        modifier.bouncy(interaction)
            .clip(RoundedCornerShape(22.dp))
            .background(Drift.paper)
            .clickable(interaction, ripple(), role = Role.Button, onClick = onClick)
            // Read the tile as one label: its title and count.
            .clearAndSetSemantics { contentDescription = list.label + if (count == null) "" else ", $count" }
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(listIcon(list), listColor(list), 34.dp)
            // The weighted spacer pushes the count to the far right of the row.
            Spacer(Modifier.weight(1f))
            // With no count, as for Logbook, neither the number nor its animation is composed.
            if (count != null) {
                // New counts slide in from below; old ones slide out upward.
                androidx.compose.animation.AnimatedContent(
                    targetState = count, label = "count",
                    transitionSpec = {
                        (androidx.compose.animation.slideInVertically { it } + androidx.compose.animation.fadeIn()) togetherWith
                            (androidx.compose.animation.slideOutVertically { -it } + androidx.compose.animation.fadeOut())
                    },
                ) { n -> TileCount(n) }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The label repeats below the badge; the merged semantics above already speak it once.
        Text(list.label, color = Drift.muted, style = MaterialTheme.typography.titleMedium)
    }
}

/** Live elapsed/remaining clock for the focus row - recomposes once a second. */
@Composable
private fun focusClock(state: com.tornerex.task.focus.FocusState): String {
    // The tick's value means nothing on its own; only the fact that it changed matters.
    val tick = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    // Keyed on the focus state, so a new state cancels the old loop and starts a fresh one. The
    // loop also ends when the row leaves composition.
    androidx.compose.runtime.LaunchedEffect(state) {
        while (true) { kotlinx.coroutines.delay(1000); tick.longValue = tick.longValue + 1 }
    }
    // Reading the tick subscribes the caller's composition scope to it, so each increment re-runs
    // this function and reads the clock again.
    tick.longValue
    val now = com.tornerex.task.focus.FocusController.clock()
    // With plannedMs above zero the clock counts down the time remaining; at zero or below it
    // counts up the time elapsed.
    val ms = if (state.plannedMs > 0) com.tornerex.task.focus.FocusEngine.remaining(state, now)
             else com.tornerex.task.focus.FocusEngine.elapsed(state, now)
    return com.tornerex.task.focus.FocusEngine.clock(ms)
}

/*
 * Turns one typed query into four groups of hits (built-in lists, projects, areas and to-dos) and
 * shows each group under its own heading in a single lazy column. The query string is the only
 * local state. Everything else is recomputed from it and from the view model's tasks, extras,
 * projects and areas. routeOf chooses where a tapped to-do leads, and SearchScreen passes that
 * route to nav.replace. Tapping a suggested tag writes "#tag" into the same query, so it goes down
 * the same filtering path as typed text.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.tornerex.task.DriftViewModel
import com.tornerex.task.Projects
import com.tornerex.task.Task
import com.tornerex.task.TaskList
import com.tornerex.task.Tasks

/** Navigation route for a shown result : done ones go to the logbook, others back
 *  into their project (active ones only) or into their smart list. */
fun routeOf(vm: DriftViewModel, t: Task): String {
    // The project id counts only if it names a project in vm.projects that is not done. Example :
    // extras put the to-do in project 7 and project 7 is done, so pj is null and the to-do falls
    // through to its smart list.
    val pj = vm.extras[t.id]?.project?.takeIf { p -> vm.projects.any { it.id == p && !it.done } }
    // Order of cases matters : done is checked first, so a completed to-do inside an active
    // project still opens in the logbook.
    return when {
        t.done -> "list/LOGBOOK/${t.id}"
        pj != null -> "project/$pj/${t.id}"
        else -> "list/${Tasks.listOf(t, vm.today).name}/${t.id}"
    }
}

/** Global search : a field (search icon, bare text, clear button) in the top bar,
 *  its Cancel on the right. The field takes focus by itself ; nothing typed shows
 *  suggestions (the tags most used among the open to-dos), a query groups the hits
 *  by section. The query lives in rememberSaveable so it survives configuration
 *  changes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(vm: DriftViewModel, snackbar: SnackbarHostState, nav: Nav) {
    // The field shows this raw text as typed, while all matching uses its trimmed, lowercased form
    // q.
    var query by rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Focus the field as soon as the screen opens.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // "  Home " becomes "home" here, and whitespace-only input gives an empty q, so suggestions
    // show instead of results.
    val q = query.trim().lowercase()
    // Lists, projects and areas match by case-insensitive substring of their label or title.
    // Unlike results and tags, these three are recomputed on every recomposition.
    val hitLists = if (q.isEmpty()) emptyList()
        else TaskList.entries.filter { it.label.lowercase().contains(q) }
    val hitProjects = if (q.isEmpty()) emptyList()
        else vm.projects.filter { it.title.lowercase().contains(q) }
    val hitAreas = if (q.isEmpty()) emptyList()
        else vm.areas.filter { it.title.lowercase().contains(q) }
    // remember keys on q, vm.tasks and vm.extras, so the search reruns only when one of them
    // changes. At most 60 to-dos are kept.
    val results = remember(q, vm.tasks, vm.extras) {
        Projects.search(q, vm.tasks, vm.extras).take(60)
    }
    // Counts come from open to-dos only and are keyed on vm.tasks alone. Example : open to-dos
    // tagged [a, b] and [a], plus a done one tagged [b], give a:2, b:1, so the order is a, b. Only
    // the top 20 tags are kept.
    val tags = remember(vm.tasks) {
        vm.tasks.filter { !it.done }.flatMap { it.tags }
            .groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key }.take(20)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(Drift.fill).heightIn(min = 40.dp)
                            .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), Drift.muted)
                        Spacer(Modifier.width(6.dp))
                        // The placeholder and the field share one Box, so "Search" is drawn under
                        // the empty field and disappears once a character is typed.
                        Box(Modifier.weight(1f)) {
                            if (query.isEmpty()) {
                                Text("Search", color = Drift.muted,
                                    style = MaterialTheme.typography.bodyLarge)
                            }
                            // onValueChange keeps only the first 80 characters, so pasting 100
                            // leaves 80. Results follow every keystroke, so nothing has to be
                            // submitted.
                            BasicTextField(
                                value = query,
                                onValueChange = { query = it.take(80) },
                                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                                    .semantics { contentDescription = "Search" },
                                textStyle = MaterialTheme.typography.bodyLarge
                                    .copy(color = Drift.text),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                singleLine = true,
                                cursorBrush = SolidColor(Drift.teal))
                        }
                        // The clear button depends on the raw query, so "  " still shows it even
                        // though q is empty and the suggestions are on screen.
                        if (query.isNotEmpty()) {
                            IconButton(onClick = { query = "" },
                                modifier = Modifier.size(40.dp)) {
                                Icon(Icons.Filled.Cancel, "Erase", Modifier.size(20.dp), Drift.faint)
                            }
                        }
                    }
                },
                actions = { TextButton(onClick = nav.back) { Text("Cancel") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Drift.page,
                    scrolledContainerColor = Drift.bg))
        },
        snackbarHost = { AppSnackbarHost(snackbar) },
        containerColor = Drift.page
    ) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())
                .imePadding(),
            contentPadding = PaddingValues(bottom = 40.dp)) {
            // Suggestions appear only for an empty q. The hint line then always shows, and the tag
            // row shows only if some open to-do carries a tag.
            if (q.isEmpty()) {
                item("hint") {
                    Text("Tags used the most your open to-do lists.",
                        Modifier.padding(20.dp), color = Drift.muted,
                        style = MaterialTheme.typography.bodyMedium)
                }
                if (tags.isNotEmpty()) item("tags") {
                    FlowRow(Modifier.padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tap sets the query to "#tag", which makes q non-empty. The suggestions
                        // then give way to the hit sections on the next recomposition.
                        for (tg in tags) TagPill(tg) { query = "#$tg" }
                    }
                }
            }
            // A heading is emitted only when its group has hits. Item keys carry a group prefix
            // (l, p, a, t), so a list name and a project or to-do id can never collide as
            // LazyColumn keys.
            if (hitLists.isNotEmpty()) item("lists-label") { SectionLabel("Lists") }
            for (l in hitLists) item("l${l.name}") {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .clickable { nav.replace("list/${l.name}") }.padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(listIcon(l), null, Modifier.size(22.dp), listColor(l))
                    Spacer(Modifier.width(14.dp))
                    Text(l.label, color = Drift.text,
                        style = MaterialTheme.typography.bodyLarge)
                }
            }
            if (hitProjects.isNotEmpty()) item("projects-label") {
                SectionLabel("Projects")
            }
            // Project hits open the project by id. ProjectLine draws the row itself.
            for (p in hitProjects) item("p${p.id}") {
                ProjectLine(vm, p, onClick = { nav.replace("project/${p.id}") })
            }
            if (hitAreas.isNotEmpty()) item("areas-label") { SectionLabel("Areas") }
            for (ar in hitAreas) item("a${ar.id}") {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .clickable { nav.replace("area/${ar.id}") }.padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Folder, null, Modifier.size(22.dp), Drift.muted)
                    Spacer(Modifier.width(14.dp))
                    Text(ar.title, color = Drift.text,
                        style = MaterialTheme.typography.bodyLarge)
                }
            }
            if (results.isNotEmpty()) item("todo-label") {
                SectionLabel("To-dos")
            }
            // projectName looks the id up among all vm.projects, done ones included, while routeOf
            // uses active ones only. So a row can show a project name yet open in a smart list.
            // The check button calls reopen for a done to-do and complete otherwise.
            for (t in results) item("t${t.id}") {
                val x = vm.extras[t.id]
                TodoRow(t, x, vm.today, checked = t.done,
                    projectName = x?.project?.let { pj ->
                        vm.projects.firstOrNull { it.id == pj }?.title
                    },
                    ctx = RowContext(),
                    onCheck = { if (t.done) vm.reopen(t.id) else vm.complete(t.id) },
                    onOpen = { nav.replace(routeOf(vm, t)) })
            }
            // The empty-state line needs a non-empty q and all four groups empty. It quotes the
            // trimmed raw text, keeping the user's casing rather than the lowercased q.
            if (q.isNotEmpty() && results.isEmpty() && hitLists.isEmpty()
                    && hitProjects.isEmpty() && hitAreas.isEmpty()) {
                item("none") {
                    Text("Nothing matches \u201c${query.trim()}\u201d.",
                        Modifier.padding(20.dp), color = Drift.muted,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

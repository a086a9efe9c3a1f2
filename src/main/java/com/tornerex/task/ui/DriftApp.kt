/*
 * The app's shell. The wallpaper is drawn behind everything, and while signed out only the
 * sign-in screen shows. Signed in, a stack of string routes decides the screen: the home page
 * ("today") is always at its bottom, a tab puts its own route on top of it, and Nav pushes, pops
 * and replaces routes above that, with system back popping one. Screens with their own scaffold
 * get the shared snackbar host; the others are bodies laid out inside the shell's scaffold with
 * its padding. The view model's undo card floats over the bottom of every screen.
 */
package com.tornerex.task.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel

/** The app's root: sign-in, or the current route's screen over the wallpaper. */
@Composable
fun DriftApp(vm: DriftViewModel, startTab: String?, openStudy: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // The routes on screen, the last one shown.
    var stack by rememberSaveable { mutableStateOf(tabStack(startTab ?: "Today")) }
    // A tab named by a later intent replaces whatever was open.
    LaunchedEffect(startTab) { startTab?.let { stack = tabStack(it) } }
    val nav = remember {
        Nav(
            push = { r -> stack = stack + r },
            back = { if (stack.size > 1) stack = stack.dropLast(1) },
            replace = { r -> stack = stack.dropLast(1) + r },
            // The title of the screen below the given route.
            backLabel = { r -> stack.getOrNull(stack.lastIndexOf(r) - 1)?.let(::title) ?: "Back" },
            setTab = { t -> stack = tabStack(t) },
        )
    }
    // The habit sheet: open, and the habit it edits (null for a new one).
    var habitSheet by rememberSaveable { mutableStateOf(false) }
    var habitId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Home's sheets: "todo" (new to-do), "list" (new project or area), "filter" (new filter).
    var homeSheet by rememberSaveable { mutableStateOf<String?>(null) }

    BackHandler(enabled = vm.user != null && stack.size > 1) { nav.back() }

    Box(Modifier.fillMaxSize()) {
        Backdrop(vm.wallpaper, vm.photoFile, vm.photoVersion)
        if (vm.user == null) {
            // The routes start over, so the next sign-in opens on the start tab.
            LaunchedEffect(Unit) { stack = tabStack(startTab ?: "Today") }
            SignInScreen(vm, openStudy)
            return@Box
        }
        val route = stack.last()
        when (route) {
            "today" -> HomeScreen(vm, snackbar, nav, onAdd = { homeSheet = "todo" }, onNewList = { homeSheet = "list" },
                onNewFilter = { homeSheet = "filter" }, onStudy = openStudy)
            "search" -> SearchScreen(vm, snackbar, nav)
            "appearance" -> AppearanceScreen(vm, snackbar, nav)
            "pro" -> ProScreen(vm, snackbar, nav)
            "assistant" -> AssistantScreen(vm, snackbar, nav)
            "exams" -> ExamsScreen(vm, snackbar, nav)
            "review" -> DeckScreen(vm, route, snackbar, nav)
            else if route.startsWith("exam/") -> ExamScreen(vm, route.removePrefix("exam/").toLong(), route, snackbar, nav)
            else if route.startsWith("deck/") -> DeckScreen(vm, route, snackbar, nav)
            else if route.startsWith("note/") -> NoteScreen(vm, route, snackbar, nav)
            else if route.startsWith("chat/") -> ChatScreen(vm, route.removePrefix("chat/").toLong(), snackbar, nav)
            else -> Scaffold(
                topBar = {
                    if (stack.size > 1) Box(Modifier.statusBarsPadding()) { BackLabel(nav.backLabel(route), nav.back) }
                },
                snackbarHost = { AppSnackbarHost(snackbar) },
                containerColor = Color.Transparent,
            ) { inner ->
                val pad = PaddingValues(
                    start = 20.dp, top = inner.calculateTopPadding() + 8.dp,
                    end = 20.dp, bottom = inner.calculateBottomPadding() + 24.dp,
                )
                when (route) {
                    "focus" -> FocusScreen(vm, pad)
                    "habits" -> HabitsScreen(vm, pad, onAdd = { habitId = null; habitSheet = true },
                        onEdit = { habitId = it; habitSheet = true })
                    "insights" -> InsightsScreen(vm, pad, onBlocking = { nav.push("blocking") })
                    "worklog" -> WorklogScreen(vm, pad)
                    "blocking" -> BlockingScreen(vm, pad)
                    "settings" -> SettingsScreen(vm, pad, onBack = nav.back, onBlocking = { nav.push("blocking") },
                        onAssistant = { nav.push("assistant") }, onPro = { nav.push("pro") })
                    "ramble" -> RambleScreen(vm, pad, nav)
                    "voice" -> VoiceCaptureScreen(vm, pad, nav)
                    else -> TodoRoute(vm, route, pad, nav)
                }
            }
        }
        vm.undo?.let { u ->
            Card(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp).fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(u.label, Modifier.weight(1f), color = Drift.text)
                    QuietButton("Undo", u.run)
                }
            }
        }
        if (habitSheet) HabitSheet(vm, habitId) { habitSheet = false }
        when (homeSheet) {
            "todo" -> NewTodoSheet(vm, onSpeak = { homeSheet = null; nav.push("ramble") }) { homeSheet = null }
            "list" -> NewListSheet(vm) { homeSheet = null }
            "filter" -> FilterSheet(vm, null) { homeSheet = null }
        }
    }
}

/** A tab is its route over the home page: "Today" is the home page itself, "Focus" the focus timer. */
private fun tabStack(tab: String): List<String> =
    listOf("today") + listOfNotNull(tab.lowercase().takeIf { it != "today" })

/** The title a back button shows for a route. */
private fun title(route: String): String = when (route) {
    "today" -> "Home"
    "search" -> "Search"
    "appearance" -> "Appearance"
    "settings" -> "Settings"
    "pro" -> "Pro"
    "assistant" -> "Assistant"
    "focus" -> "Focus"
    "habits" -> "Habits"
    "insights" -> "Insights"
    "exams" -> "Exams"
    "review" -> "Review"
    else -> "Back"
}

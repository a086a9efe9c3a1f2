/*
 * Builds a scrollable statistics screen from the view model's state, and one saved range index
 * switches every card between a today view and a seven-day view. InsightsScreen reads sessions,
 * tasks, habits, usage summaries, calendar events and the block log from vm, folds each into
 * totals, and hands per-day lists to Bars. Bars draws animated bar charts that line up with a
 * shared list of weekday labels. AppList ranks per-app totals and reports a tapped row through a
 * callback that sets the selected app, which adds a per-day chart for that app. Seven-day lists
 * run oldest first, so index 6 is today and is the highlighted bar.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.HabitRules
import com.tornerex.task.HabitX
import com.tornerex.task.Logic
import com.tornerex.task.usage.UsageStatus
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.HashMap

@Composable
fun InsightsScreen(vm: DriftViewModel, pad: PaddingValues, onBlocking: () -> Unit) {
    // Refresh Android usage and blocking health when the screen enters composition.
    LaunchedEffect(Unit) {
        vm.refreshUsage()
        vm.refreshHealth()
    }
    val context = LocalContext.current
    // Every check below compares this index with 0 only, so any other value means week; it is
    // saved across recreation and starts on the week view.
    val range = rememberSaveable { mutableIntStateOf(1) } // 0 Today, 1 Week
    // Holds the app key that usageRepo.label resolves; null hides the per-app trend chart.
    val selectedApp = rememberSaveable { mutableStateOf<String?>(null) }
    val today = vm.today
    // Epoch-day numbers, oldest first: with today = 19000 the list runs 18994..19000, so index 6
    // is always today.
    val days = (0..6).map { today - 6 + it }
    // Short weekday names in the default locale, index-aligned with days; they serve as both the
    // visible axis labels and the spoken labels for the week charts.
    val labels = days.map {
        LocalDate.ofEpochDay(it).dayOfWeek.getDisplayName(TextStyle.SHORT, java.util.Locale.getDefault())
    }
    val focusWeek = Logic.lastSevenDays(vm.sessions, today)
    // Sessions are assigned by the day they ended, so a session that crosses midnight counts
    // toward the later day.
    val focusToday = vm.sessions.filter { Logic.dayOf(it.endedAt) == today }
    val zone = java.time.ZoneId.systemDefault()
    // Counts completions per day in the system zone; a task with a null doneAt yields null, which
    // never equals a day, so unfinished tasks are never counted.
    val tasksWeek = days.map { day ->
        vm.tasks.count { it.doneAt?.let { instant -> Logic.dayOf(instant, zone) } == day }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Insights", if (range.intValue == 0) "Today" else "Last 7 days")
        GlassSegmented(listOf("Today", "Week"), range.intValue, { range.intValue = it })

        Card {
            CardTitle("Screen time")
            val usageWeek = vm.usageWeek
            val usageToday = vm.usageToday
            // A missing result and a missing status both show the loading text; in the else branch
            // the status is non-null, so usageToday is smart-cast to non-null there.
            when (usageToday?.status) {
                null -> Text("Reading Android usage…", color = Drift.muted, fontSize = 14.sp)
                UsageStatus.NO_ACCESS -> {
                    Text(
                        "Brightpath can show real per-app screen time once you allow Usage Access. It reads which app is in front and for how long — not what's on screen.",
                        color = Drift.muted, fontSize = 14.sp,
                    )
                    PrimaryButton(
                        "Allow Usage Access",
                        onClick = { context.startActivity(vm.usageRepo.settingsIntent()) },
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                }
                UsageStatus.PAUSED -> Text(
                    "Tracking is paused in Settings. Nothing is being read.",
                    color = Drift.muted, fontSize = 14.sp,
                )
                else -> {
                    if (range.intValue == 0) {
                        val summary = usageToday.summary
                        // A null summary and a zero total both count as no use, so the chart never
                        // draws an all-empty day.
                        if (summary == null || summary.totalMs == 0L) {
                            Text("No app use recorded yet today.", color = Drift.muted, fontSize = 14.sp)
                        } else {
                            Metric(minutes(summary.totalMs), "${summary.unlocks} unlocks")
                            // Milliseconds become whole minutes by integer division, so an hour
                            // with 59,999 ms shows as 0 and draws no bar.
                            val hourly = summary.hourly.map { (it / 60000).toInt() }
                            // Only hours 0, 6, 12 and 18 get visible labels, while every hour gets
                            // a spoken label; the bar for the current local hour is highlighted.
                            Bars(
                                hourly,
                                (0..23).map { if (it % 6 == 0) it.toString() else "" },
                                "minutes per hour",
                                (0..23).map { "$it:00" },
                                java.time.LocalTime.now().hour,
                                Modifier.padding(top = 14.dp),
                            )
                            // AppList receives the full day's total, not the top app's value, so
                            // each bar shows that app's share of all use.
                            val top = summary.top(8).map { it.key to it.value }
                            AppList(vm, top, summary.totalMs, { selectedApp.value = it })
                        }
                    } else {
                        // Days without a summary contribute 0 minutes here.
                        val weekMinutes = usageWeek.map { ((it.summary?.totalMs ?: 0L) / 60000).toInt() }
                        val missing = usageWeek.count { it.status == UsageStatus.NO_HISTORY }
                        // Only OK days form the divisor, with a floor of 1 so the division is
                        // defined. Example: 420 minutes over 3 reporting days gives 420 × 60000 /
                        // 3 = 8,400,000 ms, which is 140 minutes. With zero reporting days the
                        // label also reads "today so far".
                        val reporting = usageWeek.count { it.status == UsageStatus.OK }.coerceAtLeast(1)
                        Metric(
                            minutes(weekMinutes.sum() * 60000L / reporting),
                            if (reporting == 1) "today so far" else "daily average over $reporting days",
                        )
                        Bars(
                            weekMinutes, labels, "minutes of screen time", labels, 6,
                            Modifier.padding(top = 14.dp),
                        )
                        if (missing > 0) {
                            Text(
                                "$missing day${if (missing == 1) " has" else "s have"} no Android history (for example before access was granted); shown as 0.",
                                color = Drift.amber, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                        // Sums each app's milliseconds across all seven days before ranking; the
                        // share bars use the sum over every app, not just the top eight.
                        val totals = HashMap<String, Long>()
                        usageWeek.forEach { day ->
                            day.summary?.perApp?.forEach { (app, ms) -> totals[app] = (totals[app] ?: 0L) + ms }
                        }
                        val top = totals.entries.sortedByDescending { it.value }.take(8).map { it.key to it.value }
                        AppList(vm, top, totals.values.sum(), { selectedApp.value = it })
                    }
                    // The per-app trend appears under either range and always draws from the
                    // weekly data; days where the app is absent show 0.
                    selectedApp.value?.let { app ->
                        val byDay = usageWeek.map { ((it.summary?.perApp?.get(app) ?: 0L) / 60000).toInt() }
                        Text(
                            vm.usageRepo.label(app),
                            color = Drift.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 16.dp),
                        )
                        Bars(byDay, labels, "minutes in ${vm.usageRepo.label(app)}", labels, 6, Modifier.padding(top = 8.dp))
                        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            QuietButton("Close", { selectedApp.value = null })
                            // Passes no app to onBlocking; the selection stays set.
                            QuietButton("Limit this app", onBlocking)
                        }
                    }
                    Text(
                        "Measured by Android's usage events on this phone. Split-screen apps count separately; time with the screen off isn't counted.",
                        color = Drift.faint, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        }

        Card {
            CardTitle("Focus")
            if (range.intValue == 0) {
                // Today's figure sums the minutes of sessions ending today; the count's plural
                // suffix is dropped only for exactly one session.
                Metric("${focusToday.sumOf { it.minutes }} min", "${focusToday.size} session${if (focusToday.size == 1) "" else "s"}")
            } else {
                // The streak is computed from the set of distinct days on which any session ended.
                Metric("${focusWeek.sum()} min", "${Logic.streak(vm.sessions.map { Logic.dayOf(it.endedAt) }.toSet(), today)}-day focus streak")
                Bars(focusWeek.toList(), labels, "focus minutes", labels, 6, Modifier.padding(top = 14.dp))
            }
            // Shown below the metrics rather than instead of them, and only when no session exists
            // at all.
            if (vm.sessions.isEmpty()) Text("Finish a focus session and it appears here.", color = Drift.muted, fontSize = 14.sp)
        }

        Card {
            CardTitle("Tasks completed")
            // last() is today's count because days ends at today.
            if (range.intValue == 0) Metric(tasksWeek.last().toString(), "today")
            else Metric(tasksWeek.sum().toString(), "this week")
            if (range.intValue != 0) Bars(tasksWeek, labels, "tasks completed", labels, 6, Modifier.padding(top = 14.dp))
        }

        Card {
            CardTitle("Habit consistency")
            // A habit is hidden only when its habitX entry exists and is archived; habits without
            // an entry stay listed.
            val active = vm.habits.filter { vm.habitX[it.id]?.archived != true }
            if (active.isEmpty()) Text("No habits yet.", color = Drift.muted, fontSize = 14.sp)
            active.forEach { habit ->
                val meta = vm.habitX[habit.id] ?: HabitX()
                // The window is 1 day for Today and 7 for Week. A null result means nothing was
                // scheduled, and a fraction is truncated: 0.666 shows as 66%.
                val consistency = HabitRules.consistency(meta, habit.doneDays, today, if (range.intValue == 0) 1 else 7)
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                    Text(habit.name, color = Drift.text, fontSize = 15.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(consistency?.let { "${(it * 100).toInt()}%" } ?: "Not scheduled", color = Drift.muted, fontSize = 14.sp, style = tabular)
                }
            }
        }

        if (vm.calStatus?.connected == true) {
            Card {
                CardTitle("Calendar time")
                // Drops all-day events and any without both ends, so the later !! and Duration
                // calls always have values.
                val events = vm.calEvents.filter { !it.allDay && it.start != null && it.end != null }
                    .filter {
                        // Events are bucketed by their start day in the system zone, so one
                        // crossing midnight counts entirely on its start day.
                        val day = it.start!!.atZoneSameInstant(zone).toLocalDate().toEpochDay()
                        if (range.intValue == 0) day == today else day in days
                    }
                // Events without a taskId form the first total; linked events form the second.
                // Both totals are in whole minutes.
                val google = events.filter { it.taskId == null }.sumOf { java.time.Duration.between(it.start, it.end).toMinutes() }
                val drift = events.filter { it.taskId != null }.sumOf { java.time.Duration.between(it.start, it.end).toMinutes() }
                // Integer division splits the minutes: 135 becomes 2 h 15 min.
                Text("${google / 60} h ${google % 60} min in events · ${drift / 60} h ${drift % 60} min of Brightpath blocks", color = Drift.text, fontSize = 15.sp)
                Text("Counts upcoming events loaded from your selected calendars.", color = Drift.faint, fontSize = 12.sp)
            }
        }

        // The whole card is one button with a spoken action label that calls onBlocking.
        Card(Modifier.clickable(
            onClickLabel = "Open blocking",
            role = Role.Button,
            onClick = onBlocking,
        )) {
            CardTitle("Blocking")
            // Looked up by epoch day, where first counts pauses and second counts continues; days
            // missing from the log add 0.
            val log = vm.prefs.blockLog()
            val paused = days.sumOf { log[it]?.first ?: 0 }
            val continued = days.sumOf { log[it]?.second ?: 0 }
            val health = vm.health
            val state = when {
                // A null health means the check in LaunchedEffect has not returned yet.
                health == null -> "Checking…"
                !health.canBlock -> "Off — Android blocking access isn't active."
                else -> "Active for ${vm.block.focusApps.size} focus app${if (vm.block.focusApps.size == 1) "" else "s"}, ${vm.block.schedules.count { it.enabled }} schedule${if (vm.block.schedules.count { it.enabled } == 1) "" else "s"}, ${vm.block.budgets.size} budget${if (vm.block.budgets.size == 1) "" else "s"}"
            }
            Text(state, color = if (health?.canBlock == true) Drift.text else Drift.amber, fontSize = 15.sp)
            // The weekly line appears only when something was paused, so continues alone are never
            // reported.
            if (paused > 0) {
                Text(
                    "This week: paused $paused time${if (paused == 1) "" else "s"}, you chose to continue $continued time${if (continued == 1) "" else "s"}.",
                    color = Drift.muted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text("Manage rules →", color = Drift.teal, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** Ranked per-app minutes; tapping a row selects that app for a per-day trend. */
@Composable
private fun AppList(
    model: DriftViewModel,
    apps: List<Pair<String, Long>>,
    total: Long,
    select: (String) -> Unit,
) {
    // Rows keep the order they arrive in; ranking happens in the caller.
    Column(Modifier.padding(top = 12.dp)) {
        apps.forEach { (app, ms) ->
            Row(
                Modifier.fillMaxWidth().clickable(
                    onClickLabel = "Show ${model.usageRepo.label(app)} by day",
                    role = Role.Button,
                ) { select(app) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(model.usageRepo.label(app), color = Drift.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Canvas(Modifier.fillMaxWidth().height(4.dp).padding(top = 2.dp)) {
                        drawRoundRect(Drift.wash, size = size, cornerRadius = CornerRadius(4f))
                        // The fill width is ms / total of the track width, with total floored at 1
                        // to avoid dividing by zero: 30 of 120 minutes fills a quarter. It is
                        // drawn after the track so it sits on top.
                        drawRoundRect(
                            Drift.teal,
                            size = Size(size.width * ms.toFloat() / total.coerceAtLeast(1), size.height),
                            cornerRadius = CornerRadius(4f),
                        )
                    }
                }
                Text(minutes(ms), color = Drift.muted, fontSize = 14.sp, style = tabular, modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
}

/**
 * Grows from the axis on appear (disabled for reduced motion), and carries a
 * plain-language description so the chart is never the only channel.
 */
@Composable
fun Bars(values: List<Int>, labels: List<String>, unit: String, spoken: List<String>, highlight: Int, modifier: Modifier = Modifier) {
    // The animation value is remembered across recompositions, and its progress multiplies every
    // bar height.
    val grow = remember { Animatable(0f) }
    val reduced = LocalMotion.current.reduced
    // Keyed on values, so a changed list replays the growth from 0; with reduced motion it jumps
    // straight to full height.
    LaunchedEffect(values) {
        if (reduced) grow.snapTo(1f) else {
            grow.snapTo(0f)
            grow.animateTo(1f, tween(600, easing = FastOutSlowInEasing))
        }
    }
    // Flooring at 1 keeps the division defined, so an all-zero list draws only the empty tracks.
    val max = (values.maxOrNull() ?: 0).coerceAtLeast(1)
    Column(
        modifier.semantics {
            // Pairs spoken[i] with values[i] for screen readers, so spoken must not be longer than
            // values.
            contentDescription = "Bar chart of $unit. " +
                spoken.indices.joinToString("; ") { "${spoken[it]}: ${values[it]}" }
        },
    ) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // Each value gets an equal slot, and its bar is 56% of the slot, centred: at 700 px
            // and 7 values, the slot is 100, the bar 56 and the inset 22.
            val gap = size.width / values.size
            val bar = gap * 0.56f
            values.forEachIndexed { index, value ->
                val left = index * gap + (gap - bar) / 2
                drawRoundRect(Drift.wash, topLeft = Offset(left, 0f), size = Size(bar, size.height), cornerRadius = CornerRadius(bar / 3))
                // Height is relative to the largest value: with max 60, a value of 30 fills half
                // the canvas once the growth finishes.
                val height = size.height * value.toFloat() / max * grow.value
                // Zero-height fills are skipped, leaving only the track visible.
                if (height > 0f) drawRoundRect(
                    if (index == highlight) Drift.teal else Drift.tealSoft,
                    topLeft = Offset(left, size.height - height), size = Size(bar, height),
                    cornerRadius = CornerRadius(bar / 3),
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
            // Labels share the width equally, so they line up under the bars only when there are
            // as many labels as values; a highlight index outside the range emphasises nothing.
            labels.forEachIndexed { index, label ->
                Text(label, color = if (index == highlight) Drift.text else Drift.muted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f), maxLines = 1)
            }
        }
    }
}

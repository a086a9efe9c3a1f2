/*
 * Runs the focus screen. With no session in vm.focus, it offers a mode choice, a minute stepper
 * for the timer, an optional to-do link and a start button. With a session, it shows a live ring,
 * a state word, and controls that call vm to pause, resume, end, skip or start the next focus. A
 * per-second loop writes a tick state and calls FocusController.reconcile. Reading that tick
 * inside the column recomposes the body, so FocusController.clock() and the FocusEngine values are
 * resampled every second. A footnote totals today's sessions.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Logic
import com.tornerex.task.Task
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusEngine
import com.tornerex.task.focus.FocusMode
import com.tornerex.task.focus.Phase
import java.time.LocalTime
import kotlinx.coroutines.delay

// ─── FOCUS ───────────────────────────────────────────────────────────────────
@Composable
fun FocusScreen(vm: DriftViewModel, pad: PaddingValues) {
    // Null means no session and selects the setup branch. The effects below capture this snapshot
    // from the composition that launched them.
    val focusState = vm.focus
    // Only keep the screen awake while a session is running.
    val view = LocalView.current
    // Keyed on running, so the effect is disposed and re-run when running flips or the session
    // appears or vanishes. onDispose clears the flag before the new value is applied, and leaving
    // the screen clears it too.
    DisposableEffect(focusState?.running) {
        view.keepScreenOn = focusState?.running == true
        onDispose { view.keepScreenOn = false }
    }

    // While running, tick and reconcile once a second, waking at the top of each wall-clock second.
    val tick = remember { mutableLongStateOf(0L) }
    val running = focusState?.running
    val phase = focusState?.phase
    // The loop tests the focusState captured at launch, not a live value. It stops because a
    // change to running or phase cancels this effect at its delay and relaunches it with a new
    // snapshot.
    LaunchedEffect(running, phase) {
        while (focusState?.running == true) {
            tick.longValue = System.currentTimeMillis()
            FocusController.reconcile()
            val awakeNow = System.currentTimeMillis()
            // awakeNow % 1000 lies in 0..999, so the sleep is 1 to 1000 ms. For example, waking at
            // ...250 ms sleeps 750 ms and lands on the next whole second.
            delay(1000L - (awakeNow % 1000L))   // sleep to the top of the next real second
        }
    }

    // Segment positions map to modes through this fixed order, both for the selected index and for
    // the tap handler.
    val modes = listOf(FocusMode.TIMER, FocusMode.POMODORO, FocusMode.STOPWATCH)
    var mode by rememberSaveable { mutableStateOf(FocusMode.TIMER) }
    // The initial value comes from vm.prefs.focusMin only on first composition; after that the
    // saved value wins.
    var minutes by rememberSaveable { mutableIntStateOf(vm.prefs.focusMin) }
    var selectedTaskId by rememberSaveable { mutableStateOf<Long?>(null) }
    // The to-do picker, opened from TaskLink.
    var picking by rememberSaveable { mutableStateOf(false) }
    val today = vm.today
    // Sessions whose endedAt falls on vm.today according to Logic.dayOf. This is recomputed on
    // every recomposition, so it reruns each tick while a session runs.
    val todays = vm.sessions.filter { Logic.dayOf(it.endedAt) == today }
    // A session's own taskId wins over the local pick. If the id matches no task, task is null and
    // TaskLink shows its placeholder.
    val taskId = focusState?.taskId ?: selectedTaskId
    val task = vm.tasks.firstOrNull { it.id == taskId }
    // verticalScroll comes before padding, so the insets sit inside the scrolled content and move
    // with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScreenTitle("Focus", greeting(), Modifier.fillMaxWidth())
        @Suppress("UNUSED_VARIABLE") val tickObserved = tick.longValue  // read so each tick recomposes
        // Sampled after the tick read, so remaining, elapsed and progress all use the same instant
        // for this frame.
        val now = FocusController.clock()

        if (focusState == null) {
            // Shown only between sessions. OK clears it, and so does Start focus.
            vm.justCompleted?.let { done ->
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The moment of reward: the mascot celebrates.
                        if (vm.mascot) Sprig(Mood.CELEBRATING, size = 64.dp)
                        // The polite live region lets accessibility services announce the summary
                        // without interrupting.
                        Column(Modifier.padding(start = 12.dp).weight(1f).semantics { liveRegion = LiveRegionMode.Polite }) {
                            Text("${done.minutes} minutes of focus", color = Drift.text,
                                fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            val taskTitle = vm.tasks.firstOrNull { it.id == done.taskId }?.title
                            // With a matching task titled Read, this shows Added to “Read”;
                            // otherwise the generic history line.
                            Text(taskTitle?.let { "Added to “$it”" } ?: "Saved to your history",
                                color = Drift.muted, fontSize = 14.sp)
                        }
                        QuietButton("OK", { vm.justCompleted = null })
                    }
                }
            }
            // indexOf gives -1 for a mode missing from modes. coerceAtLeast(0) then highlights
            // the first segment instead of passing an invalid index.
            GlassSegmented(modes.map { it.label }, modes.indexOf(mode).coerceAtLeast(0),
                { mode = modes[it] }, Modifier.widthIn(max = 420.dp))
            when (mode) {
                // The pomodoro and stopwatch previews are fixed text with an empty ring; only the
                // timer preview follows minutes.
                FocusMode.POMODORO -> TimerRing(0f, "25:00", "25 on · 5 off")
                FocusMode.STOPWATCH -> TimerRing(0f, "00:00", "counts up")
                else -> {
                    // For example, 25 minutes becomes 1_500_000 ms before formatting.
                    TimerRing(0f, FocusEngine.clock(minutes * 60_000L), "ready")
                    MinuteStepper(minutes) { minutes = it }
                }
            }
            TaskLink(task, { picking = true }) { selectedTaskId = null }
            PrimaryButton("Start focus", {
                vm.justCompleted = null
                // minutes is passed whatever the mode. The pick is sent first and cleared
                // afterwards, because from then on the session's own taskId drives the link.
                vm.startFocus(mode, minutes, selectedTaskId)
                selectedTaskId = null
            }, Modifier.widthIn(max = 420.dp).fillMaxWidth())
            BlockingHint(vm)
        } else {
            val value = when {
                // A positive plannedMs means a countdown, so the ring shows time left; otherwise
                // it shows time elapsed.
                focusState.plannedMs > 0L -> FocusEngine.remaining(focusState, now)
                else -> FocusEngine.elapsed(focusState, now)
            }
            val state = when {
                // Break phases take priority, so a paused break still reads break. TimerRing
                // compares this exact string to pick the arc colour.
                focusState.phase == Phase.SHORT_BREAK || focusState.phase == Phase.LONG_BREAK -> "break"
                focusState.running -> "focusing"
                else -> "paused"
            }
            // The mascot shows only in the focus phase: focusing while running, resting when paused.
            if (vm.mascot && focusState.phase == Phase.FOCUS) {
                Sprig(if (focusState.running) Mood.FOCUSING else Mood.RESTING, size = 56.dp)
            }
            TimerRing(FocusEngine.progress(focusState, now), FocusEngine.clock(value), state)
            // During a session the link comes from focusState, so clearing acts on vm.focusTask
            // rather than the local pick.
            TaskLink(task, { picking = true }) { vm.focusTask = null }
            if (focusState.restarted) {
                Text("Your phone restarted during this session; time while it was off is counted.",
                    color = Drift.muted, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Exactly one of Pause or Resume shows, chosen by running, and both share the
                // row's width.
                if (focusState.running) QuietButton("Pause", { vm.pauseFocus() }, Modifier.weight(1f))
                else PrimaryButton("Resume", { vm.resumeFocus() }, Modifier.weight(1f))
                if (focusState.phase == Phase.FOCUS) {
                    // A stopwatch has no planned end, so its button says "Done".
                    val endLabel = if (focusState.mode == FocusMode.STOPWATCH) "Done" else "End early"
                    QuietButton(endLabel, vm::endFocus, Modifier.weight(1f))
                }
                else QuietButton("Skip break", vm::discardFocus, Modifier.weight(1f))
            }
            // Ending early on a timer still keeps the time you focused; say so.
            if (focusState.phase == Phase.FOCUS && focusState.mode != FocusMode.STOPWATCH) {
                Text("Ending early keeps the minutes you've focused. Sessions under a minute aren't saved.",
                    color = Drift.faint, fontSize = 12.sp)
            }
            // During a break, offer to start the next focus right away.
            if (focusState.phase != Phase.FOCUS) {
                // Shown for any non-focus phase, paused or running.
                QuietButton("Start next focus now", { vm.nextFocus() })
            }
        }

        // Today's total as a quiet footnote.
        if (todays.isNotEmpty()) {
            // For example, sessions of 25 and 10 minutes give Today: 35 min in 2 sessions.
            val totalMinutes = todays.sumOf { it.minutes }
            val sessionWord = if (todays.size == 1) "session" else "sessions"
            Text("Today: $totalMinutes min in ${todays.size} $sessionWord",
                color = Drift.muted, fontSize = 13.sp, modifier = Modifier, style = tabular)
        }
    }
    // The open to-dos: the one picked goes with Start focus, or relinks the running session.
    if (picking) Sheet({ picking = false }, title = "Link a To-Do") { done ->
        Grouped {
            vm.tasks.filter { !it.done }.forEach { t ->
                GroupRow(t.title, { if (focusState == null) selectedTaskId = t.id else vm.focusTask = t.id; done() },
                    selected = t.id == taskId)
            }
        }
    }
}

/** Manual focus duration stepper in tap-friendly chunks. */
@Composable
private fun MinuteStepper(minutes: Int, onChange: (Int) -> Unit) {
    // Bigger steps for larger values. Each button is disabled at its limit (5 and 180 minutes).
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        // The steps meet at 60: 55 goes up 5 to 60, 75 goes down 15 to 60, and at 60 itself up is
        // 15 and down is 5.
        val up = if (minutes < 60) 5 else 15
        val down = if (minutes > 60) 15 else 5
        // coerceAtLeast keeps 5 as the floor. For example, a saved value of 7 minus 5 would be 2
        // but becomes 5.
        GlassButton({ onChange((minutes - down).coerceAtLeast(5)) },
            Modifier.size(52.dp), enabled = minutes > 5) {
            Icon(Icons.Rounded.Remove, "$down minutes less", tint = Drift.text)
        }
        Text("$minutes min", Modifier.widthIn(min = 76.dp).semantics {
            liveRegion = LiveRegionMode.Polite
        }, color = Drift.text,
            fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            style = tabular)
        // coerceAtMost keeps 180 as the ceiling. For example, 170 plus 15 would be 185 but becomes
        // 180.
        GlassButton({ onChange((minutes + up).coerceAtMost(180)) },
            Modifier.size(52.dp), enabled = minutes < 180) {
            Icon(Icons.Rounded.Add, "$up minutes more", tint = Drift.text)
        }
    }
}

/**
 * Renders a pill that opens the to-do picker on tap. With a task, it shows the title on a stronger
 * teal glass plus a clear button; without one, it shows a muted placeholder.
 */
@Composable
private fun TaskLink(task: Task?, onPick: () -> Unit, onClear: () -> Unit) {
    Row(Modifier
        .widthIn(max = 420.dp)
        .glass(
            Pill,
            tint = if (task != null) Drift.teal else Color.White,
            strength = if (task != null) 1.2f else 0.6f,
        )
        .clickable(onClickLabel = "Choose a to-do", role = Role.Button, onClick = onPick)
        .padding(start = 16.dp, end = 4.dp)
        .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A null description, because the text beside the icon carries the meaning.
        Icon(Icons.Rounded.TaskAlt, null, Modifier.size(18.dp),
            tint = if (task != null) Drift.teal else Drift.muted)
        // weight with fill = false lets a short title take only its own width, while a long one
        // shrinks to one ellipsized line and leaves room for the clear button.
        Text(text = task?.title ?: "Link a to-do (optional)",
            modifier = Modifier.padding(start = 10.dp, end = 8.dp).weight(1f, fill = false),
            color = if (task != null) Drift.text else Drift.muted,
            fontSize = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        if (task != null) GlassButton(onClear, Modifier.size(40.dp), strength = 0.6f) {
            Icon(Icons.Rounded.Close, "Stop linking this session to ${task.title}", Modifier.size(18.dp),
                tint = Drift.text)
        }
    }
}

/**
 * Shows one of three messages in priority order. Zero chosen apps is reported before any
 * permission state, and a null health counts as unable to block. The amber colour condition
 * matches the second message exactly; counts pluralise as 1 app or 3 apps.
 */
@Composable
private fun BlockingHint(model: DriftViewModel) {
    val health = model.health
    val count = model.block.focusApps.size
    val text = when {
        count == 0 -> "No apps are blocked during focus. Choose them in Insights → Blocking."
        health?.canBlock != true ->
            "Blocking is off: Android hasn't granted Example App's blocking access. Selected apps won't be paused."
        else -> "$count app${if (count == 1) "" else "s"} will be paused while you focus."
    }
    Text(text, color = if (count > 0 && health?.canBlock != true) Drift.amber else Drift.muted,
        fontSize = 13.sp)
}

/** Circular timer: translucent track + a gradient-free arc stroke that animates to its progress. */
@Composable
private fun TimerRing(progress: Float, clock: String, state: String) {
    val motion = LocalMotion.current
    // With reduced motion the tween lasts 0 ms and the arc jumps to each value; otherwise it eases
    // over 400 ms, smoothing the once-a-second steps.
    val animated by animateFloatAsState(
        progress,
        animationSpec = tween(if (motion.reduced) 0 else 400),
        label = "progress",
    )
    // Screen readers get one description, such as 24:59, focusing, instead of the two separate
    // texts.
    Box(
        Modifier
            .size(264.dp)
            .semantics { contentDescription = "$clock, $state" },
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize().padding(10.dp)) {
            val stroke = 10.dp.toPx()
            // Keep the whole circular stroke inside the padded canvas.
            val inset = stroke / 2f
            // The 264 dp box minus 10 dp padding on each side leaves a 244 dp canvas. The arc box
            // is 234 dp at a 5 dp offset, so the centred 10 dp stroke spans exactly 0 to 244.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            drawArc(
                color = Drift.tealSoft.copy(alpha = 0.45f),
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = Stroke(stroke))
            // Arcs start at 3 o'clock; rotating by -90 around the centre starts progress at 12
            // o'clock. For example, 0.25 sweeps 90 degrees and ends at 3 o'clock.
            withTransform({ rotate(-90f, center) }) {
                drawArc(
                    color = if (state == "break") Drift.mint else Drift.teal,
                    startAngle = 0f, sweepAngle = animated * 360f, useCenter = false,
                    topLeft = topLeft, size = arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round)
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(clock, color = Drift.text, fontSize = 60.sp, fontWeight = FontWeight.Light,
                letterSpacing = (-2).sp, style = tabular)
            Text(state.uppercase(), color = Drift.muted, fontSize = 12.sp,
                fontWeight = FontWeight.Medium, letterSpacing = 3.sp)
        }
    }
}

/**
 * Stacks a large semibold value in the tabular style above a small muted caption.
 */
@Composable fun Metric(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = Drift.text, fontSize = 30.sp, fontWeight = FontWeight.SemiBold,
            style = tabular)
        Text(label, color = Drift.muted, fontSize = 13.sp)
    }
}

/**
 * Called during composition, so the text changes only when the caller recomposes.
 */
fun greeting(): String {
    val h = LocalTime.now().hour
    // Hours 5–11 give morning and 12–17 give afternoon; everything else, including 0–4, gives
    // evening. For example, 17:59 is afternoon and 18:00 is evening.
    return when { h in 5..11 -> "Good morning"; h in 12..17 -> "Good afternoon"; else -> "Good evening" }
}

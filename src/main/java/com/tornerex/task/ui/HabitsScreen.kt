/*
 * Draws the habit list screen as one lazy column: a header with today's progress and an add
 * button, one row per habit, and a footer that switches between active and archived habits. Every
 * count is derived from the view model's habits and their HabitX settings on each recomposition.
 * HabitRules decides scheduling and streaks. Each row reports taps and long presses back through
 * callbacks to the view model or to the caller's edit navigation.
 */
package com.tornerex.task.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Habit
import com.tornerex.task.HabitRules
import com.tornerex.task.HabitSchedule
import com.tornerex.task.HabitX
import kotlin.math.max

/**
 * Takes the view model and the outer padding, and sends add and edit requests to the caller
 * through onAdd and onEdit.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HabitsScreen(vm: DriftViewModel, pad: PaddingValues, onAdd: () -> Unit, onEdit: (Long) -> Unit) {
    val today = vm.today
    var showArchived by rememberSaveable { mutableStateOf(false) }
    val confirmId: Long? = null
    // A habit with no HabitX entry counts as active, because a null archived flag never equals
    // true, so it only shows in the active view.
    val visibleHabits = vm.habits.filter { (vm.habitX[it.id]?.archived == true) == showArchived }
    val archivedCount = vm.habits.count { vm.habitX[it.id]?.archived == true }
    val dueHabits = vm.habits.filter {
        // Due habits are the active ones HabitRules schedules for today, and a habit with no
        // settings is checked against a default HabitX.
        vm.habitX[it.id]?.archived != true && HabitRules.isScheduled(vm.habitX[it.id] ?: HabitX(), today)
    }
    // Only due habits are counted, so finishing a habit on its rest day does not raise the header
    // total.
    val todayDone = dueHabits.count { today in it.doneDays }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = pad,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Header ──
        item {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 14.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The subtitle reads, for example, "2 of 5 today". It falls back to "Start small"
                // when nothing is due, even if habits exist.
                ScreenTitle(
                    "Habits",
                    if (dueHabits.isEmpty()) "Start small"
                    else "$todayDone of ${dueHabits.size} today",
                    Modifier.weight(1f),
                )
                GlassButton(
                    onAdd,
                    Modifier.size(52.dp),
                    tint = Drift.teal,
                    strength = 2.4f,
                ) {
                    Icon(
                        Icons.Rounded.Add,
                        "Add habit",
                        tint = Color.White,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }

        // Empty state when there is nothing to list.
        if (visibleHabits.isEmpty()) {
            item { EmptyState() }
        }

        // Keying by habit id keeps each row's animation state and animateItem placement attached
        // to the same habit when the list changes.
        items(visibleHabits, key = { it.id }) { h ->
            val hx = vm.habitX[h.id] ?: HabitX()
            // For a numeric habit a tap logs max(1, target / 4): a target of 10 logs 2, and a
            // target of 3 logs 1 instead of 0. Other habits flip today's done mark.
            HabitRow(
                h, hx, today,
                armed = confirmId == h.id,
                onToggle = {
                    if (hx.numeric) {
                        // Quick-log a quarter of the target.
                        vm.logHabit(h.id, max(1, hx.target / 4))
                    } else vm.toggleToday(h.id)
                },
                onArm = { onEdit(h.id) },
                onDelete = {},
                modifier = Modifier.animateItem(),
            )
        }

        // Hint + archived toggle, shown when the list is not empty or the toggle has a view to switch to.
        if (visibleHabits.isNotEmpty() || archivedCount > 0 || showArchived) {
            item {
                // The toggle also stays visible while the archived view is showing, so the user
                // can get back after the archived count drops to zero.
                if (archivedCount > 0 || showArchived) {
                    QuietButton(
                        if (showArchived) "Show active habits" else "Archived ($archivedCount)",
                        { showArchived = !showArchived }, Modifier.padding(top = 4.dp),
                    )
                }
                Text(
                    "Long-press a habit to edit, archive or delete it.",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Drift.faint, fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Draws one habit card showing the today check, name, progress and streak line, and either the
 * week dots or a delete button chosen by armed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HabitRow(
    habit: Habit,
    x: HabitX,
    today: Long,
    armed: Boolean,
    onToggle: () -> Unit,
    onArm: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette index wraps by modulo: a hue of 9 with six colours picks index 3.
    val hue = Drift.hues[habit.hue % Drift.hues.size]
    val done = today in habit.doneDays
    // Done state, streak and scheduling are all read for the same today value that the screen
    // passes in.
    val streak = HabitRules.streak(x, habit.doneDays, today)
    val scheduledToday = HabitRules.isScheduled(x, today)
    // Today check: animated fill and a springy pop of the check mark.
    val fill by animateColorAsState(if (done) hue else Color.Transparent, label = "fill")
    // A spring with a damping ratio of 0.4 overshoots, so the check mark bounces as it grows from
    // 0.6 to full size.
    val pop by animateFloatAsState(if (done) 1f else 0.6f, spring(0.4f, 500f), label = "pop")
    // The remembered interaction source, with indication set to null, means a press shows no
    // ripple. The glass tint marks the done state instead.
    val interaction = remember { MutableInteractionSource() }
    // A tap runs onToggle and a long press runs onArm. The click label follows the same
    // numeric-then-done order, so screen readers announce the action the tap will actually
    // perform.
    Row(
        modifier
            .fillMaxWidth()
            .glass(CardShape, if (done) hue else Color.White, if (done) 1.4f else 1f)
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Checkbox,
                onClick = onToggle,
                onLongClick = onArm,
                onClickLabel = if (x.numeric) "Add progress" else if (done) "Mark not done" else "Mark done",
                onLongClickLabel = "Edit",
            )
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Today check
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(fill)
                .border(2.dp, hue, CircleShape),
            contentAlignment = Alignment.Center,
        ) { if (done) Icon(
            Icons.Rounded.Check,
            null,
            Modifier.size(20.dp).graphicsLayer { scaleX = pop; scaleY = pop }, Color.White,
        ) }
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(
                habit.name, color = Drift.text, fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // Progress uses today's logged value, or 0 if nothing is logged, for example "2 / 8
            // cups". The trim removes the trailing space left when the unit is blank.
            val progress = if (x.numeric) {
                "${x.values[today] ?: 0} / ${x.target} ${x.unit}".trim()
            } else null
            // For PER_WEEK habits the streak counts weeks and is pluralised: 1 gives "1 week on
            // goal" and 3 gives "3 weeks on goal".
            val streakText = when {
                streak == 0 -> "Not started"
                x.schedule == HabitSchedule.PER_WEEK -> "$streak week${if (streak == 1) "" else "s"} on goal"
                else -> "$streak day streak"
            }
            // A day off the schedule is shown as a rest day.
            val restDay = if (!scheduledToday) "rest day" else null
            // The non-null parts are joined with a middle dot, as in "2 / 8 cups · 3 day streak ·
            // rest day". The line takes the habit colour only while a streak is running.
            Text(
                listOfNotNull(progress, streakText, restDay).joinToString(" · "),
                color = if (streak > 0) hue else Drift.muted, fontSize = 13.sp,
            )
        }
        // 7-day dot strip, or the delete button when armed.
        AnimatedContent(
            targetState = armed,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "armed",
        ) { isArmed ->
            if (isArmed) {
                // The delete button fades in over the dot strip, so both share the same trailing
                // slot in the row.
                GlassButton(onDelete, Modifier.size(44.dp), tint = Drift.danger, strength = 2f) {
                    Icon(Icons.Rounded.DeleteOutline, "Delete ${habit.name}", tint = Drift.text)
                }
            } else WeekDots(habit.doneDays, today, hue)
        }
    }
}

/**
 * Shows the last seven days as dots: filled with the habit colour when the day is in days,
 * otherwise the line colour. Today's dot is drawn slightly larger.
 */
@Composable private fun WeekDots(days: Set<Long>, today: Long, hue: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Days are consecutive Long values, so counting i down from 6 puts the oldest day on the
        // left. With today = 100 the dots cover days 94 through 100.
        for (i in 6 downTo 0) {
            val d = today - i
            Box(
                Modifier.size(if (d == today) 9.dp else 7.dp).align(Alignment.CenterVertically)
                    .clip(CircleShape)
                    .background(if (d in days) hue else Drift.line),
            )
        }
    }
}

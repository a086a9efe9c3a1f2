/*
 * Shows a sheet for creating a habit when `id` is null, or editing the habit with that id, whose
 * name comes from `vm.habits` and whose settings come from `vm.habitX`. Form fields live in
 * `rememberSaveable` state keyed by `id`, so opening the sheet for another habit starts from fresh
 * values. On every recomposition the fields are folded into `edited`, a copy of the initial
 * `HabitX`. Save, archive and delete each call the view model and then `onDismiss`.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tornerex.task.DriftViewModel
import com.tornerex.task.Habit
import com.tornerex.task.HabitSchedule
import com.tornerex.task.HabitX
import com.tornerex.task.block.BlockRules

/** Create a habit, or archive / delete one you are editing. */
@Composable
fun HabitSheet(vm: DriftViewModel, id: Long?, onDismiss: () -> Unit) {
    // If no habit has this id, `habit` is null and the sheet acts as a "New habit" form.
    val habit = id?.let { habitKey -> vm.habits.firstOrNull { it.id == habitKey } }
    // A habit with no entry in `vm.habitX` starts from default `HabitX()` settings.
    val initial = id?.let { vm.habitX[it] } ?: HabitX()
    var name by rememberSaveable(id) { mutableStateOf(habit?.name ?: "") }
    var schedule by rememberSaveable(id) { mutableStateOf(initial.schedule) }
    var weekdays by rememberSaveable(id) {
        // An empty stored set falls back to days 1 through 5, so the "Some days" chips never open
        // with nothing selected.
        mutableStateOf(initial.weekdays.ifEmpty { setOf(1, 2, 3, 4, 5) })
    }
    var perWeek by rememberSaveable(id) { mutableIntStateOf(initial.perWeek) }
    var amount by rememberSaveable(id) {
        // Non-numeric habits open with an empty amount, which the hint text treats as a simple
        // done / not done habit.
        mutableStateOf(if (initial.numeric) initial.target.toString() else "")
    }
    var unit by rememberSaveable(id) { mutableStateOf(initial.unit) }
    // Plain `remember`, not saveable and not keyed by id, so the delete confirmation is lost when
    // state is restored.
    var confirmForget by remember { mutableStateOf(false) }

    // The target falls back to 1 when the amount is empty or not a number, and is clamped to
    // 1..100000. For example, "" or "0" gives 1 and "999999" gives 100000. Weekdays are kept only
    // for the WEEKDAYS schedule, while `perWeek` is carried over for any schedule.
    val edited = initial.copy(
        schedule = schedule,
        weekdays = if (schedule == HabitSchedule.WEEKDAYS) weekdays else emptySet(),
        perWeek = perWeek,
        target = amount.toIntOrNull()?.coerceIn(1, 100_000) ?: 1,
        unit = unit.trim(),
    )
    // Does nothing while the name is blank. When editing, the name is trimmed and capped at 40
    // characters before being copied onto the stored `Habit`.
    fun save() {
        if (name.isBlank()) return
        if (habit == null) vm.addHabit(name, edited)
        else vm.updateHabit(habit.copy(name = name.trim().take(40)), edited)
        onDismiss()
    }

    GlassSheet(onDismiss) {
        Text(
            text = if (habit == null) "New habit" else "Edit habit",
            color = Drift.text,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The keyboard's done action runs the same `save` as the primary button.
        GlassField(
            value = name,
            onChange = { name = it.take(40) },
            placeholder = "e.g. Read 20 minutes",
            modifier = Modifier.padding(top = 12.dp),
            onDone = ::save,
        )

        SectionHeader("How often", Modifier.padding(top = 8.dp))
        // The pill index is used directly as the `HabitSchedule` ordinal, so these labels must
        // stay in the enum's declaration order.
        GlassSegmented(
            options = listOf("Every day", "Some days", "Times a week"),
            selected = schedule.ordinal,
            onSelect = { schedule = HabitSchedule.entries[it] },
        )
        when (schedule) {
            // A selected day is removed only while more than one day is selected, so the set can
            // never become empty.
            HabitSchedule.WEEKDAYS -> FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                (1..7).forEach { day ->
                    GlassChip(
                        text = BlockRules.weekdayLabel(day).take(2),
                        selected = day in weekdays,
                        onClick = {
                            weekdays =
                                if (day in weekdays && weekdays.size > 1) weekdays - day else weekdays + day
                        },
                    )
                }
            }
            HabitSchedule.PER_WEEK -> FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                (1..6).forEach { count ->
                    GlassChip(text = "$count×", selected = perWeek == count, onClick = { perWeek = count })
                }
            }
            else -> {}
        }

        SectionHeader("Goal", Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Non-digits are dropped and the text is capped at 6 characters, so `toIntOrNull`
            // always fits in an Int.
            GlassField(
                value = amount,
                onChange = { txt -> amount = txt.filter(Char::isDigit).take(6) },
                placeholder = "Amount (optional)",
                modifier = Modifier.weight(1f),
            )
            GlassField(
                value = unit,
                onChange = { unit = it.take(20) },
                placeholder = "Unit, e.g. min",
                modifier = Modifier.weight(1f),
            )
        }
        // The goal sentence appears only for amounts above 1. For example, "30" with unit " min "
        // reads "Done when you reach 30 min in a day."
        Text(
            text = if ((amount.toIntOrNull() ?: 1) > 1) "Done when you reach $amount ${unit.trim()} in a day."
            else "Leave empty for a simple done / not done habit.",
            modifier = Modifier.padding(top = 6.dp),
            color = Drift.muted,
            fontSize = 13.sp,
        )

        // Archive and delete exist only for a habit that is already stored.
        if (habit != null) {
            Row(
                modifier = Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Archiving flips the flag and also saves the form's other edited settings, but it
                // passes the original `habit`, so a name typed in the field is not applied.
                QuietButton(
                    text = if (initial.archived) "Unarchive" else "Archive",
                    onClick = {
                        vm.updateHabit(habit, edited.copy(archived = !initial.archived))
                        onDismiss()
                    },
                )
                // Deleting takes two taps: the first only arms `confirmForget`, and the second
                // calls `deleteHabit`.
                if (confirmForget) {
                    QuietButton(
                        text = "Delete forever",
                        onClick = { vm.deleteHabit(habit.id); onDismiss() },
                        color = Drift.danger,
                    )
                } else {
                    QuietButton(text = "Delete", onClick = { confirmForget = true }, color = Drift.danger)
                }
            }
            if (confirmForget) {
                Text(
                    text = "Deleting removes its history on all devices. Archiving keeps it.",
                    color = Drift.muted,
                    fontSize = 13.sp,
                )
            }
        }

        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            QuietButton("Cancel", onDismiss, modifier = Modifier.weight(1f))
            // Enabled only under the same non-blank name check that `save` applies.
            PrimaryButton(
                if (habit == null) "Add habit" else "Save",
                ::save,
                modifier = Modifier.weight(1f),
                enabled = name.isNotBlank(),
            )
        }
    }
}

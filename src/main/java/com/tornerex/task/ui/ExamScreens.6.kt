/*
 * Renders the add/edit sheet for an exam, built from a title, a day, an optional time, topic chips
 * and notes, and writes the result back through DriftViewModel. Fields are seeded once from the
 * matching exam, edited in local Compose state, and committed together when Save is pressed. The
 * date and time dialogs are drawn outside the sheet and chosen by the picker state. The notes
 * editor hands the sheet a save callback, so one Save press stores both the exam and any open
 * notes.
 */
package com.tornerex.task.ui

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel

/**
 * Runs in create mode when id is null or matches no exam; otherwise it edits that exam. onCreated
 * receives the id that addExam returns.
 */
@Composable
fun ExamSheet(vm: DriftViewModel, id: Long?, onDismiss: () -> Unit, onCreated: (Long) -> Unit = {}) {
    // A null result means create mode, and it drives the titles, the button label and which
    // view-model call save uses.
    val existing = vm.exams.firstOrNull { it.id == id }
    // today is a day index, comparable to exam days and to the millis/86_400_000 values the date
    // picker produces.
    val today = vm.today
    val context = LocalContext.current

    // Seeded from the existing exam only on first composition; later changes to vm.exams do not
    // overwrite edits in progress.
    var title by rememberSaveable { mutableStateOf(existing?.title ?: "") }
    var day by rememberSaveable { mutableStateOf(existing?.day) }
    var time by rememberSaveable { mutableStateOf(existing?.time) }
    // Held with remember rather than rememberSaveable, so unlike the fields above it is not part
    // of saved instance state.
    val topicDrafts = remember { mutableStateOf(existing?.topics ?: emptyList()) }
    var topicInput by rememberSaveable { mutableStateOf("") }
    // Which picker dialog is open: "date", "time" or none.
    var picker by remember { mutableStateOf<String?>(null) }
    // Null until the open NotesEditor registers its save function through registerSave.
    var notesSave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Title and day are required; time, topics and notes are optional.
    val canSave = title.isNotBlank() && day != null

    // Commits a pending topic, then adds or updates the exam.
    fun save() {
        addTopic(topicInput, topicDrafts) { topicInput = "" }
        // Returns early without saving if no day is set, though canSave already guarantees one on
        // the Save path.
        val examDay = day ?: return
        if (existing == null) {
            // addExam returns the new exam's id, which is forwarded so the caller can react to the
            // created exam.
            onCreated(vm.addExam(title.trim(), examDay, time, topicDrafts.value))
        } else {
            vm.updateExam(existing.id, title.trim(), examDay, time, topicDrafts.value)
        }
    }

    Sheet(
        onDismiss = onDismiss,
        title = if (existing == null) "New Exam" else "Edit Exam",
        saveLabel = if (existing == null) "Add" else "Save",
        // Saves the exam, then flushes an open Notes editor.
        onSave = {
            if (canSave) {
                // The exam is written before the notes callback runs.
                save()
                notesSave?.invoke()
            }
        },
        saveEnabled = canSave,
    ) {
        // Whether notes are shown survives configuration changes, but it starts closed every time
        // the sheet opens.
        var notesOpen by rememberSaveable { mutableStateOf(false) }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Title") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedBorderColor = Drift.hairline,
                focusedBorderColor = Drift.teal,
                cursorColor = Drift.teal,
            ),
        )
        // Every keystroke, the trailing Add icon and the keyboard Send action all pass the input
        // to addTopic with a callback that clears the field.
        AppTextField(
            topicInput,
            { topicInput = it; addTopic(topicInput, topicDrafts) { topicInput = "" } },
            Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Drift.text, fontSize = 16.sp),
            trailingIcon = { ImeActionButton(Icons.Default.Add, "Add topic") { addTopic(topicInput, topicDrafts) { topicInput = "" } } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { addTopic(topicInput, topicDrafts) { topicInput = "" } }),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().background(Drift.grouped, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    // The placeholder is drawn only while the input is empty, and inner() then
                    // draws the editable text on top of it.
                    if (topicInput.isEmpty()) Text("Add a topic…", fontSize = 16.sp, color = Drift.textTertiary)
                    inner()
                }
            },
        )
        // The chip row is omitted when there are no topics.
        if (topicDrafts.value.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                topicDrafts.value.forEach { topic ->
                    val i = topicDrafts.value.indexOf(topic)
                    // Removing a chip assigns a new filtered list, so the state change triggers
                    // recomposition.
                    Chip(topic.name) { topicDrafts.value = topicDrafts.value.filterIndexed { j, _ -> j != i } }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clearing the day with the close icon also disables Save, because canSave needs a
            // day.
            PillButton(day?.let { DriftFmt.dayMonth(it) } ?: "Select date…", trailing = {
                if (day != null) Icon(Icons.Default.Close, null, Modifier.size(14.dp).pressable { day = null }, tint = Drift.textSecondary)
            }) { picker = "date" }
            // time is minutes since midnight and is formatted by Drift.timeString.
            PillButton(time?.let { Drift.timeString(it) } ?: "Set time…", trailing = {
                if (time != null) Icon(Icons.Default.Close, null, Modifier.size(14.dp).pressable { time = null }, tint = Drift.textSecondary)
            }) { picker = "time" }
            PillButton(if (notesOpen) "Hide notes" else "Notes…", trailing = {
                Icon(if (notesOpen) Icons.Default.ExpandMore else Icons.Default.Notes, null, Modifier.size(16.dp), tint = Drift.textSecondary)
            }) { notesOpen = !notesOpen }
        }
        // Composed only while notes are open, so active is always true here.
        if (notesOpen) {
            NotesEditor(
                notes = existing?.notes ?: "",
                onSave = { vm.setExamNotes(id, it) },
                registerSave = { notesSave = it },
                active = notesOpen,
            )
        }
    }

    // Only one dialog shows at a time, and every OK, Cancel or dismiss path resets picker to null.
    when (picker) {
        "date" -> {
            // Defaults to two weeks after today. A day index of 20000 becomes 1_728_000_000_000
            // UTC millis.
            val baseDay = day ?: (today + 14)
            val initialDate = baseDay * 86_400_000L
            val state = rememberDatePickerState(
                initialSelectedDateMillis = initialDate,
                // Exam dates: future days only — plus, when editing, its own (possibly past) day.
                selectableDates = object : SelectableDates {
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                        // Integer division turns the picker's UTC midnight millis back into a day
                        // index. A new exam has no day, so only today and later days pass.
                        val d = utcTimeMillis / 86_400_000L
                        return d >= today || d == (existing?.day)
                    }
                },
            )
            // If no date is selected, OK leaves day unchanged and just closes the dialog.
            DatePickerDialog(
                onDismissRequest = { picker = null },
                confirmButton = {
                    TextButton(onClick = {
                        state.selectedDateMillis?.let { day = (it / 86_400_000L) }
                        picker = null
                    }) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { picker = null }) { Text("Cancel") } },
                colors = DatePickerDefaults.colors(containerColor = Drift.raised),
            ) {
                // The empty title and the hidden mode toggle leave only the calendar grid.
                DatePicker(
                    state = state,
                    title = {},
                    showModeToggle = false,
                    colors = DatePickerDefaults.colors(
                        containerColor = Drift.raised,
                        selectedDayContentColor = Drift.onTeal,
                        selectedDayContainerColor = Drift.teal,
                        todayContentColor = Drift.teal,
                        todayDateBorderColor = Drift.teal,
                    ),
                )
            }
        }

        "time" -> {
            // Defaults to 9:00 when no time is set, and the clock follows the device's 12- or
            // 24-hour setting. A stored 870 opens at 14:30.
            val state = rememberTimePickerState(
                initialHour = time?.div(60) ?: 9,
                initialMinute = time?.rem(60) ?: 0,
                is24Hour = DateFormat.is24HourFormat(context),
            )
            // OK converts back to minutes, so 14:30 gives 14 * 60 + 30 = 870.
            AlertDialog(
                onDismissRequest = { picker = null },
                confirmButton = {
                    TextButton(onClick = { time = state.hour * 60 + state.minute; picker = null }) { Text("OK") }
                },
                dismissButton = {
                    Row {
                        // Clear appears only when a time exists, and it removes the time as well
                        // as closing the dialog.
                        if (time != null) TextButton(onClick = {
                            time = null
                            picker = null
                        }) { Text("Clear") }
                        // Cancel closes the dialog and keeps the previous time.
                        TextButton(onClick = { picker = null }) { Text("Cancel") }
                    }
                },
                text = { TimePicker(state = state, colors = TimePickerDefaults.colors(clockDialColor = Drift.grouped, selectorColor = Drift.teal)) },
                containerColor = Drift.raised,
            )
        }
    }
}

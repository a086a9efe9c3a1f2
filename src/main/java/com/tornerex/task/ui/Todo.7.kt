/*
 * Helpers for editing one task: title input handling, checklist edits, and a flow row of attribute
 * chips. The checklist helpers never change x.checklist in place. They build a new list and hand
 * it to onChecklist, so the caller decides how it is stored. AttrRow emits a chip only for each
 * attribute that has a value, and each chip reports which Attr editor to open through onAttr.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tornerex.task.CheckItem
import com.tornerex.task.Task
import com.tornerex.task.TaskX

// A typed newline submits the title; the title stays on one line and is capped at 200 chars.
private fun onTitleChange(title: MutableState<String>, onSubmit: () -> Unit, v: String) {
    // Pasted or typed text such as "Buy\nmilk " becomes "Buy milk", and the field is submitted at
    // once.
    if (v.contains('\n')) {
        title.value = v.replace("\n", " ").trim().take(200)
        onSubmit()
    } else {
        title.value = v.take(200)
    }
}

private fun toggleCheckItem(onChecklist: (List<CheckItem>) -> Unit, x: TaskX, i: Int, item: CheckItem) {
    val list = x.checklist.toMutableList()
    // Index i must be within the checklist, otherwise the assignment throws.
    list[i] = item.copy(done = !item.done)
    onChecklist(list)
}

private fun removeCheckItem(onChecklist: (List<CheckItem>) -> Unit, x: TaskX, i: Int) {
    // Drops only position i, so an out-of-range i passes the list through unchanged.
    onChecklist(x.checklist.filterIndexed { j, _ -> j != i })
}

// Appends the typed checklist entry (if not blank) and clears the input.
private fun KeyboardActionScope.addCheckItem(
    onChecklist: (List<CheckItem>) -> Unit, x: TaskX, newItem: MutableState<String>,
) {
    // Whitespace-only input is ignored and left in the field rather than cleared.
    if (newItem.value.isNotBlank()) {
        onChecklist(x.checklist + CheckItem(newItem.value.trim(), false))
        newItem.value = ""
    }
}

@Composable
fun FlowRowScope.AttrRow(
    whenText: String?, assignee: String?, task: Task, x: TaskX, moveTo: String?,
    saveFirst: Boolean, saveAction: State<(t: String, n: String) -> Unit>,
    title: MutableState<String>, notes: MutableState<String>,
    onAttr: (Attr) -> Unit, today: Long,
) {
    // Optionally saves the pending title and notes before opening the attribute editor.
    fun tool(a: Attr) { if (saveFirst) saveAction.value(title.value, notes.value); onAttr(a) }
    // Only the When chip goes through tool, so it is the only chip that can save the title and
    // notes before opening its editor.
    if (whenText != null) {
        // "Someday" must match exactly, while the other labels are matched by prefix.
        val ic = when { whenText == "Someday" -> Icons.Outlined.HourglassEmpty
            whenText.startsWith("This Evening") -> Icons.Outlined.Bedtime
            whenText.startsWith("Today") -> Icons.Outlined.WbSunny
            else -> Icons.Outlined.CalendarMonth }
        // Only "Today" labels are highlighted in teal.
        val tc = if (whenText.startsWith("Today")) Drift.teal else Drift.muted
        AttrChip(ic, whenText, tc) { tool(Attr.When) }
    }
    if (assignee != null) AttrChip(Icons.Outlined.Person, assignee, Drift.muted) { onAttr(Attr.Assign) }
    // No chip appears when priorityColor returns null for this priority.
    priorityColor(task.priority)?.let { c ->
        AttrChip(Icons.Outlined.Flag, priorityLabel(task.priority), c) { onAttr(Attr.Priority) }
    }
    // A deadline at or before today is drawn in the danger color.
    x.deadline?.let { d ->
        val c = if (d <= today) Drift.danger else Drift.muted
        AttrChip(Icons.Outlined.EventAvailable, "Due ${dayLabel(d, today)}", c) { onAttr(Attr.Deadline) }
    }
    // With focusMin 30 and estimate 60, the label reads dur(30) "of" dur(60).
    x.estimateMin?.let { e ->
        val txt = if (task.focusMin > 0) "${dur(task.focusMin)} of ${dur(e)}" else dur(e)
        AttrChip(Icons.Outlined.Timer, txt, Drift.muted) { onAttr(Attr.Estimate) }
    }
    x.repeat?.let { r -> AttrChip(Icons.Outlined.Repeat, r.label(), Drift.muted) { onAttr(Attr.Repeat) } }
    moveTo?.let { lbl -> AttrChip(Icons.AutoMirrored.Outlined.DriveFileMove, lbl, Drift.muted) { onAttr(Attr.Move) } }
    // Every tag gets its own pill, and all of them open the same Tags editor.
    task.tags.forEach { tn -> TagPill(tn) { onAttr(Attr.Tags) } }
}

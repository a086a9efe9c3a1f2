/*
 * Renders an editable to-do card that holds the title, notes and pending checklist entry as local
 * state, and sends every change outward through callbacks. Text reaches onSave three ways: a
 * debounced effect after typing pauses, an immediate save before any attribute picker opens, and a
 * final save when the card leaves composition. Checklist edits are never kept locally; each action
 * builds a new list from x.checklist and passes it to onChecklist, so the shown list changes only
 * when the caller supplies a new TaskX. A task with id 0 is a draft, which skips the debounced and
 * pre-picker saves and hides the date chip, tracking, checklist tool and overflow menu.
 */
package com.tornerex.task.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.tornerex.task.CheckItem
import com.tornerex.task.Task
import com.tornerex.task.TaskX
import kotlinx.coroutines.delay

/** Inline editor card for a to-do: title, notes, checklist, attribute chips and a tool row. */
@Composable fun TodoEditor(
  t: Task,
  x: TaskX,
  today: Long,
  projectName: String?,
  focusTitle: Boolean,
  onSave: (String, String) -> Unit,
  onChecklist: (List<CheckItem>) -> Unit,
  onCheck: () -> Unit,
  onAttr: (Attr) -> Unit,
  onFocus: (() -> Unit)?,
  onDelete: () -> Unit,
  onClose: () -> Unit,
  canCalendar: Boolean,
  modifier: Modifier = Modifier,
  tracking: Boolean = false,
  onTrack: (() -> Unit)? = null,
  subtasks: (@Composable () -> Unit)? = null,
  assignee: String? = null,
  assignable: Boolean = false,
) {
    // Id 0 marks a task that has not been stored yet, and this flag gates which saves and controls
    // the card offers.
    val isDraft = t.id == 0L
    // Keyed on t.id, so moving to another task re-reads its title, while rememberSaveable keeps
    // unsaved edits across configuration changes; later changes to t.title under the same id are
    // not picked up.
    var title by rememberSaveable(t.id) { mutableStateOf(t.title) }
    var notes by rememberSaveable(t.id) { mutableStateOf(x.notes) }
    var newItemText by rememberSaveable(t.id) { mutableStateOf("") }
    // Plain remember is used here, so an opened but still empty checklist section closes again
    // after recreation.
    var addingItem by remember(t.id) { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    val titleFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }
    // Latest text and save callback, so the editor can still save when it leaves composition.
    val latest = rememberUpdatedState(title to notes)
    val onSaveState = rememberUpdatedState(onSave)
    // This also runs for drafts, so a draft's text reaches onSave only when the editor is removed.
    DisposableEffect(t.id) {
        onDispose { onSaveState.value(latest.value.first, latest.value.second) }
    }
    // The Unit key makes this run once per entry into composition, so a draft or a requested title
    // focus happens on open and not on every recomposition.
    LaunchedEffect(Unit) { if (focusTitle || isDraft) titleFocus.requestFocus() }
    // Keyed on addingItem, so focus moves to the add-item field in the pass after the Checklist
    // tool sets it true, once that field exists.
    LaunchedEffect(addingItem) { if (addingItem) itemFocus.requestFocus() }
    // Debounced auto-save: fires 800 ms after the last edit, except for drafts.
    LaunchedEffect(title, notes) {
        if (!isDraft) {
            // Every change to title or notes cancels the pending coroutine and starts a new one.
            // For example, edits at 0, 300 and 600 ms produce a single save at 1400 ms.
            delay(800)
            onSaveState.value(title, notes)
        }
    }

    // Saves the current text before opening the picker for an attribute.
    fun tool(attr: Attr) {
        // A draft's text is not saved here, but onAttr still fires.
        if (!isDraft) onSaveState.value(title, notes)
        onAttr(attr)
    }

    // The shadow is dropped in the dark theme, and the size animation runs with duration 0 when
    // reduced motion is on.
    Column(
        modifier
            .padding(8.dp, 8.dp)
            .shadow(if (Drift.dark) 0.dp else 10.dp, RoundedCornerShape(14.dp),
                ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
            .background(Drift.raised, RoundedCornerShape(14.dp))
            .pointerInput(Unit) {}
            .animateContentSize(tween(if (LocalMotion.current.reduced) 0 else 200))
            .padding(0.dp, 4.dp, 8.dp, 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Taps are ignored for drafts. The accessibility label falls back to "New to-do" when
            // the title is blank, while the placeholder below only shows for an empty title.
            TodoCheck(
                t.done,
                { if (!isDraft) onCheck() },
                if (title.isBlank()) "New to-do" else title,
            )
            Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                if (title.isEmpty()) Text(
                    "New To-Do",
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
                    color = Drift.faint,
                )
                BasicTextField(
                    title,
                    {
                        // Any new value that contains a line break, such as a paste or an Enter
                        // key that ignores the IME action, closes the editor and is discarded, so
                        // the title never holds a newline.
                        if ('\n' in it) onClose() else {
                            title = it
                        }
                    },
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(titleFocus)
                        .semantics { contentDescription = "Title" },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Drift.text, fontWeight = FontWeight.Medium),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onClose() }),
                    cursorBrush = SolidColor(Drift.teal),
                )
            }
        }
        Box(Modifier.padding(start = 48.dp, bottom = 6.dp)) {
            if (notes.isEmpty()) Text("Notes", style = MaterialTheme.typography.bodyMedium, color = Drift.faint)
            BasicTextField(
                notes,
                { notes = it.take(5000) },
                Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Notes" },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Drift.text),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(Drift.teal),
            )
        }
        // The section shows when items exist or when the user has opened it with the Checklist
        // tool.
        if (x.checklist.isNotEmpty() || addingItem) Column(Modifier.padding(36.dp, 0.dp, 0.dp, 0.dp)) {
            x.checklist.forEachIndexed { i, it ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TodoCheck(
                        it.done,
                        { onChecklist(x.checklist.toMutableList().also { list -> list[i] = it.copy(done = !it.done) }) },
                        it.text,
                        Modifier,
                        16.dp,
                        true,
                    )
                    Text(it.text, Modifier.weight(1f), color = if (it.done) Drift.muted else Drift.text, style = MaterialTheme.typography.bodyMedium)
                    // Removes by position. For example, with three items, tapping index 1 passes
                    // on items 0 and 2.
                    IconButton(onClick = { onChecklist(x.checklist.filterIndexed { j, _ -> j != i }) }) {
                        Icon(Icons.Outlined.Close, "Remove ${it.text}", Modifier.size(16.dp), tint = Drift.faint)
                    }
                }
            }
            Box(Modifier.padding(start = 48.dp, top = 8.dp, bottom = 8.dp)) {
                if (newItemText.isEmpty()) Text("Add item", style = MaterialTheme.typography.bodyMedium, color = Drift.faint)
                BasicTextField(
                    newItemText,
                    { newItemText = it.replace("\n", "").take(200) },
                    Modifier
                        .fillMaxWidth()
                        .focusRequester(itemFocus)
                        .semantics { contentDescription = "Add checklist item" },
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = Drift.text),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        if (newItemText.isNotBlank()) {
                            // Blank input is skipped. The text is trimmed and appended at the end,
                            // and the field is cleared for the next entry.
                            onChecklist(x.checklist + CheckItem(text = newItemText.trim(), done = false))
                            newItemText = ""
                        }
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(Drift.teal),
                )
            }
        }
        subtasks?.invoke()
        // Drafts always get null here, which hides the When chip and shows the When tool icon
        // instead.
        val whenText = if (isDraft) null else whenLabel(t, today)
        // The chip row appears only when at least one attribute is set. A priority below 4 counts
        // as set, while 4 or more counts as none and shows the Flag tool instead.
        if (whenText != null || x.deadline != null || x.repeat != null || t.tags.isNotEmpty() || projectName != null ||
            t.priority < 4 || x.estimateMin != null || assignee != null
        ) FlowRow(
            Modifier.padding(start = 48.dp, top = 2.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val chip = MaterialTheme.typography.labelMedium
            // Clicking a chip goes through tool, so the current text is saved before the matching
            // picker opens.
            if (whenText != null) Text(whenText, Modifier.clickable { tool(Attr.When) }, color = Drift.muted, style = chip)
            x.deadline?.let { Text("Due $it", Modifier.clickable { tool(Attr.Deadline) }, color = Drift.muted, style = chip) }
            // The repeat and estimate chips have no click handler, and no tool icon opens them
            // either.
            x.repeat?.let { Text("Repeats $it", color = Drift.muted, style = chip) }
            t.tags.forEach { Text("#$it", Modifier.clickable { tool(Attr.Tags) }, color = Drift.muted, style = chip) }
            if (projectName != null) Text(projectName, Modifier.clickable { tool(Attr.Move) }, color = Drift.muted, style = chip)
            if (t.priority < 4) Text("P${t.priority}", Modifier.clickable { tool(Attr.Priority) }, color = Drift.muted, style = chip)
            x.estimateMin?.let { Text("$it min", color = Drift.muted, style = chip) }
            if (assignee != null) Text(assignee, Modifier.clickable { tool(Attr.Assign) }, color = Drift.muted, style = chip)
        }
        // For When, Priority, Assign, Tags, Deadline and Move, an icon appears only when the
        // matching chip is absent. Each of these attributes is reached through its chip when set
        // or its icon when unset.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tracking is offered only for stored, unfinished tasks, and only when onTrack is
            // given.
            if (onTrack != null && !isDraft && !t.done) TrackButton(tracking, t.focusMin, onTrack)
            Spacer(Modifier.weight(1f))
            if (whenText == null) ToolIcon(Icons.Outlined.CalendarMonth, "When", { tool(Attr.When) })
            if (t.priority >= 4) ToolIcon(Icons.Outlined.Flag, "Priority", { tool(Attr.Priority) })
            if (assignable && assignee == null) ToolIcon(Icons.Outlined.PersonAdd, "Assign", { tool(Attr.Assign) })
            if (t.tags.isEmpty()) ToolIcon(Icons.Outlined.Sell, "Tags", { tool(Attr.Tags) })
            // This only changes local state. Nothing reaches onChecklist until the first item is
            // submitted.
            if (x.checklist.isEmpty() && !addingItem && !isDraft) ToolIcon(
                Icons.Outlined.Checklist, "Checklist", { addingItem = true },
            )
            if (x.deadline == null) ToolIcon(Icons.Outlined.EventAvailable, "Deadline", { tool(Attr.Deadline) })
            if (projectName == null) ToolIcon(Icons.AutoMirrored.Outlined.DriveFileMove, "Move", { tool(Attr.Move) })
            // Drafts get no overflow menu, so they cannot be deleted or focused from here.
            if (!isDraft) Box {
                ToolIcon(Icons.Outlined.MoreVert, "More", { menuOpen = true })
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = Drift.raised) {
                    // Each item closes the menu before calling its handler, and Focus appears only
                    // when onFocus is given.
                    if (onFocus != null) DropdownMenuItem(text = { Text("Focus") }, onClick = { menuOpen = false; onFocus() })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
                }
            }
        }
    }
}

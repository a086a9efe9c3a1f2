/*
 * Builds the exam detail UI: a dropdown menu for one exam, a tappable project row, the exam's
 * notes list and a status chip for a topic. The menu state and pending action are MutableState
 * holders owned by the caller. Each menu item closes the menu first. It then either records an
 * action string for the caller to handle or updates the exam through the view model. Navigation is
 * done by pushing route strings built from ids onto Nav.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam
import com.tornerex.task.Note
import com.tornerex.task.Project
import com.tornerex.task.Study
import com.tornerex.task.Topic

private fun isMenuOpen(state: MutableState<Boolean>) = state.value

private fun setMenuOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    state.value = open
}

private fun readAction(state: MutableState<String>) = state.value

@Composable
private fun ColumnScope.examMenuContent(
    model: DriftViewModel,
    exam: Exam,
    menuOpen: MutableState<Boolean>,
    action: MutableState<String>,
) {
    // Edit and Delete change no data here. They only store "edit" or "delete" in action, so the
    // enclosing screen decides what happens next.
    DropdownMenuItem(text = { Text("Edit") }, onClick = {
        setMenuOpen(menuOpen, false)
        setAction(action, "edit")
    })
    DropdownMenuItem(
        text = { Text(if (exam.done) "Mark as Not Done" else "Mark as Done") },
        onClick = {
            setMenuOpen(menuOpen, false)
            model.updateExam(exam.copy(done = !exam.done))
        },
    )
    DropdownMenuItem(text = { Text("Delete") }, onClick = {
        setMenuOpen(menuOpen, false)
        setAction(action, "delete")
    })
}

@Composable
private fun ColumnScope.projectRowContent(
    model: DriftViewModel,
    project: Project,
    nav: Nav,
) {
    // Tapping pushes "project/<id>", so project id 7 opens "project/7".
    ProjectLine(model, project, false) { nav.push("project/${project.id}") }
}

@Composable
private fun ColumnScope.notesContent(
    list: List<Note>,
    nav: Nav,
    examId: Long,
    model: DriftViewModel,
) {
    // Notes are drawn in list order. An empty list leaves only the New Note row.
    list.forEach { note ->
        NoteLine(model, note, true) { nav.push("note/${note.id}") }
    }
    // The route carries the exam id, so for examId 3 the new-note screen is pushed as
    // "note/new/3".
    GroupRow("New Note", { nav.push("note/new/$examId") }, chevron = false, accent = Drift.teal)
}

@Composable
private fun TopicChip(
    topic: Topic,
    onTap: () -> Unit,
) {
    // One status color tints both the glyph and the background, at 0.24 alpha in dark mode and
    // 0.16 in light mode.
    val c = statusColor(topic.status)
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(c.copy(alpha = if (Drift.dark) 0.24f else 0.16f))
            .clickable(
                onClickLabel = "Change status",
                role = Role.Button,
                onClick = onTap,
            )
            .semantics {
                // The status name is looked up in Study.STATUS so screen readers announce it
                // alongside the "Change status" click label.
                stateDescription = Study.STATUS[topic.status]
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(statusGlyph(topic.status), color = c, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.width(6.dp))
        // The title is kept to one ellipsized line so long titles don't make the chip taller than
        // its 44dp minimum.
        Text(
            topic.title,
            color = Drift.text,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

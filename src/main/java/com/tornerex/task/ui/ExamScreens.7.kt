/*
 * Builds the body of a Compose sheet for creating or editing an exam, and saves what it collects.
 * Each field lives in a MutableState holder passed in by the caller, and small readers return the
 * current values. examSheetLambda24 draws the name field, date and time rows, a topic draft field,
 * the removable topic list and a footnote. examSheetSave reads the same holders to add a new exam
 * or update the prior one.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam
import com.tornerex.task.Study
import com.tornerex.task.Topic

/**
 * Each reader returns the holder's current value, so reading it inside a composable makes that
 * composable recompose when the value changes.
 */
private fun examSheetLambda3(name: MutableState<String>): String {
    return (name.value)
}

private fun examSheetLambda6(state1: MutableState<Long?>): Long? {
    return (state1.value)
}

private fun examSheetLambda9(state1: MutableState<Int?>): Int? {
    return (state1.value)
}

private fun examSheetLambda12(topics: MutableState<List<Topic>>): List<Topic> {
    return (topics.value)
}

private fun examSheetLambda15(new_topic: MutableState<String>): String {
    return (new_topic.value)
}

private fun examSheetLambda18(open_picker: MutableState<String>): String {
    return (open_picker.value)
}

/**
 * Returns the stored callback without calling it.
 */
private fun examSheetLambda21(pending_back: MutableState<() -> Unit>): () -> Unit {
    return (pending_back.value)
}

// A topic still typed in the field is added before the exam is stored.
private fun examSheetSave(prior: Exam?, vm: DriftViewModel, onSave: (Long) -> Unit, date_millis: MutableState<Long?>, topics: MutableState<List<Topic>>, new_topic: MutableState<String>, name: MutableState<String>, time_minutes: MutableState<Int?>) {
    val date = examSheetLambda6(date_millis)
    // With no date chosen, the save does nothing: no exam is added or updated and onSave is not
    // called.
    if (date == null) return
    val finalTopics = Study.addTopic(examSheetLambda12(topics), examSheetLambda15(new_topic))
    // A null prior means a new exam. onSave gets the new id only when addExam returns a non-null
    // Long, and the update branch never calls onSave.
    if (prior == null) {
        vm.addExam(examSheetLambda3(name), date, examSheetLambda9(time_minutes), finalTopics)?.let { onSave(it) }
    } else {
        // copy keeps every field of prior other than the four replaced here.
        vm.updateExam(prior.copy(name = examSheetLambda3(name), dateMillis = date, timeMinutes = examSheetLambda9(time_minutes), topics = finalTopics))
    }
}

@Composable
private fun examSheetLambda24(name: MutableState<String>, new_topic: MutableState<String>, pending_back: MutableState<() -> Unit>, open_picker: MutableState<String>, date_millis: MutableState<Long?>, today: Long, time_minutes: MutableState<Int?>, topics: MutableState<List<Topic>>, sheetScope: ColumnScope, onClose: () -> Unit) {
    examSheetLambda22(pending_back, onClose)
    val exam_name = examSheetLambda3(name)
    // Input is cut to 200 characters before it is stored, so a 250-character paste keeps the first
    // 200.
    GlassField(exam_name, { examSheetLambda4(name, it.take(200)) }, "Exam, e.g. Physics final", modifier = Modifier.padding(horizontal = 16.dp))
    Spacer(Modifier.height(16.dp))
    Grouped {
        // Shows "Choose" until a date exists, and dayLabel gets today so the label can be relative
        // to it.
        val date_label = examSheetLambda6(date_millis)?.let { dayLabel(it, today) } ?: "Choose"
        // The date and time rows only set open_picker to "date" or "time".
        GroupRow("Date", onClick = { examSheetLambda19(open_picker, "date") }, value = date_label, showChevron = true)
        val time_label = examSheetLambda9(time_minutes)?.let { timeLabel(it) } ?: "None"
        // divider = false leaves no rule under the last row of the group.
        GroupRow("Time", onClick = { examSheetLambda19(open_picker, "time") }, value = time_label, showChevron = true, divider = false)
    }
    GroupTitle("Topics")
    val draft = examSheetLambda15(new_topic)
    // Adding merges the draft through the same Study.addTopic call that the save uses, then clears
    // the draft to "".
    GlassField(draft, { examSheetLambda16(new_topic, it.take(200)) }, "Add a topic", modifier = Modifier.padding(horizontal = 16.dp), on_add_topic = {
        val added = Study.addTopic(examSheetLambda12(topics), examSheetLambda15(new_topic))
        examSheetLambda13(topics, added)
        examSheetLambda16(new_topic, "")
    })
    // This snapshot serves the empty check and the cap test, while the Grouped block reads the
    // list again when it draws.
    val listed = examSheetLambda12(topics)
    if (!listed.isEmpty()) {
        Spacer(Modifier.height(12.dp))
        Grouped {
            val current = examSheetLambda12(topics)
            current.forEachIndexed { i, topic ->
                Row(modifier = Modifier.fillMaxWidth().heightIn(52.dp).padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(statusGlyph(topic.status), color = statusColor(topic.status), style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.width(10.dp))
                    Text(topic.title, modifier = Modifier.weight(1f), color = Drift.text, style = MaterialTheme.typography.bodyLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    IconButton(onClick = { examSheetLambda24Remove(topic, topics) }) { Icon(Icons.Outlined.Close, contentDescription = "Remove " + topic.title, tint = Drift.muted) }
                }
                // Dividers go only between rows, so three topics get dividers after indices 0 and
                // 1.
                if (i != examSheetLambda12(topics).lastIndex) Hairline(indent = 16.dp)
            }
        }
    }
    // The footnote switches at 100 or more topics, so exactly 100 shows the cap message.
    val at_cap = listed.size >= 100
    Footnote(if (at_cap) "An exam can have at most 100 topics." else "Topics start as not started. Mark progress on the exam's page.")
}

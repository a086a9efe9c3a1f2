/*
 * Renders one task as a tappable list row built from a Task, its optional TaskX extras and counts
 * supplied by the caller. The body first derives flags such as later, someday and hasNotes from
 * the task, today and the RowContext. It then folds them into showMeta so the wrapping meta row is
 * composed only when at least one pill will appear. Tapping the row calls onOpen and the check
 * calls onCheck, so the caller owns both changes and the row keeps no state of its own. Days and
 * deadlines are compared as Long values against today, so all three must use the same day
 * numbering.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornerex.task.Home
import com.tornerex.task.Task
import com.tornerex.task.TaskX

/**
 * One row: the check, the title, and a wrapping row of meta pills.
 * A future day and a "Someday" label only show when [RowContext.showWhen] is
 * on. [assignee] shows as an avatar. Nothing set adds nothing but the title.
 */
@Composable
fun TodoRow(
    t: Task,
    x: TaskX?,
    today: Long,
    checked: Boolean,
    projectName: String?,
    ctx: RowContext,
    onCheck: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    divider: Boolean = false,
    /** True while this task's timer is running — shows a LIVE marker. */
    tracking: Boolean = false,
    /** (doneCount, totalCount) subtasks of this task, or null when it has none. */
    subtasks: Pair<Int, Int>? = null,
    /** How many comments this task has. */
    comments: Int = 0,
    /** The assignee's name, or null when there is none. */
    assignee: String? = null,
) {
    // A null x means no extras: checklist falls back to an empty list so the count pill and the
    // showMeta test need no null checks, while estimate and notes stay null.
    val checklist = x?.checklist ?: emptyList()
    val estimate = x?.estimateMin
    // later needs a set day strictly after today; with today = 100, day 101 gets the calendar
    // pill, while day 100 or 99 does not and gets the sun or moon marker instead unless done.
    val later = ctx.showWhen && t.day != null && t.day > today
    // someday needs both no day and home SOMEDAY, so a SOMEDAY task that has been given a day is
    // shown by its day instead.
    val someday = ctx.showWhen && t.day == null && t.home == Home.SOMEDAY
    val notes = x?.notes
    // Notes made only of whitespace count as none, so they neither draw the notes icon nor open
    // the meta row.
    val hasNotes = notes?.isNotBlank() == true
    // The meta row only shows when there's something to put in it.
    val showMeta = (ctx.showProject && projectName != null) || t.time != null ||
        checklist.isNotEmpty() ||
             hasNotes || x?.repeat != null || t.tags.isNotEmpty() ||
             x != null && x.deadline != null || later ||
            someday || tracking || t.focusMin > 0 || estimate != null ||
            subtasks != null || comments > 0 || assignee != null
    // The background sits on the outer column, so the optional divider below is drawn over the
    // same background as the row.
    Column(modifier.background(Drift.bg)) {
        // The whole row opens the task, so the check handles its own taps for onCheck separately
        // from onOpen.
        Row(
            // A comfortable tap target that stays short.
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(onClickLabel = "Open", onClick = onOpen)
                .padding(start = 6.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check takes the priority colour, falling back to Drift.faint when priorityColor
            // returns null, and also receives the title.
            TodoCheck(
                checked,
                onCheck,
                t.title,
                color = priorityColor(t.priority) ?: Drift.faint
            )
            // Weight 1f lets the text column take all width left after the check, and the 16dp end
            // padding keeps it off the edge.
            Column(
                Modifier.weight(1f).padding(vertical = 10.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The marker condition covers overdue days too (day <= today) and is dropped when
                // t.done is set, regardless of checked.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sun for today, moon for this evening.
                    if (ctx.showWhen && t.day != null && t.day <= today && !t.done) {
                        // Evening applies only when the day equals today, so an overdue task
                        // flagged evening still shows the sun.
                        val isEvening = t.evening && t.day == today
                        Icon(
                            imageVector = if (isEvening) {
                                Icons.Outlined.Bedtime
                            } else {
                                Icons.Outlined.WbSunny
                            },
                            contentDescription = if (isEvening) "This Evening" else "Today",
                            modifier = Modifier.size(15.dp), tint = if (isEvening) {
                                Drift.muted
                            } else {
                                Drift.teal
                            }
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // The title colour follows the checked parameter rather than t.done, so the
                    // two can differ; long titles stop at three lines with an ellipsis.
                    Text(
                        text = t.title,
                        color = if (checked) Drift.muted else Drift.text,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // Every pill inside this FlowRow must have a matching term in showMeta, or a task
                // whose only meta is that pill would never show it.
                if (showMeta) {
                    FlowRow(
                        Modifier.padding(top = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically
                    ) {
                        // Live activity first: a running timer, or who owns it.
                        if (tracking) LivePill()
                        // The avatar is drawn whenever a name is passed, independent of the
                        // RowContext flags.
                        assignee?.let { Avatar(it) }
                        if (ctx.showProject && projectName != null) MetaText(projectName)
                        // later is true only when t.day is non-null, so the non-null assertion
                        // below holds.
                        if (later) {
                            Meta(
                                Icons.Outlined.CalendarMonth,
                                shortDay(t.day!!, today)
                            )
                        }
                        if (someday) Meta(Icons.Outlined.HourglassEmpty, "Someday")
                        t.time?.let { Meta(Icons.Outlined.Alarm, timeLabel(it)) }
                        // With today = 100, a deadline of 100 or earlier turns red and 101 stays
                        // muted; a done task is always muted.
                        x?.deadline?.let { d ->
                            Meta(
                                Icons.Outlined.EventAvailable,
                                "Due " + shortDay(d, today),
                                if (d <= today && !t.done) Drift.danger else Drift.muted,
                                )
                        }
                        // Time tracked, and (when the task
                        // carries an estimate) tracked / estimated — red once
                        // you've spent more than you planned. Shown even after
                        // completion: the work has been done.
                        if (t.focusMin > 0 || estimate != null) {
                            // For focusMin 90 and estimate 60 this shows dur(90) / dur(60) in red
                            // because 90 > 60; focusMin 0 with estimate 60 shows only dur(60), and
                            // focusMin 45 without an estimate shows only dur(45), both muted.
                            Meta(
                                Icons.Outlined.Timer,
                                listOfNotNull(
                                    t.focusMin.takeIf { it > 0 }?.let { dur(it) },
                                    estimate?.let { dur(it) },
                                )
                                    .joinToString(" / "),
                                if (estimate != null && t.focusMin > estimate) Drift.danger else Drift.muted,
                            )
                        }
                        // A compact tally of done / total subtasks.
                        subtasks?.let { (done, total) ->
                            Meta(
                                Icons.Outlined.AccountTree,
                                "$done/$total"
                            )
                        }
                        // Counts checked items over the list size, so two done out of five reads
                        // 2/5.
                        if (checklist.isNotEmpty()) Meta(
                            Icons.Outlined.Checklist,
                            "${checklist.count { it.done }}/${checklist.size}"
                        )
                        // Zero comments draws nothing, matching the comments > 0 term in showMeta.
                        if (comments > 0) Meta(
                            Icons.Outlined.ChatBubbleOutline,
                            comments.toString()
                        )
                        // Content, flagged quietly — not the full notes.
                        if (hasNotes) Icon(
                            Icons.AutoMirrored.Outlined.Notes,
                            "Has notes",
                            Modifier.size(14.dp),
                            Drift.muted
                        )
                        // Only the presence of a repeat rule is flagged; its value is not shown.
                        if (x?.repeat != null) {
                            Icon(
                                Icons.Outlined.Repeat,
                                "Repeats",
                                Modifier.size(14.dp),
                                Drift.muted
                            )
                        }
                        // Tags come last, one pill each in list order, and wrap to new lines with
                        // the other pills.
                        t.tags.forEach { TagPill(it) }
                    }
                }
            }
        }
        // The hairline starts 54dp in, so it does not run under the check column.
        if (divider) Hairline(start = 54.dp)
    }
}

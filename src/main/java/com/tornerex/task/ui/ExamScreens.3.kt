/*
 * Renders one clickable exam row for a list. The row's look depends on whether the exam is still
 * active, meaning not done and not yet past. All the row's text is merged into a single spoken
 * description for accessibility.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tornerex.task.Exam
import com.tornerex.task.Study

// One exam row: day count badge, title, readiness ring and an optional divider.
@Composable
private fun ExamLine(exam: Exam, today: Long, divider: Boolean, onClick: () -> Unit) {
    // Days until the exam, so day 105 seen on day 100 gives 5. A past exam gives a negative count,
    // and today's exam gives 0.
    val left = exam.day - today
    val readiness = Study.readiness(exam)
    // An exam on its own day, where left is 0, still counts as active. Done or past exams are
    // drawn muted.
    val active = !exam.done && left >= 0
    Column(Modifier.clickable(onClick = onClick, role = Role.Button)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(start = 16.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child Texts' own semantics, so a screen
                    // reader reads this one joined string instead of each piece. An example would
                    // be "title, when, done, 40% ready".
                    contentDescription = listOf(
                        exam.title,
                        examWhen(exam, today),
                        if (exam.done) "done" else daysLeft(exam.day, today),
                        "$readiness% ready",
                    ).joinToString(", ")
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) examColor.copy(alpha = 0.14f) else Drift.fill),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Inactive rows show a dash, so a negative count is never displayed.
                Text(
                    if (active) "$left" else "–",
                    style = MaterialTheme.typography.titleLarge.merge(tabular),
                    color = if (active) examColor else Drift.muted,
                )
                if (active) {
                    // Only exactly 1 takes the singular, so a count of 0 reads "0 days".
                    Text(
                        if (left == 1L) "day" else "days",
                        style = MaterialTheme.typography.labelSmall,
                        color = Drift.muted,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives this column all the width left over, which keeps the ring pinned to
            // the end. A long title is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    exam.title,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (active) Drift.text else Drift.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${examWhen(exam, today)} · $readiness% ready",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Drift.muted,
                    maxLines = 1,
                )
            }
            // The ring shows readiness against 100, matching the percent printed in the subtitle.
            ProgressRing(
                readiness,
                100,
                Modifier,
                22.dp,
                if (active) Drift.teal else Drift.muted,
                false,
            )
        }
        // The 78.dp inset is the 16 start padding plus the 48 badge plus the 14 spacer. This lines
        // the divider up with the title text rather than the badge.
        if (divider) Hairline(start = 78.dp)
    }
}

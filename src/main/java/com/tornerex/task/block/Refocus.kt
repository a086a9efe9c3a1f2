/*
 * The block board BlockedActivity shows: which app was stopped and why, until when, the to-do the
 * focus session is on, and two ways out. "Go back" leaves for the home screen at once; opening the
 * app anyway waits out a grace countdown first, then grants an override of a few minutes.
 */
package com.tornerex.task.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.ui.Drift
import com.tornerex.task.ui.Mood
import com.tornerex.task.ui.PrimaryButton
import com.tornerex.task.ui.QuietButton
import com.tornerex.task.ui.Sprig
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/** The block board: the blocked app, the reason, the focused to-do and the two actions. */
@Composable
fun Refocus(
    app: String,
    reason: BlockReason,
    title: String,
    untilWallMs: Long,
    taskTitle: String?,
    graceSeconds: Int,
    overrideMinutes: Int,
    mascot: Boolean,
    onGo: () -> Unit,
    onOverride: () -> Unit,
) {
    // Seconds left before "Open anyway" can be tapped.
    var grace by remember { mutableIntStateOf(graceSeconds) }
    LaunchedEffect(Unit) {
        while (grace > 0) { delay(1000); grace-- }
    }
    Column(
        Modifier.fillMaxSize().background(Drift.bg).systemBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (mascot) Sprig(Mood.INTERRUPTION, size = 120.dp)
        Spacer(Modifier.height(24.dp))
        Text("$app is blocked", color = Drift.text, fontSize = 28.sp, fontWeight = FontWeight(650),
            textAlign = TextAlign.Center)
        // The reason's own line, then the schedule or budget name when there is one (a focus
        // session's title only says the line again).
        Text(
            when (reason) {
                BlockReason.FOCUS -> "You're in a focus session."
                BlockReason.SCHEDULE -> "It's blocked on a schedule."
                BlockReason.BUDGET -> "Today's time for it is used up."
            } + if (title.isNotEmpty() && reason != BlockReason.FOCUS) " $title" else "",
            color = Drift.muted, fontSize = 16.sp, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp),
        )
        // 0 means the block has no end time.
        if (untilWallMs > 0) {
            Text("Until " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(untilWallMs)),
                color = Drift.muted, fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
        }
        taskTitle?.let {
            Text("Focusing on $it", color = Drift.teal, fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp))
        }
        Spacer(Modifier.height(40.dp))
        PrimaryButton("Go back", onGo, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        QuietButton(
            if (grace > 0) "Open anyway in $grace s" else "Open for $overrideMinutes min",
            onOverride,
            Modifier.fillMaxWidth(),
            enabled = grace <= 0,
        )
    }
}

/*
 * Draws the full-screen ringing screen for a to-do and turns each tap into a callback, while
 * keeping no state of its own. Ringing lays out a header with the start time, an optional mascot,
 * the title and a row of three RoundAction buttons, and each button only forwards its tap to the
 * callback it was given. What answering, snoozing, declining and each tick actually do is up to
 * the caller. The tick loop is keyed on since, so it is tied to both that value and the screen's
 * lifetime.
 */
package com.tornerex.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tornerex.task.ui.Drift
import com.tornerex.task.ui.Mood
import com.tornerex.task.ui.Sprig
import com.tornerex.task.ui.LightPalette

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.delay

/**
 * Full-screen incoming-call UI: the to-do title, the time the ring started and
 * Decline / Snooze / Answer buttons.
 */
@Composable
private fun Ringing(
    title: String,
    since: Long,
    mascot: Boolean,
    onTick: () -> Unit,
    onAnswer: () -> Unit,
    onSnooze: () -> Unit,
    onDecline: () -> Unit,
) {
    // Calls onTick once a second while this screen is shown.
    LaunchedEffect(since) {
        // The loop has no exit of its own. It stops only when the effect's coroutine is cancelled,
        // either when Ringing leaves composition or when since changes, which also restarts it.
        // onTick runs before the first delay, so the first call comes at once rather than after a
        // second.
        while (true) {
            onTick()
            delay(1000)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Drift.bg)
            .systemBarsPadding()
            .padding(horizontal = 28.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Tornerex Task", color = Drift.muted, fontSize = 15.sp)
        // since is read as epoch milliseconds and shown once in the locale's short time style,
        // such as 9:05 AM. Ticks do not change this text unless since itself changes.
        Text(
            text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(since)),
            color = Drift.muted,
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        // This spacer and the one below the title share the leftover height equally, which keeps
        // the mascot and title block centred between the header and the buttons.
        Spacer(Modifier.weight(1f))
        // When mascot is false, no space is kept for Sprig, and the text below keeps only its own
        // top padding.
        if (mascot) Sprig(Mood.CURIOUS, size = 112.dp, contentDescription = "Sprig, ready to start")
        Text(
            text = "Time to start",
            color = Drift.teal,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Heading semantics let screen readers jump straight to the title. A long title is cut off
        // after four lines.
        Text(
            text = title,
            color = Drift.text,
            fontSize = 32.sp,
            fontWeight = FontWeight(650),
            textAlign = TextAlign.Center,
            maxLines = 4,
            modifier = Modifier
                .padding(top = 8.dp)
                .semantics { heading() },
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            RoundAction("Decline", Icons.Outlined.CallEnd, LightPalette.danger, onDecline)
            // The five minutes exist only in this label. The real snooze length depends on what
            // onSnooze does.
            RoundAction("Snooze 5 min", Icons.Outlined.Snooze, Drift.accentDeep, onSnooze)
            RoundAction("Answer", Icons.Outlined.Call, LightPalette.mint, onAnswer)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Answer starts a focus session for this to-do.",
            color = Drift.faint,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 16.dp),
        )
    }
}

/**
 * Draws a coloured circle with an icon and puts the label below it, and the whole column is one
 * click target. The icon has no content description and the label is passed as onClickLabel, so
 * the button's visible text is what gets announced.
 */
@Composable
private fun RoundAction(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(34.dp))
        }
        Text(label, color = Drift.text, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/*
 * Shared pieces for task rows: tags get a fixed color from their text hash, priority numbers map
 * to a color and a label, and minute counts become short duration strings. Small composables
 * render metadata, tag pills and a pulsing tracking dot, all using Drift theme colors.
 */
package com.tornerex.task.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * labelColor picks from this palette by hash, so adding or reordering entries changes the color of
 * every existing tag.
 */
private val LabelColors = listOf(
    Color(0xFFFF6B6B), Color(0xFFFFB454), Color(0xFF3DDC97), Color(0xFF5AA9FF),
    Color(0xFFB794FF), Color(0xFFFF77C8), Color(0xFF5EEAD4), Color(0xFFFDE047),
)

@Composable
private fun MetaText(s: String) {
    Text(s, color = Drift.muted, maxLines = 1, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun Meta(icon: ImageVector, s: String, tint: Color = Drift.muted) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description, so the text next to it carries the meaning.
        Icon(icon, null, tint = tint, modifier = Modifier.size(13.dp))
        Spacer(Modifier.width(3.dp))
        Text(s, color = tint, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * floorMod keeps the index in 0 until size even when hashCode is negative, where % would give a
 * negative index and throw; equal tags always get the same color.
 */
fun labelColor(tag: String): Color = LabelColors[Math.floorMod(tag.hashCode(), LabelColors.size)]

@Composable
fun TagPill(tag: String, onClick: (() -> Unit)? = null) {
    val c = labelColor(tag)
    // The fill is the tag color at 16% alpha, and the text is that color mixed 35% toward white in
    // dark mode or black in light mode. clickable comes before padding, so the padded area also
    // takes taps.
    Text(
        "#$tag",
        modifier = Modifier
            .background(c.copy(alpha = 0.16f), RoundedCornerShape(8.dp))
            .let { if (onClick != null) it.clickable { onClick() } else it }
            .padding(horizontal = 8.dp, vertical = 2.dp),
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
        color = lerp(c, if (Drift.dark) Color.White else Color.Black, 0.35f)
    )
}

/**
 * Only 1 to 3 are priorities; any other value, including 0, gives null.
 */
fun priorityColor(p: Int): Color? = when (p) {
    1 -> Color(0xFFEF4444); 2 -> Color(0xFFF97316); 3 -> Color(0xFF3B82F6); else -> null
}

fun priorityLabel(p: Int): String = when (p) {
    1 -> "P1 Urgent"; 2 -> "P2 High"; 3 -> "P3 Medium"; else -> "No priority"
}

/**
 * For example, 90 gives "1h 30m", 120 gives "2h", and 45 gives "45m".
 */
fun dur(min: Int): String {
    val h = min / 60; val m = min % 60
    return if (min >= 60) "${h}h" + (if (m > 0) " ${m}m" else "") else "${min}m"
}

@Composable
private fun LivePill() {
    val inf = rememberInfiniteTransition(label = "live")
    // Alpha runs from 0.35 to 1 over 700 ms and back, for as long as the pill is composed.
    val pulse by inf.animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // pulse is read inside the graphicsLayer block, so each frame only updates the layer and
        // does not recompose the row.
        Box(
            Modifier
                .size(8.dp)
                .graphicsLayer { alpha = pulse }
                .background(Drift.teal, CircleShape)
        )
        Spacer(Modifier.width(4.dp))
        Text("Tracking", color = Drift.teal, style = MaterialTheme.typography.labelMedium)
    }
}

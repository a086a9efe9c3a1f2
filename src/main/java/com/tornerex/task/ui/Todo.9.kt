/*
 * Builds small Compose row controls: a tappable attribute chip, a track/stop toggle and a static
 * label pill, plus a formatter that turns milliseconds into hours and minutes. The controls keep
 * no state of their own apart from the remembered interaction source in TrackButton. Callers pass
 * in the tracking flag, the text and the click callbacks, and all colors come from Drift.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Formats a duration in milliseconds as "X h Y min", or "Y min" below one hour.
fun minutes(ms: Long): String { var m = ms / 60000; return (if (m >= 60) "${m / 60} h " else "") + "${m % 60} min" }

/**
 * Tappable chip that shows an icon next to a label and is announced to accessibility services as a
 * button.
 */
@Composable
private fun AttrChip(icon: ImageVector, text: String, tint: Color, onClick: () -> Unit) {
    Row(
        Modifier
            .heightIn(min = 32.dp)
            .background(Drift.fill, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside the icon already gives the
        // label.
        Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        // When the tint is Drift.muted, only the icon is dimmed and the label uses Drift.text so
        // it stays readable; any other tint colors both the icon and the label.
        Text(text, style = MaterialTheme.typography.labelLarge, color = if (tint == Drift.muted) Drift.text else tint)
    }
}

// Track/stop button: wash background at rest, teal while tracking.
@Composable
private fun TrackButton(tracking: Boolean, minutes: Int, onClick: () -> Unit) {
    // remember keeps the same source across recompositions, and sharing it with bouncy and
    // clickable lets both react to the same presses.
    val interaction = remember { MutableInteractionSource() }
    // The start padding comes before clip and background, so the gap sits outside the colored
    // circle, and the horizontal padding comes after them, so it sits inside.
    Row(
        Modifier
            .padding(start = 12.dp)
            .bouncy(interaction)
            .clip(CircleShape)
            .background(if (tracking) Drift.teal else Drift.wash)
            .clickable(
                onClick = onClick, interactionSource = interaction, indication = ripple(),
                role = Role.Button, onClickLabel = if (tracking) "Stop tracking" else "Track time",
            )
            .heightIn(min = 40.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (tracking) Icons.Outlined.Stop else Icons.Outlined.PlayArrow, null,
            modifier = Modifier.size(18.dp), tint = if (tracking) Drift.onTeal else Drift.teal,
        )
        Spacer(Modifier.width(6.dp))
        // Here minutes is the Int parameter, which shadows the top-level formatter. If tracking is
        // false and minutes is 0 the label is "Track", if minutes is 25 it is dur(25), and while
        // tracking it is always "Stop".
        Text(
            if (tracking) "Stop" else if (minutes > 0) dur(minutes) else "Track",
            style = MaterialTheme.typography.labelLarge, color = if (tracking) Drift.onTeal else Drift.teal,
        )
    }
}

@Composable
fun PlainPill(text: String) {
    // Background comes before padding, so the fill covers the padding, and maxLines = 1 keeps the
    // pill to a single line.
    Text(text, maxLines = 1, color = Drift.muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.background(Drift.fill, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/*
 * Renders a copyable text pill: a full-width rounded row whose monospace text sits beside a copy
 * button. Tapping the button writes the text to the clipboard from a coroutine, because the
 * Compose clipboard call suspends. It then sets remembered state so the label switches from "Copy"
 * to "Copied".
 */
package com.tornerex.task.ui

import android.content.ClipData
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// A rounded row showing the text in a monospace font, with a button that copies
// the text to the clipboard.
@Composable
private fun CopyPill(text: String, modifier: Modifier = Modifier, fill: Color = Drift.paper) {
    // Clipboard, context and scope are read from the composition once here, so the click lambda
    // can use them later.
    val clipboard = LocalClipboard.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept per call site, and nothing shown sets it back to false, so the label stays "Copied"
    // while this pill remains composed.
    var copied by remember { mutableStateOf(false) }
    // Only the start gets padding, so the button sits flush against the end edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(fill)
            .padding(start = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the button leaves, so long text wraps instead
        // of pushing the button out.
        Text(
            text = text,
            color = Drift.text,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 12.dp),
        )
        TextButton(onClick = {
            scope.launch {
                // The app's package name is used as the clip's label.
                clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(context.packageName, text)))
                // This runs only after setClipEntry returns, so "Copied" appears once the write
                // has finished.
                copied = true
            }
        }) {
            Text(
                if (copied) "Copied" else "Copy",
                color = Drift.teal,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

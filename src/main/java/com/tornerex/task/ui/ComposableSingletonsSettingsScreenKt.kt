/*
 * Keeps the settings screen's fixed UI pieces as top-level composable lambdas, created once and
 * handed by reference into slots for card content, badges, button labels and how-to bodies. The
 * connect sheet body reads the server URL from Agent and shows it in copy pills and a ready-made
 * command, with colours drawn from the Drift palette.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tornerex.task.Agent

/**
 * Composable lambdas used by the settings screen.
 */
internal val aboutText: @Composable (() -> Unit) =
    @Composable {
    CardTitle("About")
    Text("Corvel Task 2.4.0 \u00b7 Corvel Technologies",
              color = Drift.text,
              fontSize = 14.sp,
              fontWeight = FontWeight.Medium)
    Text("Help: corvel.example",
              color = Drift.muted,
              fontSize = 13.sp)
}

/**
 * Both badges pass filled = false and differ only in icon and colour.
 */
internal val autoAwesomeBadge: @Composable (() -> Unit) =
    @Composable {
    Badge(Icons.Outlined.AutoAwesome,
              Drift.accentDeep,
              filled = false)
}

internal val linkBadge: @Composable (() -> Unit) =
    @Composable {
    Badge(Icons.Outlined.Link,
              Drift.indigo,
              filled = false)
}

/**
 * The RowScope receiver lets this label fill a button's row content slot.
 */
internal val disconnectButton: @Composable (RowScope.() -> Unit) =
    @Composable {
    Text("Disconnect",
              color = Drift.danger,
              fontSize = 15.sp)
}

/**
 * Plain step texts are wrapped in lambdas so HowTo receives them as its body slot.
 */
internal val claudeSteps: @Composable (() -> Unit) =
    @Composable {
    Steps("Settings \u2192 Connectors \u2192 Add custom connector \u2192 paste the URL \u2192 Connect, then sign in with Google and tap Allow.")
}

internal val chatGptSteps: @Composable (() -> Unit) =
    @Composable {
    Steps("Settings \u2192 Apps \u2192 turn on Developer mode \u2192 Create \u2192 paste the URL \u2192 sign in with Google.")
}

// Body of the "connect your AI" sheet: server URL, per-client instructions and a footnote.
internal val sheetContent: @Composable (ColumnScope.(it: () -> Unit) -> Unit) =
    @Composable {
    // Read once so the top pill and the command below always show the same URL.
    val mcpUrl = Agent.mcpUrl
    Text("Add Corvel as a connector and your AI can work with your to-dos. The server URL:",
              modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
              color = Drift.muted,
              style = MaterialTheme.typography.bodyMedium)
    CopyPill(mcpUrl,
              Modifier.padding(horizontal = 16.dp))
    HowTo("Claude app", claudeSteps)
    HowTo("ChatGPT", chatGptSteps)
    // The command is plain concatenation with a single space before the URL, so the URL is its
    // last argument.
    HowTo("Claude Code") {
        CopyPill("claude mcp add --transport http corvel " + mcpUrl,
                  Modifier.padding(top = 8.dp),
                  Drift.fill)
        Steps("Then run /mcp and sign in.")
    }
    // The permission statement is fixed text and is not derived from anything the connected AI is
    // actually allowed to do.
    Footnote("Connected AI can see, add, edit, complete and reschedule your to-dos. It can't delete anything. Disconnect any time below.",
              Modifier.padding(top = 4.dp))
}

/*
 * Renders the Google Calendar card of the settings screen from the view model's `calStatus`,
 * choosing among three states: a placeholder while it is null, a connected view, and a connect or
 * reconnect prompt. In the connected view, each calendar is a toggle chip, and disconnecting asks
 * for confirmation inline. The caller owns the `disconnectDialogOpen` and `connecting` flags as
 * `MutableState`, so their values persist across recompositions of this section. Any `calError` is
 * shown under whichever state rendered.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import kotlinx.coroutines.CoroutineScope

// Google Calendar section of the settings screen, with its connect, disconnect and calendar toggles.
@Composable
private fun CalendarSection(
    model: DriftViewModel,
    scope: CoroutineScope,
    uriHandler: UriHandler,
    disconnectDialogOpen: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
) {
    CardTitle("Google Calendar")
    // Reading `calStatus` once into a local gives every branch the same value and lets the
    // compiler smart-cast it after the null check.
    val status = model.calStatus
    // The null case must come first so that later branches can read `status.connected` and
    // `status.status` without null handling.
    when {
        status == null -> Text("Checking…", color = Drift.muted)

        status.connected -> {
            Text(
                "Connected" + (status.email?.let { " as $it" } ?: ""),
                color = Drift.text,
                fontSize = 16.sp,
            )
            Text(
                "Show events from:",
                color = Drift.muted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Destructuring is positional, so id, name and enabled follow the component order
                // of each calendar entry. Each chip's click lambda is remembered until model,
                // status, id or enabled changes, and a new status rebuilds every lambda.
                status.calendars.forEach { (id, name, enabled) ->
                    GlassChip(
                        text = name,
                        selected = enabled,
                        onClick = remember(model, status, id, enabled) {
                            { onCalendarToggle(model, status, id, enabled) }
                        },
                    )
                }
            }
            // While the caller's flag is true, the single Disconnect button is replaced by a
            // warning message and a Keep/Disconnect pair.
            if (disconnectDialogOpen.value) {
                Text(
                    "Disconnect? Tornerex deletes its stored Google access and stops showing events. " +
                        "Events already created stay in your calendar.",
                    color = Drift.text,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keep only clears the flag, which brings back the plain Disconnect button.
                    QuietButton(
                        text = "Keep",
                        onClick = remember { { disconnectDialogOpen.value = false } },
                    )
                    // The confirming button passes both the model and the flag to `disconnect`.
                    QuietButton(
                        text = "Disconnect",
                        onClick = remember(model) {
                            { disconnect(model, disconnectDialogOpen) }
                        },
                        color = Drift.danger,
                    )
                }
            } else {
                QuietButton(
                    text = "Disconnect",
                    onClick = remember { { disconnectDialogOpen.value = true } },
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }

        else -> {
            // Only the status string "revoked" gets amber text and a Reconnect label; any other
            // non-connected status shows the generic muted message.
            Text(
                if (status.status == "revoked") {
                    "Access was removed in your Google account. Reconnect to continue."
                } else {
                    "Not connected. A separate Google permission from sign-in."
                },
                color = if (status.status == "revoked") Drift.amber else Drift.muted,
                fontSize = 14.sp,
            )
            val label = if (status.status == "revoked") "Reconnect" else "Connect Google Calendar"
            // Both labels trigger the same `connect` call, which also receives the caller's
            // `connecting` flag.
            PrimaryButton(
                text = label,
                onClick = remember(scope, model, uriHandler) {
                    { connect(scope, model, uriHandler, connecting) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        }
    }
    // The error sits outside the `when`, so it can appear under any branch, even while the status
    // is still null.
    model.calError?.let {
        Text(it, color = Drift.amber, fontSize = 13.sp)
    }
}

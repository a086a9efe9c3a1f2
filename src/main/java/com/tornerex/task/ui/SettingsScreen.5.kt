/*
 * Builds the settings card for AI features: an Assistant entry, a row that opens the connect
 * sheet, and a list of connected app grants with a Disconnect button on each. The grants and any
 * load error live in local Compose state. That state is handed to loadAiCard and confirmDisconnect
 * as getter and setter lambdas, so those helpers read and write it directly and the card
 * recomposes. Disconnecting takes two steps: tapping a row only marks it pending, and the confirm
 * dialog's action performs the disconnect.
 */
package com.tornerex.task.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.AgentGrant
import java.text.DateFormat
import java.util.Date

@Composable
private fun AiCard(onAssistant: () -> Unit) {
    // Scope bound to this composition, handed to confirmDisconnect so its work can run after the
    // dialog's click callback returns and is cancelled if the card leaves the screen.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet and shows "Checking…". An empty list means loading finished with
    // no apps.
    var grants by remember { mutableStateOf<List<AgentGrant>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Saveable, so an open connect sheet survives configuration changes; the other state here
    // resets instead.
    var showConnect by rememberSaveable { mutableStateOf(false) }
    // The grant waiting for confirmation; while non-null the dialog below is shown.
    var pending by remember { mutableStateOf<AgentGrant?>(null) }

    // Keyed on Unit, so loading starts once when the card enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { loadAiCard({ grants }, { grants = it }, { loadError }, { loadError = it }) }

    Card(Modifier, 0) {
        Column(modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp)) {
            CardTitle("AI & connections")
        }
        GroupRow(
            "Assistant",
            onAssistant,
            { Icon(Icons.Outlined.AutoAwesome, contentDescription = null) },
            chevron = true,
        )
        GroupRow(
            "Connect Claude or ChatGPT",
            { showConnect = true },
            { Icon(Icons.Outlined.Link, contentDescription = null) },
            chevron = true,
            divider = false,
        )

        Column(
            modifier = Modifier.padding(start = 18.dp, end = 8.dp, top = 14.dp, bottom = 12.dp),
        ) {
            Text(
                "Connected apps",
                color = Drift.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            val g = grants
            val err = loadError
            // Branch order matters: an error wins even if grants were loaded, and the null check
            // must come before isEmpty.
            when {
                err != null -> Text(err, color = Drift.muted, fontSize = 14.sp)
                g == null -> Text("Checking…", color = Drift.muted, fontSize = 14.sp)
                g.isEmpty() -> Text("No AI apps connected.", color = Drift.muted, fontSize = 14.sp)
                else -> g.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.client, color = Drift.text, fontSize = 16.sp)
                            // Empty when the app was never used, leaving "Connected <date>".
                            // Otherwise it adds a relative time like " · last used 5 minutes ago",
                            // at minute resolution, not seconds.
                            val lastUsed = item.lastUsedAt?.let { " · last used " +
                                DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(),
                                    DateUtils.MINUTE_IN_MILLIS) }.orEmpty()
                            Text(
                                "Connected ${DateFormat.getDateInstance().format(Date(item.createdAt))}$lastUsed",
                                color = Drift.muted, fontSize = 13.sp,
                            )
                        }
                        // Only selects the grant; nothing is revoked until the dialog is
                        // confirmed.
                        TextButton(onClick = { pending = item }) {
                            Text("Disconnect", color = Drift.red)
                        }
                    }
                }
            }
        }
    }

    if (showConnect) ConnectAiSheet(onDismiss = { showConnect = false })

    // Dismissing clears pending and closes the dialog, while the confirm action passes the
    // selected grant and the state accessors to confirmDisconnect.
    pending?.let { target ->
        ConfirmDialog(
            title = "Disconnect ${target.client}?",
            detail = "It loses access to your to-dos right away. You can connect it again any time.",
            confirm = "Disconnect",
            onDismiss = { pending = null },
            onConfirm = {
                confirmDisconnect(scope, target, { loadError }, { loadError = it }, { grants }, { grants = it })
            },
        )
    }
}

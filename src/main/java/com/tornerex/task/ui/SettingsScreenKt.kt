/*
 * Backs the AI connection part of settings by keeping the grant list, an error message and the
 * grant picked for revoking in Compose MutableState holders. loadAiCard refills the grants, and
 * launchGrantAction runs a revoke in a caller-supplied coroutine scope. Failures go into the
 * message state instead of being thrown.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tornerex.task.Agent
import com.tornerex.task.AgentGrant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun grantsOf(state: MutableState<List<AgentGrant>>) = state.value
private fun messageOf(state: MutableState<String?>) = state.value
private fun isEnabledOf(state: MutableState<Boolean>) = state.value
private fun setEnabled(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun grantOf(state: MutableState<AgentGrant?>) = state.value

/** Refresh the grant list, surfacing any failure. */
suspend fun loadAiCard(message: MutableState<String?>, grants: MutableState<List<AgentGrant>>) {
    // Clearing first keeps a previous error from lingering after a successful reload; on failure
    // the grant list keeps its old value.
    message.value = null
    runCatching { Agent.grants() }
        .onSuccess { grants.value = it }
        .onFailure { message.value = it.message }
}

private fun showGrantPicker(grant: AgentGrant, picker: MutableState<AgentGrant?>) {
    // A non-null picker value holds the grant awaiting revoke; grantAction resets it to null.
    picker.value = grant
}

private fun launchGrantAction(
    scope: CoroutineScope,
    grant: AgentGrant,
    picker: MutableState<AgentGrant?>,
    message: MutableState<String?>,
) {
    // The revoke runs in the given scope, so this returns at once without suspending.
    scope.launch { grantAction(grant, picker, message) }
}

private suspend fun grantAction(
    grant: AgentGrant,
    picker: MutableState<AgentGrant?>,
    message: MutableState<String?>,
) {
    // Clearing the picker before revoking means it closes even when the revoke fails; the grant
    // list is not reloaded here.
    picker.value = null
    runCatching { Agent.revoke(grant) }
        .onFailure { message.value = it.message }
}

@Composable
private fun ConnectAiSheet(onDismiss: () -> Unit) {
    Sheet(onDismiss, "Connect AI") { }
}

@Composable
private fun HowTo(title: String, content: @Composable () -> Unit) {
    // The top padding spaces consecutive HowTo cards apart.
    Grouped(Modifier.padding(top = 12.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = Drift.text, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun Steps(text: String) {
    Text(text, modifier = Modifier.padding(top = 6.dp), color = Drift.muted, style = MaterialTheme.typography.bodyMedium)
}

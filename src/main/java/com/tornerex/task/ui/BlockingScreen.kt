/*
 * The blocking rules: the distracting apps, chosen from the installed launcher apps and paused
 * while a focus session runs, a daily budget of minutes for them, and the health of what Android
 * blocking rests on. Save writes the selection through saveDistractingSelection.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.block.AppEntry
import com.tornerex.task.block.BlockService

@Composable
fun BlockingScreen(vm: DriftViewModel, pad: PaddingValues) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { vm.refreshHealth() }
    // Empty until the catalog has loaded off the main thread.
    val apps by produceState(emptyList<AppEntry>(), context) { loadInstalledApps(context) }
    val sel = remember { mutableStateOf(vm.block.focusApps) }
    // 0 is no new budget; the saved group's minutes otherwise.
    val budget = remember { mutableIntStateOf(vm.block.budgets.firstOrNull()?.minutes ?: 0) }
    val health = vm.health

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Blocking", "Focus tools")

        Card {
            CardTitle("Health")
            HealthRow(
                "Blocking access",
                when {
                    health?.canBlock == true -> Health.OK
                    health?.accessibility == true -> Health.WARN
                    else -> Health.OFF
                },
                "Turn on",
            ) {
                // Tapping it after reading this screen is the consent BlockService asks for.
                vm.prefs.blockingConsent = true
                context.startActivity(BlockService.settingsIntent())
            }
            HealthRow("Usage access (budgets)", if (health?.usageAccess == true) Health.OK else Health.WARN, "Allow") {
                context.startActivity(vm.usageRepo.settingsIntent())
            }
            HealthRow("Notifications", if (health?.notifications == true) Health.OK else Health.WARN)
            HealthRow("Battery unrestricted", if (health?.batteryUnrestricted == true) Health.OK else Health.WARN)
            HealthRow("Exact alarms", if (health?.exactAlarms == true) Health.OK else Health.WARN)
            BlockService.issue?.let { Text(it, color = Drift.amber, fontSize = 13.sp) }
        }

        Card {
            CardTitle("Distracting apps")
            Text("Paused while you focus.", color = Drift.muted, fontSize = 13.sp)
            apps.forEach { app ->
                ToggleRow(app.name, null, app.pkg in sel.value, { on ->
                    sel.value = if (on) sel.value + app.pkg else sel.value - app.pkg
                })
            }
        }

        Card {
            CardTitle("Daily budget")
            Text(
                "Once the chosen apps have had this much time today, they stay blocked until midnight.",
                color = Drift.muted, fontSize = 13.sp,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the chosen length again leaves it chosen.
                listOf(15, 30, 60, 120).forEach { m ->
                    GlassChip("${m}m", budget.intValue == m, { budget.intValue = m })
                }
            }
            if (health != null && !health.canBudget) {
                Text("Budgets need blocking and usage access.", color = Drift.amber, fontSize = 13.sp)
            }
        }

        PrimaryButton("Save", { saveDistractingSelection(vm, sel, budget) }, Modifier.fillMaxWidth())
    }
}

/** One health check: its name, its state, and the way to fix it when it isn't OK. */
@Composable
private fun HealthRow(label: String, state: Health, fixLabel: String? = null, fix: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Drift.text, fontSize = 15.sp)
            Text(
                when (state) { Health.OK -> "OK"; Health.WARN -> "Not granted"; Health.OFF -> "Off" },
                color = when (state) { Health.OK -> Drift.teal; Health.WARN -> Drift.amber; Health.OFF -> Drift.danger },
                fontSize = 13.sp,
            )
        }
        if (fixLabel != null && state != Health.OK) QuietButton(fixLabel, fix)
    }
}

/*
 * Builds the scrollable settings screen as one column of cards, each reading its starting values
 * from the view model and writing every change straight back to it. On entry it starts a one-time
 * load of calendar and health data, which the calendar card and the exact-alarm notice depend on.
 * One nullable message state is shared between the export flow and the calendar card, so whichever
 * writes last is the text shown under the title. Data export goes through the system's
 * create-document picker, and the file is written on a coroutine. Sign-out and account deletion
 * need the hosting Activity and are skipped when there is none.
 */
package com.tornerex.task.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornerex.task.DriftViewModel
import com.tornerex.task.ThemeMode
import kotlinx.coroutines.launch

/**
 * Navigation leaves this screen only through the callbacks, and pad is applied inside the
 * scrolling content, so it scrolls along with the cards.
 */
@Composable
fun SettingsScreen(
    vm: DriftViewModel,
    pad: PaddingValues,
    onBack: () -> Unit,
    onBlocking: () -> Unit,
    onAssistant: () -> Unit,
    onPro: () -> Unit,
) {
    // Can be null when the screen is not hosted by an Activity; the account buttons then do
    // nothing.
    val activity = LocalActivity.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The MutableState object itself is kept so it can be handed to calendarCard, while the
    // delegated var below reads and writes the same value.
    val messageState = remember { mutableStateOf<String?>(null) }
    var exportMessage by messageState
    var confirmDelete by remember { mutableStateOf(false) }
    // Shared with the calendar card, which updates it while it works.
    val calendarBusy = remember { mutableStateOf(false) }
    // collectAsState recomposes the screen each time the billing flows emit, so the plan card
    // always reflects the latest shop and message.
    val shop by vm.billing.shop.collectAsState()
    val billingMessage by vm.billing.message.collectAsState()

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.loadCalendar()
        vm.refreshHealth()
    }

    // The picker returns a content Uri that the user chose, or null if they backed out.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the notice appears at once even if the export is
        // slow.
        exportMessage = "Preparing your export..."
        scope.launch {
            // Any exception from building the JSON, opening the stream or writing ends as "Export
            // failed." A null stream throws through error(), so that case also shows the generic
            // failure and never its own text.
            exportMessage = runCatching {
                val bytes = vm.exportPersonalDataJson().toByteArray()
                // use closes the stream even when write throws.
                context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: error("Pick a file to write the export to.")
                "Exported to the file you picked."
            }.getOrDefault("Export failed.")
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With no signed-in user the subtitle is an empty string rather than null.
            ScreenTitle("Settings", vm.user?.email ?: "", Modifier.weight(1f))
            QuietButton("Done", onBack)
        }
        // The polite live region lets screen readers announce each new export or calendar message
        // without interrupting.
        exportMessage?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = Drift.teal,
                fontSize = 14.sp,
            )
        }

        Card { planCard(vm, uriHandler, context, scope, onPro, shop, activity, billingMessage) }

        Card { calendarCard(vm, scope, uriHandler, calendarBusy, messageState) }

        AiCard(onAssistant = onAssistant)

        Card {
            CardTitle("Voice capture")
            // The toggle's local state is seeded from prefs only on first composition and then
            // tracks taps. A prefs change made elsewhere while this screen is showing is not
            // picked up.
            var cloudOn by remember { mutableStateOf(vm.prefs.voiceCloudConsent) }
            ToggleRow(
                "Cloud transcription",
                "Audio is sent to Brightpath's server and OpenAI to turn speech into tasks, then " +
                    "discarded. Off: your phone's own recognizer is used and only text is sent for " +
                    "interpretation if you choose.",
                cloudOn,
                { cloudOn = it; vm.setVoiceCloudConsent(it) },
            )
        }

        Card {
            CardTitle("Focus")
            var focusDefault by remember { mutableStateOf(vm.prefs.focusMin) }
            Text("Default length", color = Drift.muted, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these three lengths are offered. If the stored default is any other value,
                // such as 30, no chip appears selected.
                listOf(15, 25, 45).forEach { minutes ->
                    GlassChip("${minutes}m", focusDefault == minutes, {
                        focusDefault = minutes
                        vm.setFocusDefault(minutes)
                    })
                }
            }
            var haptics by remember { mutableStateOf(vm.prefs.haptics) }
            ToggleRow("Haptics", "A gentle tap when you complete things and when focus ends.", haptics, {
                haptics = it; vm.setHaptics(it)
            })
            // Unknown health counts as not granted; the permission only exists from Android 12.
            val exactOk = vm.health?.exactAlarms == true
            // Android 12 is API level 31 (S). Below that, nothing is shown even when health is
            // unknown.
            if (!exactOk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Text(
                    "Timer endings can be a little late while the phone sleeps. Allow exact " +
                        "alarms for on-the-second completion.",
                    color = Drift.muted,
                    fontSize = 13.sp,
                )
                QuietButton(
                    "Allow exact alarms",
                    { context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                    Modifier.padding(top = 6.dp),
                )
            }
        }

        Card { permissionsCard(context, vm) }

        Card {
            CardTitle("Screen time and blocking")
            var trackingPaused by remember { mutableStateOf(vm.prefs.trackingPaused) }
            var usageShare by remember { mutableStateOf(vm.prefs.usageShare) }
            ToggleRow(
                "Pause tracking",
                "Stops reading usage, budgets and uploads. Android access stays granted.",
                trackingPaused,
                { trackingPaused = it; vm.setTrackingPaused(it) },
            )
            // The trailing argument is the local pause state inverted, so this row reacts as soon
            // as Pause tracking flips, without waiting on the view model.
            ToggleRow(
                "Show screen time on the web",
                "Uploads only a daily total and your top 10 app names. Turning this off deletes " +
                    "what was uploaded.",
                usageShare,
                { usageShare = it; vm.setUsageShare(it) },
                !trackingPaused,
            )
            QuietButton(
                "Blocking rules and health",
                onBlocking,
                Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }

        Card {
            CardTitle("Appearance")
            // The pill index is the enum ordinal and is mapped back through ThemeMode.entries. The
            // label order must match the enum order: tapping index 2 picks entries[2], which must
            // be the dark mode.
            val theme = vm.themeMode
            GlassSegmented(
                listOf("System", "Light", "Dark"),
                theme.ordinal,
                { vm.updateTheme(ThemeMode.entries[it]) },
            )
            // Unlike the toggles above, this one reads the view model on every recomposition and
            // keeps no remembered copy.
            ToggleRow("Show Sprig", null, vm.mascot, vm::updateMascot)
            Text(
                "Motion follows Android's \u201cRemove animations\u201d setting.",
                color = Drift.faint,
                fontSize = 12.sp,
            )
        }

        Card {
            CardTitle("Your data")
            Text(
                "In your account (synced): tasks, task notes and checklists, habits, focus " +
                    "sessions, preferences, and — only if you turn it on — daily screen-time totals.",
                color = Drift.text,
                fontSize = 14.sp,
            )
            Text(
                "Only on this phone: app selections, blocking rules, per-app usage detail and " +
                    "blocking history.",
                color = Drift.text,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The string is only the suggested file name, and the user can change it in the
                // picker.
                QuietButton("Export data") { exportLauncher.launch("brightpath-planner-export.json") }
                QuietButton("Privacy policy") {
                    uriHandler.openUri("https://brightpath.example/tasks/privacy")
                }
            }
        }

        Card {
            CardTitle("Account")
            Text(vm.user?.email ?: "", color = Drift.text, fontSize = 15.sp)
            // Deletion takes two taps. The first only flips this remembered flag, and only Cancel
            // sets it back.
            if (confirmDelete) {
                Text(
                    "This permanently deletes your Brightpath Planner account: every task, habit, " +
                        "focus session, calendar connection and preference, on all devices. It " +
                        "can't be undone. Google will ask you to confirm it's you.",
                    color = Drift.text,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QuietButton("Cancel") { confirmDelete = false }
                    // Both the label and the enabled state follow vm.busy, so the button cannot
                    // start a second deletion while one is running.
                    QuietButton(
                        if (vm.busy) "Deleting…" else "Delete forever",
                        {
                            // Copying to a local val lets Kotlin smart-cast the nullable Activity.
                            val current = activity
                            if (current != null) vm.deleteAccount(current)
                        },
                        enabled = !vm.busy,
                        color = Drift.danger,
                    )
                }
            } else {
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Sign out is disabled while the view model is busy, but Delete account is
                    // not, because it only opens the confirmation.
                    QuietButton(
                        "Sign out",
                        { val current = activity; if (current != null) vm.signOut(current) },
                        enabled = !vm.busy,
                    )
                    QuietButton("Delete account", { confirmDelete = true }, color = Drift.danger)
                }
            }
            // Shown below whichever button row is visible, so a failed sign-out or deletion stays
            // in view until the view model clears authError.
            vm.authError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = Drift.danger,
                    fontSize = 13.sp,
                )
            }
        }

        Card {}
    }
}

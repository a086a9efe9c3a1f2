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

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.tornerex.task.Agent
import com.tornerex.task.AgentGrant
import com.tornerex.task.CalStatus
import com.tornerex.task.CallAlarm
import com.tornerex.task.DriftViewModel
import com.tornerex.task.ThemeMode
import com.tornerex.task.billing.Shop
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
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

        Card { ProSection(vm, uriHandler, context, onPro, shop, activity, billingMessage, scope) }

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
                QuietButton("Export data", { exportLauncher.launch("brightpath-planner-export.json") })
                QuietButton("Privacy policy", {
                    uriHandler.openUri("https://brightpath.example/tasks/privacy")
                })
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
                    QuietButton("Cancel", { confirmDelete = false })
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

        Card { aboutText() }
    }
}

/**
 * The subscription card, driven by the view model's billing state and entitlement. ProSection
 * shows entitlement details when active; otherwise it shows one purchase button per product from
 * the shop state.
 */
@Composable
private fun ProSection(
    model: DriftViewModel, uriHandler: UriHandler, context: Context,
    onProClick: () -> Unit, shop: Shop, activity: Activity?, message: String?,
    scope: CoroutineScope
) {
    CardTitle("Brindlewood Pro")
    val e = model.entitlement

    if (e.active) {
        // expiresAt is read as epoch milliseconds and formatted with the device's default date
        // style. When it is null, the suffix is empty and the text reads just "Active".
        val renews = e.expiresAt?.let { " · renews or ends ${DateFormat.getDateInstance().format(Date(it))}" } ?: ""
        Text("Active$renews", color = Drift.text, fontSize = 16.sp)
        Text(
            if (e.source == "grant") "Granted by Brindlewood." else "Purchased through Google Play. Manage or cancel in the Play Store.",
            color = Drift.muted, fontSize = 13.sp
        )
        // Only a "play" source gets the manage link, so granted entitlements show no button.
        if (e.source == "play") {
            QuietButton("Manage subscription", {
                uriHandler.openUri("https://play.google.com/store/account/subscriptions?package=${context.packageName}")
            }, Modifier.padding(top = 8.dp))
        }
    } else {
        // The store offer is shown only when there is no active entitlement.
        when (shop) {
            Shop.Loading -> Text("Checking Google Play…", color = Drift.muted)
            Shop.NotConfigured -> Text(
                "Purchases aren't available in this build yet. The AI features unlock when Pro launches.",
                color = Drift.muted, fontSize = 14.sp
            )
            is Shop.Unavailable -> Text(shop.why, color = Drift.muted, fontSize = 14.sp)
            is Shop.Ready -> shop.products.forEach { product ->
                val price = product.subscriptionOfferDetails?.firstOrNull()
                    ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
                    ?: product.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                // The price comes from the last pricing phase of the first subscription offer. For
                // example, phases [free trial, 4.99] give 4.99. Otherwise it falls back to the
                // one-time price, or to an empty string, which leaves the label ending in " · ".
                PrimaryButton(
                    "${product.name} · $price",
                    {
                        if (activity != null) model.billing.buy(activity, product)
                    },
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                )
            }
        }
    }

    // Restore is offered once the store is ready, and also to an entitled user while the store is
    // loading or unavailable.
    if (shop is Shop.Ready || e.active) {
        QuietButton("Restore purchases", {
            scope.launch { restoreBilling(model) }
        }, Modifier.padding(top = 4.dp))
    }

    if (message != null) {
        Text(message, modifier = Modifier.padding(top = 6.dp), color = Drift.teal, fontSize = 13.sp)
    }
    // Only the label depends on the entitlement; both states call the same onProClick.
    QuietButton(if (e.active) "What's in Pro" else "See what Pro adds", onProClick, Modifier.fillMaxWidth().padding(top = 8.dp))
    Text(
        "Export, deletion and cancellation are always available, with or without Pro.",
        modifier = Modifier.padding(top = 6.dp), color = Drift.faint, fontSize = 12.sp
    )
}

/** The settings screen's calendar card; a connect link that can't be had is told in [note]. */
@Composable
private fun calendarCard(
    model: DriftViewModel,
    scope: CoroutineScope,
    uriHandler: UriHandler,
    connecting: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val disconnectDialogOpen = remember { mutableStateOf(false) }
    CalendarSection(model, scope, uriHandler, disconnectDialogOpen, connecting, note)
}

/*
 * Renders the Google Calendar card of the settings screen from the view model's `calStatus`,
 * choosing among three states: a placeholder while it is null, a connected view, and a connect or
 * reconnect prompt. In the connected view, each calendar is a toggle chip, and disconnecting asks
 * for confirmation inline. The caller owns the `disconnectDialogOpen` and `connecting` flags as
 * `MutableState`, so their values persist across recompositions of this section. Any `calError` is
 * shown under whichever state rendered.
 */
// Google Calendar section of the settings screen, with its connect, disconnect and calendar toggles.
@Composable
private fun CalendarSection(
    model: DriftViewModel,
    scope: CoroutineScope,
    uriHandler: UriHandler,
    disconnectDialogOpen: MutableState<Boolean>,
    connecting: MutableState<Boolean>,
    note: MutableState<String?>,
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
                    { connect(scope, model, uriHandler, connecting, note) }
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

private fun onCalendarToggle(model: DriftViewModel, status: CalStatus, id: String, enabled: Boolean) {
    // Flip the tapped calendar and keep the others as they are.
    model.selectCalendars(
        status.calendars
            .filter { if (it.first == id) !enabled else it.third }
            .map { it.first }
    )
}

private fun disconnect(model: DriftViewModel, disconnectDialogOpen: MutableState<Boolean>) {
    disconnectDialogOpen.value = false
    model.disconnectCalendar()
}

private fun connect(
    scope: CoroutineScope,
    model: DriftViewModel,
    uriHandler: UriHandler,
    connecting: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    scope.launch {
        connecting.value = true
        openCalendarConnect(model, uriHandler, note)
        // Reached only after openCalendarConnect returns normally; if it throws, this
        // reset is skipped.
        connecting.value = false
    }
}

/*
 * The reminders card. System-owned permissions (battery optimization exemption and full-screen
 * alerts) can change outside the app, so they are re-read whenever the screen resumes.
 */
@Composable
private fun permissionsCard(context: Context, model: DriftViewModel) {
    CardTitle("Reminders")
    // The cast assumes the platform returns a PowerManager for POWER_SERVICE, which Android
    // guarantees for this constant.
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Recheck battery exemption each time you return from the OS dialog.
    val batteryExempt = remember { mutableStateOf(pm.isIgnoringBatteryOptimizations(context.packageName)) }
    // Runs on every resume, including the first, so returning from the system battery dialog
    // refreshes the flag; onPauseOrDispose must be returned but has nothing to undo here.
    LifecycleResumeEffect(Unit) {
        batteryExempt.value = pm.isIgnoringBatteryOptimizations(context.packageName)
        onPauseOrDispose {}
    }
    var ringLikeCall by remember { mutableStateOf(model.prefs.ringLikeCall) }
    // Seeded at composition and refreshed by the resume effect below, so granting the
    // permission in system settings hides the hint on return.
    var canFullScreen by remember { mutableStateOf(CallAlarm.canFullScreen(context)) }
    // The full-screen permission can change in system settings; recheck on resume.
    LifecycleResumeEffect(Unit) {
        canFullScreen = CallAlarm.canFullScreen(context)
        onPauseOrDispose {}
    }
    ToggleRow(
        "Ring like a call when a to-do starts",
        "At a to-do's start time, a full-screen alarm rings for up to a minute. Answer starts a focus session.",
        ringLikeCall,
        onChange = { next ->
            ringLikeCall = next
            model.prefs.ringLikeCall = next
        },
    )
    // The hint and button appear only when ringing is on, full-screen intents are not yet
    // allowed, and the device runs API level 34 or higher.
    if (ringLikeCall && !canFullScreen && Build.VERSION.SDK_INT >= 34) {
        Text(
            "Android shows the alarm as a banner until you allow full-screen alerts.",
            color = Drift.muted, fontSize = 13.sp,
        )
        QuietButton(
            "Allow full-screen alerts",
            {
                // The package: URI scopes the system page to this app, and
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                // Activity.
                context.startActivity(
                    Intent(
                        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                        Uri.parse("package:" + context.packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
            Modifier.padding(top = 6.dp),
        )
    }
    if (!batteryExempt.value) {
        Text(
            "Android may hold reminders and timer endings back to save battery.",
            color = Drift.muted, fontSize = 13.sp,
        )
        QuietButton(
            "Allow background activity",
            {
                context.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.packageName)
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
            Modifier.padding(top = 6.dp),
        )
    }
}

/*
 * Builds the settings card for AI features: an Assistant entry, a row that opens the connect
 * sheet, and a list of connected app grants with a Disconnect button on each. The grants and any
 * load error live in local Compose state. The state holders are handed to loadAiCard and
 * revokeGrant, so those helpers write them directly and the card recomposes.
 * Disconnecting takes two steps: tapping a row only marks it pending, and the confirm
 * dialog's action performs the disconnect.
 */
@Composable
private fun AiCard(onAssistant: () -> Unit) {
    // Scope bound to this composition, running the revoke so its work can run after the
    // dialog's click callback returns and is cancelled if the card leaves the screen.
    val scope = rememberCoroutineScope()
    // Null means not loaded yet and shows "Checking…". An empty list means loading finished with
    // no apps.
    val grantsState = remember { mutableStateOf<List<AgentGrant>?>(null) }
    val grants by grantsState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    // Saveable, so an open connect sheet survives configuration changes; the other state here
    // resets instead.
    var showConnect by rememberSaveable { mutableStateOf(false) }
    // The grant waiting for confirmation; while non-null the dialog below is shown.
    var pending by remember { mutableStateOf<AgentGrant?>(null) }

    // Keyed on Unit, so loading starts once when the card enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { loadAiCard(loadErrorState, grantsState) }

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
    // selected grant and the state holders to revokeGrant.
    pending?.let { target ->
        ConfirmDialog(
            title = "Disconnect ${target.client}?",
            detail = "It loses access to your to-dos right away. You can connect it again any time.",
            confirm = "Disconnect",
            onDismiss = { pending = null },
            onConfirm = {
                scope.launch { revokeGrant(target, loadErrorState, grantsState) }
            },
        )
    }
}

/*
 * Renders a copyable text pill: a full-width rounded row whose monospace text sits beside a copy
 * button. Tapping the button writes the text to the clipboard from a coroutine, because the
 * Compose clipboard call suspends. It then sets remembered state so the label switches from "Copy"
 * to "Copied".
 */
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

/*
 * Backs the AI connection part of settings by keeping the grant list, an error message and the
 * grant picked for revoking in Compose MutableState holders. loadAiCard refills the grants, and
 * launchGrantAction runs a revoke in a caller-supplied coroutine scope. Failures go into the
 * message state instead of being thrown.
 */
private fun grantsOf(state: MutableState<List<AgentGrant>>) = state.value
private fun messageOf(state: MutableState<String?>) = state.value
private fun isEnabledOf(state: MutableState<Boolean>) = state.value
private fun setEnabled(state: MutableState<Boolean>, enabled: Boolean) { state.value = enabled }
private fun grantOf(state: MutableState<AgentGrant?>) = state.value

/** Refresh the grant list, surfacing any failure. */
suspend fun loadAiCard(message: MutableState<String?>, grants: MutableState<List<AgentGrant>?>) {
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
    runCatching { Agent.revoke(grant.id) }
        .onFailure { message.value = it.message }
}

@Composable
private fun ConnectAiSheet(onDismiss: () -> Unit) {
    Sheet(onDismiss, "Connect AI", content = sheetContent)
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

/*
 * Keeps the settings screen's fixed UI pieces as top-level composable lambdas, created once and
 * handed by reference into slots for card content, badges, button labels and how-to bodies. The
 * connect sheet body reads the server URL from Agent and shows it in copy pills and a ready-made
 * command, with colours drawn from the Drift palette.
 */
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
internal val sheetContent: @Composable (ColumnScope.(close: () -> Unit) -> Unit) =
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

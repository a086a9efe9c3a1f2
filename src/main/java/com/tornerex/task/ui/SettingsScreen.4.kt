/*
 * Renders the settings screen as one scrolling column of cards, each driven by state flows
 * collected from DriftViewModel. Data flows one way: model flows become Compose state, and taps
 * either call model methods or write model.prefs directly while a local mutable state mirrors the
 * new value so the UI updates at once. System-owned permissions (battery optimization exemption
 * and full-screen alerts) can change outside the app, so they are re-read whenever the screen
 * resumes. Calendar connection runs in a coroutine scope tied to this composition, so it is
 * cancelled if the screen leaves composition.
 */
package com.tornerex.task.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.tornerex.task.CallAlarm
import com.tornerex.task.DriftViewModel
import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalLayoutApi::class)
fun SettingsScreen(model: DriftViewModel) {
    val context = LocalContext.current
    // Each collectAsState subscribes to a model flow and recomposes the screen whenever that flow
    // emits, so the values below always reflect the latest emission.
    val usage by model.usageStats.collectAsState()
    val cal by model.calendar.collectAsState()
    val ai by model.aiState.collectAsState()
    val leftover by model.leftovers.collectAsState()
    val triage by model.triageSummary.collectAsState()
    val inbox by model.inboxCount.collectAsState()
    val tracking by model.trackingOn.collectAsState()
    // True while a calendar connection started from this screen is in progress.
    var calendarBusy by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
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
    // verticalScroll is applied before padding, so the 20dp padding sits inside the scrolling
    // content and scrolls with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle("Settings")

        Card {
            CardTitle("Usage access")
            val granted = usage.permitted
            // Seeded from usage.permitted only on first composition; later emissions update
            // granted but not this state, so connected follows whatever is written into
            // grantedState while showTodayApps follows usage.permitted.
            val grantedState = remember { mutableStateOf(granted) }
            readLeftoverConnected(grantedState)
            val connected = grantedState.value
            // Remembering the lambdas keyed on context and grantedState hands
            // IntegrationSettingsRow the same instances across recompositions instead of fresh
            // ones each pass.
            val onConnectLeftover = remember(context, grantedState) {
                { launchLeftoverConnect(context, grantedState) }
            }
            val onDisconnectLeftover = remember(context, grantedState) {
                { disconnectLeftover(context, grantedState) }
            }
            // Refresh stats once usage access is granted.
            LaunchedEffect(connected) { if (connected) model.refreshUsage() }
            IntegrationSettingsRow(
                name = "Leftover",
                status = integrationStatusLeftover(connected, usage.perApp, usage.unused),
                website = "tracker.example",
                description = "Shows which apps use up your time and which you never open — to spot waste and free up your day.",
                connected = connected,
                onConnect = onConnectLeftover,
                onDisconnect = onDisconnectLeftover,
                uriHandler = uriHandler
            )
            val showTodayApps = granted && usage.perApp.isNotEmpty()
            if (showTodayApps) {
                // With eight apps in perApp and a limit of five, five bars are drawn and moreCount
                // is 8 - 5 = 3, giving "+3 more"; with three apps moreCount is negative and no
                // line is shown.
                val limit = settingsRecentAppLimit
                val visible = usage.perApp.take(limit)
                // usedMs / 60_000 is integer division, so usage is shown in whole minutes; 119,999
                // ms becomes 1.
                visible.forEach { a -> BarRow(a.name, a.name, a.usedMs / 60_000, 180) }
                val moreCount = usage.perApp.size - limit
                if (moreCount > 0) MutedText("+$moreCount more")
                MutedText("Today only")
            }
            if (showTodayApps) KeyValTrip("Top class", "Media")
            if (showTodayApps) KeyValTrip("Idle → latent", "In backoff")
            val onOpenUsageAccess = remember(context) {
                { IntegrationLinks.openUsageAccess(context) }
            }
            val onOpenNotifications = remember(context) {
                { IntegrationLinks.openNotifications(context) }
            }
            CardNote { LeftoverTrackerNote(granted, onOpenUsageAccess, onOpenNotifications) }
        }


        Card {
            CardTitle("AI providers")
            MutedText("On-device first → central fallback. Keys stored in Keystore.")
            // Uses the label of ai.leftover.state.model when that model is non-null, otherwise
            // shows "none".
            KeyValTrip("Active provider", (ai.leftover.state.model?.let { aiRuntimeProviderLabel(it) } ?: "none"))
            KeyValTrip("Fast provider", "Gemini Flash")
            KeyValTrip("Central fallback", "Enabled")
            // Shows "warming" only while the model is not ready and setup has not failed; both the
            // ready and failed cases show a dash.
            KeyValTrip("Last latency", when { ai.modelReady -> "—"; ai.stage == AiSetupStage.FAILED -> "—"; else -> "warming" }, accent = true)
            MutedText("Keeps apps on specific providers? Pin a provider or set a policy.")
        }

        Card {
            CardTitle("Where your data lives")
            MutedText("Leftover is an optional system service here. Local is already running — fully offline.")
            HostRow("Local (this phone)", detail = "On", online = true, onToggle = null)
            val onToggleLeftover = remember(context) {
                { toggleLeftover(context) }
            }
            // The label is derived from leftover.warming while the online dot follows
            // leftover.enabled, so the two can disagree during a state change.
            val leftoverLabel = leftoverWarmingStatusLabel(leftover.warming)
            val leftoverOn = leftover.enabled
            HostRow("Leftover T-L scorer", detail = leftoverLabel, online = leftoverOn, onToggle = onToggleLeftover)
            MutedText("Switch off anytime; the phone keeps running locally and nothing leaves the device.")
        }

        Card {
            CardTitle("Calendar")
            Text(
                if (cal.connected) "Connected — reading upcoming events for the Now screen."
                else "Read-only. No events shown until you connect. Understands Google account names.",
                color = Drift.muted, fontSize = 13.sp,
            )
            // Chips appear only when not connected and at least one calendar is known; each entry
            // is destructured as id, name and enabled.
            if (!cal.connected && cal.calendars.isNotEmpty()) {
                Text("Connected calendars", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    cal.calendars.forEach { (id, name, enabled) ->
                        GlassChip(name, selected = enabled,
                            onClick = {
                                // Flip the tapped calendar and keep the others as they are.
                                model.selectCalendars(
                                    cal.calendars
                                        .filter { if (it.first == id) !enabled else it.third }
                                        .map { it.first }
                                )
                            })
                    }
                }
            }
            val disconnectCalendar = {
                calendarBusy = false
                model.disconnectCalendar()
            }
            // The trailing Unit makes this lambda return Unit rather than the launched Job, so it
            // has the same type as disconnectCalendar and either can be chosen below.
            val onConnectCalendar = {
                scope.launch {
                    calendarBusy = true
                    model.connectCalendar(uriHandler)
                    // Reached only after connectCalendar returns normally; if it throws, this
                    // reset is skipped.
                    calendarBusy = false
                }
                Unit
            }
            val calendarLabel = if (cal.connected) "Disconnect" else "Connect with Google"
            // The label and the handler are picked from the same cal.connected value, so the
            // button text always matches the action it runs.
            val onCalendarClick = if (cal.connected) disconnectCalendar else onConnectCalendar
            QuietButton(calendarLabel, onCalendarClick)
        }

        Card {
            // Read from prefs only once per composition of this card; the local copy updates the
            // toggle immediately and setVoiceConsent carries the change to the model.
            var voiceConsent by remember { mutableStateOf(model.prefs.voiceConsent) }
            ToggleRow(
                "Share transcripts to improve voice",
                "Off by default. Audio never leaves the device.",
                voiceConsent,
                onChange = { next ->
                    voiceConsent = next
                    model.setVoiceConsent(next)
                },
            )
        }

        Card {
            CardTitle("Focus & voice")
            var focusMin by remember { mutableStateOf(model.prefs.focusMin) }
            Text("Pomodoro length", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection uses exact equality, so a stored focusMin outside 15, 25, 50 and 90
                // leaves every chip unselected until one is tapped.
                listOf(15, 25, 50, 90).forEach { minutes ->
                    GlassChip("$minutes min", selected = focusMin == minutes,
                        onClick = {
                            focusMin = minutes
                            model.prefs.focusMin = minutes
                        })
                }
            }
            var hapticsOn by remember { mutableStateOf(model.prefs.haptics) }
            ToggleRow(
                "Haptic cues",
                "Gentle pulse at focus milestones. Off by default.",
                hapticsOn,
                onChange = { next ->
                    hapticsOn = next
                    model.prefs.haptics = next
                },
            )
        }

        Card {
            CardTitle("Reminders")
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
        }

        // Both toggles below are remembered inside this branch, so they start false each time
        // tracking turns on and reset if the card leaves composition.
        if (tracking) {
            Card {
                // Starts false rather than reading a stored value; the model learns the state only
                // through setTrackingPaused when the toggle is changed.
                var trackingPaused by remember { mutableStateOf(false) }
                var usageShare by remember { mutableStateOf(false) }
                CardTitle("Tracking & sharing")
                MutedText(
                    "Missions and points come from the Leftover tracker while it " +
                        "runs. Use Local only when you're finished with Drift.",
                )
                ToggleRow(
                    "Pause tracking",
                    "Mirrors your maintenance (or sleep) hours to Leftover. " +
                        "Changes anywhere apply everywhere.",
                    trackingPaused,
                    onChange = { enabled ->
                        trackingPaused = enabled
                        model.setTrackingPaused(enabled)
                    },
                )
                ToggleRow(
                    "Also count tasks and chit-chat",
                    "Plain-English task and reflection counts — never titles or " +
                        "your conversation. Same three Leftover waivers, " +
                        "reversible per surface here or in Insights.",
                    usageShare,
                    onChange = { enabled ->
                        usageShare = enabled
                        model.setUsageShare(enabled)
                    },
                )
            }
        }

    }
}

/*
 * The voice screens, opened from the new to-do sheet's microphone. RambleScreen listens on the
 * phone through a RambleSession, shows the to-do drafts the speech makes (or typed text, when the
 * phone can't listen) for review, where each can be retitled or removed and the whole ramble tidied
 * by the server's reading of its text, and adds them as to-dos. VoiceCaptureScreen records audio
 * for cloud transcription, with the voice consent the settings keep, and turns each proposal the
 * server returns into a to-do, a habit or a focus block in a free calendar slot.
 */
package com.tornerex.task.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.tornerex.task.ApiError
import com.tornerex.task.DriftViewModel
import com.tornerex.task.HabitSchedule
import com.tornerex.task.HabitX
import com.tornerex.task.Parsed
import com.tornerex.task.Ramble
import com.tornerex.task.Task
import com.tornerex.task.TaskX
import com.tornerex.task.voice.LiveSpeech
import com.tornerex.task.voice.Proposal
import com.tornerex.task.voice.VoiceApi
import com.tornerex.task.voice.VoiceRecorder
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Speak (or type) several to-dos at once, review the drafts, add them. */
@Composable
fun RambleScreen(vm: DriftViewModel, pad: PaddingValues, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = remember { RambleSession(ctx, LiveSpeech.available(ctx)) }
    // Listening starts once the microphone may be used; refused, the recognizer reports it.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { session.start() }
    DisposableEffect(session) {
        if (micAllowed(ctx)) session.start() else ask.launch(Manifest.permission.RECORD_AUDIO)
        RambleSessionDisposable(session)
    }
    var typed by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Ramble", when (session.phase) {
            Phase.LISTENING -> if (session.listening) "Listening" else "Say it or type it"
            Phase.TIDYING -> "Tidying up"
            Phase.REVIEW -> "Review"
        })
        session.error?.let { Text(it, color = Drift.danger, fontSize = 14.sp) }
        when (session.phase) {
            Phase.LISTENING -> {
                if (session.listening) Waveform(session.levels)
                if (session.partial.isNotBlank()) Text(session.partial, color = Drift.muted)
                session.drafts.forEach { d ->
                    Column {
                        Text(d.p.title, color = Drift.text, fontSize = 16.sp)
                        whenText(d.p, vm.today)?.let { Text(it, color = Drift.muted, fontSize = 13.sp) }
                    }
                }
                // A phone that can't listen, or a microphone that failed, leaves typing.
                if (!session.listening) GlassField(typed, { typed = it }, "Type your to-dos", onDone = {
                    if (typed.isNotBlank()) session.onFinal(typed)
                    typed = ""
                })
                if (session.onDevice) Footnote("Heard on this phone; nothing is sent.")
                PrimaryButton("Done", { session.finish(); session.phase = Phase.REVIEW })
                QuietButton("Record for cloud transcription", { nav.replace("voice") })
            }
            Phase.TIDYING -> Text("Reading your ramble again…", color = Drift.muted)
            Phase.REVIEW -> {
                if (session.drafts.isEmpty()) Text("No to-dos heard.", color = Drift.muted)
                session.drafts.forEach { d ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            GlassField(d.p.title, { session.retitle(d.id, it) }, "To-do")
                            whenText(d.p, vm.today)?.let {
                                Text(it, Modifier.padding(start = 16.dp, top = 4.dp), color = Drift.muted, fontSize = 13.sp)
                            }
                        }
                        IconButton({ session.remove(d.id) }) {
                            Icon(Icons.Outlined.Close, "Remove ${d.p.title}", tint = Drift.muted)
                        }
                    }
                }
                // Only the text goes to the server, and only when asked.
                if (!session.tidied && session.transcript.isNotBlank()) QuietButton("Tidy up", {
                    session.phase = Phase.TIDYING
                    scope.launch {
                        try {
                            val r = VoiceApi.interpret(session.transcript)
                            session.replace(r.proposals.map { Ramble.fromProposal(it, vm.today) })
                            session.tidied = true
                        } catch (e: ApiError) {
                            session.error = e.message
                        }
                        session.phase = Phase.REVIEW
                    }
                })
                val adding = session.drafts.filter { it.p.title.isNotBlank() }
                PrimaryButton(if (adding.size == 1) "Add 1 to-do" else "Add ${adding.size} to-dos", {
                    val id = System.currentTimeMillis()
                    adding.forEachIndexed { i, d -> vm.addTask(d.p.toTask(id + i), TaskX()) }
                    nav.back()
                }, enabled = adding.isNotEmpty())
                QuietButton("Keep talking", { session.start() })
            }
        }
    }
}

/** Record a voice note for the server to transcribe, then add what it proposes. */
@Composable
fun VoiceCaptureScreen(vm: DriftViewModel, pad: PaddingValues, nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recorder = remember { VoiceRecorder(ctx) }
    DisposableEffect(recorder) { VoiceRecorderDisposable(recorder) }
    var state by remember { mutableStateOf<VState>(VState.Choose) }
    var consent by remember { mutableStateOf(vm.prefs.voiceCloudConsent) }
    val levels = remember { mutableStateListOf<Float>() }
    var elapsed by remember { mutableStateOf(0L) }

    fun record() {
        state = try {
            recorder.start()
            VState.Recording
        } catch (e: Exception) {
            VState.Failed("The microphone is busy or unavailable.")
        }
    }
    // A take too short to be meant goes back to the start.
    fun send() {
        val ms = recorder.stop() ?: run { state = VState.Choose; return }
        state = VState.Working
        scope.launch {
            state = try {
                VState.Done(VoiceApi.transcribe(recorder.file, ms))
            } catch (e: Exception) {
                VState.Failed(vm.agentMessage(e), vm.needsPro(e))
            }
        }
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { record() }
    // While recording, the waveform and the time follow the microphone; at the limit the take is sent.
    if (state == VState.Recording) LaunchedEffect(Unit) {
        levels.clear()
        while (true) {
            elapsed = recorder.elapsed()
            levels.add(recorder.level())
            if (levels.size > 48) levels.removeAt(0)
            if (elapsed >= VoiceRecorder.MAX_MS) { send(); break }
            delay(100)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ScreenTitle("Voice", "Cloud transcription")
        when (val s = state) {
            VState.Choose -> {
                Card {
                    ToggleRow(
                        "Cloud transcription",
                        "Audio is sent to Brightpath's server and OpenAI to turn speech into tasks, then discarded.",
                        consent,
                        { consent = it; vm.setVoiceCloudConsent(it) },
                    )
                }
                PrimaryButton("Record", {
                    if (micAllowed(ctx)) record() else ask.launch(Manifest.permission.RECORD_AUDIO)
                }, enabled = consent)
            }
            VState.Recording -> {
                Waveform(levels)
                Text("${elapsed / 1000} s of ${VoiceRecorder.MAX_MS / 1000} s", color = Drift.muted)
                PrimaryButton("Stop and send", { send() })
                QuietButton("Cancel", { recorder.cancel(); state = VState.Choose })
            }
            VState.Working -> Text("Listening to your note…", color = Drift.muted)
            is VState.Done -> {
                if (s.r.transcript.isNotBlank()) Text("“${s.r.transcript}”", color = Drift.muted)
                if (s.r.proposals.isEmpty()) Text("Nothing to add from that.", color = Drift.muted)
                s.r.proposals.forEach { ProposalCard(vm, it) }
                if (s.r.limit > 0) Footnote("${s.r.today} of ${s.r.limit} voice notes today")
                QuietButton("Record again", { state = VState.Choose })
            }
            is VState.Failed -> {
                Text(s.msg, color = Drift.danger)
                if (s.pro) PrimaryButton("See Pro", { nav.push("pro") })
                QuietButton("Try again", { state = VState.Choose })
            }
        }
    }
}

/** One proposal with the action that adds it: a to-do, a habit, or a focus block in a free slot. */
@Composable
private fun ProposalCard(vm: DriftViewModel, p: Proposal) {
    val scope = rememberCoroutineScope()
    var added by remember(p) { mutableStateOf(false) }
    val err = remember(p) { mutableStateOf<String?>(null) }
    Card {
        when (p) {
            is Proposal.TaskP -> {
                val parsed = Ramble.fromProposal(p, vm.today)
                CardTitle(p.title)
                Text(whenText(parsed, vm.today) ?: "To-do", color = Drift.muted, fontSize = 13.sp)
                if (!added) QuietButton("Add to-do", {
                    vm.addTask(parsed.toTask(System.currentTimeMillis()), TaskX())
                    added = true
                })
            }
            is Proposal.HabitP -> {
                CardTitle(p.name)
                Text("Habit", color = Drift.muted, fontSize = 13.sp)
                if (!added) QuietButton("Add habit", {
                    vm.addHabit(p.name, HabitX(
                        schedule = HabitSchedule.entries.firstOrNull { it.name == p.schedule } ?: HabitSchedule.DAILY,
                        weekdays = p.weekdays.toSet(),
                        perWeek = p.perWeek ?: 3,
                        target = p.target ?: 1,
                        unit = p.unit.orEmpty(),
                    ))
                    added = true
                })
            }
            is Proposal.FocusP -> {
                val slots = remember(p) { mutableStateOf<List<Pair<OffsetDateTime, OffsetDateTime>>>(emptyList()) }
                LaunchedEffect(p) { loadProposalSlots(p, vm, slots, err) }
                CardTitle(p.title)
                Text("Focus block · ${dur(p.durationMin)}", color = Drift.muted, fontSize = 13.sp)
                if (!added) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    slots.value.forEach { (start, _) ->
                        val at = start.atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
                        GlassChip(timeLabel(at.hour * 60 + at.minute), false, {
                            scope.launch { createFocusBlock(p, vm, start, { added = true }, err) }
                        })
                    }
                }
            }
        }
        if (added) Text("Added", color = Drift.teal)
        err.value?.let { Text(it, color = Drift.danger, fontSize = 13.sp) }
    }
}

/** The last 48 microphone levels as bars. */
@Composable
private fun Waveform(levels: List<Float>) {
    val color = Drift.teal
    Canvas(Modifier.fillMaxWidth().height(40.dp)) {
        val w = size.width / 48
        levels.forEachIndexed { i, l ->
            val h = size.height * l.coerceAtLeast(0.05f)
            drawRect(color, Offset(i * w, (size.height - h) / 2), Size(w * 0.6f, h))
        }
    }
}

private fun micAllowed(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

private fun Parsed.toTask(id: Long) = Task(id, title, home, day, time, evening, priority = priority, tags = tags)

private fun whenText(p: Parsed, today: Long) = whenLabel(p.toTask(0), today)

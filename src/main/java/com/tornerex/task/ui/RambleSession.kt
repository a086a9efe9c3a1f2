/*
 * Keeps one ramble's state in Compose snapshot state, fed by speech callbacks. Each final result
 * is appended to a running transcript. It is then either merged into the drafts or, when a sink is
 * set, ends listening and goes to the sink as the whole transcript. The review methods edit drafts
 * by id and always assign a new list, so observers of drafts see each change.
 */
package com.tornerex.task.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.task.Draft
import com.tornerex.task.Parsed
import com.tornerex.task.Ramble
import com.tornerex.task.voice.LiveSpeech
import java.time.LocalDateTime

/**
 * Holds one ramble's draft state, fed by [LiveSpeech] callbacks.
 */
internal class RambleSession(
    context: Context,
    private val live: Boolean,
) : LiveSpeech.Listener {

    var phase by mutableStateOf(Phase.LISTENING)
    var drafts by mutableStateOf(listOf<Draft>())
    var partial by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var listening by mutableStateOf(false)
    var onDevice by mutableStateOf(false)
    var tidied by mutableStateOf(false)
    val levels: SnapshotStateList<Float> = mutableStateListOf()

    /** The whole ramble as heard, in order, one final result per line. */
    private val said = StringBuilder()
    val transcript: String get() = said.toString()

    /**
     * Counter behind draft ids. It is pre-incremented, so the first id is 1, and replace keeps
     * counting instead of restarting, so ids stay distinct within a session.
     */
    private var seq = 0L
    private val speech = LiveSpeech(context, this)

    /**
     * Where a finished recognition goes instead of being merged into the drafts. When set,
     * the next final result stops listening and hands the whole transcript to it.
     */
    var sink: ((String) -> Unit)? = null

    fun start() {
        error = null
        phase = Phase.LISTENING
        // When not live, only the error and phase are reset, no recognizer starts, and listening
        // stays false.
        if (!live) return
        speech.start()
        listening = true
        onDevice = speech.onDevice
    }

    fun stop() {
        speech.stop()
        listening = false
        levels.clear() // a finished ramble keeps no waveform
    }

    /**
     * Finish the ramble in progress. The pending partial is snapshotted before stopping and,
     * if not blank, promoted to a final result.
     */
    fun finish() {
        // Read before stop, because the partial would otherwise be lost. For example, a pending
        // "buy milk" still becomes a final line.
        val pending = partial
        stop()
        if (pending.isNotBlank()) onFinal(pending)
    }

    override fun onPartial(text: String) {
        partial = text
        onDevice = speech.onDevice
    }

    override fun onFinal(text: String) {
        partial = ""
        // A newline goes only between results, so the transcript never starts or ends with one.
        if (said.isNotEmpty()) said.append('\n')
        said.append(text)
        val route = sink
        if (route != null) {
            stop()
            route(transcript)
            return
        }
        drafts = Ramble.merge(drafts, text, LocalDateTime.now()) { ++seq }
    }

    /** What the mic is hearing; the most recent 48 samples are kept for the waveform. */
    override fun onLevel(level: Float) {
        levels.add(level)
        // Once full, each new sample evicts the oldest: the 49th sample drops the first, keeping
        // exactly 48.
        if (levels.size > 48) levels.removeAt(0)
    }

    /** Stops listening and shows the error; moves to review if any drafts were captured. */
    override fun onFailed(message: String) {
        listening = false
        error = message
        // With no drafts, the phase is left unchanged.
        if (drafts.isNotEmpty()) phase = Phase.REVIEW
    }

    // ---- the review sheet --------------------------------------------------

    fun retitle(id: Long, title: String) {
        // Titles are cut to 200 characters. An unknown id leaves every draft as it was.
        drafts = drafts.map { if (it.id == id) it.copy(p = it.p.copy(title = title.take(200))) else it }
    }

    fun remove(id: Long) {
        drafts = drafts.filterNot { it.id == id }
    }

    /** Replaces the drafts with a new read of the ramble (at most 40), each with a fresh id. */
    fun replace(list: List<Parsed>) {
        drafts = list.take(40).map { p ->
            Draft(++seq, p)
        }
    }
}

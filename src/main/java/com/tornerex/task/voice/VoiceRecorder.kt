/*
 * Records microphone audio into one reused cache file as mono AAC in an MPEG-4 container. A take
 * runs from start() until stop() or cancel(), and while it runs the UI can poll level() and
 * elapsed(). A non-null rec is what marks a take as in progress.
 */
package com.tornerex.task.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException

// Records a short voice memo to a cache file (M4A/AAC, capped at MAX_MS).
class VoiceRecorder(private val context: Context) {
    val file = File(context.cacheDir, "voice.m4a")
    private var rec: MediaRecorder? = null
    private var started = 0L

    @Throws(IOException::class)
    fun start() {
        // Clears the previous take so the file only ever holds the current one.
        file.delete()
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioChannels(1)
        r.setAudioSamplingRate(16_000)
        r.setAudioEncodingBitRate(32_000)
        // The recorder ends capture on its own at 60,000 ms.
        r.setMaxDuration(MAX_MS)
        r.setOutputFile(file.absolutePath)
        try {
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            throw e
        }
        // rec and started are set only after prepare and start succeed, so a failure releases the
        // recorder and leaves rec null.
        rec = r
        started = SystemClock.elapsedRealtime()
    }

    /** 0..1 normalized mic level, for the waveform. */
    fun level(): Float = (((rec?.maxAmplitude ?: 0) / 20000f).coerceIn(0f, 1f))

    fun elapsed(): Long = if (rec == null) 0L else SystemClock.elapsedRealtime() - started

    /** Returns elapsed ms if a real take was captured, else null (cleans up if stopping failed). */
    fun stop(): Long? {
        val r = rec ?: return null
        val took = elapsed()
        rec = null
        val ok = runCatching { r.stop(); r.release() }.isSuccess
        if (!ok) { r.release(); file.delete() }
        // Takes under 300 ms count as accidental and return null, for example 250 → null.
        return if (ok && took >= 300) took else null
    }

    fun cancel() {
        runCatching { rec?.stop() }
        rec?.release()
        rec = null
        file.delete()
    }

    companion object {
        const val MAX_MS = 60_000
    }
}

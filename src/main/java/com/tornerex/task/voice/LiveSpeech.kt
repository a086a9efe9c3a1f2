/*
 * Keeps Android's SpeechRecognizer listening until stop() or a fatal error. start() builds a
 * recognizer and posts the listen runnable, and each final result or transient error posts it
 * again after a short delay. The active flag is shared by every callback and by the runnable, so
 * anything that arrives after stop() is ignored. Errors lead to a quiet restart, a few bounded
 * retries, a single switch from the on-device recognizer to the system one, or fail(), which stops
 * everything and reports one message. Android requires the recognizer to be used from the main
 * thread, and start and stop call it directly, so they must run there too.
 */
package com.tornerex.task.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Continuous speech recognition that restarts between phrases, preferring the on-device
 * recognizer when the phone has one.
 */
class LiveSpeech(private val context: Context, private val listener: Listener) {

    /**
     * Called only while active is true; onFailed comes at most once per start, after the
     * recognizer has already been released.
     */
    interface Listener {
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onLevel(level: Float)      // 0..1
        fun onFailed(message: String)
    }

    private var rec: SpeechRecognizer? = null
    private val main = Handler(Looper.getMainLooper())
    private var active = false
    /**
     * Counts consecutive busy or client errors since the recognizer last became ready; start and
     * onReadyForSpeech reset it.
     */
    private var busyRetries = 0
    // Whether the on-device recognizer is used; cleared once we fall back to the
    // system recognizer.
    var onDevice = onDeviceAvailable(context); private set

    /**
     * Built once and reused for every restart; partial results are what drive onPartial.
     */
    private val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)

    private val callbacks = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            busyRetries = 0
        }
        override fun onBeginningOfSpeech() {}
        // For example, 4 dB gives (4 + 2) / 12 = 0.5; anything at or below -2 dB reads 0, and
        // anything at or above 10 dB reads 1.
        override fun onRmsChanged(rmsdB: Float) {
            if (!active) return
            // Maps roughly -2..10 dB onto 0..1.
            listener.onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
        }
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}

        override fun onPartialResults(partialResults: Bundle?) {
            if (!active) return
            best(partialResults)?.let { listener.onPartial(it) }
        }

        // A finished phrase ends the recognizer's session, so listen is posted again here to keep
        // recognition continuous.
        override fun onResults(results: Bundle?) {
            if (!active) return
            best(results)?.let { listener.onFinal(it) }
            main.postDelayed(listen, RESTART_MS)
        }

        override fun onError(error: Int) {
            if (!active) return
            when (error) {
                // Transient: the no-speech window lapsed or nothing matched.
                // Restart without ceremony.
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> main.postDelayed(listen, RESTART_MS)
                // Cancel, briefly back off and retry a few times before giving up.
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_CLIENT -> {
                    // Post-increment: counts 0, 1 and 2 retry, so the fourth consecutive busy or
                    // client error before the recognizer is ready fails.
                    if (busyRetries++ < 3) {
                        // Cancels the stuck session before the delayed restart; runCatching keeps
                        // a throwing cancel from aborting the retry.
                        runCatching { rec?.cancel() }
                        main.postDelayed(listen, 400L)
                    } else fail("Speech recognition is busy. Close other apps that are listening, then try again.")
                }
                SpeechRecognizer.ERROR_AUDIO ->
                    fail("The microphone is busy or unavailable.")
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED ->
                    fail("This phone's speech service needs an internet connection, and there isn't one right now.")
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    fail("Microphone permission is off. Allow it in Android settings, or type instead.")
                ERROR_LANGUAGE_NOT_SUPPORTED, ERROR_LANGUAGE_UNAVAILABLE -> {
                    // The local recognizer doesn't have this language. Fall back to the
                    // normal system recognizer once rather than giving up entirely.
                    if (onDevice && SpeechRecognizer.isRecognitionAvailable(context)) {
                        // onDevice is cleared first so that create() picks the system recognizer
                        // and this branch can run only once; a second language error fails.
                        onDevice = false
                        create()
                        main.postDelayed(listen, RESTART_MS)
                    } else fail("Speech recognition isn't set up for your language on this phone.")
                }
                else -> fail("Speech recognition stopped unexpectedly. Try again.")
            }
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Gives each run a fresh retry budget; create() also discards any recognizer left over from an
     * earlier run.
     */
    fun start() {
        active = true
        busyRetries = 0
        create()
        main.post(listen)
    }

    /**
     * active is cleared first so that queued callbacks do nothing; removeCallbacks drops a restart
     * that was posted but has not run yet.
     */
    fun stop() {
        active = false
        main.removeCallbacks(listen)
        // Each call is wrapped separately, so a throwing cancel still lets destroy run.
        rec?.let { runCatching { it.cancel() }; runCatching { it.destroy() } }
        rec = null
    }

    /**
     * Checks active again because it runs later from the Handler queue, possibly after stop().
     */
    private val listen = Runnable { if (active) rec?.startListening(intent) }

    /**
     * Destroys the previous recognizer before replacing it; the on-device one is used only on API
     * 31 and later, and only while onDevice is still set.
     */
    private fun create() {
        rec?.let { runCatching { it.destroy() } }
        val r = if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        else SpeechRecognizer.createSpeechRecognizer(context)
        r.setRecognitionListener(callbacks)
        rec = r
    }

    /**
     * stop() runs first, so when onFailed is called no restart is pending and later callbacks are
     * ignored.
     */
    private fun fail(message: String) {
        stop()
        listener.onFailed(message)
    }

    /**
     * Takes only the top candidate; a missing bundle, an empty list or blank text gives null, and
     * then no listener call is made.
     */
    private fun best(b: Bundle?): String? =
        b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }

    companion object {
        // Small pause before reopening the mic.
        private const val RESTART_MS = 80L

        // SpeechRecognizer error codes from API 31.
        private const val ERROR_LANGUAGE_NOT_SUPPORTED = 12
        private const val ERROR_LANGUAGE_UNAVAILABLE = 13

        /**
         * Returns false below API 31 without querying, because the on-device check does not exist
         * there.
         */
        fun onDeviceAvailable(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)

        fun available(context: Context): Boolean =
            onDeviceAvailable(context) || SpeechRecognizer.isRecognitionAvailable(context)
    }
}

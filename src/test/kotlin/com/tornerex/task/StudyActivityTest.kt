/*
 * Drives StudyActivity's web-message bridge named StudyBackup without a real WebView. A page
 * message save followed by a newline and JSON, or open, makes the activity launch a document
 * picker. The picker result is handled on a thread named StudyBackup, which writes or reads the
 * chosen document through the content resolver and replies to the page with saved, cancelled, or
 * import followed by a newline and the JSON. The two shadows make the feature check pass and
 * capture the registered listener, and pick answers the picker and waits for the reply.
 */
package com.tornerex.task

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Robolectric has no WebView provider, so these shadows report the listener feature and keep the listener StudyActivity registers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StudyActivityTest.Feature::class, StudyActivityTest.Compat::class])
class StudyActivityTest {
    /**
     * Reports every WebView feature as supported, so the activity takes the message-listener path.
     */
    @Implements(WebViewFeature::class)
    class Feature {
        companion object { @JvmStatic @Implementation fun isFeatureSupported(feature: String) = true }
    }

    @Implements(WebViewCompat::class)
    class Compat {
        /**
         * The listener is kept in a static slot, so each new activity overwrites it; only the one
         * registered under the name StudyBackup is kept.
         */
        companion object {
            var listener: WebViewCompat.WebMessageListener? = null
            @JvmStatic @Implementation
            fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, l: WebViewCompat.WebMessageListener) {
                if (name == "StudyBackup") listener = l
            }
        }
    }

    /**
     * setup runs the activity through creation, which registers the listener that send uses.
     */
    private val activity = Robolectric.buildActivity(StudyActivity::class.java).setup().get()
    private val replies = mutableListOf<String>()
    /**
     * Stands in for the page and collects every string reply in order.
     */
    private val page = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += message }
        override fun postMessage(message: ByteArray) {}
    }
    /**
     * The same document URI serves both the save and the open in these tests.
     */
    private val file = Uri.parse("content://docs/learnflow-study.json")

    /**
     * Delivers a message as if from the main frame of the appassets origin, replying through page.
     */
    private fun send(message: String) = Compat.listener!!.onPostMessage(
        WebView(activity), WebMessageCompat(message), Uri.parse("https://appassets.androidplatform.net"), true, page)

    /** Answers the picker the activity opened and waits for the worker thread's reply. */
    private fun pick(action: String, result: Int): String {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Returns the file URI as the picker's result, with the given result code.
        shadowOf(activity).receiveResult(started.intent, result, Intent().setData(file))
        // The reply is produced on a worker thread, so every thread named StudyBackup is joined
        // for up to 5 seconds.
        Thread.getAllStackTraces().keys.filter { it.name == "StudyBackup" }.forEach { it.join(5000) }
        // Idling afterwards runs anything the worker posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        return replies.last()
    }

    @Test fun saveWritesTheJsonAndOpenPostsItBack() {
        val json = """{"notes":[{"title":"Cells","text":"Mitochondria"}]}"""
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        send("ready")
        send("save\n$json")
        assertEquals("saved", pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK))
        assertEquals(json, written.toString("UTF-8"))

        // The bytes just saved are offered as the document's content for the open.
        shadowOf(activity.contentResolver).registerInputStream(file, ByteArrayInputStream(written.toByteArray()))
        send("open")
        assertEquals("import\n$json", pick(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK))
    }

    @Test fun aCancelledPickerRepliesCancelledAndWritesNothing() {
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(file, written)
        send("save\n{}")
        assertEquals("cancelled", pick(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED))
        // A cancelled picker leaves the output stream empty.
        assertEquals(0, written.size())
    }
}

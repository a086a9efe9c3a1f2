/*
 * Covers voice capture from the new to-do sheet. A spoken ramble becomes drafts to review and add,
 * and a recorded note goes to cloud transcription. Recognizer results are injected through
 * ShadowSpeechRecognizer, and a recording is made by writing the file and advancing the clock.
 * Tests either call StandIns.server() or start a tiny HttpServer and point the app at it through
 * the tornerex.api property, which tearDown clears. booked collects what that server received, so
 * the test can check the request.
 */
package com.tornerex.task.ui

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import com.tornerex.task.DriftViewModel
import com.tornerex.task.MainActivity
import com.tornerex.task.StandIns
import java.io.File
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock

/** The voice screens, reached from the new to-do sheet's microphone, on the stand-ins or a tiny server of the test's own. */
@RunWith(RobolectricTestRunner::class)
class VoiceScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm get() = ViewModelProvider(compose.activity)[DriftViewModel::class.java]
    /**
     * Only the focus block test sets this; tearDown stops it when present.
     */
    private var tiny: HttpServer? = null
    /** What the tiny server was asked to book. */
    private val booked = mutableListOf<JSONObject>()

    @Before fun mic() {
        // Granting audio recording lets the microphone path run without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Marks on-device recognition as available to the ramble.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // The view model factory keeps the first test's application, and so its settings: start without consent.
        vm.prefs.voiceCloudConsent = false
    }

    @After fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        StandIns.idle()
        tiny?.stop(0)
        // Cleared so the address does not carry into later tests.
        System.clearProperty("tornerex.api")
    }

    private fun waitForText(s: String) =
        compose.waitUntil(10_000) { StandIns.idle(); compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Signs [uid] in (the stand-ins keep each user's data across tests) and opens the ramble from the new to-do sheet. */
    private fun openRamble(uid: String) {
        StandIns.signIn(uid, "$uid@example.com", "Sam")
        waitForText("New to-do")
        compose.onNodeWithText("New to-do").performClick()
        compose.onNodeWithContentDescription("Speak a to-do").performClick()
        waitForText("Ramble")
    }

    /** Says [text] to the ramble's recognizer and ends the ramble. */
    private fun say(text: String) {
        // Results go to the most recently created recognizer, which is the one the ramble started.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        compose.onNodeWithText("Done").performClick()
    }

    /** From the ramble to the cloud capture: consent, record (the file the device's recorder would write), stop. */
    private fun recordNote() {
        compose.onNodeWithText("Record for cloud transcription").performClick()
        compose.onNodeWithText("Cloud transcription").performClick()
        compose.onNodeWithText("Record").performClick()
        // Idles first so the recording has started before the file appears.
        compose.waitForIdle()
        // Puts a file at the cache path named above; its contents are not checked by this test.
        File(app.cacheDir, "voice.m4a").writeBytes(ByteArray(64))
        // Three seconds of elapsed time pass before the test waits for the stop button.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        waitForText("Stop and send")
        compose.onNodeWithText("Stop and send").performClick()
    }

    @Test fun aRambleWithScratchThatGivesTwoDraftsAddedAsToDos() {
        StandIns.server()
        openRamble("rambler")
        // "scratch that" drops the clause before it, so Friday is replaced by Saturday and two
        // drafts remain.
        say("buy milk tomorrow and call Anna on Friday, scratch that, call Anna on Saturday")
        waitForText("Add 2 to-dos")
        compose.onNodeWithText("Add 2 to-dos").performClick()
        compose.waitUntil(5_000) { StandIns.idle(); vm.tasks.size == 2 }

        val (milk, anna) = vm.tasks.sortedBy { it.title }
        // Tomorrow as an epoch day is vm.today + 1.
        assertEquals("Buy milk" to vm.today + 1, milk.title to milk.day)
        // Only the weekday is checked, since Saturday's date depends on today.
        assertEquals("Call Anna" to DayOfWeek.SATURDAY, anna.title to LocalDate.ofEpochDay(anna.day!!).dayOfWeek)
    }

    @Test fun reviewedDraftsAreRetitledAndRemovedBeforeAdding() {
        StandIns.server()
        openRamble("reviewer")
        say("buy milk and call mom")
        // Removing one draft and retitling the other leaves a single to-do, as the "Add 1 to-do"
        // button shows.
        compose.onNodeWithContentDescription("Remove Call mom").performClick()
        compose.onNodeWithText("Buy milk").performTextReplacement("Buy oat milk")
        compose.onNodeWithText("Add 1 to-do").performClick()
        compose.waitUntil(5_000) { StandIns.idle(); vm.tasks.isNotEmpty() }
        assertEquals(listOf("Buy oat milk"), vm.tasks.map { it.title })
    }

    @Test fun tidyingWithoutProShowsItsTextAndKeepsTheDrafts() {
        StandIns.server()
        openRamble("tidier")
        say("buy milk and call mom")
        compose.onNodeWithText("Tidy up").performClick()
        waitForText("This needs Tornerex Task Pro.")
        // The drafts survive the refused tidy, so the add button still offers two.
        compose.onNodeWithText("Add 2 to-dos").assertExists()
    }

    @Test fun aFocusBlockProposalIsBookedInAFreeSlot() {
        val today = LocalDate.now()
        val ten = today.atTime(10, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime()
        // Port 0 lets the system pick a free port, which is read back below for the property.
        tiny = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                val out = when (ex.requestURI.path) {
                    "/api/voice" -> JSONObject().put("transcript", "45 minutes of deep work this morning").put("proposals",
                        JSONArray().put(JSONObject().put("kind", "focus_block").put("title", "Deep work").put("durationMin", 45)
                            .put("date", today.toString()).put("confidence", "high")))
                    "/api/calendar/free" -> JSONObject().put("slots",
                        JSONArray().put(JSONObject().put("start", ten.toString()).put("end", ten.plusHours(2).toString())))
                    "/api/calendar/blocks" -> JSONObject(String(ex.requestBody.readBytes())).also { booked += it }
                    else -> JSONObject()
                }
                val b = out.toString().toByteArray()
                // The exact body length is sent as the content length.
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        System.setProperty("tornerex.api", "http://localhost:${tiny!!.address.port}")
        openRamble("focuser")
        recordNote()
        // timeLabel(600) is 600 minutes after midnight, 10:00, the start of the free slot; tapping
        // it books there.
        waitForText(timeLabel(600))
        compose.onNodeWithText(timeLabel(600)).performClick()
        waitForText("Added")

        val b = booked.single()
        assertEquals(listOf("focus", "Deep work"), listOf(b.getString("kind"), b.getString("title")))
        // The booking must run from 10:00 to 10:45, the slot's start plus the 45-minute duration.
        assertEquals(ten to ten.plusMinutes(45), OffsetDateTime.parse(b.getString("start")) to OffsetDateTime.parse(b.getString("end")))
    }

    @Test fun cloudTranscriptionWithoutProOffersPro() {
        StandIns.server()
        openRamble("mumbler")
        recordNote()
        waitForText("This needs Tornerex Task Pro.")
        compose.onNodeWithText("See Pro").performClick()
        waitForText("What Pro adds")
    }
}

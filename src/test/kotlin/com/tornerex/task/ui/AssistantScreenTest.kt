/*
 * Drives the assistant screen from Home through MainActivity, against either StandIns.server or an
 * HttpServer the test starts on a free local port. tinyServer points the app at its server through
 * the tornerex.api system property and logs to asked what each request carried. openAssistant
 * signs in, waits for the Assistant button and taps it, and ask types a message and taps Send.
 * tearDown closes the activity, stops the server and clears the property, so the next test does
 * not reach a closed port.
 */
package com.tornerex.task.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import com.tornerex.task.MainActivity
import com.tornerex.task.StandIns
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assistant as a user reaches it from Home, on the server stand-in or a tiny server of the test's own. */
@RunWith(RobolectricTestRunner::class)
class AssistantScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var main: ActivityScenario<MainActivity>? = null
    private var tiny: HttpServer? = null
    /** What the tiny server was asked: provider of each ask, and undo run ids. */
    private val asked = mutableListOf<String>()

    @After fun tearDown() {
        main?.close()
        FirebaseAuth.getInstance().signOut()
        StandIns.idle()
        tiny?.stop(0)
        System.clearProperty("tornerex.api")
    }

    /** A server whose agent offers two providers, answers with one change, or fails for "fail". */
    private fun tinyServer() {
        // Port 0 lets the system choose a free port; the chosen one is read back for the property
        // below.
        tiny = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // The context matches every path under /api/agent, including undo. Each request is
            // routed by method, then by path, then by body.
            createContext("/api/agent") { ex ->
                val body = String(ex.requestBody.readBytes())
                // A GET returns two providers with a as the default. A POST to undo logs "undo "
                // plus its runId. A body containing fail gets a 503 with a message. Any other ask
                // logs its provider and replies with run-1 and one moved change.
                val (status, out) = when {
                    ex.requestMethod == "GET" -> 200 to JSONObject("""{"providers":[{"id":"a","label":"Model A"},{"id":"b","label":"Model B"}],"default":"a"}""")
                    ex.requestURI.path == "/api/agent/undo" -> { asked += "undo " + JSONObject(body).getString("runId"); 200 to JSONObject("""{"undone":1,"kept":0}""") }
                    "fail" in body -> 503 to JSONObject("""{"error":"agent_down","message":"The assistant is resting."}""")
                    else -> {
                        asked += JSONObject(body).getString("provider")
                        200 to JSONObject("""{"reply":"Moved it.","runId":"run-1","changes":[{"kind":"moved","id":7,"title":"Dentist"}]}""")
                    }
                }
                val b = out.toString().toByteArray()
                // The exact length is sent before the body, and closing the stream ends the
                // exchange.
                ex.sendResponseHeaders(status, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        System.setProperty("tornerex.api", "http://localhost:${tiny!!.address.port}")
    }

    private fun openAssistant() {
        StandIns.signIn("asker", "asker@example.com", "Asker")
        StandIns.freshViewModels()
        main = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(5_000) { StandIns.idle(); compose.onAllNodesWithContentDescription("Assistant").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Assistant").performClick()
    }

    private fun ask(text: String) {
        compose.onNodeWithContentDescription("Message the assistant").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aReplyWithChangesShowsThemAndUndoMarksThemUndone() {
        tinyServer()
        openAssistant()
        // Model B appearing means the provider list was fetched; picking it makes the ask carry b.
        waitForText("Model B")
        compose.onNodeWithText("Model B").performClick()
        ask("Move my dentist to Friday")
        waitForText("Moved it.")
        compose.onNodeWithText("Moved: Dentist").assertExists()
        // Exactly one ask was logged, since the GET is not recorded.
        assertEquals(listOf("b"), asked)

        compose.onNodeWithText("Undo").performClick()
        waitForText("Undone")
        assertTrue("undo run-1" in asked)
        // Once the change is undone, no Undo control remains.
        assertEquals(0, compose.onAllNodesWithText("Undo").fetchSemanticsNodes().size)
    }

    @Test fun aBlankMessageIsNotSent() {
        tinyServer()
        openAssistant()
        val field = compose.onNodeWithContentDescription("Message the assistant")
        field.performTextInput("   ")
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
        // The IME action on a blank field must not send either. Nothing reaches the server, and
        // with no messages Clear chat is absent.
        field.performImeAction()
        compose.waitForIdle()
        assertEquals(emptyList<String>(), asked)
        compose.onNodeWithContentDescription("Clear chat").assertDoesNotExist()
    }

    @Test fun aServerErrorShowsItsMessageUnderTheChat() {
        tinyServer()
        openAssistant()
        ask("this will fail")
        waitForText("The assistant is resting.")
        // A 503 shows its message together with a Try again choice.
        compose.onNodeWithText("Try again").assertExists()
    }

    @Test fun withoutProTheStandInRefusesAndOffersPro() {
        // Uses StandIns.server instead of tinyServer, leaving tornerex.api unset.
        StandIns.server()
        openAssistant()
        waitForText("Stand-in (no AI model here)")
        ask("Add a to-do: buy stamps tomorrow")
        compose.onNodeWithText("Add a to-do: buy stamps tomorrow").assertExists()
        waitForText("This needs Tornerex Task Pro.")
        // The refusal offers Get Pro rather than Try again, and Get Pro opens the Pro screen.
        compose.onNodeWithText("Try again").assertDoesNotExist()
        compose.onNodeWithText("Get Pro").performClick()
        assertTrue(compose.onAllNodesWithText("Larkspur Planner Pro").fetchSemanticsNodes().isNotEmpty())
    }
}

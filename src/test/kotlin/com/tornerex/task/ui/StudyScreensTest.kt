/*
 * Drives the whole DriftApp from a chosen start tab through the exam, flashcard and note screens.
 * open() creates the view model in the test's own store, signs the uid in, writes the given exams
 * through Cloud, sets DriftApp as content and waits until every exam title shows. Each test calls
 * it once, before any tap. Nodes are found through shows(), which accepts visible text or a
 * content description containing the text, and tap() scrolls the first scrollable list when the
 * target is not yet composed. One test runs a local HttpServer reached through the "tornerex.api"
 * system property, which tearDown stops and clears.
 */
package com.tornerex.task.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.sun.net.httpserver.HttpServer
import com.tornerex.task.Cloud
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Exam
import com.tornerex.task.StandIns
import com.tornerex.task.Topic
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The exams, flashcard and note screens, driven through DriftApp on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StudyScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val owner = ViewModelStore()
    private var server: HttpServer? = null

    /**
     * Idling the main looper after sign-out lets its listeners run before the next test starts.
     */
    @After fun tearDown() {
        owner.clear()
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
        server?.stop(0)
        System.clearProperty("tornerex.api")
    }

    /** Signs [uid] in, stores [exams] in its cloud and opens the app on [tab]. */
    private fun open(uid: String, tab: String, vararg exams: Exam): DriftViewModel {
        // Created before sign-in, so the view model sees the change of user.
        val vm = ViewModelProvider.create(owner, ViewModelProvider.AndroidViewModelFactory(app))[DriftViewModel::class.java]
        // The credential's token is JSON whose "sub" is the uid. The returned task is not awaited;
        // the wait in see() covers it.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("{\"sub\":\"$uid\"}", null))
        exams.forEach { Cloud(uid).put(it) }
        compose.setContent { DriftTheme { DriftApp(vm, tab) {} } }
        // Seeing every exam title also shows that sign-in and loading have finished.
        exams.forEach { e -> see(e.title) }
        return vm
    }

    private fun see(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(shows(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A node with [text], or a row that reads it out (the exam rows). */
    private fun shows(text: String) = hasText(text) or hasContentDescription(text, substring = true)

    /** Scrolls the screen's list to [text] when it has one, then taps it. */
    private fun tap(text: String): SemanticsNodeInteraction {
        compose.waitForIdle()
        // Lazy lists expose a scroll-to-node action. Only the first of them is ever scrolled.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Scrolls only when nothing matches yet, since a lazy list composes off-screen rows only
        // after scrolling to them.
        if (compose.onAllNodes(shows(text)).fetchSemanticsNodes().isEmpty() && lists.fetchSemanticsNodes().isNotEmpty()) {
            lists.onFirst().performScrollToNode(shows(text))
        }
        see(text)
        // onFirst accepts several matches and taps the first one.
        return compose.onAllNodes(shows(text)).onFirst().performClick()
    }

    @Test fun anExamWithTwoTopicsIsListedCountedDownAndGetsReadierAsATopicMovesOn() {
        val vm = open("study-user", "exams")
        tap("New exam")
        compose.onNodeWithText("Title").performTextInput("Physics")
        listOf("Mechanics", "Optics").forEach {
            // Index 1 is the second text field, the topic input that follows Title.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(it)
            compose.onNodeWithContentDescription("Add topic").performClick()
        }
        // Next week in the date picker, which opens on the month two weeks ahead.
        val day = LocalDate.ofEpochDay(vm.today + 7)
        compose.onNodeWithText("Select date…").performClick()
        if (day.month != LocalDate.ofEpochDay(vm.today + 14).month) {
            compose.onNodeWithContentDescription("Change to previous month").performClick()
        }
        // The day cell is matched by a substring in the "MMMM d, yyyy" US format, and only among
        // clickable nodes.
        compose.onNode(hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true) and hasClickAction())
            .performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Notes…").performClick()
        compose.onNodeWithText("Notes").performTextInput("Chapters 1-4")
        compose.onNodeWithText("Add").performClick()

        // The new exam's page: no topic confident yet, then one learning of two is a quarter ready.
        see("Mechanics")
        // No topic has moved on yet, so readiness shows 0%.
        compose.onNodeWithText("0%").assertExists()
        compose.onNodeWithText("Mechanics").performClick()
        // Tapping Mechanics moves its status from 0 to 1, giving [1, 0] and 25%.
        see("25%")
        assertEquals(listOf(1, 0), vm.exams.single().topics.map { it.status })
        assertEquals("Chapters 1-4", vm.exams.single().notes)

        tap("Exams")
        see("Physics, ")
        compose.onNode(hasContentDescription("7 days left", substring = true)).assertExists()
        tap("Home")
        see("7 days left")
    }

    @Test fun aRevisionPlanIsMadeByTheServerAndUndone() {
        val asked = mutableListOf<String>()
        // Port 0 lets the system choose a free port, which is read back when the property is set.
        server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                asked += ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString()
                // /api/agent/tool answers with a plan and runId "run-1". Every other path gets the
                // undo answer.
                val b = (if (ex.requestURI.path == "/api/agent/tool")
                    """{"result":{"added":3,"project":{"id":9,"title":"Physics revision"}},"runId":"run-1"}"""
                else """{"undone":3,"kept":0}""").toByteArray()
                ex.sendResponseHeaders(200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // Set before open(), so the app reaches this server from its first request.
        System.setProperty("tornerex.api", "http://localhost:${server!!.address.port}")
        open("plan-user", "exams", Exam(5, "Physics", LocalDate.now().toEpochDay() + 7, topics = listOf(Topic(1, "Optics"))))
        tap("Physics")
        tap("Plan my revision")
        see("Added 3 to-dos to Physics revision")
        tap("Undo")
        see("Removed the planned to-dos.")
        // The last request is the undo, and its body carries the runId from the tool answer.
        assertEquals("/api/agent/undo", asked.last().substringBefore(' '))
        assertTrue(asked.last().contains("run-1"))
    }

    @Test fun withoutProTheStandInRefusesARevisionPlanAndOffersPro() {
        // No local server here. StandIns.server() answers the plan request for this user with the
        // refusal the test waits for.
        StandIns.server()
        open("free-planner", "exams", Exam(5, "Physics", LocalDate.now().toEpochDay() + 7, topics = listOf(Topic(1, "Optics"))))
        tap("Physics")
        tap("Plan my revision")
        see("Planning revision is part of Example App Pro.")
        tap("Make a revision plan")
        see("Larkspur Planner Pro")
    }

    @Test fun twoCardsReviewedGoodAndAgainAreDueTomorrowAndToday() {
        val vm = open("card-user", "exams", Exam(5, "Physics", LocalDate.now().toEpochDay() + 7))
        tap("Physics")
        tap("Flashcards")
        listOf("F = ?" to "m·a", "c = ?" to "3e8 m/s").forEach { (front, back) ->
            compose.onNodeWithContentDescription("Front").performTextInput(front)
            compose.onNodeWithContentDescription("Back").performTextInput(back)
            compose.onNodeWithText("Add Card").performClick()
        }
        // Both new cards are due at once, hence "Review 2 due".
        tap("Review 2 due")
        tap("Show Answer")
        // Good moves the first card to tomorrow. Again keeps the second due today, which leaves
        // "Review 1 due".
        tap("Good")
        tap("Show Answer")
        tap("Again")
        see("Review 1 due")
        compose.onNodeWithText("2 reviewed").assertExists()
        compose.onNodeWithText("Tomorrow").assertExists()
        compose.onNodeWithText("Today").assertExists()
        // Due dates are epoch days, one today and one tomorrow.
        assertEquals(setOf(vm.today, vm.today + 1), vm.cards.filter { it.examId == 5L }.map { it.due }.toSet())
    }

    @Test fun anExamMarkedDoneFromItsMenuJoinsThePastExams() {
        val vm = open("done-user", "exams", Exam(5, "Physics", LocalDate.now().toEpochDay() + 7))
        tap("Physics")
        // The exam page's menu is described as "More", with a capital letter.
        compose.onNodeWithContentDescription("More").performClick()
        tap("Mark as Done")
        see("Done")
        assertTrue(vm.exams.single().done)
        tap("Exams")
        see("PAST")
    }

    @Test fun aNoteWrittenForTheExamIsSavedOnLeavingAndListedOnTheExamPage() {
        val vm = open("note-user", "exams", Exam(5, "Physics", LocalDate.now().toEpochDay() + 7))
        tap("Physics")
        tap("Add Note")
        compose.onNodeWithContentDescription("Title").performTextInput("Formulas")
        compose.onNodeWithText("Note").performTextInput("F = m·a")
        // Leaving through Back saves the note, which is then listed and linked to exam 5.
        tap("Back")
        see("Formulas")
        assertEquals(5L, vm.notes.single().examId)
    }
}

/*
 * Drives DriftViewModel on Robolectric. Each test signs a user in through FirebaseAuth and makes a
 * change through the model or through a separate Cloud, then polls the main looper with waitFor
 * until the model's state shows the change. Fresh Store and Prefs objects over the same
 * application check what was saved. The agent tests point the tornerex.api system property at
 * either an ApiServer or a local HttpServer that returns fixed JSON, and tearDown undoes all of
 * this after each test.
 */
package com.tornerex.task

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.sun.net.httpserver.HttpServer
import com.tornerex.server.ApiServer
import com.tornerex.task.focus.FocusMode
import com.tornerex.task.ui.Accent
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The view model's jobs, driven through the Firebase and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DriftViewModelTest {
    /**
     * Store and Prefs built on this same application read the storage the model writes, so the
     * tests can read back what it saved.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Owns the view models that model() makes; clear() ends them, and the theme test uses that to
     * get a new instance.
     */
    private val owner = ViewModelStore()
    private var server: ApiServer? = null
    private var agentServer: HttpServer? = null

    private fun model(): DriftViewModel =
        ViewModelProvider.create(owner, ViewModelProvider.AndroidViewModelFactory(app))[DriftViewModel::class.java]

    /** Signs [uid] in through the Firebase Auth stand-in, as Google sign-in ends. */
    private fun signIn(uid: String) {
        // The credential string is JSON holding the sub and an e-mail built from the uid.
        FirebaseAuth.getInstance().signInWithCredential(
            GoogleAuthProvider.getCredential("{\"sub\":\"$uid\",\"email\":\"$uid@example.com\"}", null))
    }

    /** Runs the main looper (listeners, coroutines) until [done] holds, with server replies in between. */
    private fun waitFor(done: () -> Boolean) {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds
        // of sleep in all, before failing; the sleeps give server threads time to reply.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    private fun useServer() {
        server = ApiServer().start().also { System.setProperty("tornerex.api", it.base) }
    }

    /**
     * Clears the models, signs out and idles the looper so the sign-out is handled, then stops any
     * server this test started and removes the API address.
     */
    @After fun tearDown() {
        owner.clear()
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
        server?.stop()
        agentServer?.stop(0)
        System.clearProperty("tornerex.api")
    }

    @Test fun signedInTaskCompletedAndReopenedReachesCloudAndStore() {
        val vm = model()
        signIn("tasks-user")
        waitFor { vm.userId == "tasks-user" && vm.myUid == "tasks-user" }
        // A second Cloud for the same uid writes the task, so it can reach the model only through
        // its listener.
        Cloud("tasks-user").put(Task(5, "Buy milk"))
        waitFor { vm.tasks.any { it.id == 5L } }

        vm.complete(5)
        waitFor { vm.tasks.single().done }
        // A fresh Store reads the model's saved copy, so completing the task both syncs it and
        // persists it.
        assertTrue(Store(app).tasks().single().done)
        assertNotNull(vm.tasks.single().doneAt)

        vm.reopen(5)
        waitFor { !vm.tasks.single().done }
        assertEquals(Status.TODO, Store(app).tasks().single().status)
        assertNull(Store(app).tasks().single().doneAt)
    }

    @Test fun signOutStopsTheSync() {
        val vm = model()
        signIn("leaver")
        Cloud("leaver").put(Task(1, "Call mum"))
        waitFor { vm.tasks.isNotEmpty() }
        FirebaseAuth.getInstance().signOut()
        waitFor { vm.user == null }
        assertTrue(vm.tasks.isEmpty())
        // A task written after sign-out must not show up in the model, which shows its listener is
        // gone.
        Cloud("leaver").put(Task(2, "Later"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.tasks.isEmpty())
    }

    @Test fun numericHabitLoggedToItsTargetCountsTodayDone() {
        val vm = model()
        signIn("habit-user")
        waitFor { vm.user != null }
        // The name is trimmed to Water, and the habit gets a target of 4 glasses.
        vm.addHabit("  Water  ", HabitX(target = 4, unit = "glasses"))
        waitFor { vm.habits.size == 1 && vm.habitX.size == 1 }
        val id = vm.habits.single().id
        assertEquals("Water", vm.habits.single().name)

        // Logging adds to today's value: 3 stays below the target of 4, so today is not done; one
        // more makes 4, which marks today done.
        vm.logHabit(id, 3)
        waitFor { vm.habitX[id]?.values?.get(vm.today) == 3 }
        assertFalse(vm.today in vm.habits.single().doneDays)
        vm.logHabit(id, 1)
        waitFor { vm.today in vm.habits.single().doneDays }
        assertEquals(4, vm.habitX[id]!!.values[vm.today])
    }

    @Test fun examAddedAndTopicCycledThenDeletedKeepsItsNotes() {
        val vm = model()
        signIn("exam-user")
        waitFor { vm.user != null }
        val id = vm.addExam("Biology", vm.today + 10, null, listOf(Topic(1, "Cells"), Topic(2, "Genes")))
        waitFor { vm.exams.any { it.id == id } }
        Cloud("exam-user").put(Note(9, "Mitosis", examId = id))
        waitFor { vm.notes.isNotEmpty() }

        // Each call moves topic 1 from 0 to 1 to 2 and back to 0, while topic 0 stays at 0.
        vm.cycleTopic(id, 1)
        waitFor { vm.exams.single().topics[1].status == 1 }
        assertEquals(0, vm.exams.single().topics[0].status)
        vm.cycleTopic(id, 1)
        waitFor { vm.exams.single().topics[1].status == 2 }
        vm.cycleTopic(id, 1)
        waitFor { vm.exams.single().topics[1].status == 0 }

        // Deleting the exam keeps the note but clears its examId.
        vm.deleteExam(id)
        waitFor { vm.exams.isEmpty() }
        waitFor { vm.notes.single().examId == null }
    }

    @Test fun focusSessionStartedPausedAndEndedIsRecorded() {
        val vm = model()
        signIn("focus-user")
        waitFor { vm.user != null }
        vm.startFocus(FocusMode.TIMER, 25, null)
        waitFor { vm.focus?.running == true }
        // The Robolectric clock moves on two minutes while the timer runs, so the ended session
        // counts 2 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        vm.pauseFocus()
        waitFor { vm.focus?.running == false }
        vm.resumeFocus()
        waitFor { vm.focus?.running == true }

        vm.endFocus()
        waitFor { vm.focus == null && vm.justCompleted != null }
        assertEquals(2, vm.justCompleted!!.minutes)
        waitFor { vm.sessions.any { it.minutes == 2 } }
    }

    @Test fun agentQuestionAnsweredAndUndone() {
        // The stand-in refuses the agent without Pro: a server of the test's own answers with a
        // change, undoes its run once, then has forgotten it.
        var undone = false
        // Port 0 takes any free port. Every path except the undo path gets the reply with one
        // change; the first undo succeeds and every later one gets 409.
        agentServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/api/agent") { ex ->
                val (status, out) = when {
                    ex.requestURI.path != "/api/agent/undo" -> 200 to """{"reply":"Moved it.","runId":"run-1","changes":[{"kind":"moved","id":7,"title":"Dentist"}]}"""
                    undone -> 409 to """{"error":"undo_unavailable"}"""
                    else -> { undone = true; 200 to """{"undone":1,"kept":0}""" }
                }
                val b = out.toByteArray()
                ex.sendResponseHeaders(status, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        System.setProperty("tornerex.api", "http://localhost:${agentServer!!.address.port}")
        val vm = model()
        signIn("agent-user")
        waitFor { vm.user != null }
        vm.chat = listOf(ChatMsg(System.currentTimeMillis(), true, "Move my dentist to Friday"))
        vm.askAgent()
        waitFor { !vm.agentBusy }
        assertNull(vm.agentError)
        val reply = vm.chat.last()
        assertFalse(reply.user)
        assertNotNull(reply.runId)

        vm.undoAgent(reply.id)
        // agentUndoing is already set when the call returns and marks the message being undone
        // until the server answers.
        assertEquals(reply.id, vm.agentUndoing)
        waitFor { vm.agentUndoing == null }
        assertTrue(vm.chat.last().undone)
        assertNull(vm.chat.last().error)

        // The server has forgotten the run now: a second undo is final and drops the run id.
        vm.undoAgent(reply.id)
        waitFor { vm.agentUndoing == null }
        // The 409 answer drops the runId and puts the final error text on the message.
        assertNull(vm.chat.last().runId)
        assertEquals("That change can't be undone any more.", vm.chat.last().error)
    }

    @Test fun failedAgentCallSetsAgentError() {
        // ApiServer is used without signing in, so the agent call fails with the sign-in message,
        // agentNeedsPro stays false and no reply is added to the chat.
        useServer()
        val vm = model()
        vm.chat = listOf(ChatMsg(1, true, "Hello"))
        vm.askAgent()
        waitFor { !vm.agentBusy }
        assertEquals("Sign in again to continue.", vm.agentError)
        assertFalse(vm.agentNeedsPro)
        assertEquals(1, vm.chat.size)
    }

    @Test fun proOnlyFailureSetsAgentNeedsPro() {
        // A signed-in free user gets the Pro-only failure, which sets agentNeedsPro and its own
        // error text.
        useServer()
        val vm = model()
        signIn("free-user")
        waitFor { vm.user != null }
        vm.chat = listOf(ChatMsg(1, true, "Plan my week"))
        vm.askAgent()
        waitFor { !vm.agentBusy }
        assertTrue(vm.agentNeedsPro)
        assertEquals("This needs Tornerex Task Pro.", vm.agentError)
    }

    @Test fun themeAndAccentChangesAreKeptInPrefs() {
        val vm = model()
        // Both changes reach Prefs at once, and after the store is cleared a new model reads them
        // back.
        vm.updateTheme(ThemeMode.DARK)
        vm.updateAccent(Accent.entries.last())
        assertEquals(ThemeMode.DARK, vm.themeMode)
        assertEquals(ThemeMode.DARK, Prefs(app).themeMode)
        assertEquals(Accent.entries.last().name, Prefs(app).accent)
        owner.clear()
        val again = model()
        assertEquals(ThemeMode.DARK, again.themeMode)
        assertEquals(Accent.entries.last(), again.accent)
    }
}

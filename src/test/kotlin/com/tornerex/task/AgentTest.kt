package com.tornerex.task

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    @Test fun askThenUndoItsRun() = runBlocking {
        StandIns.server()
        StandIns.signIn("google-bo", "bo@example.com", "Bo")
        val reply = Agent.ask("stand-in", listOf(ChatMsg(1, true, "Move the dentist to Friday")))
        assertEquals(0, Agent.undo(reply.runId!!))
        val again = runCatching { Agent.undo(reply.runId!!) }.exceptionOrNull() as ApiError
        assertEquals("That change can't be undone any more.", again.message)
    }
}

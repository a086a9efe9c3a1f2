package com.tornerex.task

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = StandIns.server()

    private fun failure(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() as ApiError }

    @Test fun googleSignInGivesApiTheUsersBearerToken() = runBlocking {
        StandIns.signIn("google-ann", "ann@example.com", "Ann")
        val id = server.grant("google-ann", "Claude")
        assertEquals(listOf(id), Agent.grants().map { it.id })
        Agent.revoke(id)
        assertEquals(emptyList<AgentGrant>(), Agent.grants())
    }

    @Test fun errorsBecomeTheMessageTheUserSees() {
        StandIns.signIn("google-ann", "ann@example.com", "Ann")
        val unpaid = failure { Api.post("/api/billing/play/verify", JSONObject().put("productId", "pro")) }
        assertEquals(402 to "not_paid", unpaid.status to unpaid.code)
        assertEquals("Google Play did not confirm this purchase.", unpaid.message)

        FirebaseAuth.getInstance().signOut()
        val signedOut = failure { Agent.providers() }
        assertEquals(401 to "Sign in again to continue.", signedOut.status to signedOut.message)
    }
}

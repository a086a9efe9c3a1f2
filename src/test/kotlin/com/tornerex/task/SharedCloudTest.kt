package com.tornerex.task

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedCloudTest {
    @Test fun shareInviteAndAcceptBetweenTwoUsers() = runBlocking {
        val ann = SharedCloud("uid-ann", "ann@example.com", "Ann")
        val bob = SharedCloud("uid-bob", "Bob@Example.com", "Bob")
        ann.share(Project(41, "Trip"), listOf(Task(1, "Book train") to TaskX()))
        // The address differs from Bob's in case and has a leading space, yet the invite still
        // reaches him.
        ann.invite(41, "Trip", " BOB@example.com").await()

        var invites = emptyList<Invite>()
        var projects = emptyList<SharedProject>()
        bob.listenInvites { invites = it }
        bob.listenProjects { projects = it }
        StandIns.idle()
        // Before he accepts, Bob sees no shared project.
        assertEquals(emptyList<SharedProject>(), projects)
        bob.accept(invites.single())
        StandIns.idle()

        // Accepting removes the invite, appends Bob's uid after Ann's in members and records his
        // name in memberInfo.
        assertEquals(emptyList<Invite>(), invites)
        assertEquals(listOf("uid-ann", "uid-bob"), projects.single().members)
        assertEquals("Bob", projects.single().memberInfo.getValue("uid-bob").name)
    }
}

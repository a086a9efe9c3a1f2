/*
 * Round-trips Comment, Invite and Message through their map forms. fromMap rejects maps that lack
 * required keys and fills defaults for the rest. Message.meetUrl builds a room link from a project
 * id and a Random.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class SharingMapsTest {
    @Test fun commentNeedsTaskIdAuthorAndText() {
        val c = Comment("c1", 7, "u1", "n".repeat(90), "hi", 5, 6)
        // An author name of 90 characters comes back cut to 80.
        assertEquals(c.copy(authorName = "n".repeat(80)), Comment.fromMap("c1", c.toMap()))
        assertNull(Comment.fromMap("c1", c.toMap() - "author"))
        // A fractional taskId of 7.9 is read as 7; the missing name becomes empty and the missing
        // time becomes 0.
        assertEquals(Comment("c2", 7, "u", "", "hi", 0), Comment.fromMap("c2", mapOf("taskId" to 7.9, "author" to "u", "text" to "hi")))
    }

    @Test fun inviteProjectIdOnlyAsString() {
        val i = Invite(3, "P", "a@b.c", "u", "U", 9)
        assertEquals(i, Invite.fromMap(i.toMap()))
        // A projectId stored as a Long instead of a String is rejected, as is a map with no email.
        assertNull(Invite.fromMap(i.toMap() + ("projectId" to 3L)))
        assertNull(Invite.fromMap(i.toMap() - "email"))
    }

    @Test fun messageKeepsUrlOnlyForMeetAndRoomIsSeeded() {
        val m = Message("m", "u", "U", "join", Message.TEXT, "https://x", 1)
        // For a TEXT message the url does not survive the round trip.
        assertEquals(m.copy(url = null), Message.fromMap("m", m.toMap()))
        assertEquals(Message("m", "u", "", "hi", Message.TEXT, null, 0), Message.fromMap("m", mapOf("author" to "u", "text" to "hi")))
        // The same seed gives the same room, and the link holds the project id plus ten letters or
        // digits.
        val url = Message.meetUrl(7, Random(1))
        assertEquals(url, Message.meetUrl(7, Random(1)))
        assertTrue(url, Regex("https://meet\\.jit\\.si/tornerex-7-[A-Za-z0-9]{10}").matches(url))
    }
}

/*
 * Checks how Notes reads comments and saved filters from maps: required fields, fallbacks and
 * length cuts.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotesTest {
    @Test fun commentNeedsTextAndTaskId() {
        assertNull(Notes.commentFromMap(1, mapOf("text" to "  ", "taskId" to 7)))
        assertNull(Notes.commentFromMap(1, mapOf("text" to "hi")))
        assertEquals(TaskComment(3, 7, "hi", 3), Notes.commentFromMap(3, mapOf("text" to "hi", "taskId" to 7)))
    }

    @Test fun commentRoundTripCutsTextAt2000() {
        val c = TaskComment(1, 2, "x".repeat(2100), 50, 60)
        assertEquals(c.copy(text = "x".repeat(2000)), Notes.commentFromMap(1, Notes.commentToMap(c)))
    }

    @Test fun filterNeedsTitleAndOrderFallsBackToId() {
        assertNull(Notes.filterFromMap(1, mapOf("query" to "p1")))
        // A query that is not a string reads as empty, and a missing order falls back to the id,
        // here 5.0.
        assertEquals(SavedFilter(5, "Work", "", 5.0), Notes.filterFromMap(5, mapOf("title" to "Work", "query" to 3)))
        val f = SavedFilter(2, "t".repeat(90), "q".repeat(310), 1.5)
        // The round trip cuts the title to 80 characters and the query to 300.
        assertEquals(SavedFilter(2, "t".repeat(80), "q".repeat(300), 1.5), Notes.filterFromMap(2, Notes.filterToMap(f)))
    }
}

/*
 * Pure tests of the Tasks helpers with today fixed at epoch day 100. They cover which list a task
 * falls in and the sort order inside it, upcoming grouping, the evening check, quadrant moves and
 * the matrix, the status board, the reminder instant, mondayAfter, and lenient map parsing. Days
 * are bare epoch-day numbers relative to 100, so each expectation can be read directly against
 * today.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class TasksTest {
    private val today = 100L

    @Test fun listOfFirstMatchingBranchWins() {
        fun l(t: Task) = Tasks.listOf(t, today)
        // DONE wins first; a day on or before today gives TODAY even with a SOMEDAY home; a later
        // day gives UPCOMING; then the home decides; with neither a day nor a home the task is in
        // INBOX.
        assertEquals(TaskList.LOGBOOK, l(Task(1, "a", day = 90, status = Status.DONE)))
        assertEquals(TaskList.TODAY, l(Task(1, "a", home = Home.SOMEDAY, day = 90)))
        assertEquals(TaskList.UPCOMING, l(Task(1, "a", day = 101)))
        assertEquals(TaskList.SOMEDAY, l(Task(1, "a", home = Home.SOMEDAY)))
        assertEquals(TaskList.ANYTIME, l(Task(1, "a", home = Home.ANYTIME)))
        assertEquals(TaskList.INBOX, l(Task(1, "a")))
    }

    @Test fun inListSortsByPriorityThenTimeUntimedLastThenId() {
        // Task 2 leads on priority; task 3 comes next because it has a time; the untimed 1 and 4
        // follow in ascending id order.
        val ts = listOf(Task(4, "d"), Task(3, "c", time = 600), Task(2, "b", priority = 1), Task(1, "a"))
        assertEquals(listOf(2L, 3L, 1L, 4L), Tasks.inList(ts, TaskList.INBOX, today).map { it.id })
    }

    @Test fun logbookNewestFirstMissingDoneAtLast() {
        val ts = listOf(Task(1, "a", status = Status.DONE), Task(2, "b", status = Status.DONE, doneAt = 5),
            Task(3, "c", status = Status.DONE, doneAt = 9))
        // Newest doneAt comes first (9, then 5), and the task with no doneAt comes last.
        assertEquals(listOf(3L, 2L, 1L), Tasks.inList(ts, TaskList.LOGBOOK, today).map { it.id })
    }

    @Test fun upcomingGroupsByAscendingDay() {
        val ts = listOf(Task(1, "a", day = 105), Task(2, "b", day = 102), Task(3, "c", day = 105), Task(4, "d", day = 99))
        // Day 99 is before today and is dropped; tasks on the same day stay together under that
        // day.
        assertEquals(listOf(102L to listOf(2L), 105L to listOf(1L, 3L)),
            Tasks.upcoming(ts, today).map { (d, l) -> d to l.map { it.id } })
    }

    @Test fun eveningOnlyOnItsDay() {
        assertEquals(true, Tasks.isEvening(Task(1, "a", day = 100, evening = true), today))
        // The evening flag counts only on the task's own day.
        assertEquals(false, Tasks.isEvening(Task(1, "a", day = 99, evening = true), today))
    }

    @Test fun quadrantMovesPriorityToBoundaryAndDay() {
        // Urgent and important turns priority 3 into 2, brings the day back to today and sets the
        // home to ANYTIME.
        val gained = Tasks.moveToQuadrant(Task(1, "a", priority = 3, day = 110), urgent = true, important = true, today = today)
        assertEquals(Task(1, "a", home = Home.ANYTIME, day = 100, priority = 2), gained)
        // Neither urgent nor important turns priority 1 into 3 and moves the day to 107, seven
        // days after today.
        val lost = Tasks.moveToQuadrant(Task(1, "a", priority = 1, day = 101), urgent = false, important = false, today = today)
        assertEquals(Task(1, "a", day = 107, priority = 3), lost)
        // Priority 4 with an overdue day is already urgent and not important, so the task comes
        // back unchanged.
        val kept = Task(1, "a", priority = 4, day = 99)
        assertEquals(kept, Tasks.moveToQuadrant(kept, urgent = true, important = false, today = today))
    }

    @Test fun matrixDropsDoneAndSomeday() {
        // Someday and done tasks are left out of the matrix.
        val ts = listOf(Task(1, "a", home = Home.SOMEDAY), Task(2, "b", status = Status.DONE), Task(3, "c", day = 120))
        assertEquals(listOf(3L), Tasks.matrix(ts, today).map { it.id })
    }

    @Test fun boardShowsRecentDoneAndActiveListsOnly() {
        // One week in milliseconds.
        val week = 7L * 24 * 3600_000
        val now = 10 * week
        val ts = listOf(
            Task(1, "a", status = Status.DONE, doneAt = now - week), Task(2, "b", status = Status.DONE, doneAt = now - week - 1),
            Task(3, "c", status = Status.DONE), Task(4, "d", day = 101), Task(5, "e", home = Home.SOMEDAY),
            Task(6, "f", status = Status.DOING, day = 100), Task(7, "g", home = Home.ANYTIME))
        val b = Tasks.board(ts, today, now)
        assertEquals(mapOf(Status.TODO to listOf(7L), Status.DOING to listOf(6L), Status.DONE to listOf(1L)),
            b.mapValues { (_, l) -> l.map { it.id } })
    }

    @Test fun reminderNeedsDayAndTimeAndNotDone() {
        val zone = ZoneId.of("America/New_York")
        val day = LocalDate.of(2025, 6, 11)
        val t = Task(1, "a", day = day.toEpochDay(), time = 90)
        // Minute 90 is 01:30 New York time on that day.
        assertEquals(day.atTime(1, 30).atZone(zone).toInstant().toEpochMilli(), Tasks.reminderAt(t, zone))
        assertNull(Tasks.reminderAt(t.copy(time = null), zone))
        assertNull(Tasks.reminderAt(t.copy(status = Status.DONE), zone))
    }

    @Test fun mondayAfterIsAlwaysNextWeek() {
        val wed = LocalDate.of(2025, 6, 11).toEpochDay()
        assertEquals(wed + 5, Tasks.mondayAfter(wed))
        // Two days before Wednesday is Monday the 9th; it maps to the 16th, not to itself.
        assertEquals(wed + 5, Tasks.mondayAfter(wed - 2)) // a Monday gives +7
    }

    @Test fun fromMapIsLenientAndClamps() {
        // A blank title gives no task.
        assertNull(Tasks.fromMap(1, mapOf("title" to " ")))
        val t = Tasks.fromMap(2, mapOf("title" to "a", "home" to "NOPE", "time" to 1440, "priority" to 9,
            "status" to "DONE", "tags" to listOf("x", 3), "day" to 5))!!
        assertEquals(Task(2, "a", day = 5, status = Status.DONE, priority = 4, tags = listOf("x")), t)
        // Priority 0 clamps up to 1.
        assertEquals(1, Tasks.fromMap(3, mapOf("title" to "a", "priority" to 0))!!.priority)
        // The positional constructor sets every field, so toMap followed by fromMap must keep them
        // all.
        val full = Task(4, "b", Home.SOMEDAY, 7, 30, true, Status.DOING, 8, 2, listOf("t"), 25)
        assertEquals(full, Tasks.fromMap(4, Tasks.toMap(full)))
    }
}

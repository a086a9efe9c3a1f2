/*
 * Runs under Robolectric, because Cloud delivers its snapshot listeners on the main looper, which
 * StandIns.idle drains. It checks that TaskX extras written with putExtras come back through the
 * onTaskX listener, and that SharedTask survives its map form. It also checks the day arithmetic
 * of Recurrence.next.
 */
package com.tornerex.task

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecurrenceTest {
    /**
     * Every extras field is filled, so the round-trip equality checks all of them.
     */
    private val x = TaskX(
        notes = "Bring the form",
        checklist = listOf(CheckItem("Print", true), CheckItem("Sign", false)),
        repeat = Repeat(Freq.WEEKLY),
        estimateMin = 45,
        deadline = 20010,
        project = 3,
        heading = 8,
        order = 1.5,
        parent = 9,
    )

    @Test fun repeatingTodoWithExtrasSurvivesTheCloudStore() {
        val cloud = Cloud("uid-recurrence")
        var extras: Map<Long, TaskX>? = null
        // Listeners needs every callback. Only onTaskX records anything, and onError rethrows so
        // that a store failure fails the test.
        val regs = cloud.listen(Cloud.Listeners(
            onTasks = {}, onHabits = {}, onSessions = {}, onTaskX = { extras = it }, onHabitX = {}, onPrefs = {},
            onCal = {}, onAreas = {}, onProjects = {}, onComments = {}, onFilters = {}, onError = { throw it },
        ))
        cloud.putExtras(12, x)
        // Runs the snapshot the store posted, so that extras is filled before the assertion.
        StandIns.idle()
        assertEquals(mapOf(12L to x), extras)

        // Emptied extras remove the document.
        cloud.putExtras(12, TaskX(notes = "  "))
        StandIns.idle()
        assertEquals(emptyMap<Long, TaskX>(), extras)
        // Removes the registrations so that no listener outlives the test.
        regs.forEach { it.remove() }
    }

    @Test fun sharedTaskTakesItsProjectFromTheSharedProject() {
        // fromMap takes the project id from its first argument (40), so x's project 3 is replaced.
        val s = SharedTask(Task(12, "Visa appointment", day = 20005), x, assignee = "u2", createdBy = "u1")
        // Without a parent of its own, the extras' parent is stored and read back as the task's.
        assertEquals(s.copy(x = x.copy(project = 40), parent = 9), SharedTask.fromMap(40, 12, s.toMap()))
    }

    @Test fun nextOccurrence() {
        fun day(s: String) = LocalDate.parse(s).toEpochDay()
        // 2025 is not a leap year, so one day after February 28 is March 1, and a week after it is
        // March 7.
        assertEquals(day("2025-03-01"), Recurrence.next(day("2025-02-28"), Repeat(Freq.DAILY)))
        assertEquals(day("2025-03-07"), Recurrence.next(day("2025-02-28"), Repeat(Freq.WEEKLY)))
        // A month on from the 31st lands on the shorter month's last day.
        assertEquals(day("2025-02-28"), Recurrence.next(day("2025-01-31"), Repeat(Freq.MONTHLY)))
    }
}

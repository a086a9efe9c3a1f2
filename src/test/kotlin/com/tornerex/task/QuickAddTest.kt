/*
 * Tests QuickAdd.parse, which turns one typed line into a Parsed title plus an epoch day, a
 * minute-of-day time, an evening flag, a list home, a priority and lowercased tags. It also tests
 * QuickAdd.parseWhen, which only returns a result when every word is a date or time phrase. Each
 * test runs a string through p against the fixed clock in now and compares the days with ones
 * built by d, so every expected number depends on that Wednesday 15:00.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime

class QuickAddTest {
    /**
     * The clock is fixed so that words like tomorrow, wed or next month resolve the same way on
     * every run.
     */
    private val now = LocalDateTime.of(2025, 6, 11, 15, 0) // a Wednesday, 15:00
    private fun p(s: String) = QuickAdd.parse(s, now)
    /**
     * Parsed.day holds an epoch day, so expected days are built in the same unit.
     */
    private fun d(y: Int, m: Int, day: Int) = LocalDate.of(y, m, day).toEpochDay()

    /**
     * Tomorrow from Wednesday is 2025-06-12, and 5pm becomes 17 * 60 = 1020; the evening flag
     * stays false at that hour.
     */
    @Test fun peelsTimeThenDateAndTheirLeadWords() =
        assertEquals(Parsed("call mom", d(2025, 6, 12), 1020, false, Home.ANYTIME), p("call mom tomorrow at 5pm"))

    @Test fun tagsOnceLowercasedAndLastPriorityWins() {
        val r = p("#Work buy p1 milk #work !3 #home")
        assertEquals(Parsed("buy milk", priority = 3, tags = listOf("work", "home")), r)
    }

    @Test fun bareTimeIsNextOccurrence() {
        // 3pm equals now (15:00), so it is not strictly ahead and rolls to Thursday; 3:01 pm is
        // one minute ahead, so it stays today.
        assertEquals(d(2025, 6, 12), p("gym 3pm").day) // equal to now rolls to tomorrow
        assertEquals(d(2025, 6, 11), p("gym 3:01 pm").day)
    }

    @Test fun twelveHourEdgesAndBadClocks() {
        // 12am maps to minute 0 and 12PM to 720; 13pm and 25:00 are rejected and stay in the
        // title.
        assertEquals(0, p("x 12am").time)
        assertEquals(720, p("x 12PM").time)
        assertEquals("x 13pm 25:00", p("x 13pm 25:00").title)
    }

    @Test fun eveningFromTonightOrLateTime() {
        assertEquals(Parsed("read", d(2025, 6, 11), null, true, Home.ANYTIME), p("read tonight"))
        // 18:00 sets evening, while 17:00 in the first test did not.
        assertTrue(p("dinner on 2025-07-01 at 18:00").let { it.evening && it.day == d(2025, 7, 1) && it.title == "dinner" })
    }

    @Test fun weekdayIsNextOneNeverToday() {
        // now is a Wednesday, so wed gives the 18th, a week out; friday and tues give the next
        // such day.
        assertEquals(d(2025, 6, 18), p("meet wed").day)
        assertEquals(d(2025, 6, 13), p("meet friday").day)
        assertEquals(d(2025, 6, 17), p("meet tues").day)
    }

    @Test fun nextWeekWeekdayAndMonth() {
        // next week gives the coming Monday (the 16th), next thursday the coming Thursday (the
        // 19th), and next month the first of July.
        assertEquals(d(2025, 6, 16), p("plan next week").day)
        assertEquals(d(2025, 6, 19), p("plan next thursday").day)
        assertEquals(d(2025, 7, 1), p("plan next month").day)
    }

    @Test fun dayMonthEitherOrderPastDateNextYearImpossibleStays() {
        assertEquals(d(2025, 12, 25), p("gifts dec 25th").day)
        // 3 January is already past in 2025, so it moves to 2026; 31 feb and month 13 are not
        // dates and stay in the title.
        assertEquals(d(2026, 1, 3), p("gifts 3 january").day)
        assertEquals("gifts 31 feb", p("gifts 31 feb").title)
        assertEquals("x 2025-13-01", p("x 2025-13-01").title)
    }

    @Test fun relativeCountsOnlyOneTo999() {
        // In 2 months from June 11 gives August 11; a count of 0 is rejected and stays as text.
        assertEquals(d(2025, 8, 11), p("renew in 2 months").day)
        assertEquals("renew in 0 days", p("renew in 0 days").title)
    }

    @Test fun listWordExcludesDateAndOnlyOneTimeIsTaken() {
        // The list word someday drops the date, so tomorrow stays in the title; of two times, 5pm
        // is taken and 9am stays in the title.
        assertEquals(Parsed("learn tomorrow", home = Home.SOMEDAY), p("learn tomorrow someday"))
        assertEquals("x 9am", p("x 9am 5pm").title)
    }

    @Test fun oneWordAlwaysStaysAsTitle() {
        // A one-word input is never consumed, even when it is a date word; at 5pm keeps at as the
        // title.
        assertEquals(Parsed("tomorrow"), p("tomorrow"))
        assertEquals("at", p("at 5pm").title)
    }

    @Test fun parseWhenNeedsEveryWordRecognised() {
        assertNotNull(QuickAdd.parseWhen("tomorrow at 9am", now))
        assertNull(QuickAdd.parseWhen("tomorrow lunch", now))
    }
}

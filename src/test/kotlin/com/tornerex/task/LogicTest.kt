/*
 * Checks Logic's day streak, the per-day focus totals for the week ending today in a given zone,
 * and the mm:ss clock.
 */
package com.tornerex.task

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class LogicTest {
    @Test fun streakStartsYesterdayWhenTodayMissing() {
        assertEquals(3, Logic.streak(setOf(10, 11, 12), 13))
        assertEquals(2, Logic.streak(setOf(9, 12, 13), 13))
        assertEquals(0, Logic.streak(setOf(10, 11), 13))
    }

    @Test fun lastSevenDaysOldestFirstInZone() {
        val zone = ZoneId.of("Asia/Tokyo")
        val today = LocalDate.of(2025, 6, 11)
        fun at(d: LocalDate, h: Int) = d.atTime(h, 0).atZone(zone).toInstant().toEpochMilli()
        // Today at 00:00 and 09:00 add 5 and 1 to the last slot, 23:00 three days back lands in
        // slot 3, and the sessions a week back and tomorrow fall outside.
        val s = listOf(Session(at(today, 0), 5), Session(at(today.minusDays(3), 23), 7),
            Session(at(today.minusDays(7), 12), 9), Session(at(today.plusDays(1), 1), 11), Session(at(today, 9), 1))
        assertArrayEquals(intArrayOf(0, 0, 0, 7, 0, 0, 6), Logic.lastSevenDays(s, today.toEpochDay(), zone))
    }

    @Test fun clockRoundsUpAndDoesNotCapMinutes() {
        assertEquals("00:01", Logic.clock(1))
        assertEquals("00:00", Logic.clock(-5000))
        // 3,661,000 ms is 61 minutes and 1 second.
        assertEquals("61:01", Logic.clock(3_661_000))
    }
}

/*
 * Pins HabitRules around a fixed Wednesday, wed, and mon, the Monday of that week: which days a
 * habit is scheduled or due, how streaks count back over days or weeks, consistency over a window,
 * and how logging and map conversion clamp values. Weekday numbers start at Monday as 1, so mwf
 * means Monday, Wednesday and Friday.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class HabitRulesTest {
    private val wed = LocalDate.of(2025, 6, 11).toEpochDay()
    private val mon = wed - 2
    private val mwf = HabitX(HabitSchedule.WEEKDAYS, weekdays = setOf(1, 3, 5))
    private val perWeek = HabitX(HabitSchedule.PER_WEEK, perWeek = 2)

    @Test fun weekdaysScheduleAndEmptySetMeansEveryDay() {
        assertTrue(HabitRules.isScheduled(mwf, wed))
        assertFalse(HabitRules.isScheduled(mwf, wed - 1))
        assertTrue(HabitRules.isScheduled(HabitX(HabitSchedule.WEEKDAYS), wed - 1))
    }

    @Test fun dueTodayGuards() {
        assertTrue(HabitRules.dueToday(mwf, emptySet(), wed))
        assertFalse(HabitRules.dueToday(mwf.copy(archived = true), emptySet(), wed))
        assertFalse(HabitRules.dueToday(mwf, setOf(wed), wed))
        assertFalse(HabitRules.dueToday(mwf, emptySet(), wed + 1))
        // Monday and Tuesday already meet this week's quota of 2, so Wednesday is not due.
        assertFalse(HabitRules.dueToday(perWeek, setOf(mon, mon + 1), wed))
        assertTrue(HabitRules.dueToday(perWeek, setOf(mon - 1, mon, wed + 2), wed)) // last Sunday and later days don't count
    }

    @Test fun dailyStreakSkipsUnscheduledAndOpenToday() {
        assertEquals(3, HabitRules.streak(mwf, setOf(mon - 5, mon - 3, mon), wed)) // Wed/Fri last week, Mon; today open
        assertEquals(2, HabitRules.streak(mwf, setOf(mon, wed), wed))
        assertEquals(0, HabitRules.streak(HabitX(), setOf(wed - 2), wed))
    }

    @Test fun perWeekStreakCountsMetWeeksBack() {
        // The week before holds mon - 7 and the Sunday mon - 1, which make 2, and two weeks back
        // also has 2; three weeks back has only 1, which stops the count.
        val done = setOf(mon - 7, mon - 1, mon - 14, mon - 13, mon - 21)
        assertEquals(2, HabitRules.streak(perWeek, done, wed)) // current week unmet, week -3 short
        assertEquals(3, HabitRules.streak(perWeek, done + setOf(mon, wed), wed))
    }

    @Test fun consistencyOverScheduledDaysOrProratedQuota() {
        assertEquals(2 / 3f, HabitRules.consistency(mwf, setOf(wed, wed - 5, wed - 7), wed, 7)!!, 1e-6f) // Fri, Mon, Wed in window
        assertNull(HabitRules.consistency(mwf, emptySet(), wed - 1, 1))
        // The quota of 2 per week over 14 days comes to 4, so 3 done gives 0.75; 7 done over 7
        // days is capped at 1.
        assertEquals(0.75f, HabitRules.consistency(perWeek, setOf(wed, mon, wed - 10), wed, 14)!!, 1e-6f)
        assertEquals(1f, HabitRules.consistency(perWeek, (wed - 6..wed).toSet(), wed, 7))
    }

    @Test fun logAddsClampsDropsZeroAndTrimsHistory() {
        // With a target of 5, adding 2 to 3 reaches the target and returns true. A total of zero
        // or less drops the day, 200,000 is clamped to 100,000, and logging removes wed - 730 but
        // keeps wed - 729.
        val x = HabitX(target = 5, values = mapOf(wed to 3, wed - 730 to 1, wed - 729 to 2))
        assertEquals(mapOf(wed to 5, wed - 729 to 2) to true, HabitRules.log(x, wed, 2))
        assertEquals(mapOf(wed - 729 to 2) to false, HabitRules.log(x, wed, -9))
        assertEquals(100_000, HabitRules.log(x, wed, 200_000).first[wed])
    }

    @Test fun mapRoundTripClampsAndReadsLeniently() {
        val x = HabitX(HabitSchedule.WEEKDAYS, setOf(5, 1), perWeek = 9, target = 0, unit = "u".repeat(25),
            values = mapOf(wed to 4), reminderMin = 480)
        assertEquals(x.copy(perWeek = 7, target = 1, unit = "u".repeat(20)), HabitRules.fromMap(HabitRules.toMap(x)))
        // Wrong types and out-of-range entries are skipped: the unknown schedule, weekdays 0 and
        // 8, the string perWeek, the key "x", the string value "2" and the string "true" all fall
        // back to defaults.
        val bad = mapOf("schedule" to "HOURLY", "weekdays" to listOf(0, 3, 8), "perWeek" to "5",
            "values" to mapOf("x" to 1, "7" to "2", "8" to 3), "archived" to "true")
        assertEquals(HabitX(weekdays = setOf(3), values = mapOf(8L to 3)), HabitRules.fromMap(bad))
    }
}

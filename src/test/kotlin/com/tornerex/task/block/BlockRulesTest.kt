/*
 * Tests BlockRules.decide, which says whether an app package is blocked at a given moment, for
 * what reason and until when. Pauses and per-app overrides are checked before a focus session, a
 * schedule window or a daily budget. activeWindow finds the schedule window covering a moment, and
 * withOverride sets a timed override. Every moment is built by ms in the Berlin zone, so window
 * edges and the midnight reset follow that local time.
 */
package com.tornerex.task.block

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class BlockRulesTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private val thu = LocalDate.of(2025, 6, 12)
    private fun ms(d: LocalDate, h: Int, m: Int = 0) = d.atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    /**
     * Thursday is weekday 4 (1 is Monday); the window runs from minute 1380 (23:00) to minute 60
     * (01:00), so it crosses midnight.
     */
    private val night = BlockSchedule(1, "Night", setOf(4), 23 * 60, 60, setOf("tv"))
    /**
     * Apps a and b share one 45-minute daily budget.
     */
    private val budget = BudgetGroup(2, "Social", setOf("a", "b"), 45)
    private val cfg = BlockConfig(focusApps = setOf("tv"), schedules = listOf(night), budgets = listOf(budget))
    /**
     * The usage lambda reports the same amount for every package; 99 is the focus end that a FOCUS
     * decision reports.
     */
    private fun decide(c: BlockConfig, pkg: String, now: Long, focus: Boolean = false, used: Long = 0) =
        BlockRules.decide(c, pkg, now, zone, focus, 99L) { used }

    @Test fun ruleOrderPauseOverrideFocusSchedule() {
        val now = ms(thu, 23, 30)
        assertEquals(BlockDecision(BlockReason.FOCUS, "Focus session", 99L), decide(cfg, "tv", now, focus = true))
        // Without focus, the schedule blocks until Friday 01:00.
        assertEquals(BlockDecision(BlockReason.SCHEDULE, "Night", ms(thu.plusDays(1), 1)), decide(cfg, "tv", now))
        // A pause or an override that ends after now lifts every block, focus included.
        assertNull(decide(cfg.copy(pausedUntil = now + 1), "tv", now, focus = true))
        assertNull(decide(cfg.copy(overrides = mapOf("tv" to now + 1)), "tv", now, focus = true))
        // A pause and an override that end exactly at now count as over, so focus blocks again.
        assertEquals(BlockReason.FOCUS, decide(cfg.copy(overrides = mapOf("tv" to now), pausedUntil = now), "tv", now, true)?.reason)
    }

    @Test fun overnightWindowBelongsToDayItStarted() {
        val s = listOf(night)
        // At 00:30 on Friday the window that started Thursday still applies; it ends at 01:00
        // exclusive, and neither Friday 23:30 nor Thursday 00:30 falls inside it.
        assertEquals(night to ms(thu.plusDays(1), 1), BlockRules.activeWindow(s, "tv", ms(thu.plusDays(1), 0, 30), zone))
        assertNull(BlockRules.activeWindow(s, "tv", ms(thu.plusDays(1), 1), zone))
        assertNull(BlockRules.activeWindow(s, "tv", ms(thu.plusDays(1), 23, 30), zone))
        assertNull(BlockRules.activeWindow(s, "tv", ms(thu, 0, 30), zone))
        assertNull(BlockRules.activeWindow(listOf(night.copy(enabled = false)), "tv", ms(thu, 23, 30), zone))
    }

    @Test fun sameDayWindowEndExclusiveAndEqualBoundsMeanAllDay() {
        val work = BlockSchedule(3, "Work", setOf(4), 9 * 60, 17 * 60, setOf("tv"))
        // The start minute is inclusive and the end minute exclusive.
        assertEquals(work to ms(thu, 17), BlockRules.activeWindow(listOf(work), "tv", ms(thu, 9), zone))
        assertNull(BlockRules.activeWindow(listOf(work), "tv", ms(thu, 17), zone))
        // Equal start and end minutes cover the whole day, up to the next midnight.
        val all = work.copy(startMin = 0, endMin = 0)
        assertEquals(all to ms(thu.plusDays(1), 0), BlockRules.activeWindow(listOf(all), "tv", ms(thu, 12), zone))
    }

    @Test fun budgetSumsTheWholeGroupUntilMidnight() {
        val now = ms(thu, 12)
        val used = mapOf("a" to 20 * 60_000L, "b" to 25 * 60_000L)
        // 20 + 25 = 45 minutes used across the group reaches the budget, blocking until midnight.
        assertEquals(BlockDecision(BlockReason.BUDGET, "Social", ms(thu.plusDays(1), 0)),
            BlockRules.decide(cfg, "b", now, zone, false, null) { used[it] ?: 0 })
        // One millisecond less on each app stays under the budget, and app c is in no group.
        assertNull(BlockRules.decide(cfg, "b", now, zone, false, null) { (used[it] ?: 0) - 1 })
        assertNull(BlockRules.decide(cfg, "c", now, zone, false, null) { Long.MAX_VALUE / 4 })
    }

    @Test fun overrideReplacesAndDropsExpiredPeers() {
        val c = cfg.copy(overrides = mapOf("old" to 100L, "live" to 101L, "tv" to 500L), overrideMinutes = 2)
        // old expired at 100 and is dropped, live ends at 101 and stays, and tv becomes 100 + 2 *
        // 60_000.
        assertEquals(mapOf("live" to 101L, "tv" to 100L + 120_000), BlockRules.withOverride(c, "tv", 100L).overrides)
    }

    /**
     * Weekday numbers 1 and 7 are labelled Mon and Sun.
     */
    @Test fun weekdayLabel() = assertEquals(listOf("Mon", "Sun"), listOf(1, 7).map(BlockRules::weekdayLabel))
}

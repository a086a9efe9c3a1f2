/*
 * Checks UsageAggregator.aggregate on hand-built UsageEv lists over one local day in a +05:30
 * zone. t gives times as offsets into that window. The results hold time per app, launch counts,
 * per-hour totals, unlocks and a hasData flag. The cases cover a session kept open across activity
 * classes, closing everything on keyguard or shutdown, clipping at both edges, the 30-second
 * reopen rule, and ignored packages.
 */
package com.tornerex.task.usage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class UsageAggregatorTest {
    private val zone = ZoneId.of("Asia/Kolkata") // +05:30, so local hours differ from UTC ones
    private val from = LocalDate.of(2025, 6, 11).atStartOfDay(zone).toInstant().toEpochMilli()
    /**
     * The window is exactly 24 hours from local midnight.
     */
    private val to = from + 24 * 3_600_000L
    private fun t(h: Int, m: Int = 0, s: Int = 0) = from + h * 3_600_000L + m * 60_000L + s * 1000L
    private fun ev(ts: Long, type: Int, pkg: String = "a", cls: String = "") = UsageEv(ts, pkg, type, cls)
    private fun agg(vararg e: UsageEv, ignore: Set<String> = emptySet()) = UsageAggregator.aggregate(e.toList(), from, to, zone, ignore)
    private val min = 60_000L

    @Test fun sessionEndsWhenLastOpenClassPauses() {
        // Events are given out of order; "a" stays open while y is resumed after x pauses, so 9:00
        // to 9:30 is one launch.
        val s = agg(ev(t(9, 20), EvType.PAUSED, cls = "x"), ev(t(9), EvType.RESUMED, cls = "x"),
            ev(t(9, 10), EvType.RESUMED, cls = "y"), ev(t(9, 30), EvType.STOPPED, cls = "y"))
        assertEquals(mapOf("a" to 30 * min), s.perApp)
        assertEquals(mapOf("a" to 1), s.opens)
    }

    @Test fun screenOffClosesAllAndLaterPauseAddsNothing() {
        // The keyguard at 10:15 closes both apps, and the pause at 11 adds nothing; the reopen at
        // 12 runs to shutdown at 12:05, so "a" gets 15 + 5 = 20 minutes.
        val s = agg(ev(t(10), EvType.RESUMED), ev(t(10), EvType.RESUMED, "b"), ev(t(10, 15), EvType.KEYGUARD_SHOWN, ""),
            ev(t(11), EvType.PAUSED), ev(t(12), EvType.RESUMED), ev(t(12, 5), EvType.DEVICE_SHUTDOWN, ""))
        assertEquals(mapOf("a" to 20 * min, "b" to 15 * min), s.perApp)
    }

    @Test fun sessionsAreCutAtBothBordersAndPreWindowOpenIsNoLaunch() {
        // "a" counts only its 5 minutes inside the window and no launch; "b" counts from the
        // window start (7 minutes); "c" is cut at the end.
        val s = agg(ev(from - 10 * min, EvType.RESUMED), ev(t(0, 5), EvType.PAUSED),
            ev(t(0, 7), EvType.PAUSED, "b"), ev(to - 5 * min, EvType.RESUMED, "c"), ev(to, EvType.PAUSED, "c"))
        assertEquals(mapOf("a" to 5 * min, "b" to 7 * min, "c" to 5 * min), s.perApp)
        assertEquals(mapOf("c" to 1), s.opens)
    }

    @Test fun reopenWithin30sContinuesTheLaunch() {
        val s = agg(ev(t(9), EvType.RESUMED), ev(t(9, 1), EvType.PAUSED), ev(t(9, 1, 30), EvType.RESUMED),
            ev(t(9, 2), EvType.PAUSED), ev(t(9, 2, 31), EvType.RESUMED), ev(t(9, 3), EvType.PAUSED))
        assertEquals(mapOf("a" to 2), s.opens)
    }

    @Test fun timeSpreadsOverLocalHours() {
        val s = agg(ev(t(9, 50), EvType.RESUMED), ev(t(10, 20), EvType.PAUSED))
        // The session from 9:50 to 10:20 puts 10 minutes in hour 9 and 20 minutes in hour 10.
        assertEquals(10 * min, s.hourly[9])
        assertEquals(20 * min, s.hourly[10])
        assertEquals(30 * min, s.hourly.sum())
    }

    @Test fun unlocksIgnoresAndHasData() {
        // Only the unlock inside the window counts. The ignored package leaves perApp empty, yet
        // hasData holds; events only before the window and at its end give no data.
        val s = agg(ev(from - 1, EvType.KEYGUARD_HIDDEN, ""), ev(t(1), EvType.KEYGUARD_HIDDEN, ""),
            ev(t(2), EvType.RESUMED, "me"), ev(t(3), EvType.PAUSED, "me"), ignore = setOf("me"))
        assertEquals(1, s.unlocks)
        assertTrue(s.perApp.isEmpty() && s.hasData)
        assertFalse(agg(ev(from - 1, EvType.RESUMED), ev(to, EvType.PAUSED)).hasData)
    }
}

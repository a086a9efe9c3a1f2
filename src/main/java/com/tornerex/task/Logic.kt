/*
 * Pure helpers for streaks, weekly totals and the call clock. Days are epoch days of a zone's
 * local date, so day arithmetic is plain subtraction.
 */
package com.tornerex.task

import java.time.Instant
import java.time.ZoneId

object Logic {
    /** Consecutive days ending today (or yesterday, if today has no entry). */
    fun streak(days: Set<Long>, today: Long): Int {
        // Example: days {10, 11, 12} with today 13 starts at 12 and counts 3. If neither today nor
        // yesterday is present, the result is 0.
        var d = if (today in days) today else today - 1
        var n = 0
        while (d in days) {
            n++
            d--
        }
        return n
    }

    /** Minutes per day for the last seven days, oldest first. */
    fun lastSevenDays(sessions: List<Session>, today: Long, zone: ZoneId = ZoneId.systemDefault()): IntArray {
        val out = IntArray(7)
        for (s in sessions) {
            // Today maps to index 6 and six days ago to index 0. For example, with today 100, a
            // session ending on day 97 adds to out[3]; older or future sessions are dropped.
            val i = (dayOf(s.endedAt, zone) - (today - 6)).toInt()
            if (i in 0..6) out[i] += s.minutes
        }
        return out
    }

    fun dayOf(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate().toEpochDay()

    fun clock(ms: Long): String {
        // Rounds up to whole seconds and clamps negatives to zero. For example, 1 ms shows 00:01
        // and 61_000 ms shows 01:01; minutes are not capped at 59.
        val s = ((ms + 999) / 1000).coerceAtLeast(0)
        return (s / 60).toString().padStart(2, '0') + ":" + (s % 60).toString().padStart(2, '0')
    }
}

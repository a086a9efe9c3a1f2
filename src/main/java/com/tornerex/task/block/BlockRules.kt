/*
 * decide tries each rule in turn and returns the first match as a BlockDecision with reason, label
 * and end time. It returns null when the app may run. activeWindow and nextMidnight compute end
 * times, and withOverride adds the grace windows that decide honours.
 */
package com.tornerex.task.block

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

// Pure rule engine: config + foreground app + clock -> block decision.
// Rule order: pause > override > focus > schedule > budget.
object BlockRules {

    fun decide(
        c: BlockConfig,
        pkg: String,
        nowWall: Long,
        zone: ZoneId,
        focusActive: Boolean,
        focusEndsAt: Long?,
        usedTodayMs: (String) -> Long,
    ): BlockDecision? {
        // A pause covers every app until nowWall reaches pausedUntil.
        if (nowWall < c.pausedUntil) return null
        // Apps with no override default to 0, so they never pass. An override stops applying once
        // nowWall reaches its expiry.
        if ((c.overrides[pkg] ?: 0L) > nowWall) return null

        if (focusActive && pkg in c.focusApps) {
            return BlockDecision(BlockReason.FOCUS, "Focus session", focusEndsAt)
        }

        activeWindow(c.schedules, pkg, nowWall, zone)?.let { (schedule, end) ->
            return BlockDecision(BlockReason.SCHEDULE, schedule.title, end)
        }

        for (group in c.budgets) {
            if (pkg !in group.apps) continue
            // Usage is summed over the whole group, so 20 and 25 minutes against a 45-minute limit
            // block both apps; the first matching group wins.
            val used = group.apps.sumOf { usedTodayMs(it) }
            if (used >= group.minutes * 60_000L) {
                return BlockDecision(BlockReason.BUDGET, group.name, nextMidnight(nowWall, zone))
            }
        }
        return null
    }

    // A schedule is active "today" if today is in its day set and we are inside
    // the window. Windows crossing midnight (end <= start) belong to the day they
    // started, so at 00:30 on Friday a Thursday-night window is still active.
    fun activeWindow(
        schedules: List<BlockSchedule>,
        pkg: String,
        nowWall: Long,
        zone: ZoneId,
    ): Pair<BlockSchedule, Long>? {
        val zdt: ZonedDateTime = Instant.ofEpochMilli(nowWall).atZone(zone)
        val today: LocalDate = zdt.toLocalDate()
        val minute = zdt.hour * 60 + zdt.minute
        for (s in schedules) {
            if (!s.enabled || pkg !in s.apps) continue
            // Equal start and end, such as 0 and 0, gives a full 24-hour window that ends at the
            // next midnight.
            val crossesMidnight = s.endMin <= s.startMin
            val endsToday = today.dayOfWeek.value in s.days && minute >= s.startMin &&
                (crossesMidnight || minute < s.endMin)
            if (endsToday) {
                val endDate = if (crossesMidnight) today.plusDays(1) else today
                // plusMinutes on a ZonedDateTime counts elapsed time, so on a daylight-saving day
                // the end can differ from the endMin wall-clock time.
                val end = endDate.atStartOfDay(zone).plusMinutes(s.endMin.toLong()).toInstant().toEpochMilli()
                return s to end
            }
            val yesterday = today.minusDays(1)
            // For a 23:00–01:00 window (1380, 60), at 00:30 the minute is 30, which is under 60,
            // so the end is 01:00 today.
            if (crossesMidnight && yesterday.dayOfWeek.value in s.days && minute < s.endMin) {
                val end = today.atStartOfDay(zone).plusMinutes(s.endMin.toLong()).toInstant().toEpochMilli()
                return s to end
            }
        }
        return null
    }

    fun nextMidnight(nowWall: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(nowWall).atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli()

    // Starts (or replaces) a grace window for one app, dropping expired peers.
    fun withOverride(c: BlockConfig, pkg: String, nowWall: Long): BlockConfig =
        c.copy(overrides = c.overrides.filterValues { it > nowWall } + (pkg to nowWall + c.overrideMinutes * 60_000L))

    /**
     * d must be 1..7, or DayOfWeek.of throws; 1 gives "Mon".
     */
    fun weekdayLabel(d: Int): String =
        DayOfWeek.of(d).name.take(3).lowercase().replaceFirstChar { it.uppercase() }
}

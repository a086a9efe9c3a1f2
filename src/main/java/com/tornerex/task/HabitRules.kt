/*
 * Answers scheduling questions for a habit using epoch days, with weeks running Monday to Sunday
 * as computed through LocalDate. It checks whether the habit is due today, and computes streaks
 * and consistency scores. The query methods take a separate set of done days rather than reading
 * the habit's value map. The log method updates that value map and reports whether the day's total
 * reached the target. toMap and fromMap convert a habit to and from a string-keyed map, and both
 * clamp perWeek and target to the same ranges.
 */
package com.tornerex.task

import java.time.LocalDate

object HabitRules {
    /** Does the habit apply on this day (dayOfWeek 1=Mon..7=Sun)? Per-week habits always "apply". */
    fun isScheduled(x: HabitX, day: Long): Boolean = when (x.schedule) {
        HabitSchedule.DAILY -> true
        HabitSchedule.PER_WEEK -> true // any day is fine; counted Mon–Sun
        HabitSchedule.WEEKDAYS -> {
            val dow = LocalDate.ofEpochDay(day).dayOfWeek.value
            // An empty weekday set means every day, so a WEEKDAYS habit with no days picked
            // behaves like DAILY.
            val set = if (x.weekdays.isEmpty()) (1..7).toSet() else x.weekdays
            dow in set
        }
    }

    /**
     * Subtracts the ISO day-of-week offset to land on Monday; for example, a Wednesday (value 3)
     * at epoch day 100 gives 98.
     */
    private fun weekStart(day: Long): Long =
        day - (LocalDate.ofEpochDay(day).dayOfWeek.value - 1) // Monday, epoch days

    /** How many completions landed in the Mon..Sun week containing `today`. */
    fun doneThisWeek(done: Set<Long>, today: Long): Int {
        val w0 = weekStart(today)
        // Only days from Monday through today are counted, so done days later in the same week are
        // ignored.
        return done.count { it in w0..today }
    }

    /** Due (to be logged) today? */
    fun dueToday(x: HabitX, done: Set<Long>, today: Long): Boolean {
        if (x.archived) return false
        if (today in done) return false
        if (!isScheduled(x, today)) return false
        // A per-week habit stops being due once the week's quota is met, for example after three
        // done days since Monday when perWeek is 3.
        if (x.schedule == HabitSchedule.PER_WEEK && doneThisWeek(done, today) >= x.perWeek) return false
        return true
    }

    /** Streak. "Today not done yet" never breaks it. */
    fun streak(x: HabitX, done: Set<Long>, today: Long): Int = when (x.schedule) {
        HabitSchedule.PER_WEEK -> {
            var streak = 0
            // current week counts only if already met (don't penalize a week in progress)
            if (doneThisWeek(done, today) >= x.perWeek) streak++
            var w0 = weekStart(today) - 7
            // Walks back one full Mon–Sun week at a time, starting with last week, and stops at
            // the first week below perWeek; an unmet current week does not stop the walk.
            while (true) {
                val week = (w0..(w0 + 6)).count { it in done }
                if (week >= x.perWeek) { streak++; w0 -= 7 } else break
            }
            streak
        }
        else -> {
            // Starting from yesterday when today isn't done keeps an unfinished today from
            // dropping the streak to 0.
            var d = if (today in done) today else today - 1 // start counting from today if done
            var streak = 0
            var guard = 0
            // The counter bounds the walk to 3660 days, so the loop ends even if it never reaches
            // a scheduled day missing from done.
            while (guard++ < 3660) {
                // Unscheduled days are passed over without breaking the streak, so a Mon/Wed/Fri
                // habit is not reset by Tuesday.
                if (isScheduled(x, d)) {
                    if (d in done) streak++ else break
                }
                d -= 1
            }
            streak
        }
    }

    /** Fraction of the last `days` (ending today) where the habit was due AND done. */
    fun consistency(x: HabitX, done: Set<Long>, today: Long, days: Int): Float? {
        // The window ends today inclusive: with today at 100 and days at 7, it covers 94..100.
        val range = (today - days + 1)..today
        val scheduled = range.filter { isScheduled(x, it) }
        if (x.schedule == HabitSchedule.PER_WEEK) {
            // The quota is prorated over the window, so 14 days at perWeek 3 expects 6 hits, and
            // any excess is capped at 1.
            val expected = (days / 7f) * x.perWeek
            val hit = range.count { it in done }
            return (hit / expected).coerceAtMost(1f)
        }
        // Null means no scheduled day fell in the window, as distinct from a score of 0.
        if (scheduled.isEmpty()) return null
        return scheduled.count { it in done } / scheduled.size.toFloat()
    }

    /** Apply a log entry to the value map: returns (newValueMap, nowCompleted). */
    fun log(x: HabitX, day: Long, amount: Int): Pair<Map<Long, Int>, Boolean> {
        // Amounts add to the day's existing total, and negative amounts subtract; the sum is
        // clamped to 0..100000.
        val raw = (x.values[day] ?: 0) + amount
        val newVal = raw.coerceIn(0, 100_000)
        // A total of 0 removes the day's entry rather than storing a zero.
        val map = if (newVal == 0) x.values - day else x.values + (day to newVal)
        // cap the value history (~2 years)
        val cutoff = day - 730
        // Trimming is measured from the logged day: logging day 1000 keeps only keys above 270.
        val trimmed = map.filterKeys { it > cutoff }
        // With target 1, any positive total counts as completed.
        val nowCompleted = newVal >= x.target
        return trimmed to nowCompleted
    }

    /** Map ↔ model. Value keys are stored as strings; we restore Longs. */
    fun toMap(x: HabitX): Map<String, Any?> {
        // Keys are written as strings here, and fromMap parses them back into Longs.
        val vmap: Map<String, Int> = x.values.entries.associate { it.key.toString() to it.value }
        return mapOf(
            "schedule" to x.schedule.name,
            "weekdays" to x.weekdays.sorted(),
            "perWeek" to x.perWeek.coerceIn(1, 7),
            "target" to x.target.coerceIn(1, 100_000),
            "unit" to x.unit.take(20),
            "values" to vmap,
            "archived" to x.archived,
            "reminderMin" to x.reminderMin,
            "updatedAt" to System.currentTimeMillis(),
        )
    }

    /**
     * Reads leniently: values of the wrong type fall back to DAILY, perWeek 3 and target 1.
     * Weekdays outside 1..7 are dropped. Value entries with a non-numeric key or a non-number
     * value are skipped.
     */
    fun fromMap(m: Map<String, Any?>): HabitX {
        val weekdays = (m["weekdays"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt()?.takeIf { v -> v in 1..7 } }?.toSet() ?: emptySet()
        val vals = (m["values"] as? Map<*, *>)?.entries
            ?.mapNotNull { (k, v) -> val key = (k as? String)?.toLongOrNull() ?: return@mapNotNull null; (v as? Number)?.toInt()?.let { key to it } }
            ?.toMap() ?: emptyMap()
        // archived is true only when the stored value is exactly the Boolean true.
        return HabitX(
            schedule = HabitSchedule.entries.firstOrNull { it.name == m["schedule"] } ?: HabitSchedule.DAILY,
            weekdays = weekdays,
            perWeek = (m["perWeek"] as? Number)?.toInt()?.coerceIn(1, 7) ?: 3,
            target = (m["target"] as? Number)?.toInt()?.coerceIn(1, 100_000) ?: 1,
            unit = (m["unit"] as? String).orEmpty(),
            values = vals,
            archived = m["archived"] == true,
            reminderMin = (m["reminderMin"] as? Number)?.toInt(),
        )
    }
}

/*
 * Holds one habit's cadence settings and its per-day amounts as an immutable value. HabitRules
 * reads it to decide due days, streaks and consistency, and log returns a replacement value map
 * instead of changing this one.
 */
package com.tornerex.task

/**
 * A repeating practice.
 * [values] maps an epochDay to how much was done that day (1 for a yes/no habit,
 * N for a numeric one).
 */
data class HabitX(
    val schedule: HabitSchedule = HabitSchedule.DAILY,
    /** Only for WEEKDAYS: 1 = Mon … 7 = Sun. Empty = every day. */
    val weekdays: Set<Int> = emptySet(),
    /** Only for PER_WEEK: how many completions to aim for in a Mon–Sun week. */
    val perWeek: Int = 3,
    /** 1 = yes/no; >1 = a numeric habit measured in [unit]. */
    val target: Int = 1,
    val unit: String = "",
    /** epochDay → amount done. */
    val values: Map<Long, Int> = emptyMap(),
    val archived: Boolean = false,
    val reminderMin: Int? = null,
) {
    /**
     * Depends on target alone, so any target above 1 makes the habit numeric.
     */
    val numeric: Boolean get() = target > 1
}

/*
 * Builds the usage figures from per-day repository reads.
 */
package com.tornerex.task

import com.tornerex.task.usage.DayUsage
import java.time.LocalDate

/** Reads today's usage plus the last seven days, oldest first. */
internal suspend fun DriftViewModel.loadUsage(paused: Boolean): Pair<DayUsage, List<DayUsage>> {
    val today = LocalDate.now().toEpochDay()
    val day = usageRepo.day(today, paused)
    // The offsets 6 down to 0 read today-6 through today, so the list ends with today.
    val week = (6 downTo 0).map { usageRepo.day(today - it, paused) }
    return day to week
}

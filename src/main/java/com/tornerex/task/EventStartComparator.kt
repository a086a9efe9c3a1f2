/*
 * Orders calendar events by their start value, ascending, for sorting.
 */
package com.tornerex.task

import kotlin.comparisons.compareValues

internal class EventStartComparator : Comparator<CalEvent> {
    override fun compare(a: CalEvent, b: CalEvent): Int = compareValues(a.start, b.start)
}

/*
 * Orders map entries by their Long value, largest first; keys are ignored.
 */
package com.tornerex.task.ui

class InsightEntryDescending : Comparator<Map.Entry<*, Long>> {
    override fun compare(
        o1: Map.Entry<*, Long>,
        o2: Map.Entry<*, Long>,
    ): Int = compareValues(o2.value, o1.value)
}

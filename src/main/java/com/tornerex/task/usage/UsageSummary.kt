/*
 * Holds app usage for the from..to range; totalMs sums the per-app durations and top(n) ranks apps
 * by them.
 */
package com.tornerex.task.usage

data class UsageSummary(
    val from: Long,
    val to: Long,
    val perApp: Map<String, Long>,
    val hourly: LongArray,
    val opens: Map<String, Int>,
    val unlocks: Int,
    val hasData: Boolean
) {
    val totalMs: Long get() = perApp.values.sum()
    fun top(n: Int) = perApp.entries.sortedByDescending { it.value }.take(n)
}

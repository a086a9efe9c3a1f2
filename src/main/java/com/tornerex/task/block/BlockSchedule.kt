/*
 * One named blocking window for a set of packages; an endMin at or before startMin wraps past
 * midnight.
 */
package com.tornerex.task.block

data class BlockSchedule(
    val id: Long,
    val title: String,
    val days: Set<Int>,      // java.time.DayOfWeek values, Mon=1..Sun=7
    val startMin: Int,       // minutes since midnight
    val endMin: Int,
    val apps: Set<String>,
    val enabled: Boolean = true,
)

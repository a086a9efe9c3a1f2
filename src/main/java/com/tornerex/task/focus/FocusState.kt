/*
 * Immutable snapshot of a focus session's state; running is true exactly when segElapsed holds a
 * value.
 */
package com.tornerex.task.focus

/**
 * As a data class, copy() builds updated states and equality compares every field.
 */
data class FocusState(
    val mode: FocusMode,
    val phase: Phase,
    val plannedMs: Long,
    val accumulatedMs: Long,
    val segElapsed: Long?,    // null = não está a correr
    val segWall: Long?,
    val boot: Int,
    val startedWall: Long,
    val taskId: Long?,
    val cycle: Int = 0,
    val restarted: Boolean = false,
) { val running get() = segElapsed != null }

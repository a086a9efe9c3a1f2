package com.tornerex.task.focus

data class FocusRecord(
    val endedAt: Long,
    val minutes: Int,
    val taskId: Long?,
    val startedAt: Long,
    val mode: FocusMode,
    val plannedMin: Int,
    val outcome: Outcome,
    val restarted: Boolean,
)

package com.tornerex.task.block

/** Decisión de bloqueo para una app. */
data class BlockDecision(
    val reason: BlockReason,
    val title: String,
    val untilWall: Long?,
)

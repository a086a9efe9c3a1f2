package com.tornerex.task.block

/**
 * Toda la configuración de bloqueo, junta.
 */
data class BlockConfig(
    val focusApps: Set<String> = emptySet(),
    val schedules: List<BlockSchedule> = emptyList(),
    val budgets: List<BudgetGroup> = emptyList(),
    val overrides: Map<String, Long> = emptyMap(),
    val pausedUntil: Long = 0L,
    val overrideMinutes: Int = 5,
    val graceSeconds: Int = 10,
)

package com.tornerex.task.block

/** A budget of minutes covering a set of apps. */
data class BudgetGroup(
    val id: Long,
    val name: String,
    val apps: Set<String>,
    val minutes: Int,
)

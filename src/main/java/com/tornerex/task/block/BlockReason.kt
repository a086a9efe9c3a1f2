/*
 * Names which rule produced a block decision.
 */
package com.tornerex.task.block

enum class BlockReason { FOCUS, SCHEDULE, BUDGET }

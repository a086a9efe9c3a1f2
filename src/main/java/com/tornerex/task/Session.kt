/*
 * Records a session's end time and minutes, with the task, mode, outcome and start time defaulting
 * to null.
 */
package com.tornerex.task

data class Session(val endedAt: Long, val minutes: Int, val taskId: Long? = null,
                   val mode: String? = null, val outcome: String? = null, val startedAt: Long? = null)

/*
 * Typed proposals that the voice pipeline can return: a task, a habit or a focus block. Each one
 * carries a confidence label, and the other fields are optional when they are nullable.
 */
package com.tornerex.task.voice

sealed interface Proposal {
    /**
     * The parser only ever sets this to "high" or "low".
     */
    val confidence: String
    data class TaskP(val title: String, val date: String?, val time: String?,
                     val priority: Int?, val tags: List<String>, override val confidence: String) : Proposal
    data class HabitP(val name: String, val schedule: String, val weekdays: List<Int>,
                      val perWeek: Int?, val target: Int?, val unit: String?,
                      override val confidence: String) : Proposal
    data class FocusP(val title: String, val durationMin: Int, val date: String?,
                      val anchor: String?, val time: String?, override val confidence: String) : Proposal
}

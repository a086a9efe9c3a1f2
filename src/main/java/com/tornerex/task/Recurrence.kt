/*
 * Converts a task's extra fields (TaskX) to and from the plain map stored in the taskx collection,
 * and finds the next day a repeating to-do falls on. Enums are stored by name, checklist items as
 * small maps; reading is lenient, so values of the wrong type fall back to the TaskX defaults.
 */
package com.tornerex.task

import java.time.LocalDate

object Recurrence {
    /** The day after [day] (epoch day) on which a to-do repeating by [r] falls again. */
    fun next(day: Long, r: Repeat): Long {
        val d = LocalDate.ofEpochDay(day)
        return when (r.freq) {
            Freq.DAILY -> d.plusDays(1)
            Freq.WEEKLY -> d.plusWeeks(1)
            // plusMonths keeps the day of month, or the month's last day when it is shorter.
            Freq.MONTHLY -> d.plusMonths(1)
        }.toEpochDay()
    }

    fun toMap(x: TaskX): Map<String, Any?> = mapOf(
        "notes" to x.notes,
        "checklist" to x.checklist.map { mapOf("text" to it.text, "done" to it.done) },
        "repeat" to x.repeat?.freq?.name,
        "estimateMin" to x.estimateMin,
        "deadline" to x.deadline,
        "project" to x.project,
        "heading" to x.heading,
        "order" to x.order,
        "parent" to x.parent,
    )

    fun fromMap(m: Map<String, Any?>): TaskX = TaskX(
        notes = m["notes"] as? String ?: "",
        checklist = (m["checklist"] as? List<*>)?.mapNotNull {
            val c = it as? Map<*, *> ?: return@mapNotNull null
            CheckItem(c["text"] as? String ?: return@mapNotNull null, c["done"] == true)
        } ?: emptyList(),
        repeat = Freq.entries.firstOrNull { it.name == m["repeat"] }?.let { Repeat(it) },
        estimateMin = (m["estimateMin"] as? Number)?.toInt(),
        deadline = (m["deadline"] as? Number)?.toLong(),
        project = (m["project"] as? Number)?.toLong(),
        heading = (m["heading"] as? Number)?.toLong(),
        order = (m["order"] as? Number)?.toDouble(),
        parent = (m["parent"] as? Number)?.toLong(),
    )
}

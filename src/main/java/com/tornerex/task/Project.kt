/*
 * Immutable project record; order defaults to its id as a Double, so id 7 gives 7.0.
 */
package com.tornerex.task

data class Project(
    val id: Long,
    val title: String,
    val areaId: Long? = null,
    val notes: String = "",
    val headings: List<Heading> = emptyList(),
    val order: Double = id.toDouble(),
    val done: Boolean = false,
    val doneAt: Long? = null
)

/*
 * Holds optional extra task fields kept apart from Task; isEmpty reports whether every field still
 * has its default.
 */
package com.tornerex.task

/** Extended task fields. */
data class TaskX(
    val notes: String = "",
    val checklist: List<CheckItem> = emptyList(),
    val repeat: Repeat? = null,
    val estimateMin: Int? = null,
    val deadline: Long? = null,
    val project: Long? = null,
    val heading: Long? = null,
    val order: Double? = null,
    val parent: Long? = null,
) {
    /**
     * Notes count as empty when blank, so notes made only of whitespace still leave the record
     * empty.
     */
    fun isEmpty() = notes.isBlank() && checklist.isEmpty() && repeat == null &&
        estimateMin == null && deadline == null && project == null &&
        heading == null && order == null && parent == null
}

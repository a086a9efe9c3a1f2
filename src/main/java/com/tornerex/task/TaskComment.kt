package com.tornerex.task

/** A comment on a task. */
data class TaskComment(
    val id: Long,
    val taskId: Long,
    val text: String,
    val createdAt: Long,
    val editedAt: Long? = null,
    val author: String? = null,
    val authorName: String? = null,
)

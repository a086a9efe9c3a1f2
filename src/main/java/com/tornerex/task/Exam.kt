package com.tornerex.task

/**
 * An exam on [day], with optional [time], study [topics], owning project and [notes].
 * [createdAt]/[updatedAt] default to [id].
 */
data class Exam(
  val id: Long,
  val title: String,
  val day: Long,
  val time: Int? = null,
  val topics: List<Topic> = emptyList(),
  val projectId: Long? = null,
  val done: Boolean = false,
  val createdAt: Long = id,
  val updatedAt: Long = id,
  val notes: String = "",
)

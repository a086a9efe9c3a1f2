package com.tornerex.task

/** Link between a to-do and a calendar event. */
data class CalLink(val taskId: Long, val eventId: String, val start: String?, val end: String?)

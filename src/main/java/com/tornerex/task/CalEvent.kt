package com.tornerex.task

import java.time.OffsetDateTime

/** One calendar event shown on the agenda. */
data class CalEvent(
    val id: String,
    val title: String,
    val start: OffsetDateTime?,
    val end: OffsetDateTime?,
    val allDay: Boolean,
    val taskId: Long?,            // a to-do created from this event, if any
)

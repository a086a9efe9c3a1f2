package com.tornerex.task

/** Calendar connection status and the account's calendars. */
data class CalStatus(
    val connected: Boolean,
    val status: String,
    val email: String?,
    val calendars: List<Triple<String, String, Boolean>>,
)

/*
 * Lists the fixed task views, each with its display label.
 */
package com.tornerex.task

/** A lens/view over the corpus. */
enum class TaskList(val label: String) {
    INBOX("Inbox"), TODAY("Today"), UPCOMING("Upcoming"),
    ANYTIME("Anytime"), SOMEDAY("Someday"), LOGBOOK("Logbook"),
}

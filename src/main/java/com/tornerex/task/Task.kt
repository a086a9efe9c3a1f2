/*
 * Holds the immutable task record every view works over; scheduling combines day, an optional time
 * and the evening flag, while status and doneAt record completion.
 */
package com.tornerex.task

/** A unified task — the single model every view (Inbox, Today, Upcoming, …) works over. */
data class Task(
    val id: Long,
    val title: String,
    val home: Home = Home.INBOX,
    val day: Long? = null,          // scheduled day (effective-day ms)
    val time: Int? = null,          // minutes from midnight, if a time is set
    val evening: Boolean = false,   // "This Evening" — later in the Today day
    val status: Status = Status.TODO,
    val doneAt: Long? = null,       // when it was completed/canceled
    val priority: Int = 4,          // 1=High … 4=None
    val tags: List<String> = emptyList(),
    val focusMin: Int = 0,
    val kind: Kind = Kind.TODO,
) {
    /**
     * True only for Status.DONE; any other status gives false, even when doneAt is set.
     */
    val done get() = status == Status.DONE
}

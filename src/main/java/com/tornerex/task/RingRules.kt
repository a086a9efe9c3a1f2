/*
 * Decides whether and when a task alerts. dueAt keeps only reminder instants still ahead, alertFor
 * picks no alert, a notification or a full ring, and snoozedUntil sets the next ring five minutes
 * out.
 */
package com.tornerex.task

import java.time.ZoneId

/**
 * The pure decision logic behind the call-style ring, kept free of Android dependencies.
 */
object RingRules {
    /** How long a ring lasts. */
    const val RING_MS = 60_000L

    /** The snooze interval: a snoozed task rings again this long after the snooze. */
    const val SNOOZE_MS = 5 * 60_000L

    /**
     * A task's epoch-millis reminder instant if it is still after [now], else null.
     */
    fun dueAt(t: Task, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        val at = Tasks.reminderAt(t, zone)
        // The comparison is strict, so a reminder falling exactly at now counts as past and gives
        // null.
        return if (at != null && at > now) at else null
    }

    enum class Alert { NONE, NOTIFY, RING }

    /** No alert for a missing or done task; otherwise a full ring when [ringLikeCall] is set,
     *  else a notification. */
    fun alertFor(t: Task?, ringLikeCall: Boolean): Alert {
        // Missing and done tasks are checked first, so a done task never rings even when
        // ringLikeCall is set.
        if (t == null || t.done) return Alert.NONE
        return if (ringLikeCall) Alert.RING else Alert.NOTIFY
    }

    /** When a snoozed task rings again: [SNOOZE_MS] after [now]. */
    fun snoozedUntil(now: Long): Long = now + SNOOZE_MS
}

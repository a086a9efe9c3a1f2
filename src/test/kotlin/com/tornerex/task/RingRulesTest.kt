/*
 * Pure rule tests in UTC. dueAt gives the epoch milliseconds of a task's day and time only while
 * that moment is still strictly ahead. alertFor picks NONE, RING or NOTIFY, and snoozedUntil adds
 * the snooze delay.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset

class RingRulesTest {
    private val zone = ZoneOffset.UTC
    /**
     * 600 minutes is 10:00, the same moment as at.
     */
    private val t = Task(1, "call", day = LocalDate.of(2025, 6, 11).toEpochDay(), time = 600)
    private val at = LocalDate.of(2025, 6, 11).atTime(10, 0).toInstant(zone).toEpochMilli()

    @Test fun dueOnlyWhileStrictlyAhead() {
        assertEquals(at, RingRules.dueAt(t, at - 1, zone))
        // When now equals the due moment, the reminder is no longer due.
        assertNull(RingRules.dueAt(t, at, zone))
        assertNull(RingRules.dueAt(t.copy(status = Status.DONE), at - 1, zone))
    }

    @Test fun doneOrMissingNeverRings() {
        assertEquals(RingRules.Alert.NONE, RingRules.alertFor(t.copy(status = Status.DONE), true))
        assertEquals(RingRules.Alert.NONE, RingRules.alertFor(null, true))
        assertEquals(RingRules.Alert.RING, RingRules.alertFor(t, true))
        // A DOING task with ringing off gets a notification; a DONE or null task gets nothing even
        // with ringing on.
        assertEquals(RingRules.Alert.NOTIFY, RingRules.alertFor(t.copy(status = Status.DOING), false))
    }

    /**
     * 1_000_000 + 300_000 ms, that is, five minutes later.
     */
    @Test fun snoozeRingsFiveMinutesLater() = assertEquals(1_300_000L, RingRules.snoozedUntil(1_000_000L))
}

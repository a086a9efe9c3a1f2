/*
 * Robolectric tests of reminder delivery. schedule arms an AlarmManager alarm at the task's due
 * minute, and fire delivers it through the main looper. Depending on Prefs.ringLikeCall, the
 * receiver then either starts a call-style ring with a call notification and a missed-call alarm,
 * or posts a plain reminder notification. Snooze and decline broadcasts, and a task turning DONE,
 * are checked against both the shadow alarms and the shadow notifications.
 */
package com.tornerex.task

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * These shadows let the tests read pending alarms and posted notifications without a device.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** A to-do timed two hours from now, stored as the view model stores tasks, with its reminder set. */
    private fun scheduled(): Task {
        // The time is truncated to whole minutes because Task.time holds a minute of the day; two
        // hours ahead keeps the alarm in the future.
        val at = ZonedDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES)
        val t = Task(31, "Call the bank", day = at.toLocalDate().toEpochDay(), time = at.hour * 60 + at.minute)
        Store(context).saveTasks(listOf(t))
        Reminders.schedule(context, listOf(t))
        // The alarm must trigger at exactly the instant of that day and minute.
        assertEquals(at.toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        return t
    }

    /** Delivers the next alarm's broadcast, as AlarmManager would when it falls due. */
    private fun fire(): ShadowAlarmManager.ScheduledAlarm {
        val alarm = alarms.peekNextScheduledAlarm()!!
        alarms.fireAlarm(alarm)
        // Idling the main looper runs the receiver that the fired broadcast reached.
        shadowOf(context.mainLooper).idle()
        return alarm
    }

    /**
     * A call notification is looked up by the tag call and the task's request code.
     */
    private fun call(t: Task) = notifications.getNotification("call", Reminders.requestCode(t.id))

    @Test fun dueReminderRingsLikeACallOrNotifies() {
        val t = scheduled()
        fire()
        assertTrue(CallAlarm.isRinging(context, t.id))
        assertNotNull(call(t))
        // The missed-call alarm is armed a minute out.
        assertEquals(CallAlarm.ACTION_MISSED, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.action)

        // Stopping the first ring before switching the pref keeps it from carrying over into the
        // second half of the test.
        CallAlarm.stop(context, t.id)
        Prefs(context).ringLikeCall = false
        scheduled()
        fire()
        assertFalse(CallAlarm.isRinging(context, t.id))
        // With ringing off, the task's title is in the android.title extra of a reminder-tagged
        // notification.
        assertEquals(t.title, notifications.getNotification("reminder", Reminders.requestCode(t.id))
            .extras.getString("android.title"))
    }

    @Test fun declineStopsTheRingAndSnoozeRingsAgain() {
        val t = scheduled()
        fire()
        // Snooze stops the ring, removes the call notification and arms an ACTION_AGAIN alarm,
        // which the next fire delivers.
        context.sendBroadcast(Intent(context, ReminderReceiver::class.java).setAction(CallAlarm.ACTION_SNOOZE).putExtra("id", t.id))
        shadowOf(context.mainLooper).idle()
        assertFalse(CallAlarm.isRinging(context, t.id))
        assertNull(call(t))
        val again = fire()
        assertEquals(CallAlarm.ACTION_AGAIN, shadowOf(again.operation).savedIntent.action)
        // The 5-second slack covers the time that passes between arming the alarm and this check.
        assertTrue(again.triggerAtTime >= System.currentTimeMillis() + RingRules.SNOOZE_MS - 5_000)
        assertTrue(CallAlarm.isRinging(context, t.id))

        context.sendBroadcast(Intent(context, ReminderReceiver::class.java).setAction(CallAlarm.ACTION_DECLINE).putExtra("id", t.id))
        shadowOf(context.mainLooper).idle()
        assertFalse(CallAlarm.isRinging(context, t.id))
        assertNull(call(t))
        // Nothing stays armed: the missed-call alarm went with the ring.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun doneTaskLosesItsReminder() {
        val t = scheduled()
        Reminders.schedule(context, listOf(t.copy(status = Status.DONE)))
        // Scheduling the same task again as DONE cancels its pending alarm.
        assertNull(alarms.peekNextScheduledAlarm())
    }
}

/*
 * Checks a focus session from outside the app's screens. It reads the foreground notification
 * FocusService shows and replays the Pause action's PendingIntent into a second service instance.
 * It also sends FocusReceiver's due broadcast after the system clock passes a timer's end. Both
 * tests act on FocusController's shared session, which tearDown discards.
 */
package com.tornerex.task.focus

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The focus timer outside the app: its foreground service, notification actions and due alarm. */
@RunWith(RobolectricTestRunner::class)
class FocusServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun tearDown() { FocusController.discard() }

    @Test fun theNotificationsPauseActionPausesTheRunningSession() {
        FocusController.start(FocusMode.TIMER, 25, null)
        // The service a running session starts keeps its notification in the foreground.
        val service = Robolectric.buildService(FocusService::class.java).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification!!
        assertEquals(listOf("Pause", "End"), shown.actions.map { it.title.toString() })
        // The manifest grants the special-use type startForeground asks for on API 34+.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            app.packageManager.getServiceInfo(ComponentName(app, FocusService::class.java), 0).foregroundServiceType)

        // savedIntent is the intent the notification's Pause action would send; a fresh service
        // receives it as its start intent.
        val pause = shadowOf(shown.actions[0].actionIntent).savedIntent
        Robolectric.buildService(FocusService::class.java, pause).create().startCommand(0, 2)
        assertFalse(FocusController.state.value!!.running)
        // The notification rebuilt from the paused state offers Resume in place of Pause.
        assertEquals(listOf("Resume", "End"), FocusController.notification(FocusController.state.value!!).actions.map { it.title.toString() })
    }

    @Test fun theDueAlarmCompletesACountdownThatRanOutAndRecordsIt() {
        FocusController.start(FocusMode.TIMER, 25, 9)
        // 27 minutes is two past the 25-minute plan.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(27))
        app.sendBroadcast(Intent(app, FocusReceiver::class.java).setAction(FocusReceiver.ACTION_DUE))
        // Runs the receiver's main-looper work before the checks.
        shadowOf(app.mainLooper).idle()

        assertNull(FocusController.state.value)
        val record = FocusController.lastCompleted.value!!
        // The record holds 25, not the 27 minutes that passed, since elapsed is clamped to the
        // plan.
        assertEquals(25, record.minutes)
        assertEquals(9L, record.taskId)
        assertEquals(Outcome.COMPLETED, record.outcome)
        // Dated back to when the time ran out, not when the alarm came.
        assertEquals((System.currentTimeMillis() - 2 * 60_000L).toDouble(), record.endedAt.toDouble(), 1_000.0)
    }
}

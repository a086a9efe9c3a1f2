/*
 * Exercises IncomingCallActivity. Each test saves the task, starts CallAlarm ringing and launches
 * the activity with the intent the notification would use, then taps a button in Compose. Answer
 * should stop the ring, start a running focus session on that task and open MainActivity on its
 * Focus tab. The snooze button should stop the ring and leave an ACTION_AGAIN alarm SNOOZE_MS
 * ahead.
 */
package com.tornerex.task

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tornerex.task.focus.FocusController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ringing screen a due to-do opens, and what its buttons do. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val task = Task(42, "Call the bank")

    /**
     * Discarding focus keeps one test's session in the shared FocusController from reaching the
     * next test.
     */
    @After fun tearDown() { FocusController.discard() }

    /** Rings the to-do and opens its full-screen call, as the notification's full-screen intent does. */
    private fun ringing(): ActivityScenario<IncomingCallActivity> {
        Store(app).saveTasks(listOf(task))
        CallAlarm.ring(app, task)
        return ActivityScenario.launch(IncomingCallActivity.intent(app, task, System.currentTimeMillis()))
    }

    @Test fun answeringStartsFocusOnTheToDoAndOpensTheFocusTab() {
        ringing().use {
            compose.onNodeWithText("Call the bank").assertExists()
            compose.onNodeWithText("Answer").performClick()
        }
        assertFalse(CallAlarm.isRinging(app, task.id))
        val s = FocusController.state.value!!
        assertTrue(s.running)
        assertEquals(task.id, s.taskId)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("Focus", open.getStringExtra("tab"))
    }

    @Test fun snoozeLeavesARingFiveMinutesAhead() {
        ringing().use { compose.onNodeWithText("Remind me in 5 min").performClick() }
        assertFalse(CallAlarm.isRinging(app, task.id))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm's pending intent carries the action, and the trigger time may drift 2 seconds
        // from the test's own clock.
        assertEquals(CallAlarm.ACTION_AGAIN, shadowOf(alarm.operation).savedIntent.action)
        assertEquals((System.currentTimeMillis() + RingRules.SNOOZE_MS).toDouble(), alarm.triggerAtTime.toDouble(), 2_000.0)
    }
}

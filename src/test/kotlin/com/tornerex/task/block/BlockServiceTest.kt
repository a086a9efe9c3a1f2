/*
 * Checks app blocking from saved rule to weekly report. A saved BlockConfig, consent and a running
 * timer session make BlockService answer a window-state event for a chosen package. It performs
 * the global Home action and starts BlockedActivity, whose delayed override relaunches the app and
 * stores an expiry in Prefs. The Insights tab then counts both. Prefs, FocusController's session
 * and the signed-in user carry state between the steps, so tearDown discards the session, signs
 * out and drains the main looper before the next test.
 */
package com.tornerex.task.block

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.task.MainActivity
import com.tornerex.task.Prefs
import com.tornerex.task.StandIns
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusMode
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun tearDown() {
        FocusController.discard()
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aChosenAppOpenedDuringFocusIsSentHomeAndItsBoardCanOverride() {
        installLauncherApp("com.example.game", "Space Game")
        val prefs = Prefs(app)
        // What the blocking screen saved, with the consent its Turn on button gives.
        prefs.block = BlockConfig(focusApps = setOf("com.example.game"))
        prefs.blockingConsent = true
        FocusController.start(FocusMode.TIMER, 25, null)

        // Android connects the service once it is enabled, then reports the app coming to the front.
        val controller = Robolectric.buildService(BlockService::class.java).create()
        val service = controller.get()
        // onServiceConnected is protected, so it is reached by reflection. getDeclaredMethod finds
        // it only because BlockService declares its own override, and would throw
        // NoSuchMethodException otherwise.
        BlockService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.example.game"
        })
        // Runs the main-looper work that falls due within the next second, so anything the service
        // posts has happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Comparing with a one-item list also proves that Home was performed exactly once.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        val board = shadowOf(app).nextStartedActivity
        assertEquals(BlockedActivity::class.java.name, board.component?.className)
        controller.destroy()

        // The board opens on the very intent the service started, so it gets the same extras.
        ActivityScenario.launch<BlockedActivity>(board).use {
            compose.onNodeWithText("Space Game is blocked").assertExists()
            compose.onNodeWithText("You're in a focus session.").assertExists()
            // Open anyway waits out the grace countdown.
            compose.onNodeWithText("Open anyway in 10 s").assertIsNotEnabled()
            // Advancing 11 s, one second past the 10 s countdown, lets the override choice be
            // clicked.
            compose.mainClock.advanceTimeBy(11_000)
            compose.onNodeWithText("Open for 5 min").performClick()
        }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.example.game", opened.component?.packageName)
        // A missing entry defaults to 0 and fails the check; the stored expiry must lie in the
        // future.
        assertEquals(true, (prefs.block.overrides["com.example.game"] ?: 0L) > System.currentTimeMillis())

        // Insights counts the block and the override.
        StandIns.signIn("blocker", "i@example.com", "Ivy")
        StandIns.freshViewModels()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", "Insights")).use {
            val line = "This week: paused 1 time, you chose to continue 1 time."
            // Polls for up to 20 s, running StandIns.idle on each poll. Each count of 1 matches
            // the single block and the single override above.
            compose.waitUntil(20_000) { StandIns.idle(); compose.onAllNodesWithText(line).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}

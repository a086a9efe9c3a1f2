/*
 * Opens Home through MainActivity for a signed-in user and reaches each focus tool by scrolling to
 * its row. It then checks what the tool saves or shows: App Blocking writing BlockConfig and
 * consent to Prefs, and the Worklog listing a FocusRecord added through Cloud. It also checks the
 * Focus Timer linking and relinking a to-do in FocusController's session. home waits for the
 * Search text as the sign that Home is up, and tearDown closes the activity, signs out and drains
 * the main looper.
 */
package com.tornerex.task.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.task.Cloud
import com.tornerex.task.MainActivity
import com.tornerex.task.Prefs
import com.tornerex.task.StandIns
import com.tornerex.task.Task
import com.tornerex.task.block.installLauncherApp
import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusMode
import com.tornerex.task.focus.FocusRecord
import com.tornerex.task.focus.Outcome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Home's Focus tools, opened as a user would: the blocking rules and the worklog. */
@RunWith(RobolectricTestRunner::class)
class FocusToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var main: ActivityScenario<MainActivity>? = null
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun tearDown() {
        main?.close()
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in, opens the app and waits for the home page. */
    private fun home(uid: String) {
        StandIns.signIn(uid, "$uid@example.com", "Sam")
        StandIns.freshViewModels()
        main = ActivityScenario.launch(MainActivity::class.java)
        // Polls for up to 20 s, running StandIns.idle each time so sign-in and data work can
        // progress.
        compose.waitUntil(20_000) { StandIns.idle(); compose.onAllNodesWithText("Search").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun open(row: String) {
        // Scrolls the first scrollable node until the row is composed and in view, so the click
        // lands on it.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(row))
        compose.onNodeWithText(row).performClick()
    }

    @Test fun twoAppsChosenOnTheBlockingScreenAreSavedInTheBlockConfig() {
        installLauncherApp("com.example.game", "Space Game")
        installLauncherApp("com.example.feed", "Video Feed")
        home("blocker")
        open("App Blocking")
        // Both apps must be listed before either row is clicked.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Video Feed").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Space Game").performScrollTo().performClick()
        compose.onNodeWithText("Video Feed").performScrollTo().performClick()
        compose.onNodeWithText("30m").performScrollTo().performClick()
        compose.onNodeWithText("30m").performClick().assertIsSelected()
        compose.onNodeWithText("Save").performScrollTo().performClick()

        // A new Prefs reads what Save wrote.
        val saved = Prefs(app).block
        assertEquals(setOf("com.example.game", "com.example.feed"), saved.focusApps)
        // single() fails unless exactly one budget was saved; that budget holds the 30 minutes and
        // the same two apps.
        assertEquals(30, saved.budgets.single().minutes)
        assertEquals(saved.focusApps, saved.budgets.single().apps)

        // Turning blocking on is the consent BlockService needs, and leads to Android's settings.
        compose.onNodeWithText("Turn on").performScrollTo().performClick()
        assertTrue(Prefs(app).blockingConsent)
        // The started intent opens Android's accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun aFinishedFocusSessionShowsUnderTodayInTheWorklog() {
        home("logger")
        val now = System.currentTimeMillis()
        Cloud("logger").put(Task(7, "Write essay"))
        // The record ended now after 25 minutes on to-do 7, so Today totals 25 min and the entry
        // shows that to-do's title.
        Cloud("logger").add(FocusRecord(now, 25, 7, now - 25 * 60_000L, FocusMode.TIMER, 25, Outcome.COMPLETED, false))
        // Runs pending work after the writes, before the Worklog opens.
        StandIns.idle()
        open("Worklog")
        compose.onNodeWithText("Today · 25 min").assertExists()
        compose.onNodeWithText("Write essay").assertExists()
    }

    /**
     * Runs this test on a 411 by 891 dp screen.
     */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aToDoPickedForFocusGoesWithTheSessionAndAnotherRelinksIt() {
        home("linker")
        Cloud("linker").put(Task(7, "Write essay"))
        Cloud("linker").put(Task(8, "Read chapter"))
        StandIns.idle()
        open("Focus Timer")
        compose.onNodeWithText("Link a to-do (optional)").performClick()
        compose.onNodeWithText("Write essay").performClick()
        compose.onNodeWithText("Start focus").performClick()
        assertEquals(7L, FocusController.state.value?.taskId)
        // Tapping the linked to-do's title during the session lets another be chosen, which moves
        // the link from 7 to 8.
        compose.onNodeWithText("Write essay").performClick()
        compose.onNodeWithText("Read chapter").performClick()
        assertEquals(8L, FocusController.state.value?.taskId)
        // Ends the session, because tearDown here does not discard FocusController's state.
        compose.onNodeWithText("End early").performClick()
    }
}

/*
 * Drives MainActivity end to end under Robolectric through the Settings page. Each test signs a
 * user in through StandIns or HostGoogleAccount, launches the activity and taps through the cards
 * with Compose finders. openSettings has to run before any tap on the page, because it launches
 * the scenario and waits for the "Checking…" placeholders to clear. tearDown closes the scenario
 * and signs out, so each test starts with no current user. Results are checked outside the UI:
 * Prefs and Store through the view model's Application from modelApp, alarms through Robolectric's
 * AlarmManager shadow, and server data through Cloud and Api.
 */
package com.tornerex.task.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.task.Agent
import com.tornerex.task.Api
import com.tornerex.task.Cloud
import com.tornerex.task.DriftViewModel
import com.tornerex.task.HostGoogleAccount
import com.tornerex.task.MainActivity
import com.tornerex.task.Prefs
import com.tornerex.task.StandIns
import com.tornerex.task.Store
import com.tornerex.task.Task
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings route's cards, used as a signed-in user would, on the Firebase and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule sets no content itself. It attaches to whatever MainActivity composes, so
     * finders only work once a scenario has been launched.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Null until a test launches the activity. activity() and the lifecycle moves use !!, so
     * calling them before launch throws.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs after every test, failed ones included, so no signed-in user carries over into the next
     * test.
     */
    @After fun tearDown() {
        scenario?.close()
        FirebaseAuth.getInstance().signOut()
    }

    /** Signs [uid] in, starts the app and opens Settings from the home page. */
    private fun openSettings(uid: String) {
        // Called before sign-in and launch, so the cards that load from the server find it ready
        // as soon as Settings opens.
        StandIns.server()
        // The uid also serves as the display name and builds the e-mail, so one string identifies
        // the user everywhere the test checks.
        StandIns.signIn(uid, "$uid@example.com", uid)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Settings").performClick()
        // The calendar and AI cards load from the server: taps wait for the page to settle.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Checking…").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * waitUntil throws once 5 seconds pass without a match, so a missing text fails the test
     * instead of hanging it.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because lower cards may be off screen. performScrollTo fails when the node has
     * no scrollable ancestor, so this helper only suits text inside the scrolling page.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Opens the to-do and picks [item] from its "…" menu. */
    private fun todoMenu(item: String) {
        // Expects a to-do titled "Call the electrician" to be on screen. Only the calendar test
        // creates one.
        compose.onNodeWithText("Call the electrician").performClick()
        compose.onNodeWithContentDescription("more").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * onActivity runs its block synchronously on the main thread, so the captured reference is set
     * before the return. The !! throws if nothing was launched.
     */
    private fun activity(): Activity { var a: Activity? = null; scenario!!.onActivity { a = it }; return a!! }

    /**
     * The app's view model's Application, where it keeps Prefs and Store. Robolectric makes an
     * Application per test, while lifecycle's default view-model factory keeps the first it saw.
     */
    private fun modelApp(): Application =
        ViewModelProvider(activity() as MainActivity)[DriftViewModel::class.java].getApplication()

    /**
     * Runs on a 411×891 dp screen; tests without this annotation use Robolectric's default size.
     */
    @Config(qualifiers = "w411dp-h891dp")
    @Test fun signedOutLeavingNoToDosOrRemindersAndSignedInAgainOnHome() {
        StandIns.server()
        // Puts an account on the device, so tapping "Continue with Google" can finish sign-in as
        // "ada", which the test checks below.
        HostGoogleAccount.install(app, "ada", "ada@example.com", "Ada")
        // The day is tomorrow and the time is 9 * 60 = 540 minutes into the day, so the to-do lies
        // in the future and gets an alarm. The test waits for that alarm below.
        Cloud("ada").put(Task(3, "Water plants", day = LocalDate.now().toEpochDay() + 1, time = 9 * 60))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Continue with Google").performClick()
        // The Settings icon appears only once sign-in has reached the home page.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ada", FirebaseAuth.getInstance().currentUser?.uid)
        // Taken from the view model's own Application, not app, so the shadow sees the alarms the
        // view model actually scheduled.
        val alarms = shadowOf(modelApp().getSystemService(AlarmManager::class.java))
        compose.waitUntil(5_000) { alarms.scheduledAlarms.isNotEmpty() }
        compose.onNodeWithContentDescription("Settings").performClick()
        click("Sign out")
        waitForText("Continue with Google")
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The widget's store and the alarms keep nothing of hers.
        assertTrue(Store(modelApp()).tasks().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The account installed above is still on the device, so signing in again reaches the home
        // page and its "New to-do" button.
        compose.onNodeWithText("Continue with Google").performClick()
        waitForText("New to-do")
    }

    @Test fun deletedAccountTakesItsToDosWithIt() {
        HostGoogleAccount.install(app, "leaving", "leaving@example.com", "leaving")
        Cloud("leaving").put(Task(3, "Water plants", day = LocalDate.now().toEpochDay() + 1, time = 9 * 60))
        openSettings("leaving")
        val alarms = shadowOf(modelApp().getSystemService(AlarmManager::class.java))
        compose.waitUntil(5_000) { alarms.scheduledAlarms.isNotEmpty() }
        // The first tap asks for confirmation and "Delete forever" confirms it.
        click("Delete account")
        click("Delete forever")
        waitForText("Continue with Google")
        assertTrue(Store(modelApp()).tasks().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // export returns the user's collections keyed by name. Every list being empty shows the
        // server kept nothing of the account either.
        assertTrue(runBlocking { Cloud("leaving").export() }.values.all { it.isEmpty() })
    }

    @Test fun exportWritesTheToDosAsJsonToThePickedFile() {
        // Written before openSettings, so the to-do is already on the server when the app first
        // loads.
        Cloud("exporter").put(Task(7, "Renew passport"))
        openSettings("exporter")
        click("Export data")
        // Takes the intent the app started for a result. ACTION_CREATE_DOCUMENT is the platform's
        // "save as" picker.
        val picker = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val file = Uri.parse("content://files/export.json")
        val written = ByteArrayOutputStream()
        // When the app opens an output stream on this Uri, the shadow resolver hands it `written`,
        // so the exported bytes land in memory.
        shadowOf(app.contentResolver).registerOutputStream(file, written)
        // Returns the picker's answer as if the user had chosen the file.
        shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
        waitForText("Exported to the file you picked.")
        // The quotes around the title show it was written as a JSON string value.
        assertTrue(written.toString().contains("\"Renew passport\""))
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun calendarConnectedAToDoBookedAndRemovedThenToggledAndDisconnected() {
        // Due tomorrow with no time set, so booking has that whole day to look for a free window.
        Cloud("planner").put(Task(5, "Call the electrician", day = LocalDate.now().toEpochDay() + 1))
        openSettings("planner")
        waitForText("Connect Google Calendar")
        click("Connect Google Calendar")
        // Connecting starts an activity from the Application, not the Activity, so that is where
        // the test looks for the intent.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedActivity() != null }
        // The browser's part: the consent page connects and sends the user back to the app.
        val page = URL(shadowOf(app).nextStartedActivity.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the link that brings the user back
        // to the app, can be read.
        page.instanceFollowRedirects = false
        assertEquals("framiltontask://calendar", page.getHeaderField("Location"))
        // Stepping back to STARTED and then to RESUMED replays the user coming back from the
        // browser, so whatever the activity does on resume runs again.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitForText("Connected as planner@example.com")

        // The to-do, estimated at 45 minutes, is booked in the first free window of its day, then taken off.
        click("Done")
        // substring = true matches any content description that contains "Upcoming".
        compose.onNodeWithContentDescription("Upcoming", substring = true).performClick()
        todoMenu("Estimate time…")
        compose.onNodeWithText("45m").performClick()
        todoMenu("Add to calendar…")
        // 8 * 60 = 480 and 480 + 45 = 525, so the label runs from 8:00 to 8:45. That is the first
        // free window, sized by the 45-minute estimate.
        val slot = "${timeLabel(8 * 60)} – ${timeLabel(8 * 60 + 45)}"
        waitForText(slot)
        compose.onNodeWithText(slot).performClick()
        // Waits until the slot label has gone, which marks the booking as finished.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(slot).fetchSemanticsNodes().isEmpty() }
        // Reads the booked event back from the server. Its start and end are offset date-times
        // that must lie 45 minutes apart.
        val e = runBlocking { Api.get("/api/calendar/events") }.getJSONArray("events").getJSONObject(0)
        assertEquals(45, Duration.between(OffsetDateTime.parse(e.getString("start")), OffsetDateTime.parse(e.getString("end"))).toMinutes())
        // Opened a second time on a booked to-do, the same menu item now offers removal.
        todoMenu("Add to calendar…")
        waitForText("Remove from calendar")
        compose.onNodeWithText("Remove from calendar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Remove from calendar").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, runBlocking { Api.get("/api/calendar/events") }.getJSONArray("events").length())
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Settings").performClick()

        // The calendar's chip (the account card shows the same address).
        val chip = compose.onNode(hasText("planner@example.com") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))
        chip.assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true)).performScrollTo().performClick()
        // The condition fetches the node afresh on each poll and ends once the toggle has cleared
        // Selected.
        compose.waitUntil(5_000) { !chip.fetchSemanticsNode().config[SemanticsProperties.Selected] }

        click("Disconnect")
        click("Disconnect")
        waitForText("Connect Google Calendar")
    }

    @Test fun connectedAiAppsListedAndOneDisconnected() {
        // Grants two apps to ai-user on the server before sign-in, so the AI card lists both of
        // them.
        val server = StandIns.server()
        server.grant("ai-user", "Claude")
        server.grant("ai-user", "ChatGPT")
        openSettings("ai-user")
        waitForText("Claude")
        // Index 0 is the first listed app's button. The confirm dialog repeats the word, so its
        // button is found through its dialog ancestor.
        compose.onAllNodesWithText("Disconnect")[0].performScrollTo().performClick()
        compose.onNode(hasText("Disconnect") and hasAnyAncestor(isDialog())).performClick()
        // The disconnected app leaves the list. The next scroll only succeeds if the other app is
        // still listed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Claude").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("ChatGPT").performScrollTo()

        click("Connect Claude or ChatGPT")
        // The connect sheet shows the value of Agent.mcpUrl.
        waitForText(Agent.mcpUrl)
    }

    @Test fun focusDefaultChipSetsTheFocusLength() {
        openSettings("focuser")
        click("45m")
        // The chip labelled "45m" stores 45 in Prefs.focusMin, read back through the view model's
        // Application.
        assertEquals(45, Prefs(modelApp()).focusMin)
    }

    @Test fun proCardTellsNoPurchaseIsPossibleHere() {
        openSettings("buyer")
        // performScrollTo fails when no node matches, so this line also asserts that the notice
        // exists.
        compose.onNodeWithText("Purchases aren't available in this build yet. The AI features unlock when Pro launches.")
            .performScrollTo()
        // No "Restore purchases" node exists anywhere, not even off screen.
        assertTrue(compose.onAllNodesWithText("Restore purchases").fetchSemanticsNodes().isEmpty())
    }
}

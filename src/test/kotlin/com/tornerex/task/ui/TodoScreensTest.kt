/*
 * Drives the whole app through MainActivity, as a user would. Each test signs a user in and moves
 * between Home and lists by tapping. It then checks both the screen and the DriftViewModel's
 * tasks, extras, projects and filters. Every wait helper calls StandIns.idle() inside
 * compose.waitUntil, so pending work settles before each recheck of the condition. Each test uses
 * its own uid, and signOut after each test clears the shared FirebaseAuth instance.
 */
package com.tornerex.task.ui

import android.app.AlarmManager
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Freq
import com.tornerex.task.MainActivity
import com.tornerex.task.Repeat
import com.tornerex.task.RingRules
import com.tornerex.task.Store
import com.tornerex.task.StandIns
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The to-do screens and sheets, driven from Home as a user would, on the Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TodoScreensTest {
    /**
     * Launches the real MainActivity, so the whole navigation is on screen and vm is the
     * activity's own view model.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value: each read asks the provider again for the activity's
     * view model.
     */
    private val vm get() = ViewModelProvider(compose.activity)[DriftViewModel::class.java]

    /**
     * Signing out and then idling lets the auth listeners, which are posted to the main looper,
     * run before the next test starts.
     */
    @After fun signOut() { FirebaseAuth.getInstance().signOut(); StandIns.idle() }

    private fun signIn(uid: String) {
        // "Search" appearing is taken as the sign that Home has loaded after sign-in.
        StandIns.signIn(uid, "$uid@example.com", "Ann")
        waitForText("Search")
    }

    /**
     * Polls for up to five seconds, idling StandIns before each check; waitUntil fails the test on
     * timeout.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(5_000) { StandIns.idle(); what() }
    /**
     * The all-nodes finder returns an empty list instead of failing when nothing matches, so it
     * can be polled.
     */
    private fun waitForText(s: String) = waitFor { compose.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForDescription(s: String) =
        waitFor { compose.onAllNodesWithContentDescription(s).fetchSemanticsNodes().isNotEmpty() }

    /** Opens a smart list from its Home tile (its label reads "Today, 2"). */
    private fun openList(label: String) {
        // Matched as a substring because the tile's description adds a count after the label.
        compose.onNodeWithContentDescription(label, substring = true).performClick()
        waitForText(label)
    }

    private fun home() { compose.onNodeWithText("Home").performClick(); waitForText("Search") }

    /** Types a to-do into a new draft of the open list and closes it with the keyboard's Done. */
    private fun addTodo(text: String) {
        compose.onNodeWithText("New to-do").performClick()
        // An empty text is not typed, so Done is sent on an empty field; this is how a blank draft
        // gets submitted.
        compose.onNodeWithContentDescription("Title").also { if (text.isNotEmpty()) it.performTextInput(text) }.performImeAction()
        StandIns.idle()
    }

    /** A row further down Home, scrolled to; tapped through its click action, as the "New to-do" pill may cover it. */
    private fun homeRow(text: String): SemanticsNodeInteraction {
        // Scrolls the one scrollable node on Home until the text is composed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /**
     * Sends the click semantics action straight to the node instead of a touch, so an overlapping
     * element cannot take the tap.
     */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)


    @Test fun aToDoAddedOnTodayIsFoundUnderUpcomingKeepsItsEditsAndEndsInTheLogbook() {
        signIn("todo-ann")
        openList("Today")
        // The title carries a day, a time and a tag, and the checks below expect these split out
        // of the stored title.
        addTodo("Buy milk tomorrow 9am #errands")
        waitFor { vm.tasks.isNotEmpty() }
        val t = vm.tasks.single()
        assertEquals("Buy milk", t.title)
        // Tomorrow is checked as an epoch day, and 9am as minutes after midnight: 9 * 60 = 540.
        assertEquals(LocalDate.now().plusDays(1).toEpochDay(), t.day)
        assertEquals(9 * 60, t.time)
        // The widget's store and the reminder follow, in the view model's own application (in a
        // later test of the same run the view model can hold an earlier test's application).
        val app = vm.getApplication<Application>()
        assertEquals("Buy milk", Store(app).tasks().single().title)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // One scheduled alarm must fire at RingRules.dueAt for the task, computed against the
        // current clock.
        assertTrue(alarms.any { it.triggerAtMs == RingRules.dueAt(t, System.currentTimeMillis()) })
        home()

        openList("Upcoming")
        compose.onNodeWithText("#errands").assertExists()
        // As a month, tomorrow is picked.
        compose.onNodeWithText("Calendar").performClick()
        compose.onNodeWithText("#errands").assertExists()
        // Switches back to the list so the row can be opened by its title.
        compose.onNodeWithContentDescription("View as list").performClick()
        compose.onNodeWithText("Buy milk").performClick()
        compose.onNodeWithContentDescription("Checklist").performClick()
        compose.onNodeWithContentDescription("Add checklist item").performTextInput("Two litres")
        compose.onNodeWithContentDescription("Add checklist item").performImeAction()
        waitForText("Two litres")
        compose.onNodeWithContentDescription("Notes").performTextInput("Semi-skimmed")
        // Done on the title closes the open to-do; the wait then polls the extras until the notes
        // are saved.
        compose.onNodeWithContentDescription("Title").performImeAction()
        waitFor { vm.extras[t.id]?.notes == "Semi-skimmed" }

        compose.onNodeWithText("Buy milk").performClick()
        compose.onNodeWithText("Two litres").assertExists()
        compose.onNodeWithText("Semi-skimmed").assertExists()

        // Here the title names the row's check box, so this marks the to-do done instead of
        // opening it.
        compose.onNodeWithContentDescription("Buy milk").performClick()
        waitFor { vm.tasks.single().done }
        home()
        openList("Logbook")
        compose.onNodeWithText("Buy milk").assertExists()
    }

    @Test fun anEmptyTitleIsNotAdded() {
        signIn("todo-bo")
        openList("Inbox")
        addTodo("   ")
        addTodo("")
        // waitForIdle is used here instead of waitFor, because the expected outcome is that
        // nothing appears.
        compose.waitForIdle()
        assertTrue(vm.tasks.isEmpty())
        compose.onNodeWithText("Nothing planned. Add something below.").assertExists()
    }

    @Test fun aToDoAddedToANewProjectShowsInItsProgressOnHome() {
        signIn("todo-cy")
        homeRow("Add List").tap()
        compose.onNodeWithContentDescription("Project name").performTextInput("Garden")
        compose.onNodeWithText("Create").performClick()
        waitFor { vm.projects.any { it.title == "Garden" } }
        homeRow("Garden").tap()
        addTodo("Plant roses")
        waitForText("Plant roses")
        home()
        homeRow("Garden")
        // The tile's progress is read from its content description, as the done count over the
        // total.
        compose.onNodeWithContentDescription("0 of 1 done").assertExists()

        homeRow("Garden").tap()
        compose.onNodeWithContentDescription("Plant roses").performClick()
        waitFor { vm.tasks.single().done }
        home()
        homeRow("Garden")
        compose.onNodeWithContentDescription("1 of 1 done").assertExists()
    }

    @Test fun aSavedTagFilterMatchesItsToDos() {
        signIn("todo-di")
        openList("Anytime")
        addTodo("Buy stamps #errands")
        addTodo("Call mom")
        waitFor { vm.tasks.size == 2 }
        home()
        homeRow("Add Filter").tap()
        compose.onNodeWithContentDescription("Filter name").performTextInput("Errands")
        // The sheet shows a live match count before saving; only "Buy stamps" has #errands, so the
        // count is 1.
        compose.onNodeWithContentDescription("Query, e.g. #work & today").performTextInput("#errands")
        compose.onNodeWithText("1 to-dos match now.").assertExists()
        compose.onNodeWithText("Save").performClick()
        waitFor { vm.filters.isNotEmpty() }

        homeRow("Errands").tap()
        waitForText("Buy stamps")
        compose.onNodeWithText("Call mom").assertDoesNotExist()
    }

    /** Picks [day] in an open date picker, a month on if it falls in the next one. */
    private fun pickDay(day: LocalDate) {
        // The picker opens on the current month, and only one step forward is taken.
        if (day.month != LocalDate.now().month) compose.onNodeWithContentDescription("Change to next month").performClick()
        // The day cell is found by its full US-English long date, as a substring of its text.
        compose.onNodeWithText(day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)), substring = true).performClick()
    }

    /**
     * Runs at a fixed phone-sized screen with native graphics.
     */
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun repeatDeadlineAndWhenSetOnAnOpenToDoOnAPhoneAreKept() {
        signIn("todo-ed")
        openList("Inbox")
        addTodo("Call the plumber")
        waitFor { vm.tasks.isNotEmpty() }
        val id = vm.tasks.single().id
        compose.onNodeWithText("Call the plumber").performClick()
        compose.onNodeWithContentDescription("more").performClick()
        compose.onNodeWithText("Repeat…").performClick()
        compose.onNodeWithText("Every week").performClick()
        waitFor { vm.extras[id]?.repeat == Repeat(Freq.WEEKLY) }

        // The When day is two days ahead and the deadline three, so the deadline falls after it.
        val day = LocalDate.now().plusDays(2)
        compose.onNodeWithText("Call the plumber").performClick()
        compose.onNodeWithContentDescription("Deadline").performClick()
        pickDay(day.plusDays(1))
        compose.onNodeWithText("Set Deadline").performClick()
        waitFor { vm.extras[id]?.deadline == day.plusDays(1).toEpochDay() }
        compose.onNodeWithText("Call the plumber").performClick()
        compose.onNodeWithContentDescription("When").performClick()
        // The node's own width must equal its width in root bounds, so the "No date" button is
        // laid out unclipped.
        compose.onNodeWithText("No date").fetchSemanticsNode().run { assertEquals(size.width.toFloat(), boundsInRoot.width) }
        pickDay(day)
        compose.onNodeWithText("Set").performClick()
        // The When day is saved as the task's day, while the deadline is saved in the extras.
        waitFor { vm.tasks.single().day == day.toEpochDay() }

        home()
        openList("Upcoming")
        compose.onNodeWithText("Call the plumber").performClick()
        // The deadline is shown as "Due " plus shortDay of its epoch day, taken relative to
        // vm.today.
        compose.onNodeWithText("Due " + shortDay(day.plusDays(1).toEpochDay(), vm.today)).assertExists()
        compose.onNodeWithText("Repeats every week").assertExists()
    }
}

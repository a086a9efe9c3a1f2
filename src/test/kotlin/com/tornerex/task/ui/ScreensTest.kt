/*
 * Composes DriftApp directly on a DriftViewModel from a local ViewModelStore and signs in through
 * FirebaseAuth with a Google credential. It seeds data through Cloud for that uid and drives each
 * route as a user would. It then checks the screen text and what the view model and Prefs hold.
 * waitFor alternates draining the main looper and the composition while polling a condition, and
 * tearDown clears the store, signs out and drains the looper.
 */
package com.tornerex.task.ui

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.tornerex.task.Cloud
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Prefs
import com.tornerex.task.Task
import com.tornerex.task.focus.FocusMode
import com.tornerex.task.focus.FocusRecord
import com.tornerex.task.focus.Outcome
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The screens of the app shell, driven as a user would on the real view model and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cleared in tearDown, which calls the view model's onCleared.
     */
    private val owner = ViewModelStore()

    /** A view model with [uid] signed in through the Firebase Auth stand-in. */
    private fun signedIn(uid: String): DriftViewModel {
        // The store holds one DriftViewModel per class, so a second call in the same test would
        // return the same one.
        val vm = ViewModelProvider.create(owner, ViewModelProvider.AndroidViewModelFactory(app))[DriftViewModel::class.java]
        FirebaseAuth.getInstance().signInWithCredential(
            GoogleAuthProvider.getCredential("{\"sub\":\"$uid\",\"email\":\"$uid@example.com\"}", null))
        waitFor { vm.user != null }
        return vm
    }

    /** The app shell opened on [route], as MainActivity hosts it. */
    private fun show(vm: DriftViewModel, route: String?) = compose.setContent {
        DriftTheme(vm.themeMode, vm.accent, vm.wallpaper) { DriftApp(vm, route) {} }
    }

    /** Runs the main looper (stand-in listeners) and the composition until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Runs up to 300 rounds with 10 ms sleeps, about 3 s of sleeping plus idle time, before
        // failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            // Checked right after idling, so a condition met by the first drain returns without
            // sleeping.
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    @After fun tearDown() {
        owner.clear()
        FirebaseAuth.getInstance().signOut()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun homeTilesCountTheUsersToDos() {
        val vm = signedIn("home-user")
        val cloud = Cloud("home-user")
        cloud.put(Task(1, "Pay rent", day = vm.today))
        cloud.put(Task(2, "Call mum", day = vm.today))
        cloud.put(Task(3, "Buy stamps"))
        // Two to-dos today, one with no day and one three days ahead give Today 2, Inbox 1,
        // Upcoming 1 and Anytime 0 below.
        cloud.put(Task(4, "Plan trip", day = vm.today + 3))
        // All four must reach the view model before the shell is composed.
        waitFor { vm.tasks.size == 4 }
        show(vm, null)
        compose.onNodeWithContentDescription("Today, 2").assertExists()
        compose.onNodeWithContentDescription("Upcoming, 1").assertExists()
        compose.onNodeWithContentDescription("Inbox, 1").assertExists()
        compose.onNodeWithContentDescription("Anytime, 0").assertExists()
    }

    @Test fun searchFindsAToDoByAWordOfItsTitle() {
        val vm = signedIn("search-user")
        Cloud("search-user").put(Task(1, "Buy oat milk"))
        Cloud("search-user").put(Task(2, "Call mum"))
        waitFor { vm.tasks.size == 2 }
        show(vm, "search")
        // onNode requires exactly one editable node, here the search field.
        compose.onNode(hasSetTextAction()).performTextInput("milk")
        compose.onNodeWithText("To-dos", ignoreCase = true).assertExists()
        compose.onNodeWithText("Buy oat milk").assertExists()
        compose.onNodeWithText("Call mum").assertDoesNotExist()
    }

    @Test fun appearanceChangesTheAccentAndKeepsIt() {
        val vm = signedIn("look-user")
        show(vm, "appearance")
        compose.onNodeWithContentDescription(Accent.LIME.label).performClick()
        compose.onNodeWithContentDescription(Accent.LIME.label).assertIsSelected()
        assertEquals(Accent.LIME, vm.accent)
        // Prefs keeps the enum's name, not its label.
        assertEquals(Accent.LIME.name, Prefs(app).accent)
    }

    @Test fun habitAddedThroughTheSheetAndCheckedOffShowsItsStreak() {
        val vm = signedIn("habit-screen-user")
        show(vm, "habits")
        // The icon button and the sheet's confirm share the words Add habit. The first is matched
        // by content description, the second by text.
        compose.onNodeWithContentDescription("Add habit").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Stretch")
        compose.onNodeWithText("Add habit").performClick()
        // Both the habit list and habitX must hold the new habit before its row is read.
        waitFor { vm.habits.size == 1 && vm.habitX.size == 1 }
        compose.onNodeWithText("Not started", substring = true).assertExists()

        // A tap marks today done, which gives a one-day streak and 1 of 1 today.
        compose.onNodeWithText("Stretch").performClick()
        waitFor { vm.today in vm.habits.single().doneDays }
        compose.onNodeWithText("1 day streak", substring = true).assertExists()
        compose.onNodeWithText("1 of 1 today", ignoreCase = true).assertExists()

        // Archiving or restoring the only habit of a view leaves the toggle to switch back.
        compose.onNodeWithText("Stretch").performTouchInput { longClick() }
        compose.onNodeWithText("Archive").performClick()
        waitFor { vm.habitX.values.single().archived }
        compose.onNodeWithText("Archived (1)").performClick()
        compose.onNodeWithText("Stretch").performTouchInput { longClick() }
        compose.onNodeWithText("Unarchive").performClick()
        waitFor { !vm.habitX.values.single().archived }
        compose.onNodeWithText("Show active habits").performClick()
        compose.onNodeWithText("Stretch").assertExists()
    }

    @Test fun focusTimerStartsPausesAndEnds() {
        val vm = signedIn("focus-screen-user")
        show(vm, "focus")
        compose.onNodeWithText("Start focus").performScrollTo().performClick()
        waitFor { vm.focus?.running == true }
        // Two minutes on the system clock while the session runs become the 2 minutes it records.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        compose.onNodeWithText("Pause").performScrollTo().performClick()
        waitFor { vm.focus?.running == false }
        compose.onNodeWithText("Resume").assertExists()

        compose.onNodeWithText("End early").performScrollTo().performClick()
        // Ending early clears the running session and sets justCompleted. The session list updates
        // separately, hence the second wait.
        waitFor { vm.focus == null && vm.justCompleted != null }
        compose.onNodeWithText("2 minutes of focus").assertExists()
        waitFor { vm.sessions.size == 1 }
        compose.onNodeWithText("Today: 2 min in 1 session").assertExists()
    }

    @Test fun insightsShowTodaysFocusMinutes() {
        val vm = signedIn("insights-user")
        val now = System.currentTimeMillis()
        val cloud = Cloud("insights-user")
        cloud.add(FocusRecord(now, 25, null, now - 25 * 60_000L, FocusMode.TIMER, 25, Outcome.COMPLETED, false))
        val yesterday = now - 86_400_000L
        // One record ends now and one 24 hours earlier. The opening view totals 35 min, and the
        // Today filter keeps only the 25 min session.
        cloud.add(FocusRecord(yesterday, 10, null, yesterday - 10 * 60_000L, FocusMode.TIMER, 25, Outcome.COMPLETED, false))
        waitFor { vm.sessions.size == 2 }
        show(vm, "insights")
        compose.onNodeWithText("35 min").assertExists()
        compose.onNodeWithText("Today").performClick()
        compose.onNodeWithText("25 min").assertExists()
        compose.onNodeWithText("1 session").assertExists()
    }

    @Test fun proShowsTheShopStateWithNoPurchase() {
        val vm = signedIn("pro-user")
        show(vm, "pro")
        compose.onNodeWithText("What Pro adds").assertExists()
        // The purchase control shows this text disabled, and no restore is offered.
        compose.onNodeWithText("Pro isn't on sale in this build yet").assertIsNotEnabled()
        compose.onNodeWithText("Restore purchases").assertDoesNotExist()
    }
}

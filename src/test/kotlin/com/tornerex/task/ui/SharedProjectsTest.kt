package com.tornerex.task.ui

import android.app.Application
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.tornerex.task.Cloud
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Project
import com.tornerex.task.SharedCloud
import com.tornerex.task.StandIns
import com.tornerex.task.Task
import com.tornerex.task.TaskX
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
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

/**
 * Two users on the Firebase stand-ins, one signed in after the other on the same phone: the
 * invitation on Home, the shared part of a project's page and the project's chat.
 */
@RunWith(RobolectricTestRunner::class)
class SharedProjectsTest {
    /**
     * This rule hosts its own activity, and setContent may only be called once per test. So show()
     * runs once per test and later pages come from changing `route`.
     */
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cleared in tearDown, which ends the view model's life between tests.
     */
    private val owner = ViewModelStore()
    /**
     * Built lazily, on first use in show()'s composition or in signInAs's wait. The factory hands
     * the view model the test's Application.
     */
    private val vm by lazy {
        ViewModelProvider.create(owner, ViewModelProvider.AndroidViewModelFactory(app))[DriftViewModel::class.java]
    }
    /**
     * A snapshot state, so each write recomposes the router in show().
     */
    private var route by mutableStateOf("home")

    @After fun tearDown() {
        owner.clear()
        FirebaseAuth.getInstance().signOut()
        // Idling after sign-out lets the listeners it fires finish before the next test begins.
        StandIns.idle()
    }

    /** Home's invitations, Home, a list, a project's page and its chat, pushed as DriftApp would. */
    private fun show() {
        // There is no back stack. push and replace both set the route, and back always returns
        // home.
        val nav = Nav(push = { route = it }, back = { route = "home" }, replace = { route = it })
        compose.setContent {
            DriftTheme {
                val r = route
                // A route matching no branch leaves the screen empty.
                when {
                    r == "home" -> InviteCards(vm)
                    r == "today" -> HomeScreen(vm, remember { SnackbarHostState() }, nav, {}, {}, {}, {})
                    r.startsWith("project/") || r.startsWith("list/") -> TodoRoute(vm, r, PaddingValues(), nav)
                    // The id after the slash is the project id, so "chat/42" opens project 42's
                    // chat. Text that is not a number throws.
                    r.startsWith("chat/") -> ChatScreen(vm, r.substringAfter('/').toLong(), remember { SnackbarHostState() }, nav)
                }
            }
        }
    }

    /** Leaves whatever page is open, then signs [name] in (uid and e-mail from the name). */
    private fun signInAs(name: String) {
        // Going home first takes the previous user's page out of composition. waitForIdle lets
        // that recompose before the sign-out.
        route = "home"
        compose.waitForIdle()
        FirebaseAuth.getInstance().signOut()
        StandIns.idle()
        // "Ann" becomes uid "ann", matching the lowercase ids that Cloud, SharedCloud and the
        // member lists use.
        val uid = name.lowercase()
        StandIns.signIn(uid, "$name@Example.com", name)
        waitFor { vm.userId == uid }
    }

    /** [owner] shares [p] with [tasks] and invites [member], who joins on the phone. */
    private suspend fun shareAndJoin(owner: String, member: String, p: Project, tasks: List<Pair<Task, TaskX>> = emptyList()) {
        // The owner's identity is built from the lowercased name, like signInAs does. run keeps
        // share and invite on one SharedCloud.
        SharedCloud(owner.lowercase(), "${owner.lowercase()}@example.com", owner).run {
            share(p, tasks)
            // await suspends until the invitation's write completes, so it exists before the
            // member signs in.
            invite(p.id, p.title, "${member.lowercase()}@example.com").await()
        }
        StandIns.idle()
        // show() has to come before signInAs, which waits through the compose rule. Calling this
        // helper twice in one test would call setContent twice.
        show()
        signInAs(member)
        waitFor { vm.invites.isNotEmpty() }
        // single() throws unless exactly one invitation arrived.
        vm.acceptInvite(vm.invites.single())
    }

    /** Opens [title]'s Comments sheet from its "…" menu, and adds [text] there if given. */
    private fun comments(title: String, text: String? = null) {
        compose.onNodeWithText(title).performClick()
        compose.onNodeWithContentDescription("more").performClick()
        compose.onNodeWithText("Comments").performClick()
        // Without text, the sheet is only opened, for reading.
        if (text == null) return
        compose.onNodeWithContentDescription("Add a comment").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Allows 10 seconds and idles on every poll, so work queued by the previous step can finish
     * between checks.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000) { StandIns.idle(); done() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sharedInvitedAndAcceptedBothSeeTheSharedToDo() {
        show()
        signInAs("Ann")
        // Written after Ann signs in. The extras link task 1 to project 41.
        Cloud("ann").put(Project(41, "Trip"))
        Cloud("ann").put(Task(1, "Book train"))
        Cloud("ann").putExtras(1, TaskX(project = 41))
        // Waits for both the project and the link to reach the view model, since the page and the
        // share need both.
        waitFor { vm.projects.any { it.id == 41L } && vm.extras[1L]?.project == 41L }
        route = "project/41"
        compose.onNodeWithText("Share this project").performClick()
        waitForText("Owner")
        waitForText("Book train")
        // The shared copy only: Ann's own copy of the to-do is not shown beside it.
        compose.onAllNodesWithText("Book train").assertCountEquals(1)
        compose.onNodeWithContentDescription("Invite by e-mail").performTextInput("bob@example.com")
        compose.onNodeWithText("Invite").performClick()

        signInAs("Bob")
        waitForText("Trip")
        compose.onNodeWithText("Join").performClick()
        // The member list keeps the owner first and the joiner after, so the equality also checks
        // that order.
        waitFor { vm.sharedProject(41)?.members == listOf("ann", "bob") }
        assertNull(vm.shareError)
        route = "project/41"
        waitForText("Book train")
        compose.onNodeWithText("Ann").assertExists()
        compose.onNodeWithText("Leave project").assertExists()
    }

    /**
     * runBlocking<Unit> makes the test return Unit whatever its last expression is, as JUnit
     * requires, and lets it await.
     */
    @Test fun chatMessagesDeletesAndCallsBetweenMembers() = runBlocking<Unit> {
        // Ann shares the project and Bob joins, straight through SharedCloud.
        val ann = SharedCloud("ann", "ann@example.com", "Ann")
        ann.share(Project(42, "Band"), emptyList())
        ann.invite(42, "Band", "bob@example.com").await()
        StandIns.idle()
        show()
        signInAs("Bob")
        waitFor { vm.invites.isNotEmpty() }
        vm.acceptInvite(vm.invites.single())
        waitFor { vm.sharedProject(42) != null }

        signInAs("Ann")
        // After each switch the test waits for the shared project, so the chat route finds its
        // data.
        waitFor { vm.sharedProject(42) != null }
        route = "chat/42"
        compose.onNodeWithContentDescription("Message everyone in this project").performTextInput("Hello Bob")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Hello Bob")

        signInAs("Bob")
        waitFor { vm.sharedProject(42) != null }
        route = "chat/42"
        waitForText("Hello Bob")
        compose.onNodeWithContentDescription("Message everyone in this project").performTextInput("Hi Ann")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Hi Ann")
        // Only Bob's own message offers Delete to Bob, who does not own the project.
        fun delete(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().config
            .getOrNull(SemanticsActions.CustomActions)?.firstOrNull { it.label == "Delete message" }
        assertNull(delete("Hello Bob"))
        // runOnIdle runs the action on the UI thread once Compose is idle.
        compose.runOnIdle { delete("Hi Ann")!!.action() }
        waitFor { compose.onAllNodesWithText("Hi Ann").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Hello Bob").assertExists()

        signInAs("Ann")
        waitFor { vm.sharedProject(42) != null }
        route = "chat/42"
        waitForText("Hello Bob")
        compose.onNodeWithContentDescription("Start a call").performClick()
        waitForText("Ann started a call")
        // The last chat entry is the call notice, and its link carries the project id 42.
        val url = vm.projectChat.last().url!!
        assertTrue(url, url.startsWith("https://meet.jit.si/tornerex-42-"))
        compose.onNodeWithText("Join call").assertExists()
        // Starting the call also launched a view intent for that same link.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(url, opened.dataString)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aToDoAddedOnTheSharedPageIsAssignedCompletedAndDiscussedByBoth() = runBlocking<Unit> {
        // shareAndJoin suspends, which is why this test body runs inside runBlocking.
        shareAndJoin("Cleo", "Dan", Project(43, "Garden makeover"))
        waitFor { vm.sharedProject(43)?.members?.size == 2 }

        signInAs("Cleo")
        route = "project/43"
        waitForText("Garden makeover")
        compose.onNodeWithText("New to-do").performClick()
        compose.onNodeWithContentDescription("Title").performTextInput("Edge the lawn")
        compose.onNodeWithContentDescription("Title").performImeAction()
        waitFor { vm.sharedTasks.isNotEmpty() }
        compose.onNodeWithText("Edge the lawn").performClick()
        compose.onNodeWithContentDescription("Assign").performClick()
        // "Dan" shows both on the member row and in the assign menu. onLast takes the menu entry,
        // which comes later in the tree.
        compose.onAllNodesWithText("Dan").onLast().performClick()
        waitFor { vm.sharedTasks.singleOrNull()?.assignee == "dan" }
        // The shared to-do is not written into Cleo's personal data, so the export has no tasks,
        // or no tasks key at all.
        assertTrue(Cloud("cleo").export()["tasks"].isNullOrEmpty())

        signInAs("Dan")
        route = "project/43"
        waitForText("Edge the lawn")
        // Dan's avatar: on his member row and on the to-do's.
        compose.onAllNodesWithContentDescription("Assigned to Dan").assertCountEquals(2)
        // The node described by the title ticks the to-do, which the next wait confirms through
        // the view model.
        compose.onNodeWithContentDescription("Edge the lawn").performClick()
        waitFor { vm.sharedTasks.single().task.done }
        comments("Edge the lawn", "Done, looks great")
        waitForText("Dan: Done, looks great")
        // His own comment he edits: tapped, changed and sent.
        compose.onNodeWithText("Dan: Done, looks great").performClick()
        compose.onNodeWithContentDescription("Add a comment").performTextReplacement("Done, the edges too")
        compose.onNodeWithContentDescription("Send").performClick()
        waitForText("Dan: Done, the edges too")

        signInAs("Cleo")
        route = "project/43"
        // The project's ring counts the to-do Dan completed.
        waitFor { compose.onAllNodesWithContentDescription("1 of 1 done").fetchSemanticsNodes().isNotEmpty() }
        comments("Edge the lawn")
        waitForText("Dan: Done, the edges too")
        // Checked on Cleo's side, the project's owner, while Dan's comment is shown.
        compose.onNodeWithContentDescription("Delete comment").assertDoesNotExist()
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun aSharedToDoIsInTheListsOfOwnerAndMemberAndTickedFromTheMembersToday() = runBlocking<Unit> {
        // Eve shares "Patio" with her to-do for today; her own copy stays in her own data.
        val sweep = Task(5, "Sweep the patio", day = LocalDate.now().toEpochDay())
        Cloud("eve").run { put(Project(44, "Patio")); put(sweep); putExtras(5, TaskX(project = 44)) }
        // The same Task with its extras is shared, so the shared copy keeps id 5.
        shareAndJoin("Eve", "Finn", Project(44, "Patio"), listOf(sweep to TaskX(project = 44)))
        // Looked up by the to-do's id, 5.
        waitFor { vm.sharedTask(5) != null }
        // Eve comments on the project's page; Finn reads it from his Today list and answers there.
        signInAs("Eve")
        route = "project/44"
        waitForText("Sweep the patio")
        comments("Sweep the patio", "The broom is in the shed")
        waitForText("Eve: The broom is in the shed")

        signInAs("Finn")
        route = "today"
        // The home page's Today ring shows the shared to-do as not yet done.
        waitFor { compose.onAllNodesWithContentDescription("0 of 1 done").fetchSemanticsNodes().isNotEmpty() }
        route = "list/TODAY"
        waitForText("Sweep the patio")
        // The lone "1" is searched in the unmerged tree because the row merges its children's text
        // into one node.
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
        comments("Sweep the patio", "Found it")
        waitForText("Finn: Found it")
        compose.onNodeWithText("Eve: The broom is in the shed").assertExists()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithContentDescription("Sweep the patio").performClick()
        waitFor { vm.sharedTasks.single().task.done }

        signInAs("Eve")
        route = "today"
        // Finn's tick reaches Eve as "1 of 1 done" on her Today ring.
        waitFor { compose.onAllNodesWithContentDescription("1 of 1 done").fetchSemanticsNodes().isNotEmpty() }
        route = "list/TODAY"
        waitForText("Today")
        // Once done, the to-do leaves the Today list and shows exactly once in the Logbook.
        compose.onNodeWithText("Sweep the patio").assertDoesNotExist()
        route = "list/LOGBOOK"
        waitForText("Sweep the patio")
        compose.onAllNodesWithText("Sweep the patio").assertCountEquals(1)
        route = "project/44"
        waitForText("Sweep the patio")
        comments("Sweep the patio")
        waitForText("Finn: Found it")
    }
}

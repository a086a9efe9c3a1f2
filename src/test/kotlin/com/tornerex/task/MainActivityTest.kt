package com.tornerex.task

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun theFocusTabOpensTheFocusScreen() {
        StandIns.signIn("u-tab", "tab@example.com", "Tab")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", "Focus")).use {
            compose.onNodeWithText("Focus.").assertExists()
            compose.onNodeWithText("New to-do").assertDoesNotExist()
        }
    }

    @Test fun backFromSearchReturnsHome() {
        StandIns.signIn("u-back", "back@example.com", "Back")
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            compose.onNodeWithText("Search").performClick()
            compose.onNodeWithText("Cancel").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Cancel").assertDoesNotExist()
            compose.onNodeWithText("New to-do").assertExists()
        }
    }

    @Test fun theStudyLinkOpensStudyActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("framiltonlearnflow://study"))
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, link).use { controller ->
            val started = shadowOf(controller.create().get()).nextStartedActivity
            assertEquals(StudyActivity::class.java.name, started.component?.className)
        }
    }
}

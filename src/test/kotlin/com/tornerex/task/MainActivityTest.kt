/*
 * Launches MainActivity after StandIns.signIn and drives its Compose screens: the "tab" extra
 * picks the first screen, back leaves search, a picked photo becomes the home background, and the
 * study deep link forwards to StudyActivity.
 */
package com.tornerex.task

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * As a getter it fetches the application again on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun theFocusTabOpensTheFocusScreen() {
        StandIns.signIn("u-tab", "tab@example.com", "Tab")
        // The "Focus" tab extra opens the Focus screen instead of Home, where the New to-do button
        // would be.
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
            // Back goes through the activity's dispatcher and should close search and show Home
            // again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Cancel").assertDoesNotExist()
            compose.onNodeWithText("New to-do").assertExists()
        }
    }

    /**
     * A fixed phone-sized screen and native graphics let the test capture the real pixels of the
     * page.
     */
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPhotoPickedOnAppearanceShowsBehindHome() {
        StandIns.signIn("u-photo", "photo@example.com", "Photo")
        // The picker hands back a content URI of a plain green image.
        val photo = Uri.parse("content://photos/green.png")
        // A 40 by 40 PNG filled with green, which the content resolver then serves for the photo
        // URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app.contentResolver).registerInputStream(photo, png.toByteArray().inputStream())
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use { scenario ->
            compose.onNodeWithContentDescription("Look and background").performClick()
            // Robolectric's BitmapFactory leaves an empty file where the tile looks for a saved
            // photo, so the first tap takes that as the photo and the second opens the picker.
            repeat(2) { compose.onNodeWithContentDescription("Your photo").performScrollTo().performClick() }
            // Answers the picker the activity started with RESULT_OK and the photo URI.
            scenario.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo)) } }
            compose.onNodeWithText("Home").performClick()
            compose.onNodeWithText("New to-do").assertExists()
            // The photo, under the light veil, fills the page beside Home's cards.
            compose.waitUntil(5_000) {
                // Samples one pixel 2 px in from the left edge at mid height, beside the cards;
                // strong green with low red means the photo shows through the veil. waitUntil
                // keeps retrying for up to 5 seconds while the image loads.
                val edge = compose.onRoot().captureToImage().asAndroidBitmap().let { it.getPixel(2, it.height / 2) }
                Color.green(edge) > 200 && Color.red(edge) < 120
            }
        }
    }

    @Test fun theStudyLinkOpensStudyActivity() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("framiltonlearnflow://study"))
        // The link has to resolve to MainActivity, and creating that activity has to start
        // StudyActivity straight away.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, link).use { controller ->
            val started = shadowOf(controller.create().get()).nextStartedActivity
            assertEquals(StudyActivity::class.java.name, started.component?.className)
        }
    }
}

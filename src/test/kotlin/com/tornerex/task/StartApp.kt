package com.tornerex.task

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does (README, "Start": `mvn -B test -Dtest=StartApp`): the server
 * stand-in runs with the app's API address pointed at it, Robolectric creates TornerexApp and
 * launches MainActivity from its launcher intent on a phone-sized screen, and the device's Google
 * account answers the app's own sign-in. It prints what the first screens show and saves them as
 * target/start-1-signin.png and target/start-2-home.png. Not a test of its own (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        println("Server stand-in at " + StandIns.server().base)
        val app = ApplicationProvider.getApplicationContext<Application>()
        HostGoogleAccount.install(app, "user-1", "ada@example.com", "Ada Lovelace")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            show("1-signin")
            compose.onNodeWithText("Continue with Google").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Search").fetchSemanticsNodes().isNotEmpty() }
            show("2-home")
        }
    }

    /** Prints the screen's semantics tree and saves it as a PNG under target/. */
    private fun show(name: String) {
        compose.waitForIdle()
        println("── $name ──\n" + compose.onRoot().printToString(Int.MAX_VALUE))
        val png = File("target/start-$name.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }
}

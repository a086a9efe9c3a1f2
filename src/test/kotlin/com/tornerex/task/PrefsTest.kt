/*
 * Checks Prefs against the "tornerex_task_v2" shared preferences: block settings round-trip
 * through JSON, the blocked-app log keeps counts per day, and lengths are clamped. raw writes
 * straight into that file to plant bad values.
 */
package com.tornerex.task

import androidx.test.core.app.ApplicationProvider
import com.tornerex.task.block.BlockConfig
import com.tornerex.task.block.BlockSchedule
import com.tornerex.task.block.BudgetGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private fun raw() = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSharedPreferences("tornerex_task_v2", 0).edit()

    @Test fun blockConfigRoundTripsAndBadJsonFallsBack() {
        val c = BlockConfig(setOf("a"), listOf(BlockSchedule(1, "Night", setOf(1, 5), 1380, 60, setOf("b"), false)),
            listOf(BudgetGroup(2, "Social", setOf("c", "d"), 45)), mapOf("a" to 99L), 7, 3, 20)
        prefs.block = c
        assertEquals(c, prefs.block)
        val bad = Prefs.blockTo(c).put("budgets", org.json.JSONArray().put(JSONObject().put("id", 3)))
        raw().putString("block", bad.toString()).commit()
        // A single budget holding only an id makes the whole block setting read back as the
        // default BlockConfig.
        assertEquals(BlockConfig(), prefs.block)
        // Unquoted JSON is accepted, and duplicate app names collapse into one.
        assertEquals(BlockConfig(focusApps = setOf("x")), Prefs.blockFrom(JSONObject("{focusApps:[x,x]}")))
    }

    @Test fun blockLogCountsPerDayAndDrops60DaysBack() {
        prefs.logBlock(39, false)
        prefs.logBlock(40, true)
        prefs.logBlock(100, false)
        prefs.logBlock(100, true)
        prefs.logBlock(100, false)
        // Each pair counts the false logs, then the true logs, for a day; day 39 is 61 days before
        // 100 and is dropped, while day 40 is kept.
        assertEquals(mapOf(40L to (0 to 1), 100L to (2 to 1)), prefs.blockLog())
    }

    @Test fun lengthsClampAndUnknownThemeReadsSystem() {
        prefs.focusMin = 0; prefs.breakMin = 90
        // Focus length is clamped to at least 1 and at most 600, and break length to at most 60.
        assertEquals(1 to 60, prefs.focusMin to prefs.breakMin)
        prefs.focusMin = 700
        assertEquals(600, prefs.focusMin)
        raw().putInt("theme", 7).commit()
        assertEquals(ThemeMode.SYSTEM, prefs.themeMode)
    }
}

/*
 * A task saved by one Store is read back equal by a fresh Store on the same context, so every
 * field set here survives being written to and read from preferences.
 */
package com.tornerex.task

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test fun tasksRoundTripThroughPreferences() {
        val store = Store(ApplicationProvider.getApplicationContext())
        val t = Task(7, "Buy milk", day = 20000, time = 540, tags = listOf("errands"), priority = 1)
        store.saveTasks(listOf(t))
        assertEquals(listOf(t), Store(ApplicationProvider.getApplicationContext()).tasks())
    }
}

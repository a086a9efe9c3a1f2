/*
 * Checks that a task written through Cloud comes back through the listener that listen registered,
 * and that deleteEverything leaves that listener with an empty list.
 */
package com.tornerex.task

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @Test fun putTaskReachesListenerAndDeleteEverythingEmptiesIt() {
        val cloud = Cloud("uid-cloud")
        var tasks: List<Task>? = null
        val regs = cloud.listen(Cloud.Listeners(
            onTasks = { tasks = it }, onHabits = {}, onSessions = {}, onTaskX = {}, onHabitX = {}, onPrefs = {},
            onCal = {}, onAreas = {}, onProjects = {}, onComments = {}, onFilters = {}, onError = { throw it },
        ))
        val t = Task(5, "Write report", day = 20000, priority = 2, tags = listOf("work"))
        cloud.put(t)
        StandIns.idle()
        assertEquals(listOf(t), tasks)

        // deleteEverything is a suspend call, hence runBlocking.
        runBlocking { cloud.deleteEverything() }
        StandIns.idle()
        assertEquals(emptyList<Task>(), tasks)
        // Each registration is removed so that no listener outlives the test.
        regs.forEach { it.remove() }
    }
}

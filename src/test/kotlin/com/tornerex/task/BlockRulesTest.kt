package com.tornerex.task

import com.tornerex.task.block.BlockConfig
import com.tornerex.task.block.BlockReason
import com.tornerex.task.block.BlockRules
import com.tornerex.task.block.BudgetGroup
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BlockRulesTest {
    // The distracting selection as the settings save it: blocked during focus and under one budget.
    private val sel = setOf("com.video", "com.social")
    private val c = BlockConfig(focusApps = sel, budgets = listOf(BudgetGroup(1, "Distracting apps", sel, 30)))
    private val zone = ZoneOffset.UTC
    private val now = LocalDate.of(2025, 5, 6).atTime(15, 0).toInstant(zone).toEpochMilli()
    private val midnight = LocalDate.of(2025, 5, 7).atStartOfDay().toInstant(zone).toEpochMilli()

    private fun decide(c: BlockConfig, pkg: String, focus: Boolean, used: Map<String, Long>) =
        BlockRules.decide(c, pkg, now, zone, focus, if (focus) now + 600_000 else null) { used[it] ?: 0L }

    @Test fun selectedAppsAreBlockedInFocusAndOverTheirSharedBudget() {
        assertEquals(BlockReason.FOCUS, decide(c, "com.video", true, emptyMap())?.reason)
        assertNull(decide(c, "com.maps", true, emptyMap()))
        // 20 + 10 minutes across the group use up the 30-minute budget for both apps until midnight.
        val used = mapOf("com.video" to 20 * 60_000L, "com.social" to 10 * 60_000L)
        val budget = decide(c, "com.social", false, used)!!
        assertEquals(BlockReason.BUDGET to midnight, budget.reason to budget.untilWall)
        assertNull(decide(c, "com.social", false, mapOf("com.video" to 29 * 60_000L)))
        // An override for the app, or a pause, lets it run.
        assertNull(decide(BlockRules.withOverride(c, "com.social", now - 1), "com.social", true, used))
        assertNull(decide(c.copy(pausedUntil = now + 1), "com.video", true, used))
    }
}

package com.tornerex.task.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tornerex.task.Task
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodoRowTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Builds a matcher on the node's state description, which is the text the check box exposes
     * for accessibility.
     */
    private fun state(s: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, s)

    @Test fun theCheckTogglesTheToDoAndTheRowOpensIt() {
        var checked by mutableStateOf(false)
        var opened = 0
        compose.setContent {
            DriftTheme {
                TodoRow(
                    Task(1, "Buy milk"), null, today = 20000, checked = checked, projectName = null,
                    ctx = RowContext(), onCheck = { checked = !checked }, onOpen = { opened++ },
                )
            }
        }
        // The check box carries the title as its content description, while the title text is a
        // separate node, so the clicks below reach different handlers.
        val check = compose.onNodeWithContentDescription("Buy milk")
        check.assert(state("Not done")).performClick()
        check.assert(state("Done"))
        assertEquals(0, opened)

        compose.onNodeWithText("Buy milk").performClick()
        assertEquals(1, opened)
        assertEquals(true, checked)

        check.performClick()
        check.assert(state("Not done"))
    }
}

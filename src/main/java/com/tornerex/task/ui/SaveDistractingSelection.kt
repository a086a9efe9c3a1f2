/*
 * Saves the chosen distracting apps into prefs and then into the block configuration through
 * saveBlock. When a budget is set, the block's budget groups are replaced by one group built from
 * the selection and its minutes.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.tornerex.task.DriftViewModel
import com.tornerex.task.block.BlockConfig
import com.tornerex.task.block.BudgetGroup

import kotlin.collections.listOf

internal fun saveDistractingSelection(
    vm: DriftViewModel,
    sel: MutableState<Set<String>>,
    budget: MutableIntState,
) {
    // Prefs get the selection whatever the budget is.
    vm.prefs.distracting = sel.value
    vm.saveBlock(
        vm.block.copy(
            focusApps = sel.value,
            // A single budget group replaces the existing ones only when a budget and apps were chosen
            budgets = if (budget.intValue > 0 && sel.value.isNotEmpty()) {
                listOf(
                    BudgetGroup(
                        id = 1L,
                        name = "Distracting apps",
                        apps = sel.value,
                        minutes = budget.intValue
                    )
                )
            } else {
                // With zero minutes or no apps the existing groups stay. For example, a budget of
                // 0 with three apps leaves budgets as they were.
                vm.block.budgets
            }
        )
    )
}

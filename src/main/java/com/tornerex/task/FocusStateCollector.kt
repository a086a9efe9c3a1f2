/*
 * Collects focus states and overwrites the view model's focus on each emission, so the model holds
 * the latest state.
 */
package com.tornerex.task

import com.tornerex.task.focus.FocusState
import kotlinx.coroutines.flow.FlowCollector

// Mirrors each emitted focus state into the view model.
internal class FocusStateCollector(private val model: DriftViewModel) : FlowCollector<FocusState?> {
    override suspend fun emit(value: FocusState?) { model.focus = value }
}

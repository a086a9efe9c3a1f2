/*
 * Hands finished focus records from a flow to the view model.
 */
package com.tornerex.task

import com.tornerex.task.focus.FocusController
import com.tornerex.task.focus.FocusRecord
import kotlinx.coroutines.flow.FlowCollector

internal class FocusRecordCollector(private val model: DriftViewModel) : FlowCollector<FocusRecord?> {
    override suspend fun emit(value: FocusRecord?) {
        // Null emissions are skipped, so justCompleted is never overwritten with null.
        if (value != null) {
            model.justCompleted = value
            // The controller's shared value is reset once the record has been copied.
            FocusController.lastCompleted.value = null
        }
    }
}

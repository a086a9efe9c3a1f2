/*
 * Removes the task's block through the model; on success close runs, and on any thrown error its
 * message goes into msg instead.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Task

internal suspend fun calendarSheetRemove(
    model: DriftViewModel,
    task: Task,
    close: () -> Unit,
    msg: MutableState<String?>,
) {
    runCatching { model.removeBlock(task.id) }
        .onSuccess { close() }
        .onFailure { msg.value = it.message }
}

/*
 * Creates a "task" block for the task's id and title, running from time to end, and closes on
 * success; errors, including a null end hitting !!, set msg instead.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Task
import java.time.OffsetDateTime

internal suspend fun calendarSheetCreate(
    model: DriftViewModel,
    task: Task,
    time: OffsetDateTime,
    end: OffsetDateTime?,
    close: () -> Unit,
    msg: MutableState<String?>,
) {
    runCatching { model.createBlock("task", task.id, task.title, time, end!!) }
        .onSuccess { close() }
        .onFailure { msg.value = it.message }
}

/*
 * Moves the task to the picked date as an anytime, non-evening item, only if the day changed.
 */
package com.tornerex.task.ui

import androidx.compose.material3.DatePickerState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Home
import com.tornerex.task.Task

internal fun whenSheetSetDay(
    dates: DatePickerState,
    task: Task,
    vm: DriftViewModel,
    close: () -> Unit,
) {
    // With no selection, returns early; for example, 172,800,000 ms divides to epoch day 2.
    val millis = dates.selectedDateMillis ?: return
    // Epoch day of the picked date.
    val newDay = millis / 86_400_000L
    if (task.day != newDay) {
        setWhenSheetTask(vm, task, close) {
            it.copy(home = Home.ANYTIME, day = newDay, evening = false)
        }
    }
}

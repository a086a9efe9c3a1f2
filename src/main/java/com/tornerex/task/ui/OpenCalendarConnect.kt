/*
 * Fetches a calendar connect URL from the view model and opens it with the handler.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.tornerex.task.DriftViewModel

/** Fetches the calendar connect URL and opens it, or shows the error in the note. */
suspend fun openCalendarConnect(vm: DriftViewModel, handler: UriHandler, note: MutableState<String?>) {
    // Only the fetch is guarded; an exception from openUri reaches the caller.
    runCatching { vm.calendarConnectUrl() }
        .onSuccess { handler.openUri(it) }
        .onFailure { note.value = it.message }
}

/*
 * Fetches the calendar connect URL and opens it. If fetching or opening throws, the exception's
 * message goes into err and the exception is not rethrown.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler

import com.tornerex.task.DriftViewModel

private suspend fun openCalendarConnect(
    vm: DriftViewModel,
    uri: UriHandler,
    err: MutableState<String?>,
) = runCatching { vm.calendarConnectUrl() }
    .onSuccess { uri.openUri(it) }
    .onFailure { err.value = it.message }

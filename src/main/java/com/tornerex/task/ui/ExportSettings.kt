/*
 * Exports the view model's JSON to a URI on the IO dispatcher and reports the outcome in a note.
 */
package com.tornerex.task.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the view model's JSON to the given URI and reports the outcome in the note. */
suspend fun exportSettings(vm: DriftViewModel, context: Context, uri: Uri, note: MutableState<String?>) {
    // Failures in either the export or the write become "Export failed: …", with a null message
    // shown as null.
    runCatching {
        val json = vm.exportJson()
        // Only the write moves to IO; exportJson runs in the caller's context.
        withContext(Dispatchers.IO) { writeExportFile(context, uri, json) }
        "Export saved."
    }.onSuccess { note.value = it }
        .onFailure { note.value = "Export failed: ${it.message}" }
}

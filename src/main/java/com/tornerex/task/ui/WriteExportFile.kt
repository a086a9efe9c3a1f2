/*
 * Writes a JSON string to a content URI, doing nothing if the resolver returns no stream.
 */
package com.tornerex.task.ui

import android.content.Context
import android.net.Uri

/** Writes the exported JSON to the given URI. */
fun writeExportFile(context: Context, target: Uri, json: String) {
    // use closes the stream even if write throws.
    context.contentResolver.openOutputStream(target)?.use { it.write(json.toByteArray()) }
}

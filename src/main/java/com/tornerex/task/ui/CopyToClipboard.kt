/*
 * Copies text to the clipboard and raises an observable copied flag for two seconds.
 */
package com.tornerex.task.ui

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.delay

/** Copies text to the clipboard, marks it copied, then clears the flag after two seconds. */
suspend fun copyToClipboard(
    clipboard: Clipboard,
    text: String,
    context: Context,
    copied: MutableState<Boolean>,
) {
    // The clip label is fixed; only the text varies.
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Acme Tasks", text)))
    // The Toast is only shown below Android 13.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
    copied.value = true
    // This suspends the caller for two seconds; if the coroutine is cancelled here, the reset
    // below never runs and the flag stays true.
    delay(2000)
    copied.value = false
}

/*
 * Loads a photo file as a Compose ImageBitmap, or null on failure.
 */
package com.tornerex.task.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

private fun loadBackdropBitmap(photo: File): ImageBitmap? = runCatching {
    // No sampling options are passed, so the full image size is decoded into memory.
    BitmapFactory.decodeFile(photo.path)?.asImageBitmap()
}.getOrNull()

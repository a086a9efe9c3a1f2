/*
 * Decodes the view model's photo file into a Compose ImageBitmap, yielding null when decoding
 * fails or throws.
 */
package com.tornerex.task.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.tornerex.task.DriftViewModel

fun loadPhoto(vm: DriftViewModel): ImageBitmap? = runCatching {
    // inSampleSize 4 shrinks each dimension by four, so roughly one sixteenth of the pixels.
    BitmapFactory.decodeFile(vm.photoFile.path, BitmapFactory.Options().apply { inSampleSize = 4 })
        ?.asImageBitmap()
}.getOrNull()

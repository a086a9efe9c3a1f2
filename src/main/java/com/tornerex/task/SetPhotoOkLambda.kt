/*
 * Decodes a picked photo at reduced size and writes it as JPEG to the model's photo file,
 * reporting success as a Boolean. It uses ImageDecoder on API 28 and up, and a two-pass
 * BitmapFactory decode below that.
 */
package com.tornerex.task

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

// Returns whether the picked photo was decoded and saved; any failure counts as false.
internal class SetPhotoOkLambda(
    private val model: DriftViewModel,
    private val uri: Uri,
) {
    /**
     * Any exception, including a failed stream open or decode, turns into false. The scope
     * argument is not used.
     */
    suspend fun invoke(scope: CoroutineScope): Boolean = runCatching {
            val app = model.getApplication<Application>()
            // Decoded downsampled so the longer side stays around 1600 px.
            val bmp = if (Build.VERSION.SDK_INT >= 28) {
                android.graphics.ImageDecoder.decodeBitmap(
                    android.graphics.ImageDecoder.createSource(app.contentResolver, uri),
                ) { decoder, info, _ ->
                    val s = kotlin.math.max(1f, kotlin.math.max(info.size.width, info.size.height) / 1600f)
                    // Scale factor s is at least 1, so images are only shrunk. For example,
                    // 4000x3000 gives s=2.5 and a 1600x1200 target, while 800x600 keeps s=1.
                    decoder.setTargetSize((info.size.width / s).toInt(), (info.size.height / s).toInt())
                    // Requests a software-allocated bitmap rather than a hardware one.
                    decoder.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                // The bounds-only pass returns no bitmap and only fills outWidth and outHeight.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                var s = 1
                // Power-of-two sample size. For example, at 4000 px, 2000≥1600 gives s=2, then
                // 1000<1600 stops, so the result is about 2000 px.
                while (kotlin.math.max(opts.outWidth, opts.outHeight) / (s * 2) >= 1600) s *= 2
                // The first stream was consumed, so the uri is reopened.
                app.contentResolver.openInputStream(uri)
                    ?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
            }
            // A null bitmap means decoding failed, so the result is false.
            bmp?.let { b ->
                FileOutputStream(model.photoFile).use { b.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                true
            } ?: false
        }.getOrDefault(false)
}

/*
 * Fills a produceState value with the installed app catalog, loading it on the IO dispatcher.
 */
package com.tornerex.task.ui

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.tornerex.task.block.AppEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<AppEntry>>.loadInstalledApps(context: Context) {
    // The value is assigned only after loading finishes, so until then the state keeps its initial
    // value.
    value = withContext(Dispatchers.IO, LoadApps(context))
}

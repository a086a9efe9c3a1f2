/*
 * Suspend callback that loads the app catalog using the context captured at construction.
 */
package com.tornerex.task.ui

import android.content.Context
import com.tornerex.task.block.AppCatalog
import com.tornerex.task.block.AppEntry
import kotlinx.coroutines.CoroutineScope

internal class LoadApps(
    private val context: Context,
) : suspend (CoroutineScope) -> List<AppEntry> {
    /**
     * The scope argument is ignored; the result depends only on the context.
     */
    override suspend fun invoke(scope: CoroutineScope): List<AppEntry> = AppCatalog.load(context)
}

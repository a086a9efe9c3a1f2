/*
 * Wraps draftAttr as a single-argument callback, capturing the created, expanded and attr state
 * holders so callers pass only an Attr.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class DraftAttr(
    private val created: MutableState<Long>,
    private val expanded: MutableState<Long?>,
    private val attr: MutableState<Pair<Attr, Long>?>,
) : (Attr) -> Unit {
    override fun invoke(a: Attr) = draftAttr(created, expanded, attr, a)
}

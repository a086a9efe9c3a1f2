/*
 * Like DraftAttrFirst, adapts draftAttr to an (Attr) -> Unit callback with its three state holders
 * captured at construction.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class DraftAttrSecond(
    private val created: MutableState<Long>,
    private val expanded: MutableState<Long?>,
    private val attr: MutableState<Pair<Attr, Long>?>,
) : (Attr) -> Unit {
    override fun invoke(a: Attr) = draftAttr(created, expanded, attr, a)
}

/*
 * Turns a per-item key function into an index-based one by positional lookup.
 */
package com.tornerex.task.ui

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

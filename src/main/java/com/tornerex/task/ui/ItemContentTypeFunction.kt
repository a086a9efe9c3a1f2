/*
 * Maps a list index to its item's content type via the wrapped function, possibly null.
 */
package com.tornerex.task.ui

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

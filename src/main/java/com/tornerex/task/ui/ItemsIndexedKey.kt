/*
 * Turns an (index, message) key function into an index-only lookup over items.
 */
package com.tornerex.task.ui

import com.tornerex.task.Message

class ItemsIndexedKey(
    private val key: (Int, Message) -> Any,
    private val items: List<Message>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}

/*
 * Gives every index of items a null content type, so all rows share one type.
 */
package com.tornerex.task.ui

import com.tornerex.task.Message

class ItemsIndexedContentType(private val items: List<Message>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

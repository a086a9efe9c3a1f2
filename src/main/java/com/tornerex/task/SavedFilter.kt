/*
 * Holds a named saved query. Its order defaults to the id, so id 7 sorts at 7.0.
 */
package com.tornerex.task

data class SavedFilter(val id: Long, val title: String, val query: String, val order: Double = id.toDouble())

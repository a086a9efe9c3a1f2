/*
 * Holds an id and title, with sort order defaulting to id.
 */
package com.tornerex.task

data class Area(val id: Long, val title: String, val order: Double = id.toDouble())

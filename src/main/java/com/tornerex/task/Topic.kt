/*
 * Holds a topic's id, title and integer status, defaulting to 0.
 */
package com.tornerex.task

data class Topic(
    val id: Int,
    val title: String,
    val status: Int = 0
)

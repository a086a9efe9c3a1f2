package com.tornerex.task

/** Resultado da interpretação de um texto de entrada. */
data class Parsed(
    val title: String,
    val day: Long? = null,
    val time: Int? = null,
    val evening: Boolean = false,
    val home: Home = Home.INBOX,
    val priority: Int = 4,
    val tags: List<String> = emptyList(),
)

package com.tornerex.task

/**
 * Uma anotação, opcionalmente ligada a um projeto ou a uma prova.
 *
 * O `source` diz de onde a nota veio; o padrão é `"app"`.
 */
data class Note(
    val id: Long,
    val title: String,
    val body: String = "",
    val projectId: Long? = null,
    val examId: Long? = null,
    val tags: List<String> = emptyList(),
    val source: String = "app",
    val pinned: Boolean = false,
    val createdAt: Long = id,
    val updatedAt: Long = id,
)

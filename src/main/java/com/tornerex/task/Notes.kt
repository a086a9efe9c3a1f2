/*
 * Converts TaskComment and SavedFilter to and from string-keyed maps, capping text lengths on
 * write and returning null on read when a required string is missing or blank. The id is passed
 * alongside the map rather than stored in it, and readers reuse it as the fallback for createdAt
 * and order.
 */
package com.tornerex.task

/**
 * Conversão entre as entidades de comentários e filtros salvos e o formato de mapa gravado.
 *
 * Os leitores voltam `null` quando faltam campos que não dá para adivinhar, em vez de inventar um
 * valor.
 */
object Notes {

    /**
     * Text is cut to its first 2000 characters, so longer comments are stored shortened.
     */
    fun commentToMap(c: TaskComment): Map<String, Any?> = mapOf(
        "taskId" to c.taskId,
        "text" to c.text.take(2000),
        "createdAt" to c.createdAt,
        "editedAt" to c.editedAt,
    )

    /** `null` quando o taskId não vem ou o texto vem vazio — o resto este app sabe ler, o texto não
     *  sabe chutar. */
    fun commentFromMap(id: Long, m: Map<String, Any?>): TaskComment? {
        val text = (m["text"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // Any Number is accepted, so a stored Int 7 becomes 7L.
        val taskId = (m["taskId"] as? Number)?.toLong() ?: return null
        return TaskComment(
            id = id,
            taskId = taskId,
            text = text,
            createdAt = (m["createdAt"] as? Number)?.toLong() ?: id,
            editedAt = (m["editedAt"] as? Number)?.toLong(),
        )
    }

    /**
     * updatedAt comes from the clock at write time, not from the filter, and filterFromMap never
     * reads it back.
     */
    fun filterToMap(f: SavedFilter): Map<String, Any?> = mapOf(
        "title" to f.title.take(80),
        "query" to f.query.take(300),
        "order" to f.order,
        "updatedAt" to System.currentTimeMillis(),
    )

    /** `null` quando falta o título — o resto o app sabe ler, o título não sabe chutar. */
    fun filterFromMap(id: Long, m: Map<String, Any?>): SavedFilter? {
        val title = (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // When order is absent, the id becomes the order, so id 5 gives 5.0.
        return SavedFilter(
            id = id,
            title = title,
            query = m["query"] as? String ?: "",
            order = (m["order"] as? Number)?.toDouble() ?: id.toDouble(),
        )
    }
}

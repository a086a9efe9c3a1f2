/*
 * Converts a task comment to and from a string-keyed map so it can be stored and read back, with
 * the id kept outside the map.
 */
package com.tornerex.task

/**
 * Comentário em uma task.
 */
data class Comment(
    val id: String,
    val taskId: Long,
    val author: String,
    val authorName: String,
    val text: String,
    val createdAt: Long,
    val editedAt: Long? = null
) {
    /**
     * Omits id, which fromMap takes as its own argument; authorName is cut to 80 characters and
     * text to 2000.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "taskId" to taskId,
        "author" to author,
        "authorName" to authorName.take(80),  // CAP
        "text" to text.take(2000),            // CAP
        "createdAt" to createdAt,
        "editedAt" to editedAt
    )

    companion object {
        // Returns null if taskId, author or text is absent or mistyped; a missing authorName
        // becomes empty and a missing createdAt becomes 0.
        fun fromMap(id: String, m: Map<String, Any?>): Comment? {
            // Accepts any Number, so a stored Double such as 7.9 becomes taskId 7.
            val taskId = (m["taskId"] as? Number)?.toLong() ?: return null
            val author = m["author"] as? String ?: return null
            val authorName = m["authorName"] as? String ?: ""
            val text = m["text"] as? String ?: return null
            val createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0L
            val editedAt = (m["editedAt"] as? Number)?.toLong()
            return Comment(id, taskId, author, authorName, text, createdAt, editedAt)
        }
    }
}

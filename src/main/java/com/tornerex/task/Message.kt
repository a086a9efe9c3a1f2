/*
 * Converts chat messages to and from map form and builds random video room links. Writing
 * truncates the author name and text, and drops the url unless the kind is meet. Reading rejects
 * entries with no author or text.
 */
package com.tornerex.task

import java.security.SecureRandom
import java.util.Random

/** Mensagem do chat: tipo text ou meet (convite com a url da sala). */
data class Message(val id: String, val author: String, val authorName: String,
                   val text: String, val kind: String, val url: String?, val createdAt: Long) {

    fun toMap(): Map<String, Any?> = mapOf(
        "author" to author, "authorName" to authorName.take(80),
        "text" to text.take(2000), "kind" to kind,
        "url" to (if (url != null && kind == MEET) url else null),
        "createdAt" to createdAt
    )

    companion object {
        const val TEXT = "text"; const val MEET = "meet"

        /** Sala aleatória de 10 caracteres deste alfabeto. */
        private const val ROOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        // Ten draws from the 62-character alphabet via the given Random, SecureRandom by default;
        // a seeded Random makes the result repeatable. Project 7 gives a room named tornerex-7-
        // plus ten characters.
        fun meetUrl(projectId: Long, random: Random = SecureRandom()): String {
            val rnd = CharArray(10) { ROOM_CHARS[random.nextInt(ROOM_CHARS.length)] }
            return "https://meet.jit.si/tornerex-$projectId-${String(rnd)}"
        }

        fun fromMap(id: String, m: Map<String, Any?>): Message? {
            val author = m["author"] as? String ?: return null
            val name = m["authorName"] as? String ?: ""
            val text = m["text"] as? String ?: return null
            // A missing kind falls back to text; on read the url is kept whatever the kind.
            val kind = m["kind"] as? String ?: TEXT
            val url = m["url"] as? String
            // Accepts any numeric type; a missing timestamp becomes 0.
            val ts = (m["createdAt"] as? Number)?.toLong() ?: 0L
            return Message(id, author, name, text, kind, url, ts)
        }
    }
}

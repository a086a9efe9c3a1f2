/*
 * Maps a member to and from a string map, truncating on write and defaulting absent fields to
 * empty on read.
 */
package com.tornerex.task

/** Membro: nome de exibição e e-mail. */
data class Member(val name: String, val email: String) {

    fun toMap(): Map<String, Any> = mapOf("name" to name.take(80), "email" to email.take(200))

    companion object {
        fun fromMap(m: Map<*, *>): Member =
            Member(m["name"] as? String ?: "", m["email"] as? String ?: "")
    }
}

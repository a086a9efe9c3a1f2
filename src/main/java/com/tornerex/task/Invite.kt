/*
 * Holds one invitation and converts it to and from a string-keyed map, with toMap and fromMap as
 * opposite steps.
 */
package com.tornerex.task

/** Convite para um projeto compartilhado, endereçado a um e-mail. */
data class Invite(
    val projectId: Long,
    val projectTitle: String,
    val email: String,
    val invitedBy: String,
    val invitedByName: String,
    val createdAt: Long,
) {
    /** Identificador derivado do projeto e do e-mail. */
    val id: String get() = "${projectId}_$email"

    /**
     * projectId is written as a string, and the title and inviter name are cut to 200 and 80
     * characters. fromMap reads projectId back only from a string, so a map holding it as a number
     * yields null.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "projectId" to "$projectId",
        "projectTitle" to projectTitle.take(200),
        "email" to email,
        "invitedBy" to invitedBy,
        "invitedByName" to invitedByName.take(80),
        "createdAt" to createdAt,
    )

    companion object {
        /** Campos ausentes ou de tipo errado viram padrão; sem projectId ou email válidos, null. */
        fun fromMap(m: Map<String, Any>): Invite? {
            val projectId = (m["projectId"] as? String)?.toLongOrNull() ?: return null
            return Invite(
                projectId = projectId,
                projectTitle = m["projectTitle"] as? String ?: "",
                email = m["email"] as? String ?: return null,
                invitedBy = m["invitedBy"] as? String ?: "",
                invitedByName = m["invitedByName"] as? String ?: "",
                createdAt = (m["createdAt"] as? Number)?.toLong() ?: 0,
            )
        }
    }
}

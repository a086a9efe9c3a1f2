/*
 * Converts a shared project to and from a flat string-keyed map. It reuses Projects for the
 * ordinary project fields and adds the emoji, the owner, the member list and member profiles on
 * top. toMap builds on contentMap, which builds on toProject, so the content keys are exactly
 * Project's keys minus areaId plus emoji. fromMap reverses this and returns null when Projects
 * cannot read the map or when there is no string ownerUid.
 */
package com.tornerex.task

/**
 * Um projeto compartilhado: conteúdo + quem é dono (`ownerUid`), quem participa
 * (`members`) e o perfil de cada um (`memberInfo`).
 */
data class SharedProject(
    val id: Long,
    val title: String,
    val notes: String = "",
    val headings: List<Heading> = emptyList(),
    val order: Double = id.toDouble(),
    val done: Boolean = false,
    val doneAt: Long? = null,
    val emoji: String? = null,
    val ownerUid: String,
    val members: List<String> = listOf(ownerUid),
    /** uid → snapshot do perfil */
    val memberInfo: Map<String, Member> = emptyMap()
) {
    /** O Project equivalente, sem área. */
    fun toProject() = Project(id, title, null, notes, headings, order, done, doneAt)

    /** Campos de CONTEÚDO: os do Project, sem `areaId`, mais o emoji
     *  (descartado quando passa de 8 caracteres). */
    fun contentMap(): Map<String, Any?> =
        Projects.toMap(toProject()) - "areaId" + ("emoji" to emoji?.takeIf { it.length <= 8 })

    /** Conteúdo + dono, membros e perfis dos membros. */
    fun toMap(): Map<String, Any?> = contentMap() + mapOf(
        "ownerUid" to ownerUid,
        "members" to members,
        "memberInfo" to memberInfo.mapValues { it.value.toMap() }
    )

    companion object {
        // A missing or mistyped "members" becomes an empty list, not the constructor default
        // listOf(ownerUid), and any non-string entries are dropped.
        fun fromMap(id: Long, m: Map<String, Any?>): SharedProject? {
            val p = Projects.fromMap(id, m) ?: return null
            return SharedProject(
                id = id,
                title = p.title,
                notes = p.notes,
                headings = p.headings,
                order = p.order,
                done = p.done,
                doneAt = p.doneAt,
                emoji = m["emoji"] as? String,
                ownerUid = m["ownerUid"] as? String ?: return null,
                members = (m["members"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                memberInfo = (m["memberInfo"] as? Map<*, *>)?.mapNotNull { (k, v) ->
                    val uid = k as? String ?: return@mapNotNull null
                    // A memberInfo entry whose key is not a string or whose value is not a map is
                    // skipped, so one bad profile does not reject the whole project.
                    @Suppress("UNCHECKED_CAST")
                    uid to Member.fromMap(v as? Map<String, Any?> ?: return@mapNotNull null)
                }?.toMap() ?: emptyMap()
            )
        }
    }
}

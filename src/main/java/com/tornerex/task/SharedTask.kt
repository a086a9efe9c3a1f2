/*
 * Converts a shared-project task to and from a map by merging the Task fields from Tasks with the
 * extra fields from Recurrence, then adding the assignee, the parent and the creator.
 */
package com.tornerex.task

/**
 * Uma tarefa de projeto compartilhado: a Task, seus campos extras ([TaskX],
 * emitidos via Recurrence) e os dados de quem participa.
 */
data class SharedTask(
    val task: Task,
    val x: TaskX,
    /** Membro a quem a tarefa está atribuída. */
    val assignee: String? = null,
    /** Pai (subtarefa). */
    val parent: Long? = null,
    /** Quem criou. */
    val createdBy: String = ""
) {
    fun toMap(): Map<String, Any?> {
        // xMap is added after the Task map, so its keys win over Task keys with the same name.
        // "project" is removed because fromMap takes projectId from its argument instead.
        val xMap = Recurrence.toMap(x)
        // sem pai próprio, vale o "parent" já emitido pela Recurrence
        return Tasks.toMap(task) + xMap - "project" +
            mapOf("assignee" to assignee, "parent" to (parent ?: xMap["parent"]), "createdBy" to createdBy)
    }

    companion object {
        fun fromMap(projectId: Long, id: Long, m: Map<String, Any?>): SharedTask? {
            val task = Tasks.fromMap(id, m) ?: return null
            return SharedTask(
                task = task,
                x = Recurrence.fromMap(m).copy(project = projectId),
                assignee = m["assignee"] as? String,
                parent = (m["parent"] as? Number)?.toLong(),
                createdBy = m["createdBy"] as? String ?: ""
            )
        }
    }
}

/*
 * Carries an added count and a project title, with an optional project id, note and run id.
 */
package com.tornerex.task

data class RevisionPlan(
    val added: Int,
    val projectId: Long?,
    val projectTitle: String,
    val note: String?,
    val runId: String?
)

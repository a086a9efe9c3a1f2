/*
 * Runs revision planning for one exam and turns the result into a note keyed by that exam id.
 */
package com.tornerex.task

import java.util.concurrent.CancellationException

/**
 * Plans revision to-dos for an exam and reports the outcome as that exam's plan note.
 * When the plan has a run id, the added to-dos can be undone from the Undo card.
 */
internal suspend fun DriftViewModel.planRevisionFor(examId: Long) {
    try {
        val plan = Study.planRevision(examId)
        if (plan.added == 0) {
            // Keying the note by exam id lets it show against the right exam.
            planNote = examId to (plan.note ?: "Nothing new to plan.")
        } else {
            // For example, added 1 gives "Added 1 to-do to X" and added 3 gives "Added 3 to-dos to
            // X".
            val msg = "Added ${plan.added} to-do${if (plan.added == 1) "" else "s"} to ${plan.projectTitle}"
            planNote = examId to msg
            haptic()
            // Without a run id no undo card is offered.
            plan.runId?.let { undo = Undo(msg, { undoPlan(examId, it) }); clearUndoLater() }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The flag picks the Pro message over the exception text.
        planNeedsPro = needsPro(e)
        planNote = examId to if (planNeedsPro) "Planning revision is part of Example App Pro." else (e.message ?: "That didn't work.")
    } finally { planning = null }
}

/*
 * Runs one agent request and records either the reply or the error on the view model.
 */
package com.tornerex.task

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

/**
 * Asks [provider] with the current chat and appends its reply to the transcript.
 * The busy flag is only cleared if this coroutine is still the current agent job.
 */
internal suspend fun DriftViewModel.askAgentFor(provider: String) {
    try {
        val msg = Agent.ask(provider, chat)
        // The counter is raised first, so each appended message gets a fresh, increasing id.
        chatSeq += 1
        chat = chat + msg.copy(id = chatSeq)
        if (msg.changes.isNotEmpty()) haptic()
    } catch (e: CancellationException) {
        throw e                                      // aborted — don't post an error
    } catch (e: Exception) {
        agentError = agentMessage(e)
        agentNeedsPro = needsPro(e)
    } finally {
        // A newer request may have replaced agentJob; only the job that still owns it clears busy,
        // so a superseded request leaves the newer spinner on.
        if (agentJob == coroutineContext[Job]) agentBusy = false
    }
}

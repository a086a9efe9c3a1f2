/*
 * Turns a focus proposal into a "focus" block at a chosen start time, then calls onResolved on
 * success or stores the failure message in err.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState

import com.tornerex.task.DriftViewModel
import com.tornerex.task.voice.Proposal

import java.time.OffsetDateTime

internal suspend fun createFocusBlock(
    p: Proposal,
    vm: DriftViewModel,
    time: OffsetDateTime,
    onResolved: () -> Unit,
    err: MutableState<String?>,
) {
    runCatching {
        // Unlike the slot loader, the cast sits inside runCatching, so a non-focus proposal
        // becomes an error message instead of a thrown exception.
        val f = p as Proposal.FocusP
        // The end is the start plus the duration, e.g. 10:00 with 45 minutes gives 10:45.
        vm.createBlock("focus", null, f.title, time, time.plusMinutes(f.durationMin.toLong()))
    }
        .onSuccess { onResolved() }
        .onFailure { err.value = it.message }
}

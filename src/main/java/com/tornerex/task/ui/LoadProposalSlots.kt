/*
 * Fetches free time slots for a focus proposal and writes them into Compose state, or puts the
 * failure message into the error state.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState

import com.tornerex.task.DriftViewModel
import com.tornerex.task.voice.Proposal

import java.time.LocalDate
import java.time.OffsetDateTime

internal suspend fun loadProposalSlots(
    p: Proposal,
    vm: DriftViewModel,
    slots: MutableState<List<Pair<OffsetDateTime, OffsetDateTime>>>,
    err: MutableState<String?>,
) {
    // The cast throws for any other Proposal subtype, and because it sits outside runCatching,
    // that exception reaches the caller instead of err.
    val f = p as Proposal.FocusP
    // An unparsable or missing date falls back to today.
    val date = f.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
    // The flag passed to freeSlots is true only when anchor is exactly "after_first_event"; a
    // failure stores the exception message, which can itself be null.
    runCatching { vm.freeSlots(date, f.durationMin, f.anchor == "after_first_event") }
        .onSuccess { slots.value = it }
        .onFailure { err.value = it.message }
}

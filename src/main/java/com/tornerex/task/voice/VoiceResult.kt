/*
 * Carries a transcript with its Proposal list plus today and limit values.
 */
package com.tornerex.task.voice

data class VoiceResult(
    val transcript: String,
    val proposals: List<Proposal>,
    val today: Int,
    val limit: Int,
)

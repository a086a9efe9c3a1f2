package com.tornerex.task

// Preferences kept cloud-side. Nulls mean "not set".
data class CloudPrefs(
    val onboardedAt: Long? = null,
    val goals: List<String> = emptyList(),
    val focusMin: Int? = null,
    val voiceConsentAt: Long? = null,
)

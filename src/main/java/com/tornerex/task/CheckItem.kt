package com.tornerex.task

// A single checklist entry.
data class CheckItem(
    val text: String,
    val done: Boolean,
)

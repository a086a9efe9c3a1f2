package com.tornerex.task

/** A titled section with an id. */
data class Heading(val id: Long, val title: String)

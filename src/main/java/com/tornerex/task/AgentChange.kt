package com.tornerex.task

/** What the assistant changed during a turn. */
data class AgentChange(val kind: String, val id: Long, val title: String)

package com.tornerex.task

/** An AI provider the server's agent endpoint offers. */
data class AgentProvider(val id: String, val label: String)

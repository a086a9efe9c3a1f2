package com.tornerex.task.usage

/** Evento bruto de uso (UsageEvents.Event já parseado fora do agregador). */
data class UsageEv(val ts: Long, val pkg: String, val type: Int, val cls: String = "")

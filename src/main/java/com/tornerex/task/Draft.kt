package com.tornerex.task

/**
 * Rascunho: um id com o resultado parseado.
 */
data class Draft(val id: Long, val p: Parsed)

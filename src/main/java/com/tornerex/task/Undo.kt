/*
 * Pairs an undo label with its action and creation time in milliseconds.
 */
package com.tornerex.task

data class Undo(val label: String, val run: () -> Unit, val at: Long = System.currentTimeMillis())

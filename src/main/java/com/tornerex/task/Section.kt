/*
 * Pairs a Group with the list of tasks shown under it.
 */
package com.tornerex.task

data class Section(val group: Group, val tasks: List<Task>)

/*
 * Habit record holding an id, name, hue and the set of days it was done.
 */
package com.tornerex.task

data class Habit(val id: Long, val name: String, val hue: Int, val doneDays: Set<Long>)

/*
 * Keys that sort tasks into sections; data objects and data classes compare by value, so equal
 * keys name the same section.
 */
package com.tornerex.task

/** The ways tasks are grouped into sections. */
sealed interface Group {
    data object Plain : Group
    data object Evening : Group
    data object Today : Group
    data class Day(val day: Long) : Group
    data class InProject(val project: Long) : Group
    data class UnderHeading(val heading: Long?) : Group
    data class DoneOn(val day: Long) : Group
}

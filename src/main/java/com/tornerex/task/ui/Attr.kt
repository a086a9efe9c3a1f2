/*
 * Lists the task attribute kinds as a fixed set of enum constants.
 */
package com.tornerex.task.ui

enum class Attr {
    When, Tags, Deadline, Move, Repeat, Calendar, Priority, Estimate, Comments, Assign
}

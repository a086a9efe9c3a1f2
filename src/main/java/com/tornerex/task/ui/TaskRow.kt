/*
 * Wraps a Task as an LRow whose key is "t" plus its id, so id 42 gives "t42".
 */
package com.tornerex.task.ui

import com.tornerex.task.Task

internal data class TaskRow(val task: Task) : LRow {
    override val key: String = "t" + task.id
}

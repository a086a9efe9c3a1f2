/*
 * A list row that carries a Group and its own stable key.
 */
package com.tornerex.task.ui

import com.tornerex.task.Group

internal data class HeaderRow(
    val group: Group,
    override val key: String,
) : LRow

/*
 * Wraps saveDraft as a (String, String) callback, capturing state holders and context once so each
 * call supplies only the two strings.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Group
import com.tornerex.task.Project
import com.tornerex.task.TaskList

internal class SaveDraft(
    private val draftOpen: MutableState<Boolean>,
    private val list: TaskList,
    private val today: Long,
    private val vm: DriftViewModel,
    private val project: Project?,
    private val created: MutableState<Long>,
    private val draftGroup: MutableState<Group>,
) : (String, String) -> Unit {
    /**
     * Passes t and n after the captured values, matching saveDraft's parameter order.
     */
    override fun invoke(t: String, n: String) =
        saveDraft(draftOpen, list, today, vm, project, created, draftGroup, t, n)
}

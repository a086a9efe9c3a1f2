/*
 * Same shape as SaveDraftFirst: a (String, String) callback that closes over the draft state and
 * context and forwards each call to saveDraft.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Group
import com.tornerex.task.Project
import com.tornerex.task.TaskList

internal class SaveDraftSecond(
    private val draftOpen: MutableState<Boolean>,
    private val list: TaskList,
    private val today: Long,
    private val vm: DriftViewModel,
    private val project: Project?,
    private val created: MutableState<Long>,
    private val draftGroup: MutableState<Group>,
) : (String, String) -> Unit {
    /**
     * t and n come last, after the captured values, in saveDraft's order.
     */
    override fun invoke(t: String, n: String) =
        saveDraft(draftOpen, list, today, vm, project, created, draftGroup, t, n)
}

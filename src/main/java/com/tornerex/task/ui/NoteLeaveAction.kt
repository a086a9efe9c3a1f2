/*
 * Packages the note editor's captured state as a no-argument function, so it can be handed over
 * wherever a plain leave callback is expected.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Note

internal class NoteLeaveAction(private val nav: Nav, private val gone: MutableState<Boolean>, private val existing: Note, private val vm: DriftViewModel, private val tags: List<String>, private val opened: Note, private val title: MutableState<String>, private val body: MutableState<String>, private val projectId: MutableState<Long>, private val examId: MutableState<Long>, private val pinned: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Several neighbours share a type (existing and opened, title and body, projectId and
        // examId), so swapped arguments still compile; keep this order matched to
        // noteScreenLeave's parameters.
        noteScreenLeave(
            nav,
            gone,
            existing,
            vm,
            tags,
            opened,
            title,
            body,
            projectId,
            examId,
            pinned
        )
    }
}

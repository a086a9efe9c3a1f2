/*
 * Renders one message row for an index: it decides ownership, grouping and delete rights, then
 * passes remembered delete and open callbacks to MessageRow.
 */
package com.tornerex.task.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tornerex.task.DriftViewModel
import com.tornerex.task.Message
import com.tornerex.task.SharedProject

class ItemsIndexedItem(
    private val items: List<Message>,
    private val vm: DriftViewModel,
    private val newestFirst: List<Message>,
    private val sp: SharedProject,
    private val pid: Long,
    private val context: Context,
) {
    @Composable
    operator fun invoke(i: Int) {
        val m = items[i]
        val mine = m.author == vm.myUid
        // `i` is into the reversed list, so `i + 1` is the *chronologically older* neighbour → the
        // first message of a run reads it to decide grouping + the name. Names appear only on
        // others' messages, and only on the oldest message of a run by one author. Example:
        // reversed = [C by Bob, B by Bob, A by Ann]. For C the older neighbour is B (same author),
        // so no name. For B the older neighbour is A (different author), so the name shows on B,
        // which sits at the top of the run.
        // Past the end of newestFirst, getOrNull gives null rather than throwing.
        val olderSameAuthor = newestFirst.getOrNull(i + 1)?.author == m.author
        // Example: someone else's message whose neighbour in newestFirst has a different author
        // shows the name; my own messages never do.
        val showName = !mine && !olderSameAuthor
        // My messages can be deleted; anyone's can be deleted by the project owner.
        val canDelete = mine || sp.ownerUid == vm.myUid
        // remember reuses these callbacks until a key changes, which keeps them stable across
        // recompositions.
        val onDelete = remember(vm, pid, m) { DeleteMessageAction(vm, pid, m) }
        val onOpen = remember(m, context, vm) { OpenUrlAction(m, context, vm) }
        MessageRow(
            m, mine, showName, canDelete,
            onDelete,
            onOpen,
        )
    }
}

/*
 * Renders one chat row by index: a user message becomes a user bubble, any other an assistant
 * bubble, followed by a changes card with undo when the message carries changes.
 */
package com.tornerex.task.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.tornerex.task.ChatMsg
import com.tornerex.task.DriftViewModel

class ChatItemContent(
    private val items: List<ChatMsg>,
    private val vm: DriftViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val m = items[index]
        if (m.user) {
            UserBubble(m.text)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AssistantBubble(m.text)
                if (m.changes.isNotEmpty()) {
                    // Compared by id, so only the message being undone shows the busy state.
                    val undoing = (vm.agentUndoing == m.id)
                    // Keyed on vm and m, so the same action is reused across recompositions until
                    // either changes.
                    val onUndo = remember(vm, m) { UndoAgentAction(vm, m) }
                    ChangesCard(m, undoing, onUndo)
                }
            }
        }
    }
}

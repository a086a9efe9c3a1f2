/*
 * Private setters that each write one value into a Compose MutableState, so every screen or sheet
 * field changes by assignment through one of them; removing a topic builds a new list and stores
 * it instead of mutating the old one.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableState
import com.tornerex.task.Topic

// Small state setters and a helper that removes a topic from the sheet's topic list.
private fun removeSheetTopic(topic: Topic, state: MutableState<List<Topic>>) {
    // minus drops only the first element equal to topic; if none matches, a list with the same
    // contents is written back.
    setSheetTopics(state, sheetTopics(state).minus(topic))
}

private fun setScreenText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSheetText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSheetId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setSheetCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setSheetTopics(state: MutableState<List<Topic>>, value: List<Topic>) {
    state.value = value
}

private fun setSheetNotes(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSheetName(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * The stored value is a callback, and null means no dismiss action is held.
 */
private fun setSheetOnDismiss(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

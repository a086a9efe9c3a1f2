/*
 * A one-argument callback that forwards a grade, the card and the review screen's queue, reviewed
 * count and shown flag to reviewModeGrade, which receives the mutable holders rather than
 * snapshots of their values.
 */
package com.tornerex.task.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.tornerex.task.Card
import com.tornerex.task.DriftViewModel

internal class GradeAction(
    private val card: Card,
    private val vm: DriftViewModel,
    private val queue: MutableState<List<Long>>,
    private val reviewed: MutableIntState,
    private val shown: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(grade: Int) {
        reviewModeGrade(card, vm, queue, reviewed, shown, grade)
    }
}

/*
 * An exam comparator used for sorting.
 */
package com.tornerex.task.ui

import com.tornerex.task.Exam

// Orders exams by day, latest first.
internal class ExamDayComparator : Comparator<Exam> {
    override fun compare(
        o1: Exam,
        o2: Exam,
    ): Int = compareValues(o2.day, o1.day)
}

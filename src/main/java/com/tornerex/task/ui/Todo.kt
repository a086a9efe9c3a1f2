/*
 * Turns a task's epoch-day and minute-of-day numbers into display text and colour pairs. whenLabel
 * and dueLabel read a Task's fields and use dayLabel for dates beyond today, while dueStyle
 * compares the deadline with today.
 */
package com.tornerex.task.ui

import androidx.compose.ui.graphics.Color
import com.tornerex.task.Home
import com.tornerex.task.Kind
import com.tornerex.task.Task
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Palette for task labels. */
private val LabelColors = listOf(
    0xFFEC4899L, 0xFF8B5CF6L, 0xFF3B82F6L, 0xFF0EA5A4L,
    0xFFF59E0BL, 0xFF22C55EL, 0xFFF97316L
).map { Color(it) }

/** Relative label for a day: "Today", "Tomorrow", "Yesterday", a weekday, or a date. */
fun dayLabel(day: Long, today: Long): String {
    // Days are epoch-day counts, so a diff of 3 is three days ahead.
    val diff = day - today
    return when {
        diff == 0L -> "Today"
        diff == 1L -> "Tomorrow"
        diff == -1L -> "Yesterday"
        diff in 2..6 -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEEE")) // "Tuesday"
        else -> {
            val d = LocalDate.ofEpochDay(day)
            // A date in today's year drops the year, as in "Tue 3 Mar".
            val pat = if (d.year == LocalDate.ofEpochDay(today).year) "EEE d MMM" else "d MMM yyyy"
            d.format(DateTimeFormatter.ofPattern(pat))
        }
    }
}

/** Compact relative day label. */
fun shortDay(day: Long, today: Long): String = when (val diff = day - today) {
    0L -> "Today"
    1L -> "Tomorrow"
    in 2..6 -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEE"))      // "Tue"
    else -> LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("d MMM"))       // "26 Jun"
}

/**
 * min counts minutes from midnight, so 605 gives 10:05 in the locale's short style. Values outside
 * 0..1439 make LocalTime.of throw.
 */
fun timeLabel(min: Int): String = LocalTime.of(min / 60, min % 60)
    .format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))

fun whenLabel(t: Task, today: Long): String? {
    val time = t.time?.let { " · ${timeLabel(it)}" } ?: ""
    return when {
        t.day == null -> if (t.home == Home.SOMEDAY) "Someday" else null
        t.day == today && t.evening -> "This Evening" + time
        // Past days also land here, so overdue tasks read as Today.
        t.day <= today -> "Today" + time
        else -> dayLabel(t.day, today) + time
    }
}

fun dueLabel(t: Task, today: Long): String? {
    val d = t.deadline ?: return null
    val name = if (t.kind == Kind.HABIT) "Occurs" else "Due"
    return if (d < today) "$name ${dayLabel(d, today)}" else "$name ${dayLabel(d, today)}"
}

fun dueStyle(t: Task, today: Long): Pair<Color, Color> = when {
    t.deadline == null -> Panel2 to Dim2
    // Overdue deadlines get the red pair, today's the amber pair and later ones the olive pair.
    t.deadline < today -> RedBg to Red
    t.deadline == today -> AmberBg to Amber
    else -> OliveBg to Olive
}

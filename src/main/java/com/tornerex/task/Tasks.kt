/*
 * Sorts tasks into lists by done state, scheduled day and home, with days as epoch-day numbers
 * compared against a caller-supplied today. The views (list, upcoming groups, urgency/importance
 * matrix, status board) all classify through listOf and sort with the shared order. The file also
 * computes reminder instants and converts tasks to and from plain maps.
 */
package com.tornerex.task

import java.time.LocalDate
import java.time.ZoneId

object Tasks {
    /**
     * Sorts lower priority numbers first, then earlier times with untimed tasks last, then by id.
     */
    private val order = compareBy<Task>({ it.priority }, { it.time ?: Int.MAX_VALUE }, { it.id })

    /**
     * The first matching branch wins, so a done task with a past day is LOGBOOK, and an overdue
     * day (day < today) still counts as TODAY.
     */
    fun listOf(t: Task, today: Long): TaskList = when {
        t.done -> TaskList.LOGBOOK
        t.day != null && t.day <= today -> TaskList.TODAY
        t.day != null -> TaskList.UPCOMING
        t.home == Home.SOMEDAY -> TaskList.SOMEDAY
        t.home == Home.ANYTIME -> TaskList.ANYTIME
        else -> TaskList.INBOX
    }

    fun inList(tasks: List<Task>, list: TaskList, today: Long): List<Task> {
        val filtered = tasks.filter { listOf(it, today) == list }
        // Newest completions come first, and a missing doneAt sorts as 0, which puts it last.
        return if (list == TaskList.LOGBOOK) filtered.sortedByDescending { it.doneAt ?: 0L }
        else filtered.sortedWith(order)
    }

    fun isEvening(t: Task, today: Long): Boolean = t.evening && t.day == today

    /**
     * day!! cannot fail, because UPCOMING requires a non-null day; groups come out in ascending
     * day order.
     */
    fun upcoming(tasks: List<Task>, today: Long): List<Pair<Long, List<Task>>> =
        inList(tasks, TaskList.UPCOMING, today).groupBy { it.day!! }
            .toSortedMap().entries.map { it.key to it.value }

    /**
     * Due today, tomorrow or overdue; with today = 100, days up to 101 are urgent.
     */
    fun urgent(t: Task, today: Long): Boolean = t.day != null && t.day <= today + 1

    fun important(t: Task): Boolean = t.priority <= 2

    fun moveToQuadrant(t: Task, urgent: Boolean, important: Boolean, today: Long): Task {
        // Priority moves only as far as the boundary: a priority 3 made important becomes 2, and a
        // priority 1 made unimportant becomes 3.
        val priority = if (important) minOf(t.priority, 2) else maxOf(t.priority, 3)
        var changed = t.copy(priority = priority)
        val wasUrgent = this.urgent(t, today)
        // Gaining urgency schedules the task for today; losing it pushes the day a week out, e.g.
        // 100 → 107.
        if (urgent && !wasUrgent) changed = changed.copy(home = Home.ANYTIME, day = today)
        if (!urgent && wasUrgent) {
            changed = changed.copy(day = today + 7)
        }
        return changed
    }

    fun matrix(tasks: List<Task>, today: Long): List<Task> =
        tasks.filter { !it.done && listOf(it, today) != TaskList.SOMEDAY }.sortedWith(order)

    fun board(tasks: List<Task>, today: Long, nowMs: Long): Map<Status, List<Task>> {
        // 7 days in milliseconds (604,800,000).
        val recentDone = nowMs - 7L * 24 * 3600_000
        val visible = tasks.filter {
            // A missing doneAt counts as 0, so such done tasks are hidden.
            if (it.done) (it.doneAt ?: 0L) >= recentDone
            else listOf(it, today) in setOf(TaskList.INBOX, TaskList.TODAY, TaskList.ANYTIME)
        }
        // Every Status gets a key, even when its list is empty.
        return Status.entries.associateWith { s -> visible.filter { it.status == s }.sortedWith(order) }
    }

    fun reminderAt(t: Task, zone: ZoneId = ZoneId.systemDefault()): Long? {
        if (t.done) return null
        val day = t.day ?: return null
        // time is minutes after midnight in zone.
        val minutes = t.time ?: return null
        return LocalDate.ofEpochDay(day).atStartOfDay(zone)
            .plusMinutes(minutes.toLong()).toInstant().toEpochMilli()
    }

    fun mondayAfter(today: Long): Long {
        val dow = LocalDate.ofEpochDay(today).dayOfWeek.value  // 1=Mon
        // Wednesday (dow 3) gives today − 2 + 7 = today + 5; a Monday gives today + 7.
        return today - (dow - 1) + 7
    }

    /**
     * Omits id, which fromMap takes as a separate argument; enums are stored by name.
     */
    fun toMap(t: Task): Map<String, Any?> = mapOf(
        "title" to t.title,
        "home" to t.home.name,
        "day" to t.day,
        "time" to t.time,
        "evening" to t.evening,
        "status" to t.status.name,
        "doneAt" to t.doneAt,
        "priority" to t.priority,
        "tags" to t.tags,
        "focusMin" to t.focusMin
    )

    fun fromMap(id: Long, m: Map<String, Any?>): Task? {
        val title = (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        return Task(
            id = id,
            title = title,
            home = Home.entries.firstOrNull { it.name == m["home"] } ?: Home.INBOX,
            day = (m["day"] as? Number)?.toLong(),
            time = (m["time"] as? Number)?.toLong()?.toInt()?.takeIf { it in 0..1439 },
            evening = m["evening"] == true,
            status = Status.entries.firstOrNull { it.name == m["status"] } ?: Status.TODO,
            doneAt = (m["doneAt"] as? Number)?.toLong(),
            priority = (m["priority"] as? Number)?.toLong()?.toInt()?.coerceIn(1, 4) ?: 4,
            tags = (m["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            focusMin = (m["focusMin"] as? Number)?.toLong()?.toInt() ?: 0
        )
    }
}

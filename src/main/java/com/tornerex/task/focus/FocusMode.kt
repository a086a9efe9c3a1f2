/*
 * Session kinds, each paired with a human-readable label.
 */
package com.tornerex.task.focus

enum class FocusMode(val label: String) {
    TIMER("Timer"),
    POMODORO("Pomodoro"),
    DEEP("Deep work"),
    STOPWATCH("Stopwatch"),
}

package com.tornerex.task.ui

/** The onboarding steps, in order. */
internal enum class Step { WELCOME, SPRIG, GOALS, TRACKING, USAGE, BLOCKING, APPS, CALENDAR, ROUTINE, APPEARANCE, ACCESS, DONE }

package com.tornerex.task

/** A habit's cadence. */
enum class HabitSchedule { DAILY, WEEKDAYS, PER_WEEK }

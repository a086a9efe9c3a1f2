package com.tornerex.task

/** Recurrence frequency. */
enum class Freq { DAILY, WEEKLY, MONTHLY }

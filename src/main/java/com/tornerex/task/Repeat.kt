package com.tornerex.task

/** How a to-do repeats: once every day, week or month ([Freq]). */
data class Repeat(val freq: Freq) {
    fun label(): String = when (freq) {
        Freq.DAILY -> "Every day"
        Freq.WEEKLY -> "Every week"
        Freq.MONTHLY -> "Every month"
    }
}

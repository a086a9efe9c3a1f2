/*
 * Computes a card's next review state from a grade: ease shifts first, a failed recall resets
 * progress, and otherwise the interval grows with the repetition count.
 */
package com.tornerex.task

// SM-2-style review scheduling.
object Cards {
    const val AGAIN = 0; const val HARD = 1; const val GOOD = 2; const val EASY = 3
    val GRADES = listOf("Again", "Hard", "Good", "Easy")

    // Apply a 0–3 grade. `today` is a day number. Returns the updated card
    // (interval in whole days, capped at 36500).
    fun review(c: Card, grade: Int, today: Long): Card {
        // The grade indexes the delta array, so values outside 0–3 throw; ease 2.5 with HARD
        // becomes 2.35, clamped to 1.3–3.0.
        val ease = ((c.ease + doubleArrayOf(-0.2, -0.15, 0.0, 0.15)[grade]) * 100).let { Math.round(it) / 100.0 }.coerceIn(1.3, 3.0)
        if (grade == AGAIN) return c.copy(due = today, interval = 0, ease = ease, reps = 0, lapses = c.lapses + 1)
        val interval = when (c.reps) {
            0 -> if (grade == EASY) 3 else 1
            1 -> when (grade) { HARD -> 3; GOOD -> 6; else -> 8 }
            else -> {
                val m = when (grade) { HARD -> 1.2; GOOD -> ease; else -> ease * 1.3 }
                // The interval always grows by at least one day: interval 6 with GOOD and ease 2.5
                // gives 15.
                maxOf(c.interval + 1, Math.round(c.interval * m).toInt())
            }
        }
        val capped = interval.coerceAtMost(36500)
        return c.copy(due = today + capped, interval = capped, ease = ease, reps = c.reps + 1)
    }
}

/*
 * Pins how Cards.review turns a card, a grade and the current day into the next card state: the
 * ease change and its clamp, fixed intervals for the first two reviews, and after that the
 * interval times the new ease, with due set to the day plus the interval. Every test starts from
 * the fresh card c, whose default ease works out to 2.5.
 */
package com.tornerex.task

import org.junit.Assert.assertEquals
import org.junit.Test

class CardsTest {
    private val c = Card(1, "q", "a")

    /**
     * AGAIN at day 50 sets due to 50 and puts interval and reps back to 0, raises lapses from 1 to
     * 2, and takes ease from 2.5 down 0.2 to 2.3.
     */
    @Test fun againResetsProgressAndCountsLapse() =
        assertEquals(c.copy(due = 50, interval = 0, ease = 2.3, reps = 0, lapses = 2),
            Cards.review(c.copy(due = 40, interval = 9, reps = 4, lapses = 1), Cards.AGAIN, 50))

    @Test fun firstTwoReviewsUseFixedSteps() {
        assertEquals(listOf(1, 1, 3), listOf(Cards.HARD, Cards.GOOD, Cards.EASY).map { Cards.review(c, it, 0).interval })
        val one = c.copy(reps = 1, interval = 1)
        assertEquals(listOf(3, 6, 8), listOf(Cards.HARD, Cards.GOOD, Cards.EASY).map { Cards.review(one, it, 0).interval })
    }

    @Test fun laterReviewsMultiplyByNewEase() {
        val m = c.copy(reps = 2, interval = 6)
        // GOOD leaves ease at 2.5, so the 6-day interval grows to 15 and due becomes 100 plus 15,
        // which is 115.
        assertEquals(c.copy(reps = 3, interval = 15, due = 115), Cards.review(m, Cards.GOOD, 100))
        assertEquals(21, Cards.review(m, Cards.EASY, 100).interval) // ease 2.65 * 1.3
        assertEquals(2, Cards.review(m.copy(interval = 1), Cards.HARD, 0).interval) // grows at least a day
    }

    @Test fun easeRoundsAndClamps() {
        assertEquals(2.35, Cards.review(c, Cards.HARD, 0).ease, 0.0)
        assertEquals(3.0, Cards.review(c.copy(ease = 2.95), Cards.EASY, 0).ease, 0.0)
        assertEquals(1.3, Cards.review(c.copy(ease = 1.4), Cards.AGAIN, 0).ease, 0.0)
    }

    @Test fun intervalCappedAt36500() =
        assertEquals(36500, Cards.review(c.copy(reps = 5, interval = 30000, ease = 3.0), Cards.GOOD, 0).interval)

    @Test(expected = ArrayIndexOutOfBoundsException::class) fun gradeOutsideRangeThrows() {
        Cards.review(c, 4, 0)
    }
}

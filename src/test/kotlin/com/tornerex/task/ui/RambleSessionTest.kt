/*
 * Unit-tests RambleSession with live = false by calling its speech callbacks directly. It then
 * reads drafts, transcript, phase, error and levels, and each test gets a new session.
 */
package com.tornerex.task.ui

import androidx.test.core.app.ApplicationProvider
import com.tornerex.task.Parsed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RambleSessionTest {
    private val s = RambleSession(ApplicationProvider.getApplicationContext(), live = false)

    @Test fun finalsMergeIntoDraftsAndFinishPromotesPartial() {
        s.onFinal("buy milk and call mom")
        s.onPartial("scratch that")
        s.finish()
        // One final gives one draft with id 1. finish adds the partial to the transcript on a new
        // line and clears it.
        assertEquals(listOf(1L to "Buy milk"), s.drafts.map { it.id to it.p.title })
        assertEquals("buy milk and call mom\nscratch that", s.transcript)
        assertEquals("", s.partial)
    }

    @Test fun sinkTakesWholeTranscriptInsteadOfDrafts() {
        s.onFinal("buy milk")
        var got: String? = null
        s.sink = { got = it }
        s.onFinal("call mom")
        assertEquals("buy milk\ncall mom", got)
        // Once sink is set, a final goes to it as the whole transcript and adds no draft, so
        // drafts stay at 1.
        assertEquals(1, s.drafts.size)
    }

    @Test fun failureReviewsOnlyWithDraftsAndWaveKeeps48() {
        s.onFailed("no mic")
        assertEquals(Phase.LISTENING, s.phase)
        s.onFinal("buy milk")
        s.onFailed("no mic")
        // A failure moves to REVIEW with its error only once a draft exists; with no draft the
        // phase stays LISTENING.
        assertEquals(Phase.REVIEW to "no mic", s.phase to s.error)
        repeat(49) { s.onLevel(it.toFloat()) }
        // 49 levels, 0 to 48, are sent: the first is dropped, leaving 1f through 48f.
        assertEquals(listOf(1f, 48f), listOf(s.levels.first(), s.levels.last()))
    }

    @Test fun replaceCapsAt40WithFreshIdsAndRetitleCaps200() {
        s.onFinal("buy milk")
        s.replace((1..45).map { Parsed("t$it") })
        assertEquals(40, s.drafts.size)
        // Of 45 parsed items, 40 are kept, numbered 2 to 41 after the earlier draft 1. A
        // 250-character title is then cut to 200.
        assertEquals(2L to 41L, s.drafts.first().id to s.drafts.last().id)
        s.retitle(2, "x".repeat(250))
        s.remove(41)
        assertEquals(200 to 39, s.drafts.first().p.title.length to s.drafts.size)
    }
}

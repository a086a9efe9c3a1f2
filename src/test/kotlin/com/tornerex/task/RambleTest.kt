/*
 * Tests Ramble.split, which breaks dictated text into capitalized task phrases with UNDO markers
 * where an undo phrase was said. It also tests Ramble.merge, which applies those pieces to earlier
 * drafts and takes new draft ids from a supplied function, and Ramble.fromProposal, which maps a
 * voice Proposal to a Parsed. The tests use the same fixed Wednesday 15:00 clock, so thu and fri
 * are the epoch days that relative words resolve to.
 */
package com.tornerex.task

import com.tornerex.task.Ramble.UNDO
import com.tornerex.task.voice.Proposal
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime

class RambleTest {
    private val now = LocalDateTime.of(2025, 6, 11, 15, 0) // a Wednesday
    private val thu = LocalDate.of(2025, 6, 12).toEpochDay()
    private val fri = thu + 1
    private fun split(s: String) = Ramble.split(s, now)
    /**
     * Ids start at 100 and each draft that merge creates takes the next one; only the Parsed
     * values are compared.
     */
    private fun merge(s: String, drafts: List<Draft> = emptyList()): List<Parsed> {
        var id = 100L
        return Ramble.merge(drafts, s, now) { id++ }.map { it.p }
    }

    @Test fun splitsOnSentencesButNotDecimalsOrCommas() {
        assertEquals(listOf("Buy milk", "Call mom"), split("buy milk. call mom!"))
        // A period between digits does not end a sentence.
        assertEquals(listOf("Read chapter 3.14 twice"), split("read chapter 3.14 twice"))
        // The periods in a.m. do not split the text; the capitalized Call that follows starts a
        // new piece.
        assertEquals(listOf("Meet at 9 a.m.", "Call Bob"), split("meet at 9 a.m. Call Bob"))
    }

    @Test fun undoPhraseMidSentenceOrWholePiece() {
        // An undo phrase in the middle of a sentence becomes its own UNDO piece between the tasks
        // around it.
        assertEquals(listOf("Buy milk", UNDO, "Buy eggs"), split("buy milk scratch that buy eggs"))
        assertEquals(listOf("Buy milk", UNDO), split("buy milk. Cancel that"))
        // When more words follow cancel that, the whole piece is a task rather than an undo.
        assertEquals(listOf("Cancel that meeting"), split("cancel that meeting"))
    }

    @Test fun joinerSplitsOnlyAfterATaskLikeHead() {
        assertEquals(listOf("Buy milk", "Call mom"), split("buy milk and call mom"))
        // Salt is not task-like enough to start a split at and; after dentist tomorrow, a comma
        // does split.
        assertEquals(listOf("Salt and pepper"), split("salt and pepper"))
        assertEquals(listOf("Dentist tomorrow", "Kids"), split("dentist tomorrow, kids"))
        assertEquals(listOf("Wash car", "Walk dog"), split("wash car and then walk dog"))
    }

    @Test fun leadInsAndFillerAreStripped() {
        // The lead-in words and a trailing please are removed, and a lone ok. produces no piece at
        // all.
        assertEquals(listOf("Call Bob"), split("So um remind me to call Bob, please."))
        assertEquals(listOf("Buy milk"), split("buy milk. ok."))
    }

    @Test fun undoRemovesTheLastDraftEvenFromEarlier() {
        val old = listOf(Draft(1, Parsed("old")))
        // The first scratch that removes the earlier draft old, the second removes buy milk, and
        // only Buy eggs remains.
        assertEquals(listOf(Parsed("Buy eggs")), merge("scratch that. buy milk scratch that buy eggs", old))
        assertEquals(emptyList<Parsed>(), merge("undo that"))
    }

    @Test fun correctionRetimesOnlyWithADate() {
        // A correction that names a date moves the last draft to Friday and keeps its 9am (540).
        assertEquals(listOf(Parsed("Call mom", fri, 540, home = Home.ANYTIME)),
            merge("call mom tomorrow at 9am. no make that friday"))
        // Without a date, the correction phrase is kept as a new task of its own.
        assertEquals(listOf("Call mom", "No make that pizza"), merge("call mom. no make that pizza").map { it.title })
        // 7:30 pm gives 19 * 60 + 30 = 1170 and sets evening, while the day stays Thursday.
        assertEquals(listOf(Parsed("Call mom", thu, 1170, true, Home.ANYTIME)), merge("call mom thursday. change it to 7:30 pm"))
    }

    @Test fun bareDatePieceMovesLastDraftAndListWordFilesIt() {
        // A piece that holds only a date retimes the last draft instead of making a new one.
        assertEquals(listOf(Parsed("Pay rent", fri, home = Home.ANYTIME)), merge("pay rent tomorrow. friday"))
        // A bare someday files the last draft under SOMEDAY and clears its date.
        assertEquals(listOf(Parsed("Learn piano", home = Home.SOMEDAY)), merge("learn piano tomorrow. someday"))
    }

    @Test fun repeatsSkippedAndDraftsCapped() {
        assertEquals(1, merge("buy milk. buy milk").size)
        val full = (1L..40L).map { Draft(it, Parsed("t$it")) }
        // With 40 drafts, merge adds nothing; the id function throws if it is called, so no new
        // draft is even started.
        assertEquals(40, Ramble.merge(full, "buy eggs", now) { error("no id needed") }.size)
    }

    @Test fun proposalDateTimeAndHome() {
        val today = 500L
        fun task(date: String?, time: String?) = Ramble.fromProposal(Proposal.TaskP("t", date, time, null, emptyList(), "high"), today)
        // With no date the proposal takes today; 18:30 gives 1110 and sets evening.
        assertEquals(Parsed("t", today, 1110, true, Home.ANYTIME), task(null, "18:30"))
        // An ISO date is kept, while a time that is out of range (25:99) is dropped.
        assertEquals(Parsed("t", LocalDate.of(2025, 1, 2).toEpochDay(), null, false, Home.ANYTIME), task("2025-01-02", "25:99"))
        // A date word that is not an ISO date gives no date and no home; a habit proposal gives
        // only its title.
        assertEquals(Parsed("t"), task("tomorrow", null))
        assertEquals(Parsed("run"), Ramble.fromProposal(Proposal.HabitP("run", "DAILY", emptyList(), null, null, null, "low"), today))
    }
}

/*
 * Turns one free-form utterance into a list of task drafts, handling undo phrases and date
 * corrections along the way. split cuts the text at sentence breaks, mid-sentence undo phrases,
 * connectors and task-like joiners, then strips filler from each piece. merge walks those pieces
 * in order against the existing drafts: an UNDO marker pops the last draft, a date-only piece
 * re-times it through retime, and anything else is parsed by QuickAdd into a new draft.
 * fromProposal builds a Parsed from a structured Proposal instead of speech.
 */
package com.tornerex.task

import com.tornerex.task.voice.Proposal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Ramble mode turns one spoken (or typed) paragraph into several captured pieces. The
 * utterance splits on real sentence breaks; phrase breaks split too, but only when the
 * first half looks like a task and the second half starts a new one.
 *
 * Undo is two-sided: undo phrases inside a sentence and pieces that are nothing but an
 * undo phrase both remove the previous draft. A correction ("no make that Friday")
 * only replaces the last draft's date when what follows is a date or time, otherwise
 * it is a fresh item.
 */
object Ramble {

    // Marker piece that removes the previous draft.
    const val UNDO = "\u0000undo"

    // Mid-sentence undo phrases, dropped and the draft they kill removed.
    private val undoAnywhere =
        Regex(
            """\b(?:scratch that|never ?mind|(?:scratch|delete|remove|undo) (?:the |my )?last (?:one|task|to-?do|item))\b""",
            RegexOption.IGNORE_CASE
        )

    // Undo phrases when they are the whole piece.
    private val undoWhole =
        Regex("""(?:please )?(?:delete|remove|undo|cancel|forget) (?:that|it|the last)""", RegexOption.IGNORE_CASE)

    // Most drafts a merge keeps; further new pieces are dropped.
    const val MAX_DRAFTS = 40

    // Real sentence breaks only: a period counts when it ends the token, so "3.14" stays
    // whole while dictated commas ("oh, and") do not split at all.
    private val sentence = Regex("""(?<![ap]\.m)[.?!;]+(?:\s+|$)|\n+|(?<=[ap]\.m\.)\s+(?=[A-Z])""")

    // Joined sentences also break at "and then"-style connectors ...
    private val connector = Regex("""\s+(?:and then|and also|after that|then)\s+""", RegexOption.IGNORE_CASE)

    // ... and at ", and " / " and", but only when both halves look like tasks.
    private val joiner = Regex("""\s*,\s*(?:and\s+)?|\s+and\s+""", RegexOption.IGNORE_CASE)

    // Spoken filler and chit-chat openers stripped off the front of a piece, and the comma an
    // undo phrase leaves there ("scratch that, call Anna").
    private val leadIn =
        Regex(
            """^(?:,|(?:and|also|then|so|okay|ok|um|uh|oh|hey|well|please|actually)\b,?|""" +
                    """remind me(?: to| about| of)?|""" +
                    """i (?:need|have|want|got|ought) to|i(?:'ve| have) got to|i (?:gotta|wanna|should|must)|i'd like to|""" +
                    """we (?:need|have) to|we should|""" +
                    """(?:don't|do not) forget to|remember to|""" +
                    """make a note to|note to self(?: to)?|""" +
                    """add (?:a |an )?(?:task|to-?do|reminder|item)(?: to| for| called)?)\s+""",
            RegexOption.IGNORE_CASE
        )

    // Only dates and times may follow "make that", or it belongs to a new piece.
    private val correction = Regex("""(?:(?:actually|no|sorry|wait),? )*(?:make|change|move) (?:that|it)(?: to)? (.+)""", RegexOption.IGNORE_CASE)
    /**
     * Strips one leading "at", "on", "by" or "for" so "make that at 5" hands just "5" to retime.
     */
    private val whenLead = Regex("""^(?:at|on|by|for)\s+""", RegexOption.IGNORE_CASE)

    /**
     * Removes any run of trailing punctuation, spaces and "please", so "call mom, please." becomes
     * "call mom".
     */
    private val trailing = Regex("""(?:[.,!?;:\s]|\bplease)+$""", RegexOption.IGNORE_CASE)
    /**
     * Used only with matches, so a piece is dropped only when the whole piece is one of these
     * words, in any case.
     */
    private val filler = Regex("""(?:and|also|then|so|okay|ok|um|uh|oh|hey|well|please|actually)""", RegexOption.IGNORE_CASE)

    /** Split raw speech into pieces; UNDO marks an undo of the previous draft. */
    fun split(utterance: String, now: LocalDateTime = LocalDateTime.now()): List<String> {
        val out = mutableListOf<String>()
        // "3.14" survives because its period is followed by a digit, while "at 9 a.m. Call Bob"
        // splits before "Call" through the third alternative.
        for (s in utterance.trim().split(sentence)) {
            // Undo phrases in the middle of a sentence split it and mark an undo between.
            var from = 0
            for (un in undoAnywhere.findAll(s)) {
                // Text before each undo phrase is processed first and then the marker goes in, so
                // "buy milk scratch that buy eggs" yields "Buy milk", UNDO, "Buy eggs".
                phrases(s.substring(from, un.range.first), now, out)
                out.add(UNDO)
                from = un.range.last + 1
            }
            // The text after the last undo phrase, or the whole sentence when there is none.
            phrases(s.substring(from), now, out)
        }
        return out
    }

    private fun phrases(text: String, now: LocalDateTime, out: MutableList<String>) {
        // Connectors split unconditionally, unlike the joiner test below.
        for (phrase in text.split(connector)) {
            var from = 0
            for (m in joiner.findAll(phrase)) {
                if (m.range.first < from) continue
                val head = clean(phrase.substring(from, m.range.first))
                val tail = clean(phrase.substring(m.range.last + 1))
                // The tail's first word is lowercased because clean has capitalized it. The head
                // must have at least two words, so "buy milk and call mom" splits while "salt and
                // pepper" does not.
                val verb = tail.substringBefore(' ').lowercase() in verbs && head.contains(' ')
                // A head that QuickAdd.parse gives a day, or files under SOMEDAY, also counts as a
                // finished task. An example is "dentist tomorrow, pick up kids".
                val time = head.isNotEmpty() && QuickAdd.parse(head, now).let { it.day != null || it.home == Home.SOMEDAY }
                if (head.isNotEmpty() && tail.isNotEmpty() && (verb || time)) {
                    // After an accepted split, from moves past the joiner, so later joiners are
                    // judged against the rest of the phrase only.
                    emit(head, out)
                    from = m.range.last + 1
                }
            }
            // Whatever follows the last accepted split, or the whole phrase when nothing split, is
            // emitted as one piece.
            emit(clean(phrase.substring(from)), out)
        }
    }

    private fun emit(piece: String, out: MutableList<String>) {
        if (piece.isEmpty()) return
        // The match must cover the entire cleaned piece, so "cancel that" becomes UNDO while
        // "cancel that meeting" stays a task.
        out.add(if (undoWhole.matches(piece)) UNDO else piece)
    }

    private fun clean(raw: String): String {
        var s = raw.trim()
        var n: MatchResult
        do {
            // Lead-ins are stripped repeatedly, so "So um remind me to call Bob" reduces to "call
            // Bob". Each lead-in must be followed by whitespace, so a lone trailing "ok" is left
            // for the filler check.
            n = leadIn.find(s) ?: break
            s = s.substring(n.range.last + 1)
        } while (true)
        // Strip trailing punctuation and "please", but keep the dot of a time such as
        // "4 p.m.".
        if (!s.contains(meridiem)) s = trailing.replace(s, "")
        // A piece that is only a filler word ("ok") is dropped.
        if (s.matches(filler)) return ""
        s = s.trim()
        // Only the first character is uppercased. The rest keeps its spoken casing.
        if (s.isNotEmpty()) s = s[0].uppercase() + s.substring(1)
        return s
    }

    /**
     * When a piece ends in a.m. or p.m., the trailing strip is skipped entirely, so other end
     * punctuation stays too.
     */
    private val meridiem = Regex("""[ap]\.m\.$""", RegexOption.IGNORE_CASE)

    /**
     * Apply a whole utterance to the current drafts: undo markers remove the last draft,
     * a piece (or "make that ...") that only names a date or time re-times the last draft,
     * and any other piece with a title becomes a new draft. [newId] supplies the ids of
     * new drafts.
     */
    fun merge(drafts: List<Draft>, utterance: String, now: LocalDateTime, newId: () -> Long): List<Draft> {
        val result = drafts.toMutableList()
        for (piece in split(utterance, now)) {
            if (piece == UNDO) {
                // An undo with no drafts left does nothing. It can also remove drafts that existed
                // before this utterance.
                result.removeLastOrNull()
                continue
            }
            val fix = correction.matchEntire(piece)
            // Without a "make that" prefix, the whole piece is still tried as a re-timing phrase,
            // so a bare "Friday" moves the last draft.
            val dated = fix?.groupValues?.get(1) ?: piece
            val last = result.lastOrNull()
            // retime returns null when the phrase carries no date or list. In that case the piece
            // falls through and becomes a new draft.
            val applied = last?.let { d -> retime(d.p, whenLead.replace(dated, ""), now)?.let { d.copy(p = it) } }
            if (applied != null) {
                result[result.lastIndex] = applied
                continue
            }
            // The full piece is parsed, not the text with the correction prefix removed.
            val parsed = QuickAdd.parse(piece, now)
            if (parsed.title.isBlank()) continue
            val previous = result.lastOrNull()?.p
            // A piece whose Parsed equals the last draft's Parsed is skipped, so saying the same
            // task twice in a row adds it once.
            if (previous == parsed) continue // a verbatim repeat is not a new to-do
            // newId is called only when a draft is actually added. Beyond MAX_DRAFTS, new pieces
            // are silently ignored while undo and re-timing still apply.
            if (result.size < MAX_DRAFTS) result.add(Draft(newId(), parsed))
        }
        return result
    }

    // Re-time a parsed draft with a fresh phrase, keeping the title, priority and tags. If
    // the phrase carries no date or time at all, return null so the caller treats it as a
    // new piece instead of wiping the existing date.
    private fun retime(old: Parsed, phrase: String, now: LocalDateTime): Parsed? {
        // A null from parseWhen means the phrase had no date or time at all.
        val fresh = QuickAdd.parseWhen(phrase, now) ?: return null
        // The phrase named neither a day nor a list: retiming would strip the existing
        // date, so treat it as a new piece.
        if (fresh.day == null && fresh.home == Home.INBOX) return null
        // A bare clock time gets its day from the reference time (today if still ahead,
        // else tomorrow). If probing at the start and the end of today gives different
        // days, the phrase named no day of its own, so the existing day is kept.
        val dayNamed = fresh.time != null &&
            QuickAdd.parseWhen(phrase, now.toLocalDate().atStartOfDay())?.day !=
            QuickAdd.parseWhen(phrase, now.toLocalDate().atTime(23, 59))?.day
        // When the phrase names only a day, the old clock time carries over. For example, a 9:00
        // Monday draft told "Friday" becomes Friday at 9:00.
        val time = fresh.time ?: old.time
        // Title, priority and tags come from old. Evening is set from the phrase or from any time
        // of 18:00 (1080 minutes) or later. For example, 19:30 is 1170 minutes, so it counts as
        // evening.
        return old.copy(
            day = if (dayNamed) old.day ?: fresh.day else fresh.day,
            time = time,
            evening = fresh.evening || (time ?: 0) >= 18 * 60,
            home = fresh.home
        )
    }

    /** Build a Parsed from a structured proposal. */
    fun fromProposal(p: Proposal, today: Long): Parsed {
        // Without date and time a proposal goes to the inbox; a time without a date lands
        // on today.
        fun at(today: Long, date: String?, time: String?, title: String, priority: Int = 4, tags: List<String> = emptyList()): Parsed {
            // The date must be in ISO yyyy-MM-dd form. An unparseable date becomes null instead of
            // throwing.
            val day = date?.let { runCatching { LocalDate.parse(it).toEpochDay() }.getOrNull() }
            // The time is stored as minutes since midnight, so "18:30" becomes 1110. A bad time
            // becomes null.
            val t = time?.let { runCatching { LocalTime.parse(it) }.getOrNull() }?.let { it.hour * 60 + it.minute }
            val effectiveDay = day ?: if (t != null) today else null
            // Only a proposal with neither a valid date nor a valid time goes to INBOX. Any other
            // proposal is filed as ANYTIME.
            return Parsed(title = title, day = effectiveDay, time = t, evening = (t ?: 0) >= 18 * 60,
                home = if (day == null && t == null) Home.INBOX else Home.ANYTIME, priority = priority, tags = tags)
        }

        // A habit carries only its name, and every other Parsed field keeps its default.
        return when (p) {
            is Proposal.TaskP -> at(today, p.date, p.time, p.title, p.priority ?: 4, p.tags)
            is Proposal.HabitP -> Parsed(title = p.name)
            is Proposal.FocusP -> at(today, p.date, p.time, p.title)
        }
    }

    // A split at a joiner is allowed when the text after it starts with one of these verbs.
    private val verbs = setOf(
        "add", "apply", "ask", "book", "bring", "buy", "call", "cancel", "change", "charge", "check", "clean", "complete",
        "confirm", "cook", "do", "download", "draft", "drop", "email", "feed", "file", "find", "finish", "fix", "follow",
        "get", "go", "grab", "install", "invite", "learn", "look", "make", "meet", "message", "order", "pack", "pay", "pick",
        "plan", "practice", "prepare", "print", "read", "refill", "register", "remind", "renew", "repair", "replace", "reply",
        "research", "return", "review", "schedule", "send", "set", "share", "sign", "start", "study", "submit", "take",
        "tell", "text", "tidy", "transfer", "update", "upload", "visit", "walk", "wash", "watch", "water", "write",
    )
}

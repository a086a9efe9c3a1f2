/*
 * Turns one line of free text into a Parsed task: title, epoch day, minute of day, `eve` flag,
 * home list, priority and tags. `parse` first strips `#tag` and priority tokens from anywhere in
 * the input. It then repeatedly peels recognised phrases off the end through `matchTime`,
 * `matchDate` and `matchList`, with `consume` trimming the shared token list. Finally it derives
 * any missing day and `eve` from the time and picks a default home. `parseWhen` reuses `parse`
 * behind a dummy title word.
 */
package com.tornerex.task

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Natural-language quick-add. Recognised phrases are taken off the end of
 * the input; unrecognised words stay in the title. At least one word is
 * always left as the title.
 *
 * Recognised (English; case-insensitive):
 *   dates  : today · tomorrow · tonight · "this evening" · day names (the
 *            next one, never today) · "next monday" · "next week" ·
 *            "next month" · "25 dec" / "dec 25" / ordinals · iso
 *            yyyy-mm-dd · "in 3 days/weeks/months"
 *   list   : someday · anytime
 *   time   : "at 7pm" · "7:30 pm" · "at 14:00" · noon
 *   flags  : #tag · p1 p2 p3 p4 / !1..!4 (priority)
 */
object QuickAdd {

    /**
     * Values follow DayOfWeek.value (Monday 1 to Sunday 7), which `nextWeekday` compares against;
     * every abbreviation maps to the same number as its full name.
     */
    private val weekdays = mapOf(
        "mon" to 1, "monday" to 1,
        "tue" to 2, "tues" to 2, "tuesday" to 2,
        "wed" to 3, "wednesday" to 3,
        "thu" to 4, "thur" to 4, "thurs" to 4, "thursday" to 4,
        "fri" to 5, "friday" to 5,
        "sat" to 6, "saturday" to 6,
        "sun" to 7, "sunday" to 7,
    )
    /**
     * A month's index plus one is its month number; `dayMonth` searches this list before
     * `fullMonths`.
     */
    private val months = listOf("jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec")
    private val fullMonths = listOf("january","february","march","april","may","june","july","august","september","october","november","december")

    /**
     * Must match a whole token: any letters, digits, underscore or hyphen after the `#`.
     */
    private val tag = Regex("#[\\p{L}\\d_-]+")
    private val prio = Regex("[!pP][1-4]")
    /**
     * Only matches when the suffix is attached, as in "7pm" or "7:30pm"; windows are lowercased
     * first, so "7PM" also matches.
     */
    private val ampm = Regex("(\\d{1,2})(?::(\\d{2}))?(am|pm|a\\.m\\.|p\\.m\\.)")
    /**
     * Used only when am/pm arrives as a separate token.
     */
    private val bareClock = Regex("(\\d{1,2})(?::(\\d{2}))?")
    private val h24 = Regex("(\\d{1,2}):(\\d{2})")
    private val isoDate = Regex("\\d{4}-\\d{2}-\\d{2}")
    private val dayNum = Regex("(\\d{1,2})(?:st|nd|rd|th)?")

    fun parse(input: String, now: LocalDateTime): Parsed {
        var priority = 4
        val tags = mutableListOf<String>()
        // Tags are lowercased and kept once, in order of first appearance.
        val kept = input.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.filter { tok ->
            when {
                tag.matches(tok) -> { val t = tok.drop(1).lowercase()
                    if (t !in tags) tags += t; false }
                // If several priority tokens appear, the last one wins; "!2" and "P2" both give 2.
                prio.matches(tok) -> { priority = tok[1].digitToInt(); false }
                else -> true
            }
        }.toMutableList()

        var date: LocalDate? = null
        var time: Int? = null
        var eve = false
        var list: Home? = null
        val today = now.toLocalDate()

        // Try the longest trailing phrase first; restart after every match.
        loop@ while (true) {
            // Capping `n` at size-1 keeps the first token as title. Example: "call mom tomorrow at
            // 5pm" loses "5pm" (1020) plus "at", then "tomorrow", leaving "call mom".
            for (n in minOf(4, kept.size - 1) downTo 1) {
                val win = kept.takeLast(n).map { it.lowercase() }
                // Time is tried before date for each window, and only once. A second trailing time
                // stays in the title.
                val t = if (time == null) matchTime(win) else null
                if (t != null) { consume(kept, n, "at"); time = t; continue@loop }
                // A date and a list exclude each other; once either is set, no further date is
                // taken.
                val d = if (date == null && list == null) matchDate(win, today) else null
                if (d != null) { date = d.first; if (d.second) eve = true; consume(kept, n, "on"); continue@loop }
                // Lists are only single words.
                val l = if (date == null && list == null && n == 1) matchList(win[0]) else null
                if (l != null) { consume(kept, n, ""); list = l; continue@loop }
            }
            // Reached when no window of any length matched, so nothing more can be peeled.
            break
        }
        var day = date?.toEpochDay()
        // A time with no date means its next occurrence. At 15:00 (900), "2pm" (840) falls
        // tomorrow, and an equal time also rolls to tomorrow.
        if (day == null && time != null) {
            val nowMin = now.hour * 60 + now.minute
            day = today.toEpochDay() + if (time!! <= nowMin) 1 else 0
        }
        // Any time at or after 18:00 sets `eve`, whatever the date.
        if (time != null && time!! >= 18 * 60) eve = true
        // An explicit list wins; otherwise ANYTIME if a day was set, else INBOX. Priority defaults
        // to 4.
        return Parsed(kept.joinToString(" "), day, time, eve, list ?: if (day != null) Home.ANYTIME else Home.INBOX, priority, tags)
    }

    /** Parses a bare date/time phrase; returns null unless every word of
     *  [text] was recognised. */
    fun parseWhen(text: String, now: LocalDateTime): Parsed? {
        // The leading "x" can never be consumed, so a title of exactly "x" proves every other word
        // was recognised.
        val p = parse("x $text", now)
        return if (p.title == "x") p else null
    }

    /** Drops the last [n] tokens, plus a preceding [lead] word if one is there
     *  and a title word would still remain. */
    private fun consume(tokens: MutableList<String>, n: Int, lead: String) {
        repeat(n) { tokens.removeAt(tokens.lastIndex) }
        // The size check keeps the last word. Lone "at 5pm" becomes title "at" with time 1020.
        if (lead.isNotEmpty() && tokens.size > 1 && tokens.last().equals(lead, true)) {
            tokens.removeAt(tokens.lastIndex)
        }
    }

    private fun matchList(w: String): Home? = when (w) {
        "someday" -> Home.SOMEDAY
        "anytime" -> Home.ANYTIME
        else -> null
    }

    /**
     * Returns minutes since midnight, or null.
     */
    private fun matchTime(t: List<String>): Int? {
        if (t.size == 1) {
            if (t[0] == "noon") return 12 * 60
            ampm.matchEntire(t[0])?.let { m -> twelve(m.groupValues[1], m.groupValues[2], m.groupValues[3])?.let { return it } }
            h24.matchEntire(t[0])?.let { m ->
                val h = m.groupValues[1].toInt(); val mi = m.groupValues[2].toInt()
                // Out-of-range values such as "25:00" fall through to null.
                if (h in 0..23 && mi in 0..59) return h * 60 + mi
            }
            return null
        }
        // Handles "7 pm" and "7:30 pm".
        if (t.size == 2 && t[1] in setOf("am", "pm", "a.m.", "p.m.")) {
            bareClock.matchEntire(t[0])?.let { m -> twelve(m.groupValues[1], m.groupValues[2], t[1])?.let { return it } }
        }
        return null
    }

    /**
     * 12am gives 0, 12pm gives 720 and 7pm gives 1140; hour 0 or 13 and above are rejected.
     */
    private fun twelve(h: String, m: String, ap: String): Int? {
        val hh = h.toInt(); val mm = (m.ifEmpty { "0" }).toInt()
        if (hh !in 1..12 || mm !in 0..59) return null
        val h24 = (hh % 12) + if (ap.startsWith("p")) 12 else 0
        return h24 * 60 + mm
    }

    /**
     * Pairs a date with a false evening flag and passes null through.
     */
    private fun matchDatePlain(date: LocalDate?): Pair<LocalDate, Boolean>? = date?.let { it to false }

    private fun matchDate(t: List<String>, today: LocalDate): Pair<LocalDate, Boolean>? {
        val nextMon = LocalDate.ofEpochDay(Tasks.mondayAfter(today.toEpochDay()))
        when (t.size) {
            1 -> {
                val w = t[0]
                return when {
                    w == "today" -> matchDatePlain(today)
                    w == "tomorrow" -> matchDatePlain(today.plusDays(1))
                    w == "tonight" -> today to true
                    w in weekdays -> matchDatePlain(nextWeekday(today, weekdays.getValue(w)))
                    // An impossible calendar date such as month 13 yields null instead of
                    // throwing.
                    isoDate.matches(w) -> matchDatePlain(runCatching { LocalDate.parse(w) }.getOrNull())
                    else -> null
                }
            }
            2 -> {
                if (t[0] == "this" && t[1] == "evening") return today to true
                if (t[0] == "next" && t[1] == "week") return matchDatePlain(nextMon)
                // Always the first day of the following month.
                if (t[0] == "next" && t[1] == "month") return matchDatePlain(today.plusMonths(1).withDayOfMonth(1))
                if (t[0] == "next" && t[1] in weekdays) {
                    val n = weekdays.getValue(t[1])
                    // Monday adds 0 days to `nextMon`, Tuesday adds 1, and so on.
                    return matchDatePlain(nextMon.plusDays((n - 1).toLong()))
                }
                // "25 dec" is tried first, then "dec 25".
                dayMonth(t[0], t[1], today)?.let { return matchDatePlain(it) }
                return matchDatePlain(dayMonth(t[1], t[0], today))
            }
            3 -> {
                // Counts must be 1 to 999, so "in 0 days" stays in the title.
                val n = t[1].toLongOrNull()?.takeIf { it in 1L..999L }
                if (t[0] == "in" && n != null) return when (t[2]) {
                    "day", "days" -> matchDatePlain(today.plusDays(n))
                    "week", "weeks" -> matchDatePlain(today.plusWeeks(n))
                    "month", "months" -> matchDatePlain(today.plusMonths(n))
                    else -> null
                }
                return null
            }
        }
        return null
    }

    private fun nextWeekday(today: LocalDate, wd: Int): LocalDate {
        // Today Wednesday (3) with "fri" (5) gives (5-3+7)%7 = 2; the same weekday gives 0, which
        // becomes 7.
        val diff = (wd - today.dayOfWeek.value + 7) % 7
        return today.plusDays(if (diff == 0) 7L else diff.toLong())
    }

    private fun dayMonth(dayTok: String, monTok: String, today: LocalDate): LocalDate? {
        val m = dayNum.matchEntire(dayTok) ?: return null
        val day = m.groupValues[1].toInt()
        val month = months.indexOf(monTok).takeIf { it >= 0 }
            ?: fullMonths.indexOf(monTok).takeIf { it >= 0 } ?: return null
        // Days the month lacks, like "31 feb", give null.
        val d = runCatching { LocalDate.of(today.year, month + 1, day) }.getOrNull() ?: return null
        // A day already past this year means next year.
        if (d < today) return runCatching { LocalDate.of(today.year + 1, month + 1, day) }.getOrNull()
        return d
    }
}

/*
 * Study gathers pure, stateless helpers for exam study: readiness percentages from topic statuses,
 * picking the next exam, labelling note sources, adding topics, normalising tags and building
 * multiple-choice quizzes from flashcards. Notes, exams and cards are encoded to maps with text
 * lengths and counters capped, and decoded back tolerantly: defaults fill missing fields, and a
 * missing required field drops the whole record. planRevision sends its request through Api.post
 * and hands the JSON reply to parsePlan, which turns blank or non-positive values into null or
 * defaults. With no shared state, the calls can come in any order.
 */
package com.tornerex.task

import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

/** Pure, platform-free study helpers (checklists, readiness, countdown, tags,
 *  quiz, map encoding/decoding and the server plan_revision call). */
object Study {

    /**
     * MAX_TOPICS bounds addTopic and the topic list written by examToMap, MAX_BODY trims note
     * bodies and MAX_TAGS trims note tag lists on encoding; decoding applies none of these caps.
     */
    const val MAX_TOPICS = 100
    const val MAX_BODY = 20000
    const val MAX_TAGS = 20

    /** 0 Not started → 1 Learning → 2 Confident. */
    val STATUS = listOf("Not started", "Learning", "Confident")

    /** Integer % of confidence across an exam's topics (status 0–2 each).
     *  0 when there are none. */
    fun readiness(e: Exam): Int {
        if (e.topics.isEmpty()) return 0
        val total = e.topics.sumOf { it.status }
        // Each topic can add at most 2, so the total is divided by size*2; statuses 2,1,0 give 3/6
        // = 50, and a single topic at 1 among three gives 1/6*100 = 16.67, rounded to 17.
        return Math.round(total.toDouble() / (e.topics.size * 2) * 100).toInt()
    }

    /** The soonest upcoming, not-done exam within ≤30 days of [today] (day index),
     *  or null. */
    fun nextExam(exams: List<Exam>, today: Long): Exam? =
        exams.filter {
            // Both bounds are inclusive, so an exam today counts and one at today+31 does not; if
            // two exams share a day, minByOrNull keeps the earlier one in the list.
            !it.done && it.day >= today && it.day <= today + 30
        }.minByOrNull { it.day }

    /** A "From <origin>" tag for a note saved by a remote agent, or null for
     *  one saved in the app. */
    fun sourceLabel(source: String): String? {
        // Input is lowercased first, so the fallback capitalises only the first letter of each
        // word: "  Custom   BOT " becomes "From Custom Bot".
        val s = source.trim().lowercase()
        if (s.isEmpty() || s == "app") return null
        if (s.contains("claude")) return "From Claude"
        if (s.contains("chatgpt") || s.contains("openai")) return "From ChatGPT"
        // Only the exact word matches here, while the checks above match substrings, so "claude
        // assistant" is caught first as "From Claude".
        if (s == "assistant") return "From Assistant"
        return "From " + s.split(' ').filter { it.isNotEmpty() }.joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }

    /** A new topic (pure; the caller persists). The title is trimmed and capped
     *  to 200 chars; an empty title, the [MAX_TOPICS] cap, or a case-insensitive
     *  duplicate return the list unchanged. */
    fun addTopic(topics: List<Topic>, name: String): List<Topic> {
        // Trimming before take(200) stops leading spaces from using up the cap.
        val title = name.trim().take(200)
        if (title.isEmpty() || topics.size >= MAX_TOPICS) return topics
        if (topics.any { it.title.equals(title, ignoreCase = true) }) return topics
        // Using max+1 rather than size+1 keeps ids unique when earlier topics were removed: ids 1
        // and 4 give 5, and an empty list gives 1.
        val id = (topics.maxOfOrNull { it.id } ?: 0) + 1
        return topics + Topic(id = id, title = title)
    }

    fun flashcardsPrompt(n: Note): String =
        "Make flashcards from my note \"${n.title}\" (note id ${n.id})."

    /** Normalise a tag: lowercase, leading '#' dropped, internal whitespace
     *  runs → '-', capped to 40 chars. */
    fun tag(raw: String): String =
        raw.trim().removePrefix("#").lowercase()
            .replace(Regex("\\s+"), "-").take(40)

    // ---- Quiz me: multiple-choice from the flashcard deck ----
    // Each card's FRONT is the prompt and the correct choice is its BACK, with
    // three distractors drawn from other cards' backs.

    /** One multiple-choice question per card, in shuffled order. Needs at least
     *  4 cards (one correct + 3 distinct wrong backs); fewer returns nothing.
     *  Deterministic for a fixed [random]. */
    fun quiz(deck: List<Card>, random: Random = Random.Default): List<QuizQuestion> {
        // Three wrong answers plus the correct one need at least four cards.
        if (deck.size < 4) return emptyList()
        val out = mutableListOf<QuizQuestion>()
        for (card in deck.shuffled(random)) {
            // Dropping every back equal to this card's back, then taking distinct values, keeps
            // the correct answer from appearing twice among the choices.
            val wrong = deck.asSequence()
                .map { it.back }
                .filter { it != card.back }       // drop the deck's other copies of this answer
                .distinct()
                .toList()
                .shuffled(random)
                .take(3)
            // A deck of four can still fail here: with backs A, A, B, C, each A card has only B
            // and C as distractors and is skipped, so the result can be shorter than the deck.
            if (wrong.size < 3) continue // can't build 3 distinct distractors
            val choices = (wrong + card.back).shuffled(random)
            // The four choices are distinct, so indexOf finds the single correct position.
            out.add(QuizQuestion(card, choices, choices.indexOf(card.back)))
        }
        return out
    }

    // ---- Map encoding ----

    fun noteToMap(n: Note): Map<String, Any?> = mapOf(
        "title" to n.title.take(200), "body" to n.body.take(MAX_BODY),
        "projectId" to n.projectId, "examId" to n.examId,
        "tags" to n.tags.take(MAX_TAGS), "source" to n.source.take(20),
        "pinned" to n.pinned, "createdAt" to n.createdAt, "updatedAt" to n.updatedAt)

    // Topics are clamped to MAX_TOPICS and each title capped to 200 chars.
    fun examToMap(e: Exam): Map<String, Any?> = mapOf(
        "title" to e.title.take(200), "day" to e.day,
        "time" to e.time?.coerceIn(0, 1439),
        "topics" to e.topics.take(MAX_TOPICS).map { t ->
            mapOf("id" to t.id, "t" to t.title.take(200), "s" to t.status.coerceIn(0, 2))
        },
        "projectId" to e.projectId, "done" to e.done,
        "createdAt" to e.createdAt, "updatedAt" to e.updatedAt, "notes" to e.notes.take(MAX_BODY))

    /**
     * interval is kept to 0..36500 and reps and lapses to 0..100000, while ease is written
     * unchanged.
     */
    fun cardToMap(c: Card): Map<String, Any?> = mapOf(
        "front" to c.front.take(500), "back" to c.back.take(2000),
        "examId" to c.examId, "noteId" to c.noteId, "topicId" to c.topicId,
        "due" to c.due, "interval" to c.interval.coerceIn(0, 36500), "ease" to c.ease,
        "reps" to c.reps.coerceIn(0, 100_000), "lapses" to c.lapses.coerceIn(0, 100_000),
        "createdAt" to c.createdAt, "updatedAt" to c.updatedAt)

    // ---- Tolerant decoding: a malformed record is dropped, never crash ----

    private fun long(v: Any?): Long? = (v as? Number)?.toLong()
    private fun int(v: Any?): Int? = (v as? Number)?.toInt()

    /**
     * Missing timestamps fall back to the id, and a blank source becomes "app", which sourceLabel
     * maps to no label; pinned is true only for a real Boolean true.
     */
    fun noteFromMap(id: Long, m: Map<String, Any?>) = Note(
        id, (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: "Untitled",
        m["body"] as? String ?: "",
        projectId = long(m["projectId"]), examId = long(m["examId"]),
        tags = (m["tags"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        source = (m["source"] as? String)?.takeIf { it.isNotBlank() } ?: "app",
        pinned = m["pinned"] == true,
        createdAt = long(m["createdAt"]) ?: id, updatedAt = long(m["updatedAt"]) ?: id)

    fun examFromMap(id: Long, m: Map<String, Any?>): Exam? {
        // The day is the only required field, so an exam without a numeric day is dropped.
        val day = long(m["day"]) ?: return null
        val topics = (m["topics"] as? List<*>)?.mapNotNull { o ->
            val t = o as? Map<*, *> ?: return@mapNotNull null
            // A topic entry that is not a map or has a blank title is skipped; a missing id
            // becomes 0 and the status is clamped to 0..2.
            Topic(int(t["id"]) ?: 0, (t["t"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                (int(t["s"]) ?: 0).coerceIn(0, 2))
        } ?: emptyList()
        // An out-of-range time becomes null here, whereas examToMap clamps it.
        return Exam(id, (m["title"] as? String)?.takeIf { it.isNotBlank() } ?: "Exam", day,
            int(m["time"])?.takeIf { it in 0..1439 }, topics,
            projectId = long(m["projectId"]), done = m["done"] == true,
            createdAt = long(m["createdAt"]) ?: id, updatedAt = long(m["updatedAt"]) ?: id,
            notes = m["notes"] as? String ?: "")
    }

    fun cardFromMap(id: Long, m: Map<String, Any?>): Card? {
        // A card needs a non-blank front and back; otherwise the record is dropped.
        val front = (m["front"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val back = (m["back"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        // A missing or non-finite ease defaults to 2.5, and negative counters are raised to 0.
        return Card(id, front, back,
            examId = long(m["examId"]), noteId = long(m["noteId"]), topicId = int(m["topicId"]),
            due = long(m["due"]) ?: 0, interval = (int(m["interval"]) ?: 0).coerceAtLeast(0),
            ease = (m["ease"] as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: 2.5,
            reps = (int(m["reps"]) ?: 0).coerceAtLeast(0), lapses = (int(m["lapses"]) ?: 0).coerceAtLeast(0),
            createdAt = long(m["createdAt"]) ?: id, updatedAt = long(m["updatedAt"]) ?: id)
    }

    // ---- Server plan_revision ----

    /** POST to the agent tool route and parse the response. */
    @Throws(JSONException::class)
    suspend fun planRevision(examId: Long, zone: ZoneId = ZoneId.systemDefault()): RevisionPlan {
        val body = JSONObject().put("name", "plan_revision")
            .put("args", JSONObject().put("exam_id", examId))
            .put("timezone", zone.id)
        // Nothing here catches failures, so errors from Api.post or parsing reach the caller.
        return parsePlan(Api.post("/api/agent/tool", body, 60_000))
    }

    /** Parses {result:{project,added,note}, runId}. */
    fun parsePlan(j: JSONObject): RevisionPlan {
        // A missing result becomes an empty object, so the plan falls back to 0 added, no project
        // id and the default title.
        val result = j.optJSONObject("result") ?: JSONObject()
        val project = result.optJSONObject("project")
        return RevisionPlan(
            added = result.optInt("added"),
            // optLong() returns 0 for an absent id; a non-positive id is treated as absent.
            projectId = project?.optLong("id")?.takeIf { it > 0L },
            projectTitle = project?.optString("title")?.takeIf { it.isNotBlank() } ?: "your revision project",
            note = if (result.isNull("note")) null else result.optString("note").takeIf { it.isNotBlank() },
            runId = if (j.isNull("runId")) null else j.optString("runId").takeIf { it.isNotBlank() },
        )
    }
}

/*
 * Sends either a recorded audio file or plain text to the voice endpoints, then turns the JSON
 * reply into a VoiceResult. Both requests attach the device time zone and local wall time, so the
 * server can resolve relative dates. Parsing is lenient: malformed or out-of-range fields become
 * null, and proposals that lack a required field are skipped rather than failing the whole result.
 */
package com.tornerex.task.voice

import com.tornerex.task.Api
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.text.Regex
import org.json.JSONObject

object VoiceApi {
    /**
     * Caps both the text sent by interpret and the transcript kept from a response.
     */
    const val MAX_TEXT = 2000

    /** Envia o áudio e volta com a interpretação. */
    suspend fun transcribe(file: File, durationMs: Long,
                           transcribeOnly: Boolean = false): VoiceResult {
        val bytes = file.readBytes()
        // Sends the recording length, zone id and minute-precision local time as headers. Only
        // when transcribeOnly is true is an extra flag header added.
        val extra = mapOf(
            "X-Duration-Ms" to durationMs.toString(),
            "X-Timezone" to ZoneId.systemDefault().id,
            "X-Local-Time" to LocalDateTime.now().format(localTimeFormat),
        ) + (if (transcribeOnly) mapOf("X-Transcribe-Only" to "1") else emptyMap())
        // The bytes are always labelled audio/mp4, whatever the file's extension.
        return parse(Api.upload("/api/voice", bytes, "audio/mp4", extra))
    }

    /** Só relê o texto usando o mesmo pipeline de propostas. */
    suspend fun interpret(text: String): VoiceResult {
        val body = JSONObject()
            .put("text", text.take(MAX_TEXT))
            .put("timezone", ZoneId.systemDefault().id)
            .put("localTime", LocalDateTime.now().format(localTimeFormat))
        return parse(Api.post("/api/voice/interpret", body))
    }

    /**
     * Formats the date plus hours and minutes, without seconds.
     */
    private val localTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    private val datePattern = Regex("""^\d{4}-\d{2}-\d{2}$""")
    /**
     * Accepts 00:00 through 23:59, so "24:00" or "9:05" are rejected.
     */
    private val timePattern = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")

    /**
     * Returns null for a missing, JSON-null or blank value. Otherwise it returns the value cut to
     * max characters.
     */
    private fun parseStr(o: JSONObject, k: String, max: Int): String? {
        val s = o.optString(k)
        return if (o.isNull(k) || s.isBlank()) null else s.take(max)
    }

    fun parse(j: JSONObject): VoiceResult {
        val out = ArrayList<Proposal>()
        val arr = j.optJSONArray("proposals")
        for (i in 0 until (arr?.length() ?: 0)) {
            val p = arr?.optJSONObject(i) ?: continue
            // Any value other than exactly "high", including a missing one, becomes "low".
            val conf = if (p.optString("confidence") == "high") "high" else "low"
            // The value is truncated before the regex check, so only the leading characters are
            // tested. A bad date or time becomes null and does not drop the proposal.
            val date = parseStr(p, "date", 10)?.takeIf { datePattern.matches(it) }
            val time = parseStr(p, "time", 5)?.takeIf { timePattern.matches(it) }
            // An unknown or missing kind adds no proposal.
            when (p.optString("kind")) {
                "task" -> {
                    val title = parseStr(p, "title", 200) ?: continue
                    // optInt gives 0 when the value is absent or not numeric, so a missing
                    // priority ends up null.
                    val pr = p.optInt("priority").takeIf { it in 1..4 }
                    val tags = Api.strings(p.optJSONArray("tags")).take(10)
                    out.add(Proposal.TaskP(title, date, time, pr, tags, conf))
                }
                "habit" -> {
                    val name = parseStr(p, "name", 40) ?: continue
                    val wa = p.optJSONArray("weekdays")
                    val sched = p.optString("schedule", "DAILY")
                    // Entries that are not numeric read as 0 and are filtered out along with
                    // out-of-range days. Duplicates are kept.
                    val weekdays = (0 until (wa?.length() ?: 0)).map { wa!!.optInt(it) }
                        .filter { it in 1..7 }
                    val perWeek = p.optInt("perWeek").takeIf { it in 1..7 }
                    val target = p.optInt("target").takeIf { it in 1..100_000 }
                    val unit = parseStr(p, "unit", 20)
                    out.add(Proposal.HabitP(name, sched, weekdays, perWeek, target, unit, conf))
                }
                "focus_block" -> {
                    val title = parseStr(p, "title", 200) ?: continue
                    // A focus block is skipped unless its duration is between 5 and 480 minutes,
                    // so 3 or 600 discards it.
                    val dur = p.optInt("durationMin").takeIf { it in 5..480 } ?: continue
                    val anchor = parseStr(p, "anchor", 30)
                    out.add(Proposal.FocusP(title, dur, date, anchor, time, conf))
                }
            }
        }
        // If the usage object is missing, both counts fall back to 0.
        val u = j.optJSONObject("usage")
        return VoiceResult(
            transcript = j.optString("transcript").take(MAX_TEXT),
            proposals = out,
            today = u?.optInt("today") ?: 0,
            limit = u?.optInt("dailyLimit") ?: 0,
        )
    }
}

/*
 * Sends chat turns to the server's agent endpoint and turns its JSON replies into Kotlin values,
 * and also lists and revokes OAuth grants. A chat is first cut down by window, then posted with
 * the provider, the timezone and the local time to the minute. The reply carries the text, a runId
 * and the changes made, and undo later sends that runId back. Two private helpers read arrays and
 * optional strings loosely, so missing fields become empty lists or null.
 */
package com.tornerex.task

import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Natural language edits through the server's agent endpoint, plus the list
 * and revocation of external MCP grants.
 */
object Agent {
    /** Per-message character limit and turn limit for what gets sent. */
    const val MAX_CHARS = 4000
    const val MAX_TURNS = 20

    /** MCP endpoint that outside assistants connect to. */
    val mcpUrl: String
        get() = "https://tasks.example".trimEnd('/') + "/mcp"

    suspend fun providers(): Pair<List<AgentProvider>, String?> {
        val o = Api.get("/api/agent")
        // A missing providers array gives an empty list, and a blank or missing label falls back
        // to the id.
        val list = o.optJSONArray("providers").objects().map {
            AgentProvider(it.getString("id"), it.str("label") ?: it.getString("id"))
        }
        // The default is null when it is absent, JSON null or blank.
        return list to o.str("default")
    }

    suspend fun ask(
        provider: String,
        chat: List<ChatMsg>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ChatMsg {
        val body = JSONObject()
            .put("provider", provider)
            .put(
                "messages",
                JSONArray(
                    window(chat).map {
                        JSONObject()
                            .put("role", if (it.user) "user" else "assistant")
                            .put("text", it.text)
                    },
                ),
            )
            .put("timezone", zone.id)
            .put("localTime", localTime(LocalDateTime.now(zone)))
        val o = Api.post("/api/agent", body, 90_000)
        val changes = o.optJSONArray("changes").objects().map {
            AgentChange(it.optString("kind"), it.optLong("id"), it.optString("title"))
        }
        return ChatMsg(0L, false, o.optString("reply"), o.str("runId"), changes)
    }

    suspend fun undo(runId: String): Int {
        val body = JSONObject().put("runId", runId)
        // The kept count is 0 when the response has no kept field.
        return Api.post("/api/agent/undo", body).optInt("kept")
    }

    suspend fun grants(): List<AgentGrant> =
        Api.get("/api/oauth/grants").optJSONArray("grants").objects().map {
            // A missing or JSON-null lastUsedAt stays null rather than becoming 0, and a blank
            // client gets a generic label.
            AgentGrant(
                id = it.getString("id"),
                client = it.str("client") ?: "AI app",
                createdAt = it.optLong("createdAt"),
                lastUsedAt = if (it.isNull("lastUsedAt")) null else it.optLong("lastUsedAt"),
            )
        }

    suspend fun revoke(id: String) {
        // The id is URL-encoded so characters such as & or = cannot split the query.
        Api.delete("/api/oauth/grants?id=" + URLEncoder.encode(id, "UTF-8"))
    }

    /**
     * The trailing window that gets sent: bounded turns, bounded length per
     * turn, empty messages dropped, and a conversation that starts and ends
     * on the user's words.
     */
    fun window(chat: List<ChatMsg>): List<ChatMsg> {
        val clamped = chat.map { it.copy(text = it.text.trim().take(MAX_CHARS)) }
            .filter { it.text.isNotEmpty() }
        // Turns after the last user message are cut so the sent conversation ends on the user.
        val lastUser = clamped.indexOfLast { it.user }
        if (lastUser < 0) return emptyList()
        // For example, 25 messages ending on a user message keep the last 20, and any leading
        // assistant turns are then dropped, so fewer may remain.
        return clamped.take(lastUser + 1)
            .takeLast(MAX_TURNS)
            .dropWhile { !it.user }
    }

    /** Local date and time to the minute, as sent to the model. */
    fun localTime(now: LocalDateTime): String =
        now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm", Locale.ROOT))

    /**
     * The range is empty when the array is null, so the non-null assertion is never reached in
     * that case.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

    /**
     * Absent keys, JSON null and blank strings all map to null.
     */
    private fun JSONObject.str(k: String): String? =
        if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }
}

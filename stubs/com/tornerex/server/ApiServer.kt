/*
 * STAND-IN for the app's own server (the one Api, Agent, VoiceApi, Study.planRevision and Billing
 * call), which cannot be had here: a small HTTP server on this machine (the JDK's), bound to the
 * loopback name "localhost". Tests start it and point the app at it with the JVM system property
 * "tornerex.api" (see Api.base); `main` runs it alone and prints its address. Every /api request
 * must carry a bearer ID token of the Firebase Auth stand-in, an unexpired unsigned JWT naming the
 * user, else 401 unauthenticated.
 *
 * Its own work is done for real and kept in memory per user: the OAuth grants list and revoke, the
 * Google Calendar connection (connect through its own consent page, select, disconnect) and the
 * focus/task blocks it keeps. What no package here can do is a plain stand-in, labelled so in its
 * replies: Google Calendar itself holds only the blocks made here, and Google Play cannot confirm a
 * purchase, so verification answers unpaid and the entitlement is never active: the agent and its
 * plan_revision tool and voice's transcription and tidy-up, which are Pro's, answer 402
 * entitlement_required and change nothing.
 *
 * Paths: GET/POST /api/agent, POST /api/agent/tool, GET/DELETE
 * /api/oauth/grants, POST /api/voice, POST /api/voice/interpret, POST /api/billing/play/verify,
 * GET /api/billing/entitlement; calendar: GET /api/calendar (status), DELETE /api/calendar
 * (disconnect), GET /api/calendar/connect ({url}), GET /calendar/consent (the browser's page),
 * POST /api/calendar/calendars ({ids}), GET /api/calendar/events?days=, POST /api/calendar/blocks
 * ({kind, taskId, title, start, end}), DELETE /api/calendar/blocks?taskId=,
 * GET /api/calendar/free?date=&minutes=&afterFirstEvent= (in the server's time zone unless &timezone=).
 * A to-do's block is also written as its calmap document in the user's data, through the Firestore
 * stand-in in the same process, where the app reads which event a to-do has.
 */
package com.tornerex.server

import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("localhost", port), 0)

    /** Base URL to give the app, e.g. as the "tornerex.api" system property. */
    val base: String get() = "http://localhost:${http.address.port}"

    class ApiException(val status: Int, val code: String, message: String) : Exception(message)

    private class Block(val eventId: String, val kind: String, val taskId: Long?, val title: String,
                        val start: OffsetDateTime, val end: OffsetDateTime)

    /** What the server keeps for one user. */
    private class Account {
        val grants = linkedMapOf<String, JSONObject>()
        var calEmail: String? = null
        var calConnected = false
        var calEnabled = true
        val blocks = mutableListOf<Block>()
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val consents = ConcurrentHashMap<String, Pair<String, String?>>()

    fun start() = apply {
        http.createContext("/") { ex ->
            val (status, body) = try {
                200 to route(ex)
            } catch (e: ApiException) {
                e.status to JSONObject().put("error", e.code).put("message", e.message)
            } catch (e: Exception) {
                400 to JSONObject().put("error", "bad_request").put("message", e.message)
            }
            if (body != null) {
                val bytes = body.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            ex.close()
        }
        http.start()
    }

    fun stop() = http.stop(0)

    /** Records a grant to an outside MCP client (the OAuth flow that makes them is not here). */
    fun grant(uid: String, client: String): String {
        val id = UUID.randomUUID().toString()
        synchronized(this) {
            account(uid).grants[id] = JSONObject().put("id", id).put("client", client)
                .put("createdAt", System.currentTimeMillis()).put("lastUsedAt", JSONObject.NULL)
        }
        return id
    }

    private fun account(uid: String) = accounts.getOrPut(uid) { Account() }

    private fun route(ex: HttpExchange): JSONObject? {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (ex.requestMethod == "GET" && path == "/calendar/consent") return consent(ex, query["state"])
        if (!path.startsWith("/api/")) throw ApiException(404, "not_found", "No such path.")
        val (uid, email) = user(ex)
        val raw = ex.requestBody.readBytes()
        val body by lazy { JSONObject(String(raw)) }
        val zone by lazy {
            query["timezone"]?.let(ZoneId::of)
                ?: if (raw.isEmpty()) ZoneId.systemDefault() else ZoneId.of(body.optString("timezone", "UTC"))
        }
        synchronized(this) {
            val acc = account(uid)
            if (ex.requestMethod == "POST" && path in PRO_PATHS && !entitled()) {
                throw ApiException(402, "entitlement_required", "This needs Pro.")
            }
            return when ("${ex.requestMethod} $path") {
                "GET /api/agent" -> JSONObject()
                    .put("providers", JSONArray().put(JSONObject().put("id", "stand-in").put("label", "Stand-in (no AI model here)")))
                    .put("default", "stand-in")
                "GET /api/oauth/grants" -> JSONObject().put("grants", JSONArray(acc.grants.values))
                "DELETE /api/oauth/grants" -> JSONObject().put("revoked", acc.grants.remove(query["id"]) != null)
                "POST /api/billing/play/verify" ->
                    throw ApiException(402, "not_paid", "Google Play did not confirm this purchase.")
                "GET /api/billing/entitlement" -> JSONObject().put("active", entitled())
                else -> calendar(ex.requestMethod, path, acc, uid, email, query, { body }, { zone })
            }
        }
    }

    private fun calendar(method: String, path: String, acc: Account, uid: String, email: String?, query: Map<String, String>,
                         body: () -> JSONObject, zone: () -> ZoneId): JSONObject {
        if ("$method $path" == "GET /api/calendar") return JSONObject().put("connected", acc.calConnected)
            .put("status", if (acc.calConnected) "connected" else "disconnected").put("email", acc.calEmail)
            .put("calendars", JSONArray().apply {
                if (acc.calConnected) put(JSONObject().put("id", "primary").put("name", acc.calEmail ?: "Calendar").put("enabled", acc.calEnabled))
            })
        if ("$method $path" == "GET /api/calendar/connect") {
            val state = UUID.randomUUID().toString()
            consents[state] = uid to email
            return JSONObject().put("url", "$base/calendar/consent?state=$state")
        }
        if (!acc.calConnected) throw ApiException(409, "calendar_not_connected", "Connect Google Calendar first.")
        return when ("$method $path") {
            "POST /api/calendar/calendars" -> {
                val ids = body().optJSONArray("ids") ?: JSONArray()
                acc.calEnabled = (0 until ids.length()).any { ids.getString(it) == "primary" }
                JSONObject()
            }
            "DELETE /api/calendar" -> {
                acc.calConnected = false
                acc.blocks.mapNotNull { it.taskId }.forEach { calmap(uid, it).delete() }
                acc.blocks.clear()
                JSONObject()
            }
            "GET /api/calendar/events" -> JSONObject().put("events", JSONArray(
                acc.blocks.filter { b -> acc.calEnabled && b.end.isAfter(OffsetDateTime.now()) &&
                    b.start.isBefore(OffsetDateTime.now().plusDays(query["days"]?.toLong() ?: 7)) }.sortedBy { it.start }.map { b ->
                    JSONObject().put("id", b.eventId).put("title", b.title).put("start", b.start.toString())
                        .put("end", b.end.toString()).put("allDay", false).put("taskId", b.taskId ?: JSONObject.NULL)
                }))
            "POST /api/calendar/blocks" -> {
                val b = body()
                val taskId = if (b.isNull("taskId")) null else b.getLong("taskId")
                taskId?.let { id -> acc.blocks.removeAll { it.taskId == id } }
                val block = Block(UUID.randomUUID().toString(), b.optString("kind", "task"), taskId, b.getString("title"),
                    OffsetDateTime.parse(b.getString("start")), OffsetDateTime.parse(b.getString("end")))
                if (!block.end.isAfter(block.start)) throw ApiException(400, "bad_request", "The block ends before it starts.")
                acc.blocks += block
                val link = mapOf("eventId" to block.eventId, "start" to block.start.toString(), "end" to block.end.toString())
                taskId?.let { calmap(uid, it).set(link) }
                JSONObject(link)
            }
            "DELETE /api/calendar/blocks" -> {
                val id = query["taskId"]?.toLong()
                id?.let { calmap(uid, it).delete() }
                JSONObject().put("removed", acc.blocks.removeAll { it.taskId == id })
            }
            "GET /api/calendar/free" -> free(acc, LocalDate.parse(query["date"]), query["minutes"]!!.toLong(),
                query["afterFirstEvent"] == "true", zone())
            else -> throw ApiException(404, "not_found", "No such path.")
        }
    }

    /** The to-do's link to its block, which the app reads: tornerex_task_users/{uid}/calmap/{taskId}. */
    private fun calmap(uid: String, taskId: Long) =
        FirebaseFirestore.getInstance().collection("tornerex_task_users").document(uid).collection("calmap").document("$taskId")

    /** The first window of [minutes] in each free gap from 08:00 (or now) to 22:00, around the blocks kept here. */
    private fun free(acc: Account, date: LocalDate, minutes: Long, afterFirstEvent: Boolean, zone: ZoneId): JSONObject {
        val dayStart = date.atTime(LocalTime.of(8, 0)).atZone(zone).toOffsetDateTime()
        val dayEnd = date.atTime(LocalTime.of(22, 0)).atZone(zone).toOffsetDateTime()
        val busy = acc.blocks.filter { it.end.isAfter(dayStart) && it.start.isBefore(dayEnd) }.sortedBy { it.start }
        var from = maxOf(if (afterFirstEvent) busy.firstOrNull()?.end ?: dayStart else dayStart, OffsetDateTime.now(zone))
        val slots = JSONArray()
        for (b in busy + Block("", "", null, "", dayEnd, dayEnd)) {
            if (b.start.isAfter(from) && !from.plusMinutes(minutes).isAfter(b.start)) {
                slots.put(JSONObject().put("start", from.toString()).put("end", from.plusMinutes(minutes).toString()))
            }
            if (b.end.isAfter(from)) from = b.end
        }
        return JSONObject().put("slots", slots)
    }

    /** The browser's side of connecting: the consent is given at once, then back to the app. */
    private fun consent(ex: HttpExchange, state: String?): JSONObject? {
        val (uid, email) = consents.remove(state) ?: throw ApiException(400, "bad_state", "This link has expired.")
        synchronized(this) {
            account(uid).apply { calConnected = true; calEmail = email; calEnabled = true }
        }
        ex.responseHeaders.add("Location", "framiltontask://calendar")
        ex.sendResponseHeaders(302, -1)
        return null
    }

    /** Whether the user has Pro: Google Play cannot confirm a purchase here, so never. */
    private fun entitled() = false

    /** The uid and e-mail of the request's bearer token, a Firebase Auth stand-in ID token. */
    private fun user(ex: HttpExchange): Pair<String, String?> {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val claims = runCatching {
            val parts = token!!.split('.')
            require(parts.size == 3 && JSONObject(String(Base64.getUrlDecoder().decode(parts[0]))).getString("alg") == "none")
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        }.getOrNull()
        val uid = claims?.optString("sub").orEmpty()
        if (uid.isBlank() || claims!!.optLong("exp") * 1000 < System.currentTimeMillis()) {
            throw ApiException(401, "unauthenticated", "Sign in again to continue.")
        }
        return uid to claims.optString("email").ifBlank { null }
    }

    companion object {
        /** Pro's AI features: the agent and its tools (revision plans), voice's transcription and tidy-up. */
        private val PRO_PATHS = setOf("/api/agent", "/api/agent/tool", "/api/voice", "/api/voice/interpret")

        /** Runs the stand-in alone: `ApiServer [port]`, printing the base URL to give the app. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 0).start()
            println(server.base)
        }
    }
}

/*
 * Wraps HttpURLConnection calls to the server as suspend functions that return parsed JSON
 * objects. get, post, delete and upload all go through call. call first obtains a Firebase ID
 * token on the caller's dispatcher, then does the blocking I/O on Dispatchers.IO. Every
 * non-success outcome becomes an ApiError whose message is ready to show to the user, whether that
 * is a missing token, a network failure, a non-JSON body or an HTTP error status.
 */
package com.tornerex.task

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the Tornerex server. Every request carries the Firebase ID token
 * so the server can attribute it to the account, and every failure body is decoded
 * into an [ApiError] with a plain-language message.
 */
object Api {
    // Base URL of the Tornerex server, without a trailing slash: the build's API_BASE, unless the
    // JVM system property "tornerex.api" points runs and tests at another one.
    val base: String get() = System.getProperty("tornerex.api", BuildConfig.API_BASE).trimEnd('/')

    /**
     * getIdToken(false) reuses the cached token unless it has expired. No signed-in user, a null
     * token or a FirebaseException all collapse to null and then to a 401 ApiError, so a request
     * is never sent without a token.
     */
    private suspend fun token(): String = try {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
    } catch (_: FirebaseException) {
        null
    } ?: throw ApiError(401, "unauthenticated", "Sign in again to continue.")

    suspend fun get(path: String): JSONObject = call("GET", path)

    // Slow endpoints can be given a longer deadline by the caller. The 20 s
    // default is for calls that should fail fast rather than hang.
    suspend fun post(
        path: String,
        body: JSONObject? = null,
        timeoutMs: Int = 20_000,
    ): JSONObject {
        // A null body yields null data, so call sends no request body and sets no Content-Type
        // header even though one is passed.
        val data = body?.toString()?.toByteArray(Charsets.UTF_8)
        return call("POST", path, data = data, contentType = "application/json", timeout = timeoutMs)
    }

    suspend fun delete(path: String): JSONObject = call("DELETE", path)

    suspend fun upload(path: String, bytes: ByteArray, contentType: String, headers: Map<String, String>): JSONObject =
        call("POST", path, data = bytes, contentType = contentType, headers = headers, timeout = 45_000)

    private suspend fun call(
        method: String,
        path: String,
        data: ByteArray? = null,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeout: Int = 20_000,
    ): JSONObject {
        // The token is fetched before switching to the IO dispatcher, so an auth failure throws
        // before any connection is opened.
        val t = token()
        return withContext(Dispatchers.IO) {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = timeout
                setRequestProperty("Authorization", "Bearer $t")
                setRequestProperty("Accept", "application/json")
                // Later setRequestProperty calls replace earlier ones for the same key, so these
                // headers can override Authorization or Accept, while the Content-Type set below
                // overrides theirs.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (data != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    // Streams the body with a known Content-Length instead of buffering it, and
                    // this has to be set before the connection opens.
                    setFixedLengthStreamingMode(data.size)
                }
            }
            try {
                if (data != null) conn.outputStream.use { it.write(data) }
                val status = conn.responseCode
                // Non-2xx responses expose their body only through errorStream, which may be null;
                // orEmpty then turns that into an empty string.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Unparseable text becomes an empty object, so the later optString lookups return
                // defaults instead of throwing.
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                // A 404 with no JSON error body, or with a body that isn't a JSON object,
                // is a route this server doesn't have yet — surface it as a soft
                // "not deployed" rather than a generic failure.
                if (status == 404 && (!json.has("error") || text.trimStart().startsWith("{").not())) {
                    throw ApiError(status, "not_deployed", "This feature isn't available on the server yet.")
                }
                if (status !in 200..299) {
                    // Uses the server's error code when present and otherwise http_<status>, for
                    // example http_403.
                    throw ApiError(status, json.optString("error", "http_$status"), friendly(status, json))
                }
                json
            } catch (e: IOException) {
                throw ApiError(0, "network", "Can't reach Tornerex right now. Check your connection and try again.")
            } finally {
                // Runs on every path, releasing the connection after success or after either kind
                // of failure.
                conn.disconnect()
            }
        }
    }

    /** Plain-language text per error code. */
    private fun friendly(status: Int, j: JSONObject): String {
        // Known codes get fixed wording. Otherwise a non-blank server message is used, then a
        // generic line chosen by status; for example, a 503 with no message gives the "our side"
        // text.
        return when (j.optString("error")) {
            "quota_exceeded" -> "You've reached today's voice limit. It resets tomorrow."
            "too_large" -> "That recording is too long. Keep it under a minute."
            "rate_limited" -> "Too many requests. Try again in a bit."
            "entitlement_required" -> "This needs Tornerex Task Pro."
            "not_configured" -> "This feature isn't switched on for your account yet."
            "budget_exhausted" -> "Voice capture is paused for this month. Typing still works."
            "calendar_reauth_required" -> "Google Calendar needs you to reconnect."
            "undo_unavailable" -> "That change can't be undone any more."
            "no_speech" -> "Didn't catch any words. Try again a little closer to the mic."
            else -> j.optString("message").takeIf { it.isNotBlank() }
                ?: if (status >= 500) "Something went wrong on our side. Try again." else "That didn't work."
        }
    }

    fun strings(a: JSONArray?): List<String> {
        // A null array yields an empty list rather than an error.
        if (a == null) return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }
}

/*
 * Wraps a JSON REST API behind suspend functions that build a path and, for writes, a
 * hand-assembled JSON body, then map the reply to an ApiResult. Nearly every request goes through
 * call, which reads the base URL and bearer token from the SessionStore on each request, runs on
 * the IO dispatcher and turns any thrown exception into a (0, message, false) triple. Endpoint
 * methods return Err with that message when the network step failed. Otherwise they hand status
 * and body to parse, which decodes 2xx bodies and asks errOf for a message on other codes.
 * jsonQuote, tagsJson and enc supply the escaping that the manual string building depends on.
 */
package com.velsaren.client.data

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** HTTP client for the REST API (JSON). Returns typed [ApiResult]s. */
class ApiClient(private val session: SessionStore, private val defaultBase: String) {

    /**
     * One client is shared by every request, so its connection pool and these timeouts apply to
     * all endpoints, including latestAppVersion, which bypasses call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Media type for every PUT and POST body built in call.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** Current API base; falls back to the default when unset or blank. */
    val base: String
        get() = (session.apiBase?.takeIf { it.isNotBlank() } ?: defaultBase).trimEnd('/')

    // ------------------------------------------------------------------ core

    private fun errOf(code: Int, bodyText: String): String {
        // A server-supplied error field wins over the status-based defaults below; a body that is
        // not valid ErrorResponse JSON just yields null here instead of throwing.
        val parsed = runCatching { vchJson.decodeFromString<ErrorResponse>(bodyText).error }.getOrNull()
        if (!parsed.isNullOrBlank()) return parsed
        // Reached only when the body gave no usable message, for example a plain-text 500 page.
        return when (code) {
            // Fixed message for an expired or missing login.
            401 -> "登录已过期，请重新登录"
            // Fixed message for rate limiting.
            429 -> "操作太频繁，请稍后再试"
            in 500..599 -> "服务器开小差了（$code）"
            403 -> ""
            404 -> ""
            else -> "$code"
        }
    }

    /**
     * Inline so each caller's decode lambda is expanded in place; the lambda only ever sees bodies
     * from 2xx responses.
     */
    private inline fun <T> parse(code: Int, bodyText: String, decode: (String) -> T): ApiResult<T> =
        if (code in 200..299) {
            try {
                // Any failure inside decode, such as a missing field or a cast of the wrong JSON
                // shape, is caught and reported as an Err that keeps the HTTP code, so a 200 with
                // an unexpected body still surfaces as an error.
                ApiResult.Ok(decode(bodyText))
            } catch (e: Throwable) {
                ApiResult.Err("${e.message}", code)
            }
        } else {
            // Non-2xx codes never reach decode; for example, a 429 with the body {"error":"x"}
            // gives Err("x", 429).
            ApiResult.Err(errOf(code, bodyText), code)
        }

    /** Executes the request off the main thread and returns (code, body, networkOk). */
    private suspend fun call(
        method: String,
        path: String,
        jsonBody: String? = null,
        withAuth: Boolean = true,
    ): Triple<Int, String, Boolean> = withContext(Dispatchers.IO) {
        // Every exception, whether from building the URL or from I/O, ends up in the catch below,
        // so callers only need to check the third value.
        try {
            // base is read per call, so a change to session.apiBase takes effect on the next
            // request; path must start with '/' because base has its trailing slashes trimmed.
            val builder = Request.Builder().url(base + path)
            if (withAuth) {
                // A null or blank token sends the request without an Authorization header rather
                // than with an empty bearer value.
                session.token?.takeIf { it.isNotBlank() }?.let {
                    builder.header("Authorization", "Bearer $it")
                }
            }
            // PUT and POST always carry a body ("{}" when none is given); any method string other
            // than these three is sent as GET.
            when (method) {
                "PUT" -> builder.put((jsonBody ?: "{}").toRequestBody(jsonMedia))
                "POST" -> builder.post((jsonBody ?: "{}").toRequestBody(jsonMedia))
                "DELETE" -> builder.delete()
                else -> builder.get()
            }
            // execute blocks the thread, which is why the whole call runs on Dispatchers.IO; use
            // closes the response after the body has been read in full.
            http.newCall(builder.build()).execute().use { resp ->
                Triple(resp.code, resp.body?.string() ?: "", true)
            }
        } catch (e: Exception) {
            // Code 0 plus false marks a transport failure; the text here becomes the Err message
            // at each endpoint.
            Triple(0, friendlyNetError(e), false)
        }
    }

    /**
     * Produces the text of a network Err; for exceptions outside these classes it falls back to
     * the exception message.
     */
    private fun friendlyNetError(e: Exception): String = when (e) {
        is SocketTimeoutException -> if (e.message?.contains("connect", true) == true) "" else ""
        is UnknownHostException -> ""
        is IOException -> "" + (e.message ?: "")
        else -> e.message ?: ""
    }

    // --------------------------------------------------------------- auth

    suspend fun login(username: String, password: String): ApiResult<AuthResponse> {
        // jsonQuote escapes both fields, so quotes or backslashes in a password cannot break the
        // JSON.
        val body = "{\"username\":${jsonQuote(username)},\"password\":${jsonQuote(password)}}"
        // Login is sent without the stored token, so a stale session cannot interfere.
        val (code, text, ok) = call("POST", "/api/auth/login", body, withAuth = false)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<AuthResponse>(it) }
    }

    /**
     * The body always asserts agree and ageOk as true; both captcha fields are added only when
     * non-blank, so passing null and passing "" behave the same.
     */
    suspend fun register(
        username: String,
        password: String,
        captchaQid: String? = null,
        captchaAns: String? = null,
    ): ApiResult<AuthResponse> {
        val sb = StringBuilder()
        sb.append("{\"username\":").append(jsonQuote(username))
        sb.append(",\"password\":").append(jsonQuote(password))
        sb.append(",\"agree\":true,\"ageOk\":true")
        if (!captchaQid.isNullOrBlank()) sb.append(",\"captchaQid\":").append(jsonQuote(captchaQid))
        if (!captchaAns.isNullOrBlank()) sb.append(",\"captchaAns\":").append(jsonQuote(captchaAns))
        sb.append("}")
        val (code, text, ok) = call("POST", "/api/auth/register", sb.toString(), withAuth = false)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<AuthResponse>(it) }
    }

    /**
     * The user is nullable, so a 2xx reply with no user decodes as Ok(null), not Err.
     */
    suspend fun me(): ApiResult<Author?> {
        val (code, text, ok) = call("GET", "/api/auth/me")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<MeResponse>(it).user }
    }

    /**
     * Fire-and-forget: status and network errors are ignored, so callers cannot tell whether the
     * server ended the session.
     */
    suspend fun logout() {
        call("POST", "/api/auth/logout")
    }

    /**
     * Returns (qid, expr); the qid is meant to be passed back to register as captchaQid along with
     * the answer.
     */
    suspend fun captcha(): ApiResult<Pair<String, String>> {
        val (code, text, ok) = call("GET", "/api/captcha", withAuth = false)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) {
            // A non-object reply throws ClassCastException here, which parse turns into an Err; a
            // missing or non-primitive qid or expr becomes "".
            val o = vchJson.parseToJsonElement(it) as JsonObject
            ((o["qid"] as? JsonPrimitive)?.content ?: "") to ((o["expr"] as? JsonPrimitive)?.content ?: "")
        }
    }

    // ------------------------------------------------------------- works

    suspend fun works(sort: String = "new", feed: String = "", tag: String = "", q: String = ""): ApiResult<WorksResponse> {
        // sort and feed are appended as given, while tag and q go through enc; blank filters are
        // left out of the query.
        val sb = StringBuilder("/api/works?sort=").append(sort)
        if (feed.isNotBlank()) sb.append("&feed=").append(feed)
        if (tag.isNotBlank()) sb.append("&tag=").append(enc(tag))
        if (q.isNotBlank()) sb.append("&q=").append(enc(q))
        val (code, text, ok) = call("GET", sb.toString())
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<WorksResponse>(it) }
    }

    /**
     * The id is URL-encoded, so a value with '/' or spaces stays a single path segment.
     */
    suspend fun work(id: String): ApiResult<Work?> {
        val (code, text, ok) = call("GET", "/api/works/${enc(id)}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<WorkResponse>(it).work }
    }

    /**
     * Returns the new like count reported by the server; active true likes and false unlikes.
     */
    suspend fun like(id: String, active: Boolean): ApiResult<Int> {
        val body = "{\"active\":$active}"
        val (code, text, ok) = call("POST", "/api/works/${enc(id)}/like", body)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<CountResponse>(it).count }
    }

    /**
     * folder is always sent, as "" when not given.
     */
    suspend fun favorite(id: String, active: Boolean, folder: String = ""): ApiResult<Int> {
        val body = "{\"active\":$active,\"folder\":${jsonQuote(folder)}}"
        val (code, text, ok) = call("POST", "/api/works/${enc(id)}/favorite", body)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<CountResponse>(it).count }
    }

    /**
     * Records a view; like logout, the outcome is discarded.
     */
    suspend fun view(id: String) {
        call("POST", "/api/works/${enc(id)}/view")
    }

    /**
     * license is always sent, even when empty, while prompt is included whenever it is non-null,
     * including "". basedOn adds a nested object with id and title.
     */
    suspend fun publish(
        title: String,
        description: String,
        code: String,
        tags: List<String>,
        license: String = "",
        basedOn: BasedOn? = null,
        prompt: String? = null,
    ): ApiResult<Work?> {
        val sb = StringBuilder()
        sb.append("{\"title\":").append(jsonQuote(title))
        sb.append(",\"description\":").append(jsonQuote(description))
        sb.append(",\"code\":").append(jsonQuote(code))
        sb.append(",\"tags\":").append(tagsJson(tags))
        sb.append(",\"license\":").append(jsonQuote(license))
        if (basedOn != null) {
            sb.append(",\"basedOn\":{\"id\":").append(jsonQuote(basedOn.id))
                .append(",\"title\":").append(jsonQuote(basedOn.title)).append("}")
        }
        if (prompt != null) sb.append(",\"prompt\":").append(jsonQuote(prompt))
        sb.append("}")
        // The status code is named rc because the parameter code already holds the work's source.
        val (rc, text, ok) = call("POST", "/api/works", sb.toString())
        if (!ok) return ApiResult.Err(text)
        return parse(rc, text) { vchJson.decodeFromString<WorkResponse>(it).work }
    }

    /**
     * Ok(true) only for a 2xx status; the response body is not inspected.
     */
    suspend fun deleteWork(id: String): ApiResult<Boolean> {
        val (code, text, ok) = call("DELETE", "/api/works/${enc(id)}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { true }
    }

    // ---------------------------------------------------------- comments

    suspend fun comments(workId: String): ApiResult<List<Comment>> {
        // Returns only the comments list from the wrapper object.
        val (code, text, ok) = call("GET", "/api/works/${enc(workId)}/comments")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<CommentsResponse>(it).comments }
    }

    /**
     * A null or blank parentId posts a top-level comment; otherwise it is sent as a reply.
     */
    suspend fun postComment(workId: String, text: String, parentId: String? = null): ApiResult<Comment?> {
        val sb = StringBuilder()
        sb.append("{\"text\":").append(jsonQuote(text))
        if (!parentId.isNullOrBlank()) sb.append(",\"parentId\":").append(jsonQuote(parentId))
        sb.append("}")
        // The body text is named body because text is the comment parameter.
        val (code, body, ok) = call("POST", "/api/works/${enc(workId)}/comments", sb.toString())
        if (!ok) return ApiResult.Err(body)
        return parse(code, body) { vchJson.decodeFromString<CommentResponse>(it).comment }
    }

    // ----------------------------------------------------------- profile

    suspend fun interactions(): ApiResult<InteractionsResponse> {
        val (code, text, ok) = call("GET", "/api/me/interactions")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<InteractionsResponse>(it) }
    }

    suspend fun notifications(): ApiResult<NotificationsResponse> {
        val (code, text, ok) = call("GET", "/api/notifications")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<NotificationsResponse>(it) }
    }

    /**
     * Returns the server's updated following list, so the caller can replace its local copy rather
     * than patch it.
     */
    suspend fun follow(userId: String, active: Boolean): ApiResult<List<String>> {
        val (code, text, ok) = call("POST", "/api/users/${enc(userId)}/follow", "{\"active\":$active}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<FollowsResponse>(it).following }
    }

    /**
     * Reads the follows field, whereas follow above reads following from the same response type.
     */
    suspend fun myFollows(): ApiResult<List<String>> {
        val (code, text, ok) = call("GET", "/api/users/me/follows")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<FollowsResponse>(it).follows }
    }

    /**
     * Sends "{}" so the POST carries an explicit empty JSON object.
     */
    suspend fun block(userId: String): ApiResult<Boolean> {
        val (code, text, ok) = call("POST", "/api/users/${enc(userId)}/block", "{}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { true }
    }

    suspend fun profile(userId: String): ApiResult<PublicProfile?> {
        val (code, text, ok) = call("GET", "/api/users/${enc(userId)}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<ProfileResponse>(it).profile }
    }

    suspend fun search(q: String): ApiResult<SearchResponse> {
        // A blank query hits /api/search with no q parameter instead of sending an empty one.
        val path = if (q.isBlank()) "/api/search" else "/api/search?q=${enc(q)}"
        val (code, text, ok) = call("GET", path)
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<SearchResponse>(it) }
    }

    // ----------------------------------------------------- notify / trending

    suspend fun leaderboard(): ApiResult<List<Work>> {
        val (code, text, ok) = call("GET", "/api/leaderboard")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<LeaderboardResponse>(it).works }
    }

    /**
     * Ok(true) on any 2xx; the body is ignored.
     */
    suspend fun markNotifRead(id: String): ApiResult<Boolean> {
        val (code, text, ok) = call("POST", "/api/notifications/${enc(id)}/read", "{}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { true }
    }

    suspend fun markAllNotifsRead(): ApiResult<Boolean> {
        val (code, text, ok) = call("POST", "/api/notifications/read-all", "{}")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { true }
    }

    // ------------------------------------------------------ direct messages

    suspend fun conversations(): ApiResult<List<Conversation>> {
        val (code, text, ok) = call("GET", "/api/messages/conversations")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<ConversationsResponse>(it).conversations }
    }

    /**
     * before is sent only when positive, so null, 0 or a negative value loads from the newest
     * messages.
     */
    suspend fun thread(peerId: String, before: Long? = null): ApiResult<DmThreadResponse> {
        val q = if (before != null && before > 0) "?before=$before" else ""
        val (code, text, ok) = call("GET", "/api/messages/conversations/${enc(peerId)}$q")
        if (!ok) return ApiResult.Err(text)
        return parse(code, text) { vchJson.decodeFromString<DmThreadResponse>(it) }
    }

    suspend fun sendDm(peerId: String, text: String): ApiResult<DmMessage?> {
        val (code, body, ok) = call("POST", "/api/messages/conversations/${enc(peerId)}", "{\"text\":${jsonQuote(text)}}")
        if (!ok) return ApiResult.Err(body)
        return parse(code, body) { vchJson.decodeFromString<DmSendResponse>(it).message }
    }

    /**
     * Returns the unread count from the server after marking the thread read.
     */
    suspend fun readDm(peerId: String): ApiResult<Int> {
        val (code, body, ok) = call("POST", "/api/messages/conversations/${enc(peerId)}/read", "{}")
        if (!ok) return ApiResult.Err(body)
        return parse(code, body) { vchJson.decodeFromString<UnreadResponse>(it).unread }
    }

    /**
     * Gives 0 on a network failure or when the body does not decode as UnreadResponse; the status
     * code is not checked, so any body that decodes counts.
     */
    suspend fun unreadDm(): Int {
        val (_, text, ok) = call("GET", "/api/messages/unread")
        if (!ok) return 0
        return runCatching { vchJson.decodeFromString<UnreadResponse>(text).unread }.getOrDefault(0)
    }

    // ----------------------------------------------------------------- edit

    suspend fun updateWork(
        id: String,
        title: String,
        description: String,
        code: String,
        tags: List<String>,
        license: String? = null,
        prompt: String? = null,
    ): ApiResult<Work?> {
        // Unlike publish, license and prompt are left out entirely when null, and basedOn cannot
        // be sent here.
        val sb = StringBuilder()
        sb.append("{\"title\":").append(jsonQuote(title))
        sb.append(",\"description\":").append(jsonQuote(description))
        sb.append(",\"code\":").append(jsonQuote(code))
        sb.append(",\"tags\":").append(tagsJson(tags))
        if (license != null) sb.append(",\"license\":").append(jsonQuote(license))
        if (prompt != null) sb.append(",\"prompt\":").append(jsonQuote(prompt))
        sb.append("}")
        val (rc, text, ok) = call("PUT", "/api/works/${enc(id)}", sb.toString())
        if (!ok) return ApiResult.Err(text)
        return parse(rc, text) { vchJson.decodeFromString<WorkResponse>(it).work }
    }

    // -------------------------------------------------------------- connectivity

    /** Reachability check against the health endpoint. */
    suspend fun health(): Boolean {
        // True only for exactly 200 with the network step succeeding; a 204 or a redirect target's
        // code counts as unreachable.
        val (code, _, ok) = call("GET", "/api/health", withAuth = false)
        return ok && code == 200
    }

    /** Fetches the published app version manifest, or null if unreachable. */
    suspend fun latestAppVersion(): AppVersion? = withContext(Dispatchers.IO) {
        try {
            // Built by hand so no Authorization header is sent, and the path is outside /api/.
            val req = Request.Builder().url("$base/app-version.json").get().build()
            http.newCall(req).execute().use { resp ->
                if (resp.code !in 200..299) return@withContext null
                val text = resp.body?.string() ?: return@withContext null
                runCatching { vchJson.decodeFromString<AppVersion>(text) }.getOrNull()
            }
        } catch (_: Exception) {
            null
        }
    }

    // -------------------------------------------------------------- utils

    private fun jsonQuote(s: String): String {
        // Produces a complete quoted JSON string literal; for example, a"b followed by a newline
        // becomes "a\"b\n".
        val sb = StringBuilder("\"")
        for (ch in s) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (ch.code < 32) sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
        }
        return sb.append("\"").toString()
    }

    /**
     * An empty list gives [], and each element is escaped by jsonQuote.
     */
    private fun tagsJson(tags: List<String>): String =
        tags.joinToString(",", "[", "]") { jsonQuote(it) }

    /**
     * URLEncoder does form encoding, which turns spaces into '+'; replacing them gives %20, so "a
     * b" becomes a%20b. A literal '+' is already encoded as %2B before this step, so it is not
     * affected.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Keeps only primitive elements as their content and drops objects and arrays. JsonNull is
     * itself a JsonPrimitive, so a null element comes through as the text null. A null array gives
     * an empty list.
     */
    fun strList(arr: JsonArray?) = arr?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
}

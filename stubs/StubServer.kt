// Stand-in for the app's REST server (tests and local runs only): a small in-memory replacement of the
// real backend, built with the JDK's HTTP server. It implements every call of ApiClient;
// state lives in memory and is lost when it stops.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An error answer: the server replies `{"error": message}` with [status]. */
class StubHttpError(val status: Int, message: String) : RuntimeException(message)

/**
 * In-memory stand-in for the app's REST server.
 *
 * Start it with `StubServer().start()` (free port on 127.0.0.1) and point the app at [base]
 * (SessionStore.apiBase). All state below is public for test assertions and set-up; it is only
 * changed while holding the monitor of this object, so read it inside `synchronized(server) { ... }`
 * when the app may be calling at the same time.
 * - [users]: accounts (seed: u1 alice/alice123, u2 bob/bob123456, u3 carol/carol123).
 * - [tokens]: bearer token -> user id ([tokenFor] logs a user in without the UI).
 * - [captchas]: captcha id ("qid") -> expected answer; used up by one register attempt.
 * - [works], [comments] (replies carry the root id in parentId), [notifications] (StubNotif.userId = recipient).
 * - [follows]: (followerId, followeeId) pairs; [blocks]: (blockerId, blockedId) pairs.
 * - [messages]: direct messages (from, to, read).
 * Answers: JSON; errors are `{"error": "..."}` with 400 (bad input), 401 (no/invalid token), 403 (not yours,
 * blocked), 404 (unknown id or route), 405 (wrong method), 409 (name taken). Times are epoch ms.
 * Test hook: [failNext] makes the next matching request fail with a chosen status and error.
 */
class StubServer(
    seedFile: File? = File("stubs/seed.json"),
    val appVersionFile: File = File("stubs/app-version.json"),
) {
    val users = mutableListOf<StubUser>()
    val tokens = linkedMapOf<String, String>()
    val captchas = linkedMapOf<String, Int>()
    val works = mutableListOf<StubWork>()
    val comments = mutableListOf<StubComment>()
    val notifications = mutableListOf<StubNotif>()
    val follows = linkedSetOf<Pair<String, String>>()
    val blocks = linkedSetOf<Pair<String, String>>()
    val messages = mutableListOf<StubMessage>()

    private class Failure(val method: String, val pathPrefix: String, val status: Int, val error: String)
    private val failures = mutableListOf<Failure>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var seq = 1000
    private var lastTime = 0L
    private val json = Json { ignoreUnknownKeys = true }

    init {
        if (seedFile != null) {
            require(seedFile.isFile) { "seed file not found: ${seedFile.absolutePath}" }
            loadSeed(json.parseToJsonElement(seedFile.readText()) as JsonObject, System.currentTimeMillis())
        }
    }

    val base: String
        get() = "http://127.0.0.1:${(http ?: error("StubServer not started")).address.port}"

    /** Binds 127.0.0.1:[port] (0 = a free port) and starts answering. */
    fun start(port: Int = 0): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server; pool = executor
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    /** The next request with this method whose path (or path?query) starts with [pathPrefix] answers {"error": error} with [status]. */
    fun failNext(method: String, pathPrefix: String, status: Int, error: String) {
        synchronized(this) { failures += Failure(method.uppercase(), pathPrefix, status, error) }
    }

    /** Logs [userName] in without the UI and returns a fresh bearer token. */
    fun tokenFor(userName: String): String = synchronized(this) {
        val u = users.first { it.name == userName }
        UUID.randomUUID().toString().also { tokens[it] = u.id }
    }

    // ------------------------------------------------------------------ plumbing

    /** Requests being answered, and when the last one ended (System.nanoTime), for tests that wait for the app to go quiet. */
    val inFlight = java.util.concurrent.atomic.AtomicInteger()
    @Volatile var lastAnsweredAt = System.nanoTime()

    private fun handle(ex: HttpExchange) {
        inFlight.incrementAndGet()
        try { answer(ex) } finally { lastAnsweredAt = System.nanoTime(); inFlight.decrementAndGet() }
    }

    private fun answer(ex: HttpExchange) {
        val (status, text) = try {
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            synchronized(this) { dispatch(ex, body) }
        } catch (e: StubHttpError) {
            e.status to errJson(e.message ?: "").toString()
        } catch (e: Exception) {
            500 to errJson("stub server error: $e").toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private class Call(
        val method: String,
        val seg: List<String>,
        val query: Map<String, String>,
        val bodyText: String,
        val me: StubUser?,
        val token: String?,
    )

    private fun dispatch(ex: HttpExchange, bodyText: String): Pair<Int, String> {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath
        val full = path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        failures.firstOrNull { it.method == method && (path.startsWith(it.pathPrefix) || full.startsWith(it.pathPrefix)) }?.let {
            failures.remove(it)
            return it.status to errJson(it.error).toString()
        }
        if (path == "/app-version.json") {
            if (method != "GET") throw StubHttpError(405, "method not allowed")
            if (!appVersionFile.isFile) throw StubHttpError(404, "not found")
            return 200 to appVersionFile.readText()
        }
        val seg = path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (seg.firstOrNull() != "api") throw StubHttpError(404, "not found")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        val me = token?.let { tokens[it] }?.let { id -> users.firstOrNull { it.id == id } }
        return 200 to route(Call(method, seg.drop(1), query, bodyText, me, token)).toString()
    }

    private fun Call.body(): JsonObject =
        runCatching { json.parseToJsonElement(bodyText.ifBlank { "{}" }) as JsonObject }.getOrNull()
            ?: throw StubHttpError(400, "请求格式错误")

    private fun Call.auth(): StubUser = me ?: throw StubHttpError(401, "请先登录")

    private fun now(): Long {
        lastTime = maxOf(System.currentTimeMillis(), lastTime + 1)
        return lastTime
    }

    private fun nextId(prefix: String) = prefix + (++seq)

    private fun user(id: String): StubUser =
        users.firstOrNull { it.id == id } ?: throw StubHttpError(404, "用户不存在")

    private fun work(id: String): StubWork =
        works.firstOrNull { it.id == id && !it.takenDown } ?: throw StubHttpError(404, "作品不存在")

    private fun blocked(a: String, b: String) = (a to b) in blocks || (b to a) in blocks

    private fun notify(to: String, type: String, from: StubUser, workId: String?, text: String) {
        if (to == from.id || blocked(to, from.id)) return
        notifications += StubNotif(nextId("n"), to, type, from.id, from.name, workId, text, now())
    }

    private fun workJson(w: StubWork) = buildJsonObject {
        put("id", w.id); put("title", w.title); put("description", w.description)
        put("author", authorJson(user(w.authorId)))
        put("tags", strArray(w.tags))
        w.gradient?.let { put("gradient", it) }
        w.accent?.let { put("accent", it) }
        w.license?.let { put("license", it) }
        put("code", w.code)
        w.lang?.let { put("lang", it) }
        w.demo?.let { put("demo", it) }
        val remixes = works.count { it.basedOnId == w.id }
        put("stats", buildJsonObject {
            put("likes", w.likes.size); put("favorites", w.favorites.size); put("forks", remixes); put("shares", 0)
        })
        put("views", w.views)
        put("commentCount", comments.count { it.workId == w.id })
        put("remixCount", remixes)
        put("publishedAt", w.publishedAt)
        put("takenDown", w.takenDown)
        if (w.basedOnId != null) put("basedOn", buildJsonObject { put("id", w.basedOnId); put("title", w.basedOnTitle ?: "") })
        w.prompt?.let { put("prompt", it) }
    }

    private fun worksJson(list: List<StubWork>) = JsonArray(list.map { workJson(it) })

    private fun visibleWorks() = works.filter { !it.takenDown }.sortedByDescending { it.publishedAt }

    private fun score(w: StubWork) = w.likes.size * 3 + w.favorites.size * 4 + w.views

    private fun matches(w: StubWork, q: String) =
        w.title.contains(q, true) || w.description.contains(q, true) || w.tags.any { it.contains(q, true) } ||
            w.code.contains(q, true)

    private fun ok() = buildJsonObject { put("ok", true) }

    // ------------------------------------------------------------------ routes

    private fun route(c: Call): JsonElement {
        val p = c.seg
        fun at(vararg parts: String) = p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        fun only(m: String) { if (c.method != m) throw StubHttpError(405, "method not allowed") }
        return when {
            at("health") -> { only("GET"); ok() }
            at("captcha") -> { only("GET"); captcha() }
            at("auth", "login") -> { only("POST"); login(c) }
            at("auth", "register") -> { only("POST"); register(c) }
            at("auth", "me") -> { only("GET"); buildJsonObject { put("user", authorJson(c.auth())) } }
            at("auth", "logout") -> { only("POST"); c.auth(); tokens.remove(c.token); ok() }
            at("works") -> when (c.method) {
                "GET" -> listWorks(c)
                "POST" -> publish(c)
                else -> throw StubHttpError(405, "method not allowed")
            }
            at("works", "*") -> when (c.method) {
                "GET" -> buildJsonObject { put("work", workJson(work(p[1]))) }
                "PUT" -> editWork(c, p[1])
                "DELETE" -> deleteWork(c, p[1])
                else -> throw StubHttpError(405, "method not allowed")
            }
            at("works", "*", "like") -> { only("POST"); react(c, p[1], fav = false) }
            at("works", "*", "favorite") -> { only("POST"); react(c, p[1], fav = true) }
            at("works", "*", "view") -> { only("POST"); val w = work(p[1]); w.views++; buildJsonObject { put("views", w.views) } }
            at("works", "*", "comments") -> when (c.method) {
                "GET" -> listComments(p[1])
                "POST" -> postComment(c, p[1])
                else -> throw StubHttpError(405, "method not allowed")
            }
            at("me", "interactions") -> {
                only("GET"); val me = c.auth()
                buildJsonObject {
                    put("liked", strArray(works.filter { me.id in it.likes }.map { it.id }))
                    put("favorited", strArray(works.filter { me.id in it.favorites }.map { it.id }))
                }
            }
            at("leaderboard") -> {
                only("GET")
                buildJsonObject { put("works", worksJson(visibleWorks().sortedByDescending { score(it) }.take(20))) }
            }
            at("search") -> { only("GET"); search(c) }
            at("notifications") -> {
                only("GET"); val me = c.auth()
                val mine = notifications.filter { it.userId == me.id }.sortedByDescending { it.createdAt }
                buildJsonObject {
                    put("notifications", JsonArray(mine.map { notifJson(it) }))
                    put("unread", mine.count { !it.read })
                }
            }
            at("notifications", "read-all") -> {
                only("POST"); val me = c.auth()
                notifications.filter { it.userId == me.id }.forEach { it.read = true }
                ok()
            }
            at("notifications", "*", "read") -> {
                only("POST"); val me = c.auth()
                val n = notifications.firstOrNull { it.id == p[1] && it.userId == me.id } ?: throw StubHttpError(404, "通知不存在")
                n.read = true
                ok()
            }
            at("users", "me", "follows") -> {
                only("GET"); val me = c.auth()
                buildJsonObject { put("follows", strArray(followingOf(me.id))) }
            }
            at("users", "*") -> { only("GET"); profile(c, p[1]) }
            at("users", "*", "follow") -> { only("POST"); follow(c, p[1]) }
            at("users", "*", "block") -> { only("POST"); block(c, p[1]) }
            at("messages", "conversations") -> { only("GET"); conversations(c.auth()) }
            at("messages", "conversations", "*") -> when (c.method) {
                "GET" -> thread(c, p[2])
                "POST" -> sendDm(c, p[2])
                else -> throw StubHttpError(405, "method not allowed")
            }
            at("messages", "conversations", "*", "read") -> {
                only("POST"); val me = c.auth(); user(p[2])
                messages.filter { it.to == me.id && it.from == p[2] }.forEach { it.read = true }
                buildJsonObject { put("unread", unreadDms(me.id)) }
            }
            at("messages", "unread") -> { only("GET"); buildJsonObject { put("unread", unreadDms(c.auth().id)) } }
            else -> throw StubHttpError(404, "not found")
        }
    }

    // ------------------------------------------------------------------ accounts

    private fun captcha(): JsonObject {
        val a = Random.nextInt(1, 20); val b = Random.nextInt(1, 20)
        val plus = Random.nextBoolean()
        val (expr, answer) = if (plus || a < b) "$a + $b" to a + b else "$a - $b" to a - b
        val qid = UUID.randomUUID().toString()
        captchas[qid] = answer
        return buildJsonObject { put("qid", qid); put("expr", expr) }
    }

    private fun authJson(u: StubUser): JsonObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.id
        return buildJsonObject { put("token", token); put("user", authorJson(u)) }
    }

    private fun login(c: Call): JsonObject {
        val b = c.body()
        val name = b.str("username")?.trim().orEmpty()
        val pw = b.str("password").orEmpty()
        if (name.isEmpty() || pw.isEmpty()) throw StubHttpError(400, "请输入账号和密码")
        val u = users.firstOrNull { it.name == name && it.password == pw } ?: throw StubHttpError(401, "账号或密码错误")
        return authJson(u)
    }

    private fun register(c: Call): JsonObject {
        val b = c.body()
        val name = b.str("username")?.trim().orEmpty()
        val pw = b.str("password").orEmpty()
        val expected = b.str("captchaQid")?.let { captchas.remove(it) }
        if (expected == null) throw StubHttpError(400, "验证码已失效，请刷新")
        if (b.str("captchaAns")?.trim()?.toIntOrNull() != expected) throw StubHttpError(400, "验证码错误")
        if (name.isEmpty()) throw StubHttpError(400, "请输入账号")
        if (pw.isEmpty()) throw StubHttpError(400, "请输入密码")
        if (b.bool("agree") != true) throw StubHttpError(400, "请先同意用户协议")
        if (users.any { it.name.equals(name, ignoreCase = true) }) throw StubHttpError(409, "用户名已被占用")
        val u = StubUser(nextId("u"), name, pw, color = listOf("#B85450", "#6C8EBF", "#82B366", "#D6B656", "#9673A6")[users.size % 5], joinedAt = now())
        users += u
        return authJson(u)
    }

    // ------------------------------------------------------------------ works

    private fun listWorks(c: Call): JsonObject {
        var list = visibleWorks()
        c.query["tag"]?.takeIf { it.isNotBlank() }?.let { t -> list = list.filter { w -> w.tags.any { it.equals(t, true) } } }
        c.query["q"]?.trim()?.takeIf { it.isNotEmpty() }?.let { q -> list = list.filter { matches(it, q) } }
        // feed=recommend (logged in): the caller's feed leaves out authors blocked either way.
        if (c.query["feed"] == "recommend" && c.me != null) list = list.filter { !blocked(it.authorId, c.me.id) }
        if (c.query["sort"] == "hot") list = list.sortedByDescending { score(it) }
        return buildJsonObject {
            put("works", worksJson(list))
            c.me?.let { put("me", authorJson(it)) }
        }
    }

    private fun readWorkBody(c: Call): JsonObject {
        val b = c.body()
        if (b.str("title").isNullOrBlank()) throw StubHttpError(400, "标题不能为空")
        if (b.str("code").isNullOrBlank()) throw StubHttpError(400, "代码不能为空")
        return b
    }

    private fun tagsOf(b: JsonObject) = (b.strList("tags") ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun publish(c: Call): JsonObject {
        val me = c.auth()
        val b = readWorkBody(c)
        val based = b["basedOn"] as? JsonObject
        val basedId = based?.str("id")?.takeIf { it.isNotBlank() }
        if (basedId != null) work(basedId)
        val w = StubWork(
            id = nextId("w"), title = b.str("title")!!.trim(), description = b.str("description")?.trim().orEmpty(),
            authorId = me.id, tags = tagsOf(b), code = b.str("code")!!, demo = "custom", lang = "html",
            license = b.str("license"), prompt = b.str("prompt"), basedOnId = basedId,
            basedOnTitle = based?.str("title"), publishedAt = now(),
        )
        works += w
        return buildJsonObject { put("work", workJson(w)) }
    }

    private fun ownWork(c: Call, id: String): StubWork {
        val me = c.auth()
        val w = work(id)
        if (w.authorId != me.id) throw StubHttpError(403, "只能操作自己的作品")
        return w
    }

    private fun editWork(c: Call, id: String): JsonObject {
        val w = ownWork(c, id)
        val b = readWorkBody(c)
        w.title = b.str("title")!!.trim()
        w.description = b.str("description")?.trim().orEmpty()
        w.code = b.str("code")!!
        w.tags = tagsOf(b)
        b.str("license")?.let { w.license = it }
        b.str("prompt")?.let { w.prompt = it }
        return buildJsonObject { put("work", workJson(w)) }
    }

    private fun deleteWork(c: Call, id: String): JsonObject {
        val w = ownWork(c, id)
        works.remove(w)
        comments.removeAll { it.workId == w.id }
        return ok()
    }

    private fun react(c: Call, id: String, fav: Boolean): JsonObject {
        val me = c.auth()
        val w = work(id)
        val active = c.body().bool("active") ?: throw StubHttpError(400, "缺少 active")
        val set = if (fav) w.favorites else w.likes
        if (active && set.add(me.id)) notify(w.authorId, if (fav) "fav" else "like", me, w.id, "《${w.title}》")
        if (!active) set.remove(me.id)
        return buildJsonObject { put("count", set.size) }
    }

    private fun search(c: Call): JsonObject {
        val q = c.query["q"]?.trim().orEmpty()
        val found = if (q.isEmpty()) emptyList() else visibleWorks().filter { matches(it, q) }
        val hot = visibleWorks().flatMap { w -> w.tags.map { it to 1 + w.likes.size } }
            .groupBy({ it.first }, { it.second }).mapValues { it.value.sum() }
            .entries.sortedByDescending { it.value }.take(10).map { it.key }
        return buildJsonObject { put("works", worksJson(found)); put("hot", strArray(hot)) }
    }

    // ------------------------------------------------------------------ comments

    private fun commentJson(cm: StubComment, children: List<StubComment> = emptyList()): JsonObject = buildJsonObject {
        put("id", cm.id); put("workId", cm.workId); put("author", authorJson(user(cm.authorId)))
        put("text", cm.text); put("createdAt", cm.createdAt)
        cm.parentId?.let { put("parentId", it) }
        cm.replyTo?.let { put("replyTo", it) }
        put("seed", cm.seed)
        put("children", JsonArray(children.map { commentJson(it) }))
    }

    /** Roots oldest first, and each root's replies oldest first in its children. */
    private fun listComments(workId: String): JsonObject {
        work(workId)
        val all = comments.filter { it.workId == workId }
        val roots = all.filter { it.parentId == null }.sortedBy { it.createdAt }
        return buildJsonObject {
            put("comments", JsonArray(roots.map { r -> commentJson(r, all.filter { it.parentId == r.id }.sortedBy { it.createdAt }) }))
        }
    }

    private fun postComment(c: Call, workId: String): JsonObject {
        val me = c.auth()
        val w = work(workId)
        val b = c.body()
        val text = b.str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw StubHttpError(400, "评论不能为空")
        val parent = b.str("parentId")?.takeIf { it.isNotBlank() }?.let { pid ->
            comments.firstOrNull { it.id == pid && it.workId == workId } ?: throw StubHttpError(404, "评论不存在")
        }
        val cm = StubComment(
            id = nextId("c"), workId = workId, authorId = me.id, text = text, createdAt = now(),
            parentId = parent?.let { it.parentId ?: it.id }, replyTo = parent?.let { user(it.authorId).name },
        )
        comments += cm
        if (parent != null) notify(parent.authorId, "reply", me, w.id, text)
        if (parent == null || parent.authorId != w.authorId) notify(w.authorId, "comment", me, w.id, text)
        return buildJsonObject { put("comment", commentJson(cm)) }
    }

    // ------------------------------------------------------------------ users

    private fun followingOf(id: String) = follows.filter { it.first == id }.map { it.second }

    private fun profile(c: Call, idOrName: String): JsonObject {
        val u = (if (idOrName == "me") c.me else null)
            ?: users.firstOrNull { it.id == idOrName } ?: users.firstOrNull { it.name == idOrName }
            ?: throw StubHttpError(404, "用户不存在")
        val own = visibleWorks().filter { it.authorId == u.id }
        return buildJsonObject {
            put("profile", buildJsonObject {
                put("id", u.id); put("name", u.name); put("color", u.color)
                put("bio", u.bio ?: ""); put("role", u.role ?: "user"); put("joinedAt", u.joinedAt)
                put("stats", buildJsonObject {
                    put("works", own.size)
                    put("followers", follows.count { it.second == u.id })
                    put("following", follows.count { it.first == u.id })
                    put("likes", own.sumOf { it.likes.size })
                })
                put("badges", JsonArray(emptyList()))
                put("works", worksJson(own))
            })
        }
    }

    private fun follow(c: Call, id: String): JsonObject {
        val me = c.auth()
        val target = user(id)
        val active = c.body().bool("active") ?: throw StubHttpError(400, "缺少 active")
        if (target.id == me.id) throw StubHttpError(400, "不能关注自己")
        if (active) {
            if (blocked(me.id, target.id)) throw StubHttpError(403, "无法关注该用户")
            if (follows.add(me.id to target.id)) notify(target.id, "follow", me, null, "")
        } else {
            follows.remove(me.id to target.id)
        }
        return buildJsonObject { put("following", strArray(followingOf(me.id))) }
    }

    private fun block(c: Call, id: String): JsonObject {
        val me = c.auth()
        val target = user(id)
        if (target.id == me.id) throw StubHttpError(400, "不能拉黑自己")
        blocks += me.id to target.id
        follows.remove(me.id to target.id)
        follows.remove(target.id to me.id)
        return ok()
    }

    // ------------------------------------------------------------------ direct messages

    private fun unreadDms(me: String) = messages.count { it.to == me && !it.read }

    private fun conversationJson(me: String, peer: StubUser): JsonObject {
        val last = messages.filter { (it.from == me && it.to == peer.id) || (it.from == peer.id && it.to == me) }.maxByOrNull { it.createdAt }
        return buildJsonObject {
            put("peerId", peer.id); put("peerName", peer.name); put("peerColor", peer.color); put("peerAvatar", "")
            put("lastAt", last?.createdAt ?: 0L); put("lastText", last?.text ?: "")
            put("unread", messages.count { it.from == peer.id && it.to == me && !it.read })
        }
    }

    private fun conversations(me: StubUser): JsonObject {
        val peers = messages.filter { it.from == me.id || it.to == me.id }.sortedByDescending { it.createdAt }
            .map { if (it.from == me.id) it.to else it.from }.distinct()
        return buildJsonObject { put("conversations", JsonArray(peers.map { conversationJson(me.id, user(it)) })) }
    }

    private fun thread(c: Call, peerId: String): JsonObject {
        val me = c.auth()
        val peer = user(peerId)
        val before = c.query["before"]?.toLongOrNull()?.takeIf { it > 0 } ?: Long.MAX_VALUE
        val older = messages.filter {
            ((it.from == me.id && it.to == peer.id) || (it.from == peer.id && it.to == me.id)) && it.createdAt < before
        }.sortedBy { it.createdAt }
        val page = older.takeLast(PAGE_SIZE)
        return buildJsonObject {
            put("peer", conversationJson(me.id, peer))
            put("messages", JsonArray(page.map { messageJson(it) }))
            put("hasMore", older.size > page.size)
        }
    }

    private fun sendDm(c: Call, peerId: String): JsonObject {
        val me = c.auth()
        val peer = user(peerId)
        val text = c.body().str("text")?.trim().orEmpty()
        if (text.isEmpty()) throw StubHttpError(400, "消息不能为空")
        if (peer.id == me.id) throw StubHttpError(400, "不能给自己发私信")
        if (blocked(me.id, peer.id)) throw StubHttpError(403, "无法给该用户发私信")
        val m = StubMessage(nextId("m"), me.id, peer.id, text, now())
        messages += m
        notify(peer.id, "dm", me, null, text)
        return buildJsonObject { put("message", messageJson(m)) }
    }

    companion object {
        /** Messages per thread page (GET /api/messages/conversations/{peer}?before=). */
        const val PAGE_SIZE = 20
    }
}

/** Runs the stand-in server: port from args[0] (default 8080), seed stubs/seed.json; runs until killed. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(server.base)
    Thread.currentThread().join()
}

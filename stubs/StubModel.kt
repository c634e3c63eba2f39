// Stand-in for the app's REST server (tests and local runs only): the in-memory records it keeps,
// the seed loader and the JSON shapes it answers with.
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** An account. [password] is kept in plain text: this is a test stand-in. */
data class StubUser(
    val id: String,
    val name: String,
    var password: String,
    val color: String = "#B85450",
    val bio: String? = null,
    val role: String? = null,
    val joinedAt: Long = 0,
)

/** A work; [likes] and [favorites] hold the ids of the users who liked / favourited it. */
data class StubWork(
    val id: String,
    var title: String,
    var description: String,
    val authorId: String,
    var tags: List<String>,
    var code: String,
    val demo: String? = null,
    val lang: String? = null,
    val gradient: String? = null,
    val accent: String? = null,
    var license: String? = null,
    var prompt: String? = null,
    val basedOnId: String? = null,
    val basedOnTitle: String? = null,
    var views: Int = 0,
    val publishedAt: Long = 0,
    var takenDown: Boolean = false,
    val likes: MutableSet<String> = linkedSetOf(),
    val favorites: MutableSet<String> = linkedSetOf(),
)

/** A comment; a reply has [parentId] = the id of its ROOT comment and [replyTo] = the name it answers. */
data class StubComment(
    val id: String,
    val workId: String,
    val authorId: String,
    val text: String,
    val createdAt: Long,
    val parentId: String? = null,
    val replyTo: String? = null,
    val seed: Boolean = false,
)

/** A notification for [userId]; [type] is like, fav, comment, reply, follow or dm. */
data class StubNotif(
    val id: String,
    val userId: String,
    val type: String,
    val fromUserId: String?,
    val fromName: String?,
    val workId: String?,
    val text: String,
    val createdAt: Long,
    var read: Boolean = false,
)

/** A direct message from user id [from] to user id [to]; [read] is set when [to] reads the thread. */
data class StubMessage(
    val id: String,
    val from: String,
    val to: String,
    val text: String,
    val createdAt: Long,
    var read: Boolean = false,
)

// ------------------------------------------------------------------ JSON helpers

internal fun errJson(msg: String): JsonObject = buildJsonObject { put("error", msg) }

internal fun strArray(items: Iterable<String>) = JsonArray(items.map { JsonPrimitive(it) })

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.strList(key: String): List<String>? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

internal fun authorJson(u: StubUser) = buildJsonObject {
    put("id", u.id); put("name", u.name); put("color", u.color)
    u.bio?.let { put("bio", it) }
    u.role?.let { put("role", it) }
    put("joinedAt", u.joinedAt)
}

internal fun notifJson(n: StubNotif) = buildJsonObject {
    put("id", n.id); put("type", n.type)
    n.fromUserId?.let { put("fromUserId", it) }
    n.fromName?.let { put("fromName", it) }
    n.workId?.let { put("workId", it) }
    put("text", n.text); put("createdAt", n.createdAt); put("read", n.read)
}

internal fun messageJson(m: StubMessage) = buildJsonObject {
    put("id", m.id); put("from", m.from); put("text", m.text); put("createdAt", m.createdAt)
}

// ------------------------------------------------------------------ seed

/**
 * Seed file format (all times are "minutesAgo", counted back from the moment the seed is loaded):
 * users [{id,name,password,color?,bio?,role?,minutesAgo?}], works [{id,title,description,authorId,tags,code,
 * demo?,lang?,gradient?,accent?,license?,prompt?,views?,minutesAgo,likes:[userId],favorites:[userId]}],
 * comments [{id,workId,authorId,text,parentId?,minutesAgo}], follows [[followerId, followeeId]],
 * messages [{from,to,text,read?,minutesAgo}], notifications [{userId,type,fromUserId?,workId?,text?,read?,minutesAgo}].
 * Keys starting with "_" are comments.
 */
internal fun StubServer.loadSeed(seed: JsonObject, now: Long) {
    fun JsonObject.ago(): Long = now - ((this["minutesAgo"] as? JsonPrimitive)?.longOrNull ?: 0L) * 60_000L
    fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
    fun arr(key: String) = (seed[key] as? JsonArray)?.map { it as JsonObject } ?: emptyList()
    for (o in arr("users")) users += StubUser(
        id = o.str("id")!!, name = o.str("name")!!, password = o.str("password")!!,
        color = o.str("color") ?: "#B85450", bio = o.str("bio"), role = o.str("role"), joinedAt = o.ago(),
    )
    for (o in arr("works")) {
        val w = StubWork(
            id = o.str("id")!!, title = o.str("title")!!, description = o.str("description") ?: "",
            authorId = o.str("authorId")!!, tags = o.strList("tags") ?: emptyList(), code = o.str("code") ?: "",
            demo = o.str("demo"), lang = o.str("lang"), gradient = o.str("gradient"), accent = o.str("accent"),
            license = o.str("license"), prompt = o.str("prompt"), views = o.int("views") ?: 0, publishedAt = o.ago(),
        )
        w.likes += o.strList("likes") ?: emptyList()
        w.favorites += o.strList("favorites") ?: emptyList()
        works += w
    }
    for (o in arr("comments")) comments += StubComment(
        id = o.str("id")!!, workId = o.str("workId")!!, authorId = o.str("authorId")!!, text = o.str("text")!!,
        createdAt = o.ago(), parentId = o.str("parentId"),
        replyTo = o.str("parentId")?.let { p -> comments.first { it.id == p }.authorId.let { a -> users.first { it.id == a }.name } },
        seed = true,
    )
    (seed["follows"] as? JsonArray)?.forEach { pair ->
        val (a, b) = pair.jsonArray.map { it.jsonPrimitive.content }
        follows += a to b
    }
    arr("messages").forEachIndexed { i, o ->
        messages += StubMessage("m${i + 1}", o.str("from")!!, o.str("to")!!, o.str("text")!!, o.ago(), o.bool("read") ?: false)
    }
    arr("notifications").forEachIndexed { i, o ->
        val from = o.str("fromUserId")
        notifications += StubNotif(
            id = "n${i + 1}", userId = o.str("userId")!!, type = o.str("type")!!, fromUserId = from,
            fromName = from?.let { f -> users.first { it.id == f }.name }, workId = o.str("workId"),
            text = o.str("text") ?: "", createdAt = o.ago(), read = o.bool("read") ?: false,
        )
    }
    // Every reference must point at a seeded user / work, or the seed is broken.
    val ids = users.map { it.id }.toSet()
    val wids = works.map { it.id }.toSet()
    check(works.all { it.authorId in ids && (it.likes + it.favorites).all { u -> u in ids } }) { "seed: bad work user" }
    check(comments.all { it.authorId in ids && it.workId in wids }) { "seed: bad comment" }
    check(follows.all { it.first in ids && it.second in ids }) { "seed: bad follow" }
    check(messages.all { it.from in ids && it.to in ids }) { "seed: bad message" }
    check(notifications.all { it.userId in ids && (it.workId == null || it.workId in wids) }) { "seed: bad notification" }
}

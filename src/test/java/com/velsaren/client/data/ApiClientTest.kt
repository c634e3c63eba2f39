/*
 * Exercises ApiClient and Repository directly, with no UI, against a fresh StubServer for each
 * test. setUp clears the session preferences, points the SessionStore at the server, and builds
 * the client with the build's default base, which is used when the stored base is null. Repository
 * wraps both. Calls return ApiResult.Ok or ApiResult.Err, where Err carries a message and an HTTP
 * code, and err unwraps the latter. failNext queues a failure for one later call to a method and
 * path, and server collections such as tokens are edited under the server's lock.
 */
package com.velsaren.client.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velsaren.client.BuildConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

/** ApiClient and Repository against the stubs/ server, through their public calls. */
@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    private lateinit var server: StubServer
    private lateinit var session: SessionStore
    private lateinit var api: ApiClient
    private lateinit var repo: Repository

    @Before
    fun setUp() {
        // A new server per test, stopped in tearDown, so no server state carries over.
        server = StubServer().start()
        val ctx: Context = ApplicationProvider.getApplicationContext()
        // Clearing first keeps a session saved by an earlier test from starting this one logged
        // in.
        ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE).edit().clear().commit()
        session = SessionStore(ctx).also { it.apiBase = server.base }
        api = ApiClient(session, BuildConfig.DEFAULT_API_BASE)
        repo = Repository(session, api)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * When r is not an Err, the test fails with the actual result in the message instead of a
     * ClassCastException.
     */
    private fun err(r: ApiResult<*>): ApiResult.Err = r as? ApiResult.Err ?: error("expected Err, got $r")

    @Test
    fun errorsMapToTheServersTextOrTheCodesText() = runBlocking {
        // A wrong password gives 401 with the server's own text.
        val bad = err(api.login("alice", "wrong"))
        assertEquals(401, bad.code)
        assertEquals("账号或密码错误", bad.message)
        // {"error": ""}: the client falls back to its own text for the code
        server.failNext("GET", "/api/works", 401, "")
        assertEquals(ApiResult.Err("登录已过期，请重新登录", 401), api.works())
        server.failNext("GET", "/api/works", 429, "")
        assertEquals(ApiResult.Err("操作太频繁，请稍后再试", 429), api.works())
        server.failNext("GET", "/api/works", 503, "")
        // For 503 the client's text carries the code itself.
        assertEquals(ApiResult.Err("服务器开小差了（503）", 503), api.works())
        server.failNext("GET", "/api/works", 500, "维护中")
        // When the server does send its own text, that text wins, even for a 500.
        assertEquals(ApiResult.Err("维护中", 500), api.works())
        // One queued failure is used up by one call, so the next works() succeeds.
        assertTrue(api.works() is ApiResult.Ok)
    }

    @Test
    fun noServerGivesAnErrWithoutCode() = runBlocking {
        // With nothing listening, requests fail before any HTTP status, shown as code 0. health
        // and the unread count fall back to false and 0, and the feed keeps an error and no items.
        server.stop()
        assertEquals(0, err(api.works()).code)
        assertFalse(api.health())
        assertEquals(0, api.unreadDm())
        repo.loadFeed(reset = true)
        assertNotNull(repo.feedError)
        assertTrue(repo.feed.isEmpty())
    }

    @Test
    fun quotesBackslashesNewlinesAndControlCharsSurviveARoundTrip() = runBlocking {
        assertNull(repo.login("alice", "alice123"))
        // Covers JSON's escapes: quote, backslash, newline, tab, CR, backspace, form feed, and two
        // control characters with no short escape.
        val code = "<p class=\"a\">C:\\dir</p>\n\tline2\r\nend\b\u000C\u0001\u001F"
        val title = "say \"hi\" \\ o/\nnext"
        // Written through publish and read back through work(id), so both encoding and decoding
        // are checked.
        val made = (api.publish(title, "d", code, listOf("t\"ag")) as ApiResult.Ok).value!!
        val back = (api.work(made.id) as ApiResult.Ok).value!!
        assertEquals(code, back.code)
        assertEquals(title, back.title)
        assertEquals(listOf("t\"ag"), back.tags)
        val c = (api.postComment(made.id, "第一行\n第二行 \"引号\"") as ApiResult.Ok).value!!
        assertEquals("第一行\n第二行 \"引号\"", c.text)
    }

    @Test
    fun searchTextIsSentAsQ() = runBlocking {
        val all = (api.works() as ApiResult.Ok).value.works
        assertTrue(all.size > 1)
        // A query alone narrows the list to w2. With a tag as well, both filters apply and only w1
        // is left.
        val found = (api.works(q = "快速排序") as ApiResult.Ok).value.works
        assertEquals(listOf("w2"), found.map { it.id })
        val tagged = (api.works(tag = "动画", q = "粒子") as ApiResult.Ok).value.works
        assertEquals(listOf("w1"), tagged.map { it.id })
    }

    @Test
    fun baseWithATrailingSlashIsTrimmed() = runBlocking {
        // Both the base getter and real requests must see the trailing slash removed.
        session.apiBase = server.base + "/"
        assertEquals(server.base, api.base)
        assertNotNull(api.latestAppVersion())
        assertTrue(api.health())
        // A null stored base falls back to the default given to the constructor.
        session.apiBase = null
        assertEquals(BuildConfig.DEFAULT_API_BASE, api.base)
    }

    @Test
    fun captchaIdAndExpressionComeUnquotedAndRegisterWithThem() = runBlocking {
        // The captcha is destructured into an id the server holds and a space-separated expression
        // such as "3 + 4", solved here to 7. Any operator other than + is treated as minus.
        val (qid, expr) = (api.captcha() as ApiResult.Ok).value
        assertTrue(qid in server.captchas)
        val (a, op, b) = expr.split(" ")
        val ans = if (op == "+") a.toInt() + b.toInt() else a.toInt() - b.toInt()
        // register, like login, returns null on success.
        assertNull(repo.register("dave", "dave1234", qid, ans.toString()))
        assertEquals("dave", repo.me?.name)
        assertTrue(repo.loggedIn)
    }

    @Test
    fun sessionIsSavedRestoredAndClearedKeepingTheServerAddress() = runBlocking {
        assertNull(repo.login("alice", "alice123"))
        // a cold start over the same prefs
        val again = Repository(session, ApiClient(session, BuildConfig.DEFAULT_API_BASE))
        assertTrue(again.loggedIn)
        // restoreLocal gives the stored author, colour included, without a request. refreshMe then
        // brings the follow list from the server.
        again.restoreLocal()
        assertEquals(Author(id = "u1", name = "alice", color = "#B85450"), again.me)
        again.refreshMe()
        assertEquals("alice", again.me?.name)
        assertEquals(listOf("u2"), again.followIds.toList())

        // Logout clears the user and session but keeps apiBase, so requests still reach the same
        // server.
        again.logout()
        assertFalse(session.loggedIn)
        assertNull(session.userId)
        assertNull(again.me)
        assertEquals(server.base, session.apiBase)
        assertTrue(again.api.works() is ApiResult.Ok)
    }

    @Test
    fun refreshMeClearsTheSessionOn401And403() = runBlocking {
        assertNull(repo.login("alice", "alice123"))
        // Dropping all server tokens makes the stored one invalid, so refreshMe meets a 401 and
        // clears the session, keeping apiBase.
        synchronized(server) { server.tokens.clear() }
        repo.refreshMe()
        assertFalse(session.loggedIn)
        assertNull(repo.me)
        assertEquals(server.base, session.apiBase)

        assertNull(repo.login("alice", "alice123"))
        // A 403 also clears the session, and its server text is kept for a toast.
        server.failNext("GET", "/api/auth/me", 403, "账号已被限制")
        repo.refreshMe()
        assertFalse(session.loggedIn)
        assertEquals("账号已被限制", repo.refreshToastMessage)
    }
}

/*
 * Covers the settings screen and the follows list. Changing the server address is checked both in
 * the session preferences and in what later requests reach. otherServer starts a second stub
 * server that accepts the app's current token as u1, and deadBase gives an address with nothing
 * listening. Some tests write api_base straight into the preferences to redirect the next request.
 * Logout must clear the token and uid but keep api_base.
 */
package com.velsaren.client.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.velsaren.client.AppTest
import com.velsaren.client.BuildConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.StubUser

/** The settings screen and the follows list, through MainActivity against the stubs/ server. */
class SettingsTest : AppTest() {
    override val user = "alice" to "alice123"

    /**
     * The preferences holding the keys "token", "uid" and "api_base" read below.
     */
    private val session get() = ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE)

    /** From anywhere on Main (back from a settings page lands there): the profile tab, then its settings icon. */
    private fun openSettings() {
        click("我的")
        waitText("代码流创作者")
        compose.onNodeWithContentDescription("设置").performClick()
        waitText("账号与通知")
    }

    /** Scrolls the open list until [text] is composed. */
    private fun show(text: String) {
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(textMatcher(text))
    }

    /** The address of a stand-in server that no longer answers. */
    private fun deadBase(): String = StubServer().start().let { val b = it.base; it.stop(); b }

    /**
     * The field is cleared first. An empty address types nothing, so the blank-address case really
     * saves an empty field.
     */
    private fun saveServer(address: String) {
        show("服务器地址")
        click("服务器地址")
        compose.onAllNodes(hasSetTextAction()).onFirst().apply { performTextClearance(); if (address.isNotEmpty()) performTextInput(address) }
        click("保存")
    }

    /** A second stand-in server on which alice is signed in with the app's token; [setUp] changes its state. */
    private fun otherServer(setUp: StubServer.() -> Unit = {}, versionFile: File? = null): StubServer {
        // The version file is passed only when given, so the other tests get the server's default
        // version answer.
        val s = (if (versionFile != null) StubServer(appVersionFile = versionFile) else StubServer()).start()
        // Registers the token saved at login as u1's on the new server, so alice is already signed
        // in there. The !! throws if no token is stored. setUp runs under the same lock.
        synchronized(s) { s.tokens[session.getString("token", null)!!] = "u1"; s.setUp() }
        return s
    }

    @Test
    fun cardOpensMyAuthorPage() {
        openSettings()
        click("我的主页 ›")
        waitText("喜欢做会动的小东西")
    }

    @Test
    fun rowsOpenFollowsNotificationsAndDms() {
        openSettings()
        click("我的关注")
        // The seed has alice following one user, bob.
        waitText("我的关注（1）")
        waitText("bob")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        openSettings()
        click("通知中心")
        waitText("好看！粒子的拖尾是怎么做的？", substring = true)
        openSettings()
        click("私信")
        waitText("你好，能分享一下粒子效果的思路吗？", substring = true)
    }

    @Test
    fun serverAddressSendsLaterCallsThereAndIsKept() {
        // Only this server gets the u1→u3 follow, so seeing carol proves requests went there.
        val other = otherServer({ follows += "u1" to "u3" })
        try {
            openSettings()
            // The trailing slash is dropped: "…/" is stored and used as other.base.
            saveServer(other.base + "/")
            waitText("✅ 服务器正常（${other.base}）")
            assertEquals(other.base, session.getString("api_base", null))
            // A repository built after saving picks up the stored base.
            assertEquals(other.base, newRepository().api.base)
            // Only the other server knows that alice follows carol.
            show("我的关注")
            click("我的关注")
            waitText("carol")
        } finally { other.stop() }
    }

    @Test
    fun blankOrDefaultAddressGoesBackToDefaultAndDeadServerSaysSo() {
        openSettings()
        // An empty address removes api_base and falls back to BuildConfig.DEFAULT_API_BASE. That
        // default does not answer in tests, hence the failure text and the longer timeout.
        saveServer("")
        waitText("❌ 无法连接服务器", timeoutMs = 30_000)
        assertNull(session.getString("api_base", null))
        assertEquals(BuildConfig.DEFAULT_API_BASE, newRepository().api.base)

        saveServer(server.base)
        waitText("✅ 服务器正常（${server.base}）")
        // Typing the default explicitly is also stored as no override (null), not as a copy of the
        // default.
        saveServer(BuildConfig.DEFAULT_API_BASE)
        waitText("❌ 无法连接服务器", timeoutMs = 30_000)
        assertNull(session.getString("api_base", null))

        saveServer(deadBase())
        waitText("❌ 无法连接服务器")
    }

    @Test
    fun newerVersionOffersDownload() {
        // A temp file that the second server serves as its version answer. It is deleted when the
        // JVM exits.
        val file = File.createTempFile("app-version", ".json").apply { deleteOnExit() }
        // An empty apkUrl makes the download open the server's own "/codeflow-app.apk", as checked
        // below.
        file.writeText("""{"versionCode": 11, "versionName": "1.7.0", "apkUrl": "", "note": "修复若干问题"}""")
        val other = otherServer(versionFile = file)
        try {
            openSettings()
            // Written after the screen opened; the check pressed next still goes to the other
            // server, as the v1.7.0 result shows.
            session.edit().putString("api_base", other.base).commit()
            show("检查更新")
            click("检查更新")
            waitText("发现新版本 v1.7.0")
            assertTrue(hasText("修复若干问题"))
            click("下载")
            // Robolectric records started intents instead of launching them, and
            // nextStartedActivity takes the next one.
            val opened = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("${other.base}/codeflow-app.apk", opened.dataString)

            // Rewriting the file changes the next answer. A non-empty apkUrl is opened as given.
            file.writeText("""{"versionCode": 12, "versionName": "1.8.0", "apkUrl": "https://dl.example/app.apk", "note": ""}""")
            click("检查更新")
            waitText("发现新版本 v1.8.0")
            click("下载")
            assertEquals("https://dl.example/app.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
        } finally { other.stop() }
    }

    @Test
    fun noNewerVersionSaysSoAndUnreachableSaysFailed() {
        openSettings()
        show("检查更新")
        click("检查更新")
        // The default stub server reports no newer version.
        waitText("已是最新")
        assertFalse(hasText("发现新版本", substring = true))

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Set while on Main, so the next check goes to an address with nothing listening.
        session.edit().putString("api_base", deadBase()).commit()
        openSettings()
        show("检查更新")
        click("检查更新")
        waitText("检查失败")
    }

    @Test
    fun logoutOnlyAfterConfirmKeepsServerAddress() {
        val token = session.getString("token", null)!!
        openSettings()
        show("退出登录")
        click("退出登录")
        // Cancel must leave the stored token untouched.
        click("取消")
        assertEquals(token, session.getString("token", null))

        click("退出登录")
        waitText("确定退出登录？")
        click("退出")
        waitGone("退出登录")
        assertNull(session.getString("token", null))
        assertNull(session.getString("uid", null))
        // The server address survives logout.
        assertEquals(server.base, session.getString("api_base", null))
        // Polled because the server drops the token only when the logout request arrives.
        compose.waitUntil(10_000) { synchronized(server) { token !in server.tokens } }
    }

    @Test
    fun followsListShowsFirst16WithCountNoteAndOpensAuthor() {
        synchronized(server) {
            // Adds fans x1..x17 after the seeded bob, 18 follows in all. Sixteen shown means bob +
            // fan1..fan15, so fan15 is listed and fan16 is not.
            for (i in 1..17) { server.users += StubUser("x$i", "fan$i", "pw"); server.follows += "u1" to "x$i" }
        }
        openSettings()
        click("我的关注")
        waitText("我的关注（18）")
        waitText("bob")
        show("仅显示前 16 位，共 18 位")
        assertTrue(hasText("fan15"))
        assertFalse(hasText("fan16"))
        // Scrolls back up to bob after the note at the end.
        show("bob")
        click("bob")
        waitText("算法爱好者")
    }

    @Test
    fun unfollowFromListUpdatesListAndServer() {
        openSettings()
        click("我的关注")
        waitText("bob")
        settle()
        click("取消关注")
        waitText("还没有关注任何人", substring = true)
        // The list change alone is not enough; the server must also have dropped u1→u2.
        compose.waitUntil(10_000) { synchronized(server) { ("u1" to "u2") !in server.follows } }
        assertTrue(hasText("我的关注（0）"))
    }

    @Test
    fun noFollowsShowsEmptyState() {
        // Clears every follow, not only alice's.
        synchronized(server) { server.follows.clear() }
        openSettings()
        click("我的关注")
        waitText("还没有关注任何人", substring = true)
        assertFalse(hasText("bob"))
    }

    @Test
    fun followsErrorRetries() {
        openSettings()
        // Written after settings opened, so only the follows load hits the dead address. Restoring
        // server.base before retry lets the same list load.
        session.edit().putString("api_base", deadBase()).commit()
        click("我的关注")
        waitText("重试")
        assertFalse(hasText("bob"))
        session.edit().putString("api_base", server.base).commit()
        click("重试")
        waitText("bob")
    }
}

/*
 * Drives the notifications tab through the app's UI, and seeds and inspects the shared stub server
 * directly. Helpers add notifications to the server under its lock, read read-flags back from it,
 * scroll lazy lists until a label is composed, and leave and re-enter the tab to force a reload.
 * Each failure case arms server.failNext before the action that sends the request. Expectations
 * rely on the seed: n1 is alice's unread comment notice and n2 her unread DM notice.
 */
package com.velsaren.client.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.velsaren.client.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubNotif
import androidx.compose.ui.test.hasText as textMatcher

/** The notifications tab, through MainActivity against the stubs/ server. */
class NotificationsTest : AppTest() {
    override val user = "alice" to "alice123"

    /**
     * Every notification built here is addressed to "u1". fromName is looked up by id in
     * server.users, and first() throws if that id is not seeded. createdAt is one minute back, so
     * the item sorts as recent.
     */
    private fun notif(id: String, type: String, from: String?, workId: String?, text: String = "", read: Boolean = false) =
        StubNotif(id, "u1", type, from, from?.let { f -> server.users.first { it.id == f }.name }, workId, text, System.currentTimeMillis() - 60_000, read)
    /**
     * This and isRead lock server, as every direct access to its lists in these tests does.
     */
    private fun add(vararg n: StubNotif) = synchronized(server) { server.notifications += n }
    private fun isRead(id: String) = synchronized(server) { server.notifications.first { it.id == id }.read }
    /**
     * hasText without substring requires one of the node's texts to equal each label exactly. The
     * tab item therefore matches only when its merged texts contain both "通知" and the count n, for
     * example "3".
     */
    private fun badge(n: String) = compose.onAllNodes(textMatcher("通知") and textMatcher(n)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Lazy lists compose only visible rows, so a label further down is absent until scrolled to.
     * performScrollToNode fails the test if no row has exactly that text.
     */
    private fun show(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(textMatcher(text))
    }

    /** Leaves the notifications tab and comes back, so it loads again. */
    private fun reopen() {
        click("首页")
        click("通知")
    }

    @Test
    fun loggedOutOffersLogin() {
        click("我的")
        waitText("代码流创作者")
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(textMatcher("退出登录"))
        click("退出登录")
        click("退出")
        waitGone("退出登录")
        // Leaves the settings screen so the bottom bar with "通知" is reachable again.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("通知")
        click("去登录")
        waitText("密码")
    }

    @Test
    fun listShowsEveryKindThenEmptyAndErrorWithRetry() {
        // These four come on top of the seed's comment and DM notices, giving one row per type. k4
        // is already read and has no work.
        add(notif("k1", "like", "u3", "w1"), notif("k2", "fav", "u3", "w5"), notif("k3", "reply", "u2", "w1", "回复：拖尾用透明度"),
            notif("k4", "follow", "u3", null, read = true))
        click("通知")
        waitText("赞了你的作品")
        for (t in listOf("收藏了你的作品", "回复：拖尾用透明度", "关注了你", "评论了你的作品", "给你发了私信")) show(t)
        // "全部已读" is offered here because unread items exist.
        assertTrue(hasText("全部已读"))

        // toList copies the list before removeAll empties u1's entries, so the saved copy survives
        // for the restore below.
        val saved = synchronized(server) { server.notifications.toList().also { server.notifications.removeAll { n -> n.userId == "u1" } } }
        reopen()
        waitText("还没有通知", substring = true)

        synchronized(server) { server.notifications += saved }
        // Leaves the tab first so the GET made on reopening is the one failNext is armed for.
        click("首页")
        server.failNext("GET", "/api/notifications", 500, "通知加载失败")
        click("通知")
        waitText("通知加载失败")
        click("重试")
        waitText("评论了你的作品")
    }

    @Test
    fun tappingMarksReadAndOpensTarget() {
        // No work is expected to exist with id "gone", so opening k2 should show the not-found
        // text.
        add(notif("k1", "fav", "u3", "w5"), notif("k2", "like", "u3", "gone"))
        click("通知")
        waitText("收藏了你的作品")
        show("评论了你的作品")
        click("评论了你的作品")
        waitText("霓虹粒子")
        // Opening the seed's comment notice (n1) must also mark it read on the server. The wait
        // allows for that request to finish after navigation.
        compose.waitUntil(10_000) { isRead("n1") }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        show("收藏了你的作品")
        click("收藏了你的作品")
        waitText("Kotlin 扩展函数小抄")
        compose.activity.onBackPressedDispatcher.onBackPressed()

        show("赞了你的作品")
        click("赞了你的作品")
        waitText("作品不存在", substring = true)

        show("给你发了私信")
        click("给你发了私信")
        waitText("你好，能分享一下粒子效果的思路吗？")
        compose.waitUntil(10_000) { isRead("n2") }
        waitText("bob")
    }

    @Test
    fun markAllReadOnlyWhenServerAccepts() {
        click("通知")
        waitText("评论了你的作品")
        compose.waitUntil(10_000) { badge("3") } // 2 unread notifications + 1 unread DM
        server.failNext("POST", "/api/notifications/read-all", 500, "失败")
        click("全部已读")
        // runCatching fails when waitGone times out, meaning the button stayed for 1.5 s after the
        // forced 500. Together with n1 still unread, this shows nothing changed locally or on the
        // server.
        assertTrue(runCatching { waitGone("全部已读", timeoutMs = 1_500) }.isFailure && !isRead("n1"))

        click("全部已读")
        waitGone("全部已读")
        assertTrue(isRead("n1") && isRead("n2"))
        // After the real mark-all, only the unread DM is left, so the badge drops from 3 to 1.
        compose.waitUntil(10_000) { badge("1") && !badge("3") }
    }
}

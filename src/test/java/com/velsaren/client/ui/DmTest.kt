/*
 * Drives the private-message list and chat through MainActivity as alice (u1) against the stubs
 * server. Tests seed messages with msg, which dates each one some minutes before now, and add them
 * under the server's lock. The list is reached from the profile tab and a chat from its row. The
 * chat header leads on to the author page. Checks compare the screen with server state awaited by
 * waitUntil, and with the badge on the 通知 tab.
 */
package com.velsaren.client.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velsaren.client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubMessage
import androidx.compose.ui.test.hasText as textMatcher

/** The DM list and the chat, through MainActivity against the stubs/ server. */
class DmTest : AppTest() {
    override val user = "alice" to "alice123"

    private fun addMessages(vararg m: StubMessage) = synchronized(server) { server.messages += m }
    /**
     * Timestamps count back from now in milliseconds, so 5 minutes ago is now minus 300 000.
     */
    private fun msg(id: String, from: String, to: String, text: String, minutesAgo: Long) =
        StubMessage(id, from, to, text, System.currentTimeMillis() - minutesAgo * 60_000)
    /**
     * True when some node carries both the 通知 label and the text n, that is, the tab showing a
     * badge of n.
     */
    private fun badge(n: String) = compose.onAllNodes(textMatcher("通知") and textMatcher(n)).fetchSemanticsNodes().isNotEmpty()
    private fun top(text: String) = text(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * The profile page is awaited before its 私信 entry is tapped.
     */
    private fun openList() {
        click("我的")
        waitText("代码流创作者")
        click("私信")
    }

    private fun send(text: String) {
        // Replacing the content makes each send start from an empty field, even after a failure
        // left text in it.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        // The button is a spinner while the previous message is being sent.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitForIdle()
    }

    @Test
    fun listShowsConversationsNewestFirst() {
        // carol (u3) writes twice, 8 and 5 minutes ago. Her row shows the newer message, 5 分钟前,
        // and 2 unread, above bob's 30-minute-old row with 1.
        addMessages(msg("x1", "u3", "u1", "第一条", 8), msg("x2", "u3", "u1", "卡罗的新消息", 5))
        openList()
        waitText("卡罗的新消息")
        assertTrue(hasText("你好，能分享一下粒子效果的思路吗？") && hasText("5 分钟前") && hasText("30 分钟前"))
        assertTrue(hasText("2") && hasText("1"))
        assertTrue(top("carol") < top("bob"))
    }

    @Test
    fun emptyStateThenErrorWithRetry() {
        // The seeded messages are taken off the server and kept, then put back before 重试 so the
        // retry can succeed.
        val seeded = synchronized(server) { server.messages.toList().also { server.messages.clear() } }
        openList()
        waitText("还没有私信", substring = true)
        // Queued only after the empty list has loaded, so the manual refresh is what meets it.
        server.failNext("GET", "/api/messages/conversations", 500, "会话加载失败")
        compose.onNodeWithContentDescription("刷新").performClick()
        waitText("会话加载失败")
        addMessages(*seeded.toTypedArray())
        click("重试")
        waitText("bob")
    }

    @Test
    fun loggedOutListLeadsToLogin() {
        click("我的")
        waitText("代码流创作者")
        compose.onNodeWithContentDescription("设置").performClick()
        // The first scrollable list is scrolled to reach logout and, after signing out, the 私信
        // entry.
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        list.performScrollToNode(textMatcher("退出登录"))
        click("退出登录")
        click("退出")
        waitGone("退出登录")
        list.performScrollToNode(textMatcher("私信"))
        click("私信")
        // A signed-out tap on 私信 offers login, which leads to the password form.
        click("去登录")
        waitText("密码")
    }

    @Test
    fun openingChatShowsThreadAtEndAndMarksRead() {
        // Adds 24 old messages from alice to bob, 199 to 176 minutes ago, and her reply from 10
        // minutes ago. Together they run past the first screen of the chat.
        addMessages(*(1..24).map { msg("o$it", "u1", "u2", "旧消息$it", 200L - it) }.toTypedArray(), msg("mine", "u1", "u2", "我的回复", 10))
        compose.waitUntil(10_000) { badge("3") } // bottom bar: 2 unread notifications + 1 unread DM
        openList()
        click("bob")
        waitText("我的回复")
        text("我的回复").assertIsDisplayed()
        assertTrue(!hasText("旧消息7")) // the page's first message is scrolled off
        val theirs = text("你好，能分享一下粒子效果的思路吗？").fetchSemanticsNode().boundsInRoot
        val mine = text("我的回复").fetchSemanticsNode().boundsInRoot
        // Bob's message sits above and to the left of alice's own, which reaches further right.
        assertTrue(theirs.top < mine.top && mine.right > theirs.right && theirs.left < mine.left)
        // Opening the chat must mark every message to u1 read on the server.
        compose.waitUntil(10_000) { synchronized(server) { server.messages.none { it.to == "u1" && !it.read } } }
        compose.onNodeWithContentDescription("返回").performClick()
        // Two backs leave the chat and the list, and the badge falls from 3 to 2 once the DM is
        // read.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitUntil(10_000) { badge("2") && !badge("3") }
    }

    @Test
    fun loadOlderPagesBackUntilNoMore() {
        // 41 messages from bob, 499 to 459 minutes ago, all older than the seeded one, give
        // several pages of history.
        addMessages(*(1..41).map { msg("o$it", "u2", "u1", "旧消息$it", 500L - it) }.toTypedArray())
        openList()
        click("bob")
        waitText("你好，能分享一下粒子效果的思路吗？")
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        list.performScrollToNode(textMatcher("查看更早的消息"))
        // Matches the request for an older page, with its before query.
        server.failNext("GET", "/api/messages/conversations/u2?before", 500, "更早的加载失败")
        click("查看更早的消息")
        waitText("更早的加载失败")
        // The second tap succeeds. 旧消息3 arriving without 旧消息2 shows that one page came, and the
        // error is gone.
        click("查看更早的消息")
        waitText("旧消息3")
        assertTrue(!hasText("旧消息2") && !hasText("更早的加载失败"))
        list.performScrollToNode(textMatcher("查看更早的消息"))
        click("查看更早的消息")
        // After the last page, neither the button nor the loading label remains.
        waitText("旧消息1")
        assertTrue(!hasText("查看更早的消息") && !hasText("加载中…"))
    }

    @Test
    fun sendShowsMessageAndFailureRestoresText() {
        openList()
        click("bob")
        waitText("你好，能分享一下粒子效果的思路吗？")
        send("今晚写好发你")
        waitText("今晚写好发你")
        compose.waitUntil(10_000) { synchronized(server) { server.messages.any { it.text == "今晚写好发你" && it.from == "u1" } } }
        // The sent message shows exactly once, and the field is emptied.
        assertEquals(1, compose.onAllNodes(textMatcher("今晚写好发你")).fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodes(hasSetTextAction() and textMatcher("今晚写好发你")).fetchSemanticsNodes().isEmpty())

        server.failNext("POST", "/api/messages/conversations/u2", 500, "发送失败了")
        send("这条会失败")
        waitText("发送失败了")
        // On failure the text shows once, in the field, so it is back in the input and not in the
        // thread.
        assertEquals(1, compose.onAllNodes(textMatcher("这条会失败")).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodes(hasSetTextAction() and textMatcher("这条会失败")).fetchSemanticsNodes().size)

        val count = synchronized(server) { server.messages.size }
        // A whitespace-only message adds nothing on the server.
        send("   ")
        compose.waitForIdle()
        assertEquals(count, synchronized(server) { server.messages.size })
    }

    @Test
    fun headerOpensProfileAndBackReturnsToOpener() {
        openList()
        click("bob")
        waitText("你好，能分享一下粒子效果的思路吗？")
        compose.onNodeWithContentDescription("返回").performClick()
        waitText("私信") // back on the list
        click("bob")
        // The second bob tap hits the chat header, which opens bob's author page.
        click("bob") // the header
        waitText("算法爱好者")
        click("私信")
        waitText("你好，能分享一下粒子效果的思路吗？")
        // Back from a chat opened on the author page returns there, not to the list.
        compose.onNodeWithContentDescription("返回").performClick()
        waitText("算法爱好者")
    }
}

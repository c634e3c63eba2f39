/*
 * Drives a work's detail screen and its comments through MainActivity against the stubs server,
 * opening works from the search tab. Helpers scroll the list to a text, tap reply links through
 * their semantics action, type into the single text field and send. They also read a work's server
 * comments under the server's lock. Bounds helpers compare positions to check indents and order.
 * Server-side effects are awaited with waitUntil rather than checked at once.
 */
package com.velsaren.client.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.velsaren.client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.shadows.ShadowToast
import stubs.StubComment

/** A work's detail card and its comments, through MainActivity against the stubs/ server. */
class CommentsTest : AppTest() {
    /** Outer to the server rule, so [user] knows the test: tests named loggedOut* start signed out. */
    @get:Rule(order = -2)
    val testName = TestName()

    /**
     * Any test whose name does not start with loggedOut signs in as alice.
     */
    override val user: Pair<String, String>?
        get() = if (testName.methodName.startsWith("loggedOut")) null else "alice" to "alice123"

    /** Opens a work from the search tab (a query of its first two characters, then its row). */
    private fun open(title: String) {
        click("搜索")
        // Replacing rather than appending clears the query left by an earlier open.
        compose.onNode(hasSetTextAction()).performTextReplacement(title.take(2))
        click(title)
        waitText("作品详情")
    }

    /** Scrolls the list to [text], waiting for it to arrive (comments load after the card). */
    private fun show(text: String) = compose.waitUntil(10_000) {
        // A scroll that fails because the text has not arrived yet is caught and retried until the
        // 10 s limit.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(withText(text)) }.isSuccess
    }

    /** "回复" is a bare text label, which can measure empty under Robolectric's fonts; its click action is used. */
    private fun reply(i: Int) {
        compose.onAllNodesWithText("回复")[i].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Needs exactly one text field on screen, since onNode fails on none or several.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    private fun send() {
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitForIdle()
    }

    /**
     * A new list filtered under the server's lock.
     */
    private fun comments(workId: String): List<StubComment> = synchronized(server) { server.comments.filter { it.workId == workId } }

    /**
     * Both helpers take the first node with the text and use root-relative bounds, so positions
     * compare across nodes.
     */
    private fun left(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.left
    private fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test
    fun cardShowsWorkLivePreviewAndCommentsWithReplies() {
        synchronized(server) { server.works.first { it.id == "w1" }.prompt = "画一团会炸开的彩色粒子" }
        open("霓虹粒子")
        listOf("alice", "▶ 可玩", "点击画布会炸开一团彩色粒子", "画一团会炸开的彩色粒子", "👆 可交互预览 · 直接操作试试",
            "canvas", "动画").forEach { show(it) }
        // The expected label is built from the server's own view count for w1.
        show("${synchronized(server) { server.works.first { it.id == "w1" }.views }} 次浏览")
        show("每帧盖一层半透明的黑色")
        waitText("好看！粒子的拖尾是怎么做的？")
        // The reply is drawn inset under its root.
        assertTrue(left("每帧盖一层半透明的黑色") > left("好看！粒子的拖尾是怎么做的？"))
    }

    @Test
    fun cardShowsSourceAndNoCommentsShowsEmptyState() {
        // This work shows a 展示 badge and its source instead of the interactive preview, and it has
        // no comments.
        open("渐变按钮")
        waitText("◧ 展示")
        waitText("padding: 12px 24px;", substring = true)
        assertFalse(hasText("👆 可交互预览 · 直接操作试试"))
        show("No comments yet")
    }

    @Test
    fun postKeepsLinesAndBlankCannotBeSent() {
        open("渐变按钮")
        show("No comments yet")
        // Both an empty field and a whitespace-only field are sent, and neither may reach the
        // server.
        send()
        type("   ")
        send()
        assertTrue(comments("w3").isEmpty())

        // The newline survives on screen and in the stored text, and the comment is top-level with
        // no parent.
        type("第一行\n第二行")
        send()
        show("第一行\n第二行")
        compose.waitUntil(10_000) { comments("w3").size == 1 }
        assertEquals("第一行\n第二行", comments("w3").single().text)
        assertEquals(null, comments("w3").single().parentId)
        assertFalse(hasText("No comments yet"))

        // A second comment lands below the first, and stays there once the work is opened again.
        type("第二条")
        send()
        show("第二条")
        compose.waitUntil(10_000) { comments("w3").size == 2 }
        // Reopening loads the comments again, and the first must still sit above the second.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        open("渐变按钮")
        show("第二条")
        assertTrue(top("第一行\n第二行") < top("第二条"))
    }

    @Test
    fun loggedOutSendAndLikeLeadToLogin() {
        open("渐变按钮")
        // Logged out, sending and liking each open the login form, and neither changes the server.
        type("你好")
        send()
        waitText("账号")
        assertTrue(comments("w3").isEmpty())
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        open("霓虹粒子")
        show("2")
        click("2")
        waitText("账号")
        assertTrue(synchronized(server) { "u1" !in server.works.first { it.id == "w1" }.likes })
    }

    @Test
    fun failedReplyKeepsTargetAndRetries() {
        // Two queued failures: the first send and the first retry both fail, and only a later
        // retry reaches the server.
        repeat(2) { server.failNext("POST", "/api/works/w1/comments", 500, "评论服务暂不可用") }
        open("霓虹粒子")
        show("好看！粒子的拖尾是怎么做的？")
        // The first reply link belongs to bob's root comment.
        reply(0)
        waitText("回复 @bob")
        type("请问用的什么颜色")
        send()
        waitText("评论服务暂不可用")
        click("重试")
        waitText("评论服务暂不可用")
        // A failed retry keeps the draft and the reply target.
        assertTrue(hasText("回复 @bob"))
        assertTrue(comments("w1").none { it.text == "请问用的什么颜色" })
        // Two taps before the screen updates post the comment once.
        val retry = text("重试").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { retry(); retry() }
        waitGone("评论服务暂不可用")
        compose.waitUntil(10_000) { comments("w1").any { it.text == "请问用的什么颜色" } }
        settle()
        // single() fails on a duplicate, so exactly one comment was posted, still as a reply to
        // c1.
        assertEquals("c1", comments("w1").single { it.text == "请问用的什么颜色" }.parentId)
        waitGone("回复 @bob")
    }

    @Test
    fun replyToReplyNamesAddresseeCancelsAndLandsUnderRoot() {
        open("霓虹粒子")
        show("好看！粒子的拖尾是怎么做的？")
        reply(0)
        waitText("回复 @bob")
        // Cancel drops the reply target.
        click("取消")
        waitGone("回复 @bob")

        // The second reply link belongs to alice's reply under c1. Answering it names alice but
        // attaches to the root, c1.
        reply(1)
        waitText("回复 @alice")
        type("补充：透明度 0.2")
        send()
        compose.waitUntil(10_000) { comments("w1").any { it.text == "补充：透明度 0.2" } }
        val posted = comments("w1").first { it.text == "补充：透明度 0.2" }
        assertEquals("c1", posted.parentId)
        assertEquals("alice", posted.replyTo)
        show("补充：透明度 0.2")
        waitGone("回复 @alice")
        // Same left edge as the existing reply, so it is one level inset and no deeper.
        assertEquals(left("每帧盖一层半透明的黑色"), left("补充：透明度 0.2"))
    }

    @Test
    fun likeAndFavouriteFromCard() {
        waitText("霓虹粒子") // in the feed, whose copy of the work the detail's counts follow
        open("霓虹粒子")
        show("2")
        // w1 has 2 likes and 1 favourite, so liking gives 3 and favouriting gives 2.
        click("2")
        compose.waitUntil(10_000) { synchronized(server) { "u1" in server.works.first { it.id == "w1" }.likes } }
        waitText("3")
        click("1")
        compose.waitUntil(10_000) { synchronized(server) { "u1" in server.works.first { it.id == "w1" }.favorites } }
        waitText("2")
    }

    @Test
    fun copyPromptToClipboard() {
        synchronized(server) { server.works.first { it.id == "w1" }.prompt = "画一团会炸开的彩色粒子" }
        open("霓虹粒子")
        show("📋 复制")
        click("📋 复制")
        // The prompt is read back from the system clipboard, and the toast text from Robolectric's
        // shadow.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("画一团会炸开的彩色粒子", clip.getItemAt(0).text.toString())
        assertEquals("✨ 提示词已复制", ShadowToast.getTextOfLatestToast())
    }
}

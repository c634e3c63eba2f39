package com.velsaren.client.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.velsaren.client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Publish and edit, and the form's helpers, through MainActivity against the stubs/ server. */
@Config(qualifiers = "w411dp-h891dp")
class PublishTest : AppTest() {
    override val user = "alice" to "alice123"

    // Text fields in form order: 0 title, 1 description, 2 prompt, 3 tags, 4 code.
    private fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i].performScrollTo()
    private fun value(i: Int) = field(i).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun fill(i: Int, s: String) { field(i).performTextReplacement(s); compose.waitForIdle() }
    /** Chips sit in horizontally scrolling rows, where the injected tap did not reach them; use their click action. */
    private fun chip(s: String) {
        waitText(s)
        compose.onAllNodesWithText(s).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    /** Waits for a snackbar, then lets it time out so the next one is not queued behind it. */
    private fun snack(msg: String) {
        waitText(msg, substring = true)
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
    }
    private fun submit() = tap("🚀 发布到 代码流")
    private fun openForm() { waitText("霓虹粒子"); click("发布"); waitText("发布作品") }

    @Test
    fun publishSendsTheFormAndShowsTheWorkInFeedAndProfile() {
        openForm()
        fill(0, "多行作品"); fill(1, "一句话"); fill(2, "画一个圆")
        fill(3, "a，b,c d e f")
        fill(4, "<html>\n<body>hi</body>\n</html>")
        submit()
        // Back on the feed tab (the form's title field also shows the title until it has gone), newest first.
        waitText("查看作者 ›")
        waitGone("发布作品")
        assertTrue(hasText("多行作品"))
        synchronized(server) {
            val w = server.works.last()
            assertEquals("多行作品" to "一句话", w.title to w.description)
            assertEquals("<html>\n<body>hi</body>\n</html>", w.code)
            assertEquals(listOf("a", "b", "c", "d", "e"), w.tags)
            assertEquals("画一个圆", w.prompt)
        }
        click("我的")
        waitText("多行作品")
    }

    @Test
    fun emptyTitleOrCodeIsRefused() {
        openForm()
        fill(4, "<p>x</p>")
        submit()
        snack("标题不能为空")
        fill(0, "只有标题"); fill(4, "")
        submit()
        snack("发布失败：代码不能为空")
        synchronized(server) { assertEquals(5, server.works.size) }
    }

    @Test
    fun templatesAndCodeHelpers() {
        openForm()
        // A template fills title and code, and the live preview renders the code with the server base.
        chip("像素涂鸦板")
        assertEquals("像素涂鸦板", value(0))
        assertTrue(value(4).contains("repeat('+N+',1fr)"))
        snack("已套用「像素涂鸦板」模板")
        compose.waitUntil(10_000) { webViews().isNotEmpty() }
        val load = shadowOf(webViews().first()).lastLoadDataWithBaseURL
        assertEquals(server.base, load.baseUrl)
        assertTrue(load.data.contains("像素涂鸦板"))
        // AI paste: clean code is left alone; fences and chatter before the document are cut.
        chip("AI 粘贴")
        snack("没有需要清洗的内容")
        fill(4, "好的，代码如下：\n```html\n<!DOCTYPE html><p>x</p>\n```\n")
        chip("AI 粘贴")
        assertEquals("<!DOCTYPE html><p>x</p>", value(4))
        snack("已自动清洗")
        // Copy puts the code on the clipboard; clear empties it, after which AI paste has nothing.
        tap("📋 复制")
        val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("<!DOCTYPE html><p>x</p>", clip.primaryClip?.getItemAt(0)?.text.toString())
        snack("已复制 23 字符")
        tap("🗑️ 清空")
        snack("代码已清空")
        assertEquals("", value(4))
        chip("AI 粘贴")
        snack("源码框是空的")
    }

    @Test
    fun promptDiceTagChipsAndIdeaTemplates() {
        openForm()
        tap("🎲 随机灵感")
        val first = value(2)
        assertTrue(first.isNotBlank())
        tap("🎲 随机灵感")
        assertNotEquals(first, value(2))
        chip("3D"); chip("动画"); chip("3D")
        assertEquals("3D 动画", value(3))
        tap("展开 8 个模板")
        chip("极简番茄钟")
        assertEquals("极简番茄钟", value(0))
    }

    @Test
    fun editFromProfileSavesAndShowsTheProfile() {
        waitText("霓虹粒子")
        click("我的")
        tap("编辑")
        waitText("编辑作品")
        assertEquals("霓虹粒子", value(0))
        assertEquals("canvas 动画", value(3))
        fill(0, "霓虹粒子二代"); fill(3, "canvas")
        tap("保存修改")
        waitText("代码流创作者")
        waitText("霓虹粒子二代")
        synchronized(server) {
            val w = server.works.first { it.id == "w1" }
            assertEquals("霓虹粒子二代" to listOf("canvas"), w.title to w.tags)
        }
        click("首页")
        waitText("霓虹粒子二代")
    }
}

/*
 * Exercises the search tab against the stub server's seed. Typing replaces the query text, and
 * each assertion waits for the result count or a matching title. Errors are armed with failNext
 * before the query that triggers them, then retried. Each query below is chosen to match exactly
 * one field of one seeded work.
 */
package com.velsaren.client.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.velsaren.client.AppTest
import org.junit.Assert.assertFalse
import org.junit.Test

/** Search by text and hot tags, through MainActivity against the stubs/ server. */
class SearchTest : AppTest() {
    private fun type(q: String) {
        // onNode requires exactly one text field on screen and fails the test otherwise.
        compose.onNode(hasSetTextAction()).performTextReplacement(q)
        compose.waitForIdle()
    }

    private fun openSearch() {
        waitText("霓虹粒子")
        click("搜索")
        waitText("热门标签")
    }

    @Test
    fun queryMatchesTitleDescriptionTagsOrCodeAndClearingReturnsToHotTags() {
        openSearch()
        type("排序")
        waitText("找到 1 个作品")
        text("快速排序")
        type("炸开") // in w1's description only
        waitText("霓虹粒子")
        type("CSS") // w3's tag only
        waitText("渐变按钮")
        waitText("找到 1 个作品")
        type("quickSort") // in w2's code only
        waitText("快速排序")
        // The clear icon empties the query, which must bring back the hot-tag view with no result
        // count.
        compose.onNodeWithContentDescription("清空").performClick()
        waitText("热门标签")
        assertFalse(hasText("找到", substring = true))
    }

    @Test
    fun tappingAHotTagSearchesIt() {
        openSearch()
        click("#动画")
        // Two seeded works carry the tag "动画".
        waitText("找到 2 个作品")
        text("霓虹粒子"); text("渐变按钮")
    }

    @Test
    fun noMatchShowsEmptyStateAndErrorRetries() {
        openSearch()
        type("没有这种作品")
        waitText("没有找到「没有这种作品」相关的作品", substring = true)
        // Armed before typing, so the search started by the next query is the one that fails.
        // Retry then repeats it.
        server.failNext("GET", "/api/search", 500, "搜索服务挂了")
        type("排序")
        waitText("搜索服务挂了")
        click("重试")
        waitText("找到 1 个作品")
    }

    @Test
    fun resultOpensTheWorksCommentsPage() {
        openSearch()
        type("排序")
        waitText("找到 1 个作品")
        click("快速排序")
        waitText("作品详情")
        waitText("二十行的快速排序，附注释")
    }
}

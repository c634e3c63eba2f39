/*
 * Drives the home feed pager through MainActivity, starting logged out, against the stubs server.
 * Tests change works and their likes on the server under its lock, then scroll the pager by index,
 * refresh or pull down, and check what the pages show. Paging is checked with a work added after
 * the first batch, which turns up at the end. Errors come from failNext on GET /api/works. The
 * colour of a failed batch's banner is checked by drawing the real window into a bitmap.
 */
package com.velsaren.client.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.velsaren.client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubWork

/** The feed, through MainActivity against the stubs/ server (starts logged out). */
class FeedTest : AppTest() {
    /**
     * The feed is the one node that scrolls to an index.
     */
    private fun pager() = compose.onNode(hasScrollToIndexAction())
    /**
     * Takes no lock itself, so callers wrap it in synchronized(server).
     */
    private fun w(id: String) = server.works.first { it.id == id }
    private fun addWork(id: String, title: String) = synchronized(server) {
        // Dated now, by u3, with a one-line page, so it is the newest work on the server.
        server.works += StubWork(id, title, "", "u3", listOf("新"), "<p>hi</p>", publishedAt = System.currentTimeMillis())
    }

    @Test
    fun showsWorksNewestFirstAndLoadsTheNextBatchNearTheEnd() {
        text("霓虹粒子").assertIsDisplayed()
        text("快速排序").assertIsNotDisplayed()
        // A work the server gets after the first page arrives with the next batch, fetched near the end.
        addWork("w9", "后来的作品")
        // Scrolls one page at a time up to index 4 and lets each settle, so the near-end load
        // starts as it would for a user.
        for (i in 1..4) { pager().performScrollToIndex(i); compose.waitForIdle() }
        text("Kotlin 扩展函数小抄").assertIsDisplayed()
        // Although newest, the added work comes after the first batch, at index 5.
        pager().performScrollToIndex(5)
        text("后来的作品").assertIsDisplayed()
        // The next batch brings nothing new: the feed has ended and shows no error.
        compose.waitForIdle()
        assertFalse(hasText("加载失败") || hasText("刷新失败"))
        // The end is reached quietly, with no error text and the added work shown only once.
        assertEquals(1, compose.onAllNodes(textMatcher("后来的作品")).fetchSemanticsNodes().size)
    }

    @Test
    fun pullRefreshErrorRetryAndRefreshButtonReload() {
        waitText("霓虹粒子")
        server.failNext("GET", "/api/works", 500, "信息流挂了")
        // A swipe from just below the pager's top to its bottom is a pull to refresh, and it meets
        // the queued failure.
        pager().performTouchInput { swipeDown(startY = top + 5f, endY = bottom) }
        waitText("信息流挂了")
        click("重试")
        waitText("霓虹粒子")
        addWork("w9", "刷新出来的")
        // The toolbar refresh reloads, and the new work is on the first page.
        compose.onNodeWithContentDescription("刷新").performClick()
        text("刷新出来的").assertIsDisplayed()
    }

    /** Drawn for real, so the banner can be seen over the card below it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun failedNextBatchShowsItsBannerOverTheCard() {
        waitText("霓虹粒子")
        settle()
        // Pages 3 and 4 are both near the end, and each asks for the next batch.
        repeat(2) { server.failNext("GET", "/api/works", 500, "下一批挂了") }
        pager().performScrollToIndex(3)
        waitText("下一批挂了")
        val bounds = text("下一批挂了").fetchSemanticsNode().boundsInWindow
        val window = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { window.draw(Canvas(shot)) }
        // The pixel 4 px left of the banner text, at its vertical middle, must be the light
        // scheme's errorContainer, so the banner is drawn over the card beneath.
        assertEquals(lightColorScheme().errorContainer.toArgb(), shot.getPixel(bounds.left.toInt() - 4, bounds.center.y.toInt()))
    }

    @Test
    fun likeAndFavouriteNeedLoginThenCountOnCardAndServer() {
        // w1 starts with 2 likes and 1 favourite, so after the refresh the card shows 12 and 21.
        synchronized(server) { w("w1").likes += (1..10).map { "x$it" }; w("w1").favorites += (1..20).map { "y$it" } }
        waitText("霓虹粒子")
        compose.onNodeWithContentDescription("刷新").performClick()
        // Logged out, tapping the like count opens login.
        click("12")
        waitText("欢迎回来")
        compose.onNode(hasSetTextAction() and textMatcher("账号")).performTextInput("alice")
        compose.onNode(hasSetTextAction() and textMatcher("密码")).performTextInput("alice123")
        click("登录")
        click("首页")
        // The login's refresh of likes and badges is in before the first like.
        settle()
        // Logged in, the counts go 12 to 13 and 21 to 22. Tapping 13 then takes the like back to
        // 12 and off the server.
        click("12")
        waitText("13")
        click("21")
        waitText("22")
        synchronized(server) { assertTrue("u1" in w("w1").likes && "u1" in w("w1").favorites) }
        click("13")
        waitText("12")
        synchronized(server) { assertFalse("u1" in w("w1").likes) }
    }

    @Test
    fun cardOpensCommentsAndAuthor() {
        synchronized(server) { w("w1").likes += (1..4).map { "x$it" }; w("w2").favorites += "y1" }
        waitText("霓虹粒子")
        compose.onNodeWithContentDescription("刷新").performClick()
        // After the refresh w1 shows 6 likes, and the 2 tapped next opens the work's detail.
        waitText("6")
        click("2")
        waitText("作品详情")
        waitText("点击画布会炸开一团彩色粒子")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("查看作者 ›")
        waitText("喜欢做会动的小东西")
    }

    @Test
    fun runnableWorkShowsLivePreviewOtherShowsHighlightedSource() {
        waitText("霓虹粒子")
        compose.waitUntil(10_000) { webViews().isNotEmpty() }
        // Robolectric's shadow WebView records the last loadDataWithBaseURL call: the preview page
        // uses the server as its base and carries its canvas code inline.
        val load = shadowOf(webViews().first()).lastLoadDataWithBaseURL
        assertEquals(server.base + "/", load.baseUrl)
        assertTrue(load.data.contains("getContext('2d')"))
        pager().performScrollToIndex(1)
        // The second work is shown as source text, not as a preview.
        text("function quickSort(a)", substring = true).assertIsDisplayed()
    }
}

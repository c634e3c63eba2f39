/*
 * Checks the profile tab on a tall 411×891 dp screen: its stats, its two lists, the buttons
 * leading elsewhere, logout, and deleting a work. Tests change the stub server's works and
 * notifications under its lock before opening the tab, then compare the UI with the server's
 * state. clickTop separates the profile's own entries from same-named bottom-bar items by picking
 * the node nearest the top. A server delete failure is armed with failNext just before the confirm
 * is pressed.
 */
package com.velsaren.client.ui

import androidx.compose.ui.test.hasText as textMatcher
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.velsaren.client.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The 我的 tab and deleting a work from it, through MainActivity against the stubs/ server. */
@Config(qualifiers = "w411dp-h891dp")
class ProfileTest : AppTest() {
    override val user = "alice" to "alice123"

    /**
     * Gives null once the work has been deleted on the server.
     */
    private fun work(id: String) = synchronized(server) { server.works.firstOrNull { it.id == id } }

    /** Clicks the highest node showing [text] (the profile's entry, not the bottom bar's). */
    private fun clickTop(text: String) {
        waitText(text)
        val nodes = compose.onAllNodesWithText(text)
        // The smallest boundsInRoot.top belongs to the highest node on screen. minBy would throw
        // on an empty list, but waitText above has already seen the text.
        val i = nodes.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index
        nodes[i].performClick()
        compose.waitForIdle()
    }

    /** The profile tab once its own load is in. */
    private fun openProfile() {
        click("我的")
        waitText("霓虹粒子")
        settle()
    }

    private fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun showsNameStatsAndBothLists() {
        synchronized(server) {
            // Likes received sum over my works (2 + 5), favourites count my favourites (w2 + w3 + w4).
            server.works.first { it.id == "w1" }.likes += listOf("x1", "x2", "x3", "x4", "x5")
            // favorites is a set, so adding "u1" to a work it already favourites changes nothing.
            server.works.filter { it.id == "w3" || it.id == "w4" }.forEach { it.favorites += "u1" }
            // With the seed's notices, the tab badge would read 3 (2 notifications + 1 DM, as
            // NotificationsTest shows). That badge would also satisfy waitText("3") below.
            server.notifications.removeAll { it.userId == "u1" }
        }
        openProfile()
        waitText("alice")
        // 7 = 2 seeded likes + the 5 added on w1, and 3 = w2 + w3 + w4 as favourites.
        waitText("7")
        waitText("3")
        assertTrue(hasText("2"))
        assertTrue(hasText("Kotlin 扩展函数小抄"))
        click("我的收藏")
        waitText("斐波那契生成器")
        assertTrue(hasText("快速排序") && hasText("渐变按钮"))
        // Switching to the favourites list drops alice's own work from view.
        waitGone("霓虹粒子")
        click("快速排序")
        waitText("作品详情")
    }

    @Test
    fun buttonsOpenDmsNotificationsAndSettings() {
        openProfile()
        clickTop("私信")
        waitText("你好，能分享一下粒子效果的思路吗？", substring = true)
        back()
        // After going back, the tab is opened again before the next button is used.
        openProfile()
        clickTop("通知")
        waitText("通知中心")
        openProfile()
        compose.onNodeWithContentDescription("设置").performClick()
        waitText("服务器地址")
    }

    @Test
    fun logoutReturnsToFeedThenLoginPromptOpensLogin() {
        openProfile()
        click("退出登录")
        // A feed card's label, showing that logout landed on the feed.
        waitText("查看作者 ›")
        waitGone("退出登录")
        assertFalse(hasText("我的作品"))
        click("我的")
        click("注册 / 登录")
        waitText("账号")
        waitText("密码")
    }

    @Test
    fun deleteOwnWorkAfterConfirmRemovesItEverywhere() {
        openProfile()
        click("删除")
        waitText("删除作品？")
        assertTrue(hasText("「霓虹粒子」将被永久删除，无法恢复。"))
        click("取消")
        assertTrue(work("w1") != null)

        click("删除")
        // The confirm button also reads "删除", so the match is limited to nodes inside a dialog.
        // This keeps the work card's own delete button from being clicked again.
        compose.onNode(textMatcher("删除") and hasAnyAncestor(isDialog())).performClick()
        waitGone("霓虹粒子")
        assertTrue(work("w1") == null)
        // Only w1 goes; alice's other work stays listed.
        assertTrue(hasText("Kotlin 扩展函数小抄"))
        click("首页")
        waitText("快速排序")
        assertFalse(hasText("霓虹粒子"))
    }

    @Test
    fun failedDeleteSaysSoAndKeepsTheWork() {
        openProfile()
        // The DELETE for w1 answers 500, so both the UI and the server must keep the work.
        server.failNext("DELETE", "/api/works/w1", 500, "服务器出错")
        click("删除")
        compose.onNode(textMatcher("删除") and hasAnyAncestor(isDialog())).performClick()
        waitText("删除失败")
        assertTrue(hasText("霓虹粒子"))
        assertTrue(work("w1") != null)
    }
}

package com.velsaren.client

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubNotif

/** The shell for a signed-in alice: start-up refresh, 通知 badge, overlay routes and Back, a revoked session. */
class ShellSignedInTest : AppTest() {
    override val user = "alice" to "alice123"

    /** System Back; the callers then wait for the screen they expect. */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun waitBadge(badge: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(withText("通知") and withText(badge)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startRestoresSessionRefreshesAndBadgesUnread() {
        // refreshMe -> refreshSocial: 2 unread notifications + 1 unread DM.
        waitBadge("3")
        click("我的")
        waitText("alice")
        // Failing /api/auth/me calls (not 401/403; the start and the profile page each make one) keep
        // the user restored from codeflow_session.
        repeat(2) { server.failNext("GET", "/api/auth/me", 500, "boom") }
        synchronized(server) {
            repeat(120) { server.notifications += StubNotif("x$it", "u1", "follow", "u3", "carol", null, "", 1L) }
        }
        compose.activityRule.scenario.recreate()
        click("我的")
        waitText("alice")
        compose.activityRule.scenario.recreate()
        waitBadge("99+")
    }

    @Test
    fun overlayRoutesOpenAndBackLeavesThem() {
        click("我的")
        waitText("alice")
        // Settings, then follows from it; Back leaves each.
        compose.onNodeWithContentDescription("设置").performClick()
        waitText("账号与通知")
        click("我的关注")
        waitText("我的关注（1）")
        back()
        waitText("我的作品")
        // DM list -> chat -> Back returns to the DM list.
        click("私信")
        waitText("bob")
        click("bob")
        waitText("发私信…")
        back()
        waitGone("发私信…")
        waitText("bob")
        // Chat -> author page (title) -> chat from there -> Back returns to the author page.
        click("bob")
        waitText("发私信…")
        click("bob")
        waitText("算法爱好者")
        click("私信")
        waitText("发私信…")
        back()
        waitText("算法爱好者")
        back()
        waitText("我的作品")
        // Comments from a search result; Back returns to the search tab as it was.
        click("搜索")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("快速")
        click("快速排序")
        waitText("作品详情")
        back()
        waitGone("作品详情")
        waitText("快速排序")
    }

    @Test
    fun revokedSessionShowsMessageThenLogin() {
        // The start-up refresh must be over before the next /api/auth/me is made to fail.
        waitBadge("3")
        server.failNext("GET", "/api/auth/me", 403, "账号已被封禁")
        compose.activityRule.scenario.recreate()
        waitText("账号已被封禁")
        compose.mainClock.advanceTimeBy(11_000)
        waitText("欢迎回来")
        assertNull(ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE).getString("token", null))
    }
}

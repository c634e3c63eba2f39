/*
 * Drives alice's (u1) author page as carol (u3) through MainActivity on a fixed w411dp by h891dp
 * screen. Each test reaches the page from the first feed card's author link. Tests read and edit
 * the server's users, follows and blocks inside onServer, which holds the server's lock. Server
 * effects are awaited with waitUntil after the screen has changed.
 */
package com.velsaren.client.ui

import com.velsaren.client.AppTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** An author's page (alice's, seen by carol), through MainActivity against the stubs/ server. */
@Config(qualifiers = "w411dp-h891dp")
class AuthorTest : AppTest() {
    override val user = "carol" to "carol123"

    /**
     * Runs f under the server's lock and returns its result.
     */
    private fun <T> onServer(f: () -> T): T = synchronized(server) { f() }

    /** The first feed card is alice's 霓虹粒子. */
    private fun openAlice() {
        click("查看作者 ›")
        waitText("喜欢做会动的小东西")
    }

    private fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun fromFeedCardShowsHeaderStatsAndWorksThatOpenComments() {
        openAlice()
        assertTrue(hasText("alice") && hasText("代码流创作者"))
        // 作品 2, 粉丝 0, 关注 1 (bob), 获赞 2 (w1's two likes).
        assertTrue(hasText("0") && hasText("1") && hasText("2"))
        assertTrue(hasText("公开作品 · 2"))
        assertTrue(hasText("Kotlin 扩展函数小抄"))
        click("霓虹粒子")
        waitText("作品详情")
    }

    @Test
    fun unknownAuthorShowsErrorAndRetryLoadsOnceKnown() {
        // alice is taken out of the server's users and kept, so she can be put back before the
        // retry.
        val alice = onServer { server.users.first { it.id == "u1" }.also { server.users.remove(it) } }
        click("查看作者 ›")
        waitText("用户不存在")
        assertFalse(hasText("喜欢做会动的小东西"))
        onServer { server.users += alice }
        click("重试")
        waitText("喜欢做会动的小东西")
    }

    @Test
    fun followAndUnfollowChangeButtonCountAndServer() {
        // Four extra followers, x1 to x4, make alice's count 4, so carol's follow shows 5 and the
        // unfollow shows 4 again.
        onServer { (1..4).forEach { server.follows += "x$it" to "u1" } }
        openAlice()
        waitText("4")
        settle()
        click("+ 关注")
        waitText("已关注")
        waitText("5")
        // The button and the count change first, and the server pair (u3, u1), carol following
        // alice, is awaited separately.
        compose.waitUntil(10_000) { onServer { ("u3" to "u1") in server.follows } }
        click("已关注")
        waitText("+ 关注")
        waitText("4")
        compose.waitUntil(10_000) { onServer { ("u3" to "u1") !in server.follows } }
    }

    @Test
    fun loggedOutFollowLeadsToLogin() {
        click("我的")
        // With carol signed out, the follow tap must open the login form and leave no follow by u3
        // on the server.
        click("退出登录")
        openAlice()
        click("+ 关注")
        waitText("账号")
        assertTrue(onServer { server.follows.none { it.first == "u3" } })
    }

    @Test
    fun dmOpensChatAndBackReturnsToAuthor() {
        openAlice()
        click("私信")
        waitText("发私信…")
        // Back from the chat lands on the author page, and the chat is gone.
        back()
        waitText("喜欢做会动的小东西")
        assertFalse(hasText("发私信…"))
        // The chat header leads to the author page too.
        click("私信")
        waitText("发私信…")
        click("alice")
        waitText("喜欢做会动的小东西")
    }

    @Test
    fun blockOnlyAfterConfirmEndsTheFollowAndPageSaysSo() {
        openAlice()
        settle()
        click("+ 关注")
        waitText("已关注")
        compose.waitUntil(10_000) { onServer { ("u3" to "u1") in server.follows } }
        click("更多")
        click("拉黑")
        waitText("确定拉黑？")
        // Cancelling the confirm must leave the server with no block at all.
        click("取消")
        assertTrue(onServer { server.blocks.isEmpty() })

        click("更多")
        click("拉黑")
        // Confirming records the block and removes carol's follow of alice, and the button returns
        // to follow.
        click("确定")
        waitText("已拉黑（双方互关已解除）")
        assertTrue(onServer { ("u3" to "u1") in server.blocks && ("u3" to "u1") !in server.follows })
        waitText("+ 关注")
    }
}

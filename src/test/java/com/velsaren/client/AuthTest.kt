package com.velsaren.client

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Log in, register with the captcha, the session across restarts, logging out. */
// A phone-sized screen: on the default 320x470 one the profile's logout bar is pushed out of view.
@Config(qualifiers = "w411dp-h891dp")
class AuthTest : AppTest() {

    private val session get() = ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE)

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun openAuth() {
        click("我的")
        click("注册 / 登录")
        waitText("欢迎回来")
    }

    private fun logIn(name: String, password: String) {
        openAuth()
        field(0).performTextInput(name)
        field(1).performTextInput(password)
        tap("登录")
        waitText("我的作品")
    }

    @Test
    fun loginShowsUserOrServerErrorAndRefusesEmptyFields() {
        openAuth()
        // Empty fields: the button does nothing.
        tap("登录")
        field(0).performTextInput("alice")
        tap("登录")
        assertTrue(hasText("欢迎回来"))
        assertTrue(synchronized(server) { server.tokens.isEmpty() })
        field(1).performTextInput("wrong")
        tap("登录")
        waitText("账号或密码错误")
        field(1).performTextReplacement("alice123")
        tap("登录")
        // Main on tab 4 (profile) with the user.
        waitText("我的作品")
        waitText("alice")
        assertEquals("u1", session.getString("uid", null))
    }

    @Test
    fun registerWithCaptcha() {
        openAuth()
        tap("还没有账号？去注册")
        waitText(" = ?", substring = true)
        val first = synchronized(server) { server.captchas.entries.single() }
        field(0).performTextInput("dave")
        field(1).performTextInput("dave-password-1")
        field(2).performTextInput("${first.value + 1}")
        tap("注册并登录")
        waitText("验证码错误")
        // A new captcha is fetched after the failed attempt.
        compose.waitUntil(10_000) { synchronized(server) { server.captchas.keys.any { it != first.key } } }
        val second = synchronized(server) { server.captchas.entries.single() }
        field(2).performTextReplacement("${second.value}")
        tap("注册并登录")
        // Register logs in: Main on tab 4 shows the new user.
        waitText("我的作品")
        waitText("dave")
        assertTrue(synchronized(server) { server.users.any { it.name == "dave" } })
        assertNotNull(session.getString("token", null))
    }

    @Test
    fun sessionSurvivesRestartAndLogoutClearsIt() {
        logIn("alice", "alice123")
        compose.activityRule.scenario.recreate()
        click("我的")
        waitText("alice")
        assertNotNull(session.getString("token", null))
        // Logout from the profile page, once its own load is in.
        settle()
        click("退出登录")
        compose.waitUntil(10_000) { session.getString("token", null) == null }
        waitText("查看作者 ›") // back on the feed
        click("我的")
        waitText("未登录")
        // Logout from settings.
        click("注册 / 登录")
        field(0).performTextInput("alice")
        field(1).performTextInput("alice123")
        tap("登录")
        waitText("我的作品")
        compose.onNodeWithContentDescription("设置").performClick()
        waitText("账号与通知")
        click("退出登录")
        click("退出")
        compose.waitUntil(10_000) { session.getString("token", null) == null }
        assertNull(session.getString("uid", null))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("我的")
        waitText("未登录")
        assertFalse(hasText("退出登录"))
    }
}

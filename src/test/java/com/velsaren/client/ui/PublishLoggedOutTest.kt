/*
 * Logs nothing in and checks that pressing publish with a filled form opens the login screen
 * instead of sending the work.
 */
package com.velsaren.client.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import com.velsaren.client.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Publishing while logged out leads to the login screen and sends nothing. */
class PublishLoggedOutTest : AppTest() {
    @Test
    fun publishLeadsToLogin() {
        waitText("霓虹粒子")
        click("发布")
        // Fills only the title (field 0) and the code (field 4), the two the form needs before it
        // tries to send.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("未登录的作品")
        compose.onAllNodes(hasSetTextAction())[4].performScrollTo().performTextReplacement("<p>x</p>")
        compose.onAllNodesWithText("🚀 发布到 代码流").onFirst().performScrollTo().performClick()
        waitText("欢迎回来")
        // Five works are seeded, so an unchanged count means nothing was posted.
        synchronized(server) { assertEquals(5, server.works.size) }
    }
}

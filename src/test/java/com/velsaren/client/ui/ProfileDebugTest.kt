package com.velsaren.client.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.velsaren.client.AppTest
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = \"w411dp-h891dp\")
class ProfileDebugTest : AppTest() {
    override val user = "alice" to "alice123"
    private fun dump(tag: String) {
        compose.waitForIdle()
        val t = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = false).fetchSemanticsNodes()
            .map { (it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } + (it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "cd:$it" })).joinToString("+") }
            .filter { it.isNotBlank() }
        println("DUMP[$tag] " + t.joinToString(" | "))
    }
    @Test
    fun d() {
        dump("start")
        click("我的")
        Thread.sleep(2000)
        dump("profile")
        click("删除")
        dump("afterDelete")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        click("退出登录")
        Thread.sleep(2000)
        dump("afterLogout")
    }
}

/*
 * Drives the app shell through MainActivity for a signed-out user: the five-tab bottom bar, the
 * offline banner and the update prompt. Each test reads the screen through AppTest's helpers and
 * changes what the app sees around it. It swaps in a server serving a chosen app-version.json,
 * reads the preferences, or calls the app's own network callback through Robolectric's shadow
 * ConnectivityManager. restartWithVersion always ends by recreating the activity, which is when
 * the app checks the version again.
 */
package com.velsaren.client

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.StubServer
import java.io.File

/** The start and the shell for a signed-out user: bottom bar, tabs, offline banner, update prompt. */
class ShellTest : AppTest() {

    /**
     * Preferences where a dismissed update's version is stored, under ignored_version.
     */
    private val prefs get() = ctx.getSharedPreferences("codeflow_prefs", Context.MODE_PRIVATE)

    /** Replaces the stand-in server by one serving this app-version.json, then restarts the activity. */
    private fun restartWithVersion(json: String) {
        // The JSON goes into a temp file the new server can serve, and deleteOnExit removes the
        // file when the test JVM ends.
        val f = File.createTempFile("app-version", ".json").apply { deleteOnExit(); writeText(json) }
        // The old server is stopped and the field reassigned, so later uses of server.base refer
        // to the new one.
        server.stop()
        server = StubServer(appVersionFile = f).start()
        // The new server has its own base, so api_base is rewritten with commit(), a synchronous
        // write, before the recreated activity reads it.
        ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE).edit().putString("api_base", server.base).commit()
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun startShowsBottomBarAndFeed() {
        listOf("首页", "搜索", "发布", "通知", "我的").forEach { waitText(it) }
        waitText("霓虹粒子")
        // The seed's versionCode 10 is not newer than the app: no prompt.
        assertFalse(hasText("发现新版本", substring = true))
    }

    @Test
    fun tabsSwitchPagesAndKeepState() {
        click("搜索")
        // The search field is the first node that accepts text input.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("快速")
        waitText("快速排序")
        click("我的")
        waitText("未登录")
        click("通知")
        waitText("登录后即可查看谁赞了你、关注了你")
        click("首页")
        waitText("霓虹粒子")
        // While another tab is shown, no text field holds the query.
        assertTrue(compose.onAllNodes(hasSetTextAction() and withText("快速")).fetchSemanticsNodes().isEmpty())
        click("搜索")
        waitText("快速排序")
        // Back on search, exactly one field holds the query again and its results return, so the
        // tab kept its state.
        assertEquals(1, compose.onAllNodes(hasSetTextAction() and withText("快速")).fetchSemanticsNodes().size)
    }

    @Test
    fun offlineBannerFollowsNetwork() {
        waitText("霓虹粒子")
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Of all callbacks registered with the shadow ConnectivityManager, only the app's own is
        // driven, and exactly one must exist.
        val callbacks = shadowOf(cm).networkCallbacks.filterIsInstance<AppRootNetworkCallback>()
        assertEquals(1, callbacks.size)
        val net = ShadowNetwork.newInstance(1)
        val banner = "📡 当前离线，恢复网络后自动同步"
        // Losing one network while another is still active is not offline.
        compose.runOnUiThread { callbacks[0].onLost(net) }
        compose.waitForIdle()
        assertFalse(hasText(banner))
        // Once there is no active network info, the same onLost call means offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        compose.runOnUiThread { callbacks[0].onLost(net) }
        waitText(banner)
        compose.runOnUiThread { callbacks[0].onAvailable(net) }
        waitGone(banner)
    }

    @Test
    fun updatePromptIgnoredVersionIsNotShownAgain() {
        waitText("霓虹粒子")
        // versionCode 11 is one above the seeded 10, so this version is offered.
        restartWithVersion("""{"versionCode": 11, "versionName": "1.7.0", "apkUrl": "", "note": "修复若干问题"}""")
        waitText("发现新版本 v1.7.0")
        waitText("修复若干问题")
        click("知道了")
        waitGone("发现新版本 v1.7.0")
        // Dismissing stores the version number as ignored.
        assertEquals(11, prefs.getInt("ignored_version", -1))
        compose.activityRule.scenario.recreate()
        waitText("霓虹粒子")
        // Moving the clock on a second means a delayed prompt would have had its chance before the
        // check.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        assertFalse(hasText("发现新版本 v1.7.0"))
    }

    @Test
    fun updateDownloadOpensApkOrShowsSnackbar() {
        waitText("霓虹粒子")
        restartWithVersion("""{"versionCode": 12, "versionName": "1.8.0", "apkUrl": "", "note": ""}""")
        click("立即下载")
        waitGone("发现新版本 v1.8.0")
        // Robolectric records the started activity instead of launching it, and the intent must
        // VIEW the apk link on the current server.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${server.base}/codeflow-app.apk", intent.dataString)
        // Not ignored: the prompt comes back at the next start; with nothing to open the link, a snackbar.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.activityRule.scenario.recreate()
        click("立即下载")
        waitText("无法打开下载链接，请到网页端「安卓 App 下载」获取")
    }
}

package com.velsaren.client

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velsaren.client.data.ApiClient
import com.velsaren.client.data.Repository
import com.velsaren.client.data.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import stubs.StubServer

/**
 * Base of the app's tests: a fresh stubs/ server per test, the app pointed at it through its own
 * server-address setting (api_base in codeflow_session), then MainActivity launched.
 * A test that needs a signed-in user overrides [user]; the session is made through the app's own login.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    open val user: Pair<String, String>? = null

    lateinit var server: StubServer
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Compose sends its snapshot apply notifications from a coroutine on AndroidUiDispatcher.Main. Under Robolectric
     * that dispatcher can stall for the rest of the run, a run still queued that the idle main looper never executes
     * (seen from ShellTest on). Then a state written outside a frame, such as the route on Back, is never applied and
     * Compose never gets idle. Each idle check sends the notifications itself.
     */
    private val applyNotifications = object : IdlingResource {
        override fun getName() = "snapshot apply notifications"
        override fun isIdleNow(): Boolean { Snapshot.sendApplyNotifications(); return true }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    private val stub = object : ExternalResource() {
        override fun before() {
            IdlingRegistry.getInstance().register(applyNotifications)
            server = StubServer().start()
            ctx.getSharedPreferences("codeflow_prefs", Context.MODE_PRIVATE).edit().clear().commit()
            ctx.getSharedPreferences("codeflow_session", Context.MODE_PRIVATE).edit().clear()
                .putString("api_base", server.base).commit()
            user?.let { (name, pass) -> check(runBlocking { newRepository().login(name, pass) } == null) }
        }
        override fun after() {
            server.stop()
            IdlingRegistry.getInstance().unregister(applyNotifications)
        }
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** A Repository over the same prefs as the app's, for checks made the way the app makes them. */
    fun newRepository(): Repository = SessionStore(ctx).let { Repository(it, ApiClient(it, BuildConfig.DEFAULT_API_BASE)) }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = try {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; the screen shows: " + compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | "), e)
    }

    fun waitGone(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
    }

    /** Waits until the app's requests are over (none for 300 ms), so a tap does not race a refresh still in flight. */
    fun settle() = compose.waitUntil(10_000) { server.inFlight.get() == 0 && System.nanoTime() - server.lastAnsweredAt > 300_000_000 }

    /** The WebViews in the activity's window (the live previews). */
    fun webViews(v: View = compose.activity.window.decorView): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun hasText(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        return compose.onAllNodesWithText(text, substring).onFirst()
    }

    /** Clicks a text inside a scrolling screen, scrolled into view first. */
    fun tap(text: String) {
        text(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun click(text: String, substring: Boolean = false) {
        text(text, substring).performClick()
        compose.waitForIdle()
    }
}

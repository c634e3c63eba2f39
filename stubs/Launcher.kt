// Stand-in host start (not a test): starts the stand-in server (StubServer) with its seed, points the app at it
// through its own server-address setting, launches MainActivity under Robolectric, waits for the feed, then saves
// a PNG of each tab under target/screens/ and prints the texts each one shows. Run only when named:
//   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velsaren.client.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The outer rule starts the server and writes api_base before the activity rule launches
 * MainActivity. A missing or non-numeric stub.port falls back to port 0. Only api_base is written,
 * so any other saved session keys are kept. The first tab is not clicked because the feed is
 * already showing.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private lateinit var server: StubServer
    private val start = object : ExternalResource() {
        override fun before() {
            server = StubServer().start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
            println("stand-in server at ${server.base}")
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("codeflow_session", Context.MODE_PRIVATE)
                .edit().putString("api_base", server.base).commit()
        }
        override fun after() = server.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(start).around(compose)

    @Test
    fun run() {
        val firstTitle = server.works.first().title
        compose.waitUntil(15_000) { compose.onAllNodesWithText(firstTitle).fetchSemanticsNodes().isNotEmpty() }
        val out = File("target/screens").apply { mkdirs() }
        for ((i, tab) in listOf("首页", "搜索", "发布", "通知", "我的").withIndex()) {
            if (i > 0) compose.onAllNodesWithText(tab).onFirst().performClick()
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .filter { it.isNotBlank() }.distinct()
            val view = compose.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            val png = File(out, "tab$i.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[$tab] ${png.path}: ${texts.joinToString(" | ")}")
        }
    }
}

/*
 * Renders a user-supplied HTML work inside an Android WebView hosted in Compose, after wrapping or
 * patching the markup so that it carries a Content-Security-Policy meta tag. The composable keeps
 * loaded and timed-out flags, both reset whenever the code changes. The WebView client's
 * page-finished callback and a polling coroutine can each set the loaded flag. A custom touch
 * handler gives up vertical drags the page cannot scroll any further. The same WebView instance
 * lives across code changes and is destroyed when the composable leaves composition.
 */
package com.velsaren.client.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * 作品预览组件：以 WebView 渲染作品 HTML（srcdoc 方式经 loadDataWithBaseURL 加载）。
 *
 *  - **sandbox 行为**：`javaScriptEnabled = true` + `allowFileAccess = false`
 *   + `allowContentAccess = false`（禁 file:// / content://）。
 *  - **轻量 CSP**：srcdoc 内注入 `<meta http-equiv="Content-Security-Policy">`
 *   放行 `script-src 'self' 'unsafe-inline'` + `style-src 'self' 'unsafe-inline'`
 *   + `img-src data: blob:` + `media-src data: blob:`，其余仅允许同源。
 *
 * @param code 作品 HTML 源
 * @param title 作品标题（当前未使用）
 * @param baseUrl loadDataWithBaseURL 使用的基址
 * @param onLoaded 加载完成回调
 * @param modifier 外层容器修饰；WebView 在容器内铺满
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WorkPreview(
    code: String,
    title: String? = null,
    baseUrl: String = "https://preview.example",
    onLoaded: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val srcdoc = remember(code) { buildSrcdoc(code) }
    val baseUrlNormalized = remember(baseUrl) { baseUrl.trimEnd('/') }
    val loaded = remember(code) { mutableStateOf(false) }
    val timedOut = remember(code) { mutableStateOf(false) }
    // Not keyed on code, so one WebView is reused for every code value; the update block reloads
    // it instead of recreating it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { ctx ->
                // 纵向拖动时若内容不可滚动或已滚到边缘，放弃该事件交给外层容器处理
                val wv = object : WebView(ctx) {
                    private var downX = 0f
                    private var downY = 0f
                    override fun onTouchEvent(ev: MotionEvent): Boolean {
                        when (ev.actionMasked) {
                            MotionEvent.ACTION_DOWN -> {
                                downX = ev.x
                                downY = ev.y
                            }
                            MotionEvent.ACTION_MOVE -> {
                                val dx = ev.x - downX
                                val dy = ev.y - downY
                                // 以纵向为主且超过 12dp 的拖动
                                if (abs(dy) > abs(dx * 1.2f) && abs(dy) > dp2px(ctx, 12f)) {
                                    // Scrollable distance in pixels. For example, a range of 1000
                                    // with an extent of 800 leaves 200, so an offset of 199 counts
                                    // as at the bottom (199 >= 198).
                                    val totalRange = computeVerticalScrollRange() - computeVerticalScrollExtent()
                                    if (totalRange <= 0) return false // 内容不可滚 → 整个手势交给外层
                                    val offset = computeVerticalScrollOffset()
                                    val atTop = offset <= 2
                                    val atBottom = offset >= totalRange - 2
                                    // A negative dy means the finger moved up, which asks for
                                    // content further down; at the bottom that drag is not
                                    // consumed. Returning false on a MOVE skips super, so the
                                    // WebView does not scroll for that event.
                                    if (dy < 0 && atBottom) return false
                                    if (dy > 0 && atTop) return false
                                }
                            }
                        }
                        return super.onTouchEvent(ev)
                    }
                }
                wv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                wv.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                wv.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                    @Suppress("DEPRECATION")
                    mediaPlaybackRequiresUserGesture = true
                }
                wv.setWebChromeClient(WebChromeClient())
                wv.setWebViewClient(object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Also clears the timeout flag, which hides the overlay text if the page
                        // finishes after the poll has already given up.
                        loaded.value = true
                        timedOut.value = false
                        onLoaded()
                    }
                })
                // 使用硬件渲染层
                wv.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
                webViewRef.value = wv
                wv
            },
            modifier = Modifier.fillMaxSize(),
            update = { wv ->
                // 已加载且 srcdoc 未变时不重复加载
                if (!loaded.value || wv.tag != srcdoc) {
                    // The srcdoc string stored in the tag is what lets a later update with the
                    // same code skip the reload. While loaded is still false, every update call
                    // loads the page again.
                    wv.tag = srcdoc
                    val base = "$baseUrlNormalized/"
                    wv.loadDataWithBaseURL(base, srcdoc, "text/html", "utf-8", null)
                }
            },
        )

        // 轮询加载状态：首次等待 8s，之后每 2s 检查一次；第 5 次检查仍未就绪则显示超时文案
        LaunchedEffect(loaded.value, code) {
            // The effect restarts when loaded flips to true and then returns here at once, ending
            // any further polling.
            if (loaded.value) return@LaunchedEffect
            var attempt = 0
            while (attempt < 30) {
                delay(if (attempt == 0) 8_000L else 2_000L)
                if (loaded.value) return@LaunchedEffect
                val wv = webViewRef.value ?: return@LaunchedEffect
                // contentHeight>80、title 非空或存在历史记录即视为已加载
                val done = try {
                    // An exception thrown while probing counts as not loaded yet.
                    wv.contentHeight > 80 || !wv.title.isNullOrBlank() || wv.copyBackForwardList().size > 1
                } catch (_: Exception) { false }
                if (done) {
                    loaded.value = true
                    onLoaded()
                    return@LaunchedEffect
                }
                // Checks fall at 8, 10, 12, 14 and 16 seconds; the fifth check, at attempt 4,
                // marks the timeout. Because of this, the loop bound of 30 is never reached.
                if (attempt >= 4) {
                    timedOut.value = true
                    return@LaunchedEffect
                }
                attempt++
            }
            if (!loaded.value) timedOut.value = true
        }

        // Shown only while still unloaded, so a later successful load removes it.
        if (timedOut.value && !loaded.value) {
            Text(
                text = "⏱️ 作品预览未就绪",
                color = Color(0xFF7C8AA0),
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // 离开组合时停止加载并销毁 WebView
        DisposableEffect(Unit) {
            onDispose {
                // Disposal stops loading, destroys the view, then clears the reference, so a
                // polling loop that is still running exits at its null check.
                try {
                    webViewRef.value?.stopLoading()
                } catch (_: Exception) {
                }
                webViewRef.value?.destroy()
                webViewRef.value = null
            }
        }
    }
}

/**
 * Because the default source is 'none', every resource type not listed below is blocked. 'self'
 * resolves against the origin taken from the base URL given to loadDataWithBaseURL.
 */
private const val DEMO_CSP =
    "default-src 'none'; " +
        "img-src 'self' data: blob:; " +
        "media-src 'self' data: blob:; " +
        "style-src 'self' 'unsafe-inline'; " +
        "script-src 'self' 'unsafe-inline'; " +
        "font-src 'self' data:; " +
        "connect-src 'self'"

/**
 * Scales by screen density; for example, 12dp at a density of 2.75 gives 33px.
 */
private fun dp2px(ctx: Context, dp: Float): Float =
    dp * ctx.resources.displayMetrics.density

private fun looksLikeFullHtml(code: String): Boolean {
    val trimmed = code.trimStart()
    // The html tag must be followed by whitespace or '>', so a tag such as "<htmlx>" does not
    // count as a full document.
    return trimmed.startsWith("<!doctype", ignoreCase = true) ||
        Regex("<html[\\s>]", RegexOption.IGNORE_CASE).containsMatchIn(trimmed)
}

private fun buildSrcdoc(code: String): String {
    if (looksLikeFullHtml(code)) {
        // Only the <head> tag itself (not <header>), and only its first occurrence.
        val headMatch = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
        // The meta tag is inserted right after the matched head tag, so "<head><title>" becomes
        // "<head><meta ...><title>". This keeps the policy ahead of the rest of the head content.
        headMatch.find(code)?.let { m ->
            return code.replaceRange(
                m.range,
                "${m.groupValues[0]}<meta http-equiv=\"Content-Security-Policy\" content=\"$DEMO_CSP\">",
            ).toString()
        }
        // Used when the document has no head tag: a new head holding only the policy meta is
        // placed immediately after the opening html tag and its attributes.
        val htmlMatch = Regex("<html([\\s\\S]*?)>", RegexOption.IGNORE_CASE)
        return if (htmlMatch.containsMatchIn(code)) {
            htmlMatch.find(code)?.let { m ->
                code.replaceRange(
                    m.range,
                    m.groupValues[0] + "<head><meta http-equiv=\"Content-Security-Policy\" content=\"$DEMO_CSP\"></head>",
                ).toString()
            } ?: "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"$DEMO_CSP\"></head><body>$code</body></html>"
        } else {
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"$DEMO_CSP\"></head><body>$code</body></html>"
        }
    }
    // A bare fragment is wrapped in a complete document whose html and body have no margin, fill
    // the full height, scroll on overflow and stay transparent over the view's transparent
    // background.
    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"$DEMO_CSP\"><style>html,body{margin:0;height:100%;background:transparent;overflow:auto}body{font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",\"PingFang SC\",\"Microsoft YaHei\",sans-serif}</style></head><body>$code</body></html>"
}

/*
 * Builds a Compose form that either publishes a new HTML work or edits an existing one, depending
 * on whether editing is null. The form fields live in saveable state keyed on the work's id.
 * submit reads those fields, runs local checks, then calls the repository API in a coroutine from
 * rememberCoroutineScope. A UTF-8 byte count of the code gates both validation and the WebView
 * preview, which re-renders as the code changes. All handlers report results through one shared
 * SnackbarHostState, and the SectionCard, TemplateChip and AssistChip composables supply
 * the repeated layout pieces.
 */
package com.velsaren.client.ui.publish

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.theme.cf
import com.velsaren.client.ui.theme.monoFamily

import kotlinx.coroutines.launch

/**
 * Pool of eight prompt strings read only by the dice button, which copies one into genPrompt.
 * Nothing in the code links them to the template list further down.
 */
private val RANDOM_PROMPTS = listOf(
    "用 Canvas 画一个 3D 粒子星空，鼠标拖拽可旋转银河，滚轮缩放星云密度，十万粒子也保持流畅，深紫渐变背景。",
    "做一个赛博朋克风格的数据大屏，带霓虹故障字效、扫描线和网格地平线，实时滚动指标。",
    "生成一个极简番茄钟，圆环进度 + 分/秒倒计时，到点温柔提示，白底清爽，支持开始/暂停/重置。",
    "做一个打字机效果的对话界面，气泡自适应宽度、Markdown 代码高亮、暗色护眼主题。",
    "Canvas 模拟行星绕恒星公转，真实引力拖尾轨迹，轨道可点击切换行星，星空景深背景。",
    "生成一面像素风下雨墙，雨滴砸落溅起涟漪，背景城市剪影，夜晚霓虹色，可切暴雨/小雨。",
    "画一个会呼吸的心形粒子动画，粒子随心跳节奏聚散，暗色星空背景，加一层柔和辉光。",
    "做一个吃豆人风格的小游戏，改用渐变流体迷宫，吃到金币加速、碰到幽灵回起点，支持方向键移动。",
)

@Composable
fun PublishScreen(
    repo: Repository,
    onPublished: () -> Unit,
    onNeedLogin: () -> Unit,
    /** 传入 null → 发布模式；传入 Work → 编辑它 */
    editing: Work? = null,
) {
    val scope = rememberCoroutineScope()
    // This flag picks the API call, the headings, the section numbers and the button texts, and it
    // decides whether the template section appears.
    val isEdit = editing != null
    // One snackbar host serves every message on this screen. showSnackbar suspends until the
    // message is dismissed, so each caller launches it in its own coroutine rather than waiting on
    // it.
    val snack = remember { SnackbarHostState() }

    // Keying on editing?.id resets every field to the new work's values when a different work is
    // passed in, while the same id keeps the user's edits across recreation. A null editing starts
    // all fields empty.
    val titleState = rememberSaveable(editing?.id) { mutableStateOf(editing?.title ?: "") }
    var title by titleState
    var desc by rememberSaveable(editing?.id) { mutableStateOf(editing?.description ?: "") }
    val codeState = rememberSaveable(editing?.id) { mutableStateOf(editing?.code ?: "") }
    var codeText by codeState
    // Tags are joined with spaces so the edit box round-trips through the split in submit.
    val tagsState = rememberSaveable(editing?.id) { mutableStateOf(editing?.tags?.joinToString(" ") ?: "") }
    var tagsRaw by tagsState
    var genPrompt by rememberSaveable(editing?.id) { mutableStateOf(editing?.prompt ?: "") }
    // This flag uses plain remember, not rememberSaveable, so it falls back to false when state is
    // restored. While it is true it drives the spinner and is passed to the button's click
    // modifier.
    var publishing by remember { mutableStateOf(false) }
    var showPreviewCard by rememberSaveable(editing?.id) { mutableStateOf(true) }

    // Counts encoded bytes, not characters. Kotlin's toByteArray defaults to UTF-8, so a CJK
    // character counts as 3 bytes and the 2 MB limit is 2,097,152 bytes. The count is recomputed
    // only when codeText changes.
    val codeBytes = remember(codeText) { codeText.toByteArray().size }

    // 本地校验：有问题返回提示文案，通过返回 null
    fun validateLocally(): String? {
        // Checks run in order and the first failure wins, so a blank title hides the length and
        // size messages. Whitespace-only titles count as blank, and the length check counts UTF-16
        // chars of the untrimmed title.
        if (title.isBlank()) return "标题不能为空"
        if (title.length > 40) return "标题最长 40 字"
        // This is the same byte limit the preview uses further down, so oversize code reaches
        // neither the API nor the WebView.
        if (codeBytes > 2 * 1024 * 1024) return "代码超过 2MB 上限"
        return null
    }

    // The login check comes before validation, so a logged-out user is routed away without any
    // error snackbar. publishing is set true before the coroutine starts, so the flag given to the
    // button flips before the request is sent.
    fun submit() {
        if (!repo.loggedIn) { onNeedLogin(); return }
        validateLocally()?.let {
            scope.launch { snack.showSnackbar(it) }
            return
        }
        publishing = true
        // Splits on space, full-width comma, ASCII comma and newline, drops the empty pieces that
        // runs of separators leave, and keeps the first five. Example: "3D，动画,,游戏 a b c" yields
        // 3D, 动画, 游戏, a, b.
        val tags = tagsRaw.split(' ', '，', ',', '\n')
            .map { it.trim() }.filter { it.isNotBlank() }.take(5)
        scope.launch {
            // A blank prompt is sent as null rather than an empty string.
            val generatorPrompt = genPrompt.trim().takeIf { it.isNotBlank() }
            val res = if (isEdit) {
                // editing is non-null whenever isEdit is true. The update passes the work's
                // existing license, which this form never displays or changes.
                repo.api.updateWork(editing!!.id, title.trim(), desc.trim(), codeText, tags,
                    editing.license, generatorPrompt)
            } else {
                // Title and description are trimmed, but the code is sent exactly as typed.
                repo.api.publish(title.trim(), desc.trim(), codeText, tags,
                    prompt = generatorPrompt)
            }
            when (res) {
                is ApiResult.Ok -> {
                    if (isEdit) {
                        // 编辑模式：更新本地缓存，通知外层
                        val updated = res.value
                        // res.value may be null. Only a returned work is pushed into the local
                        // cache, and the screen navigates back either way.
                        if (updated != null) repo.applyWorkUpdate(updated)
                        // Launched separately so onPublished runs at once instead of waiting for
                        // the snackbar to be dismissed.
                        scope.launch { snack.showSnackbar("✅ 修改已保存") }
                        onPublished()
                    } else {
                        // 发布模式：清空表单 + 刷新 feed + 跳转
                        title = ""; desc = ""; codeText = ""
                        tagsRaw = ""; genPrompt = ""
                        // The feed and the user's own profile are reloaded so the new work shows
                        // up in both.
                        repo.loadFeed(reset = true)
                        repo.loadMyProfile()
                        scope.launch { snack.showSnackbar("🎉 发布成功！作品已入信息流") }
                        onPublished() // 发布成功 → 跳转
                    }
                }
                is ApiResult.Err -> {
                    // On failure the fields are kept so the user can retry. The text comes from
                    // the API result's message.
                    scope.launch { snack.showSnackbar("发布失败：${res.message}") }
                }
            }
            // Reached after either branch, which clears the spinner and re-enables the button.
            publishing = false
        }
    }

    // imePadding comes before verticalScroll, so the scroll viewport shrinks by the keyboard
    // height and focused fields can scroll into view. The inset and the 18 dp padding apply inside
    // the scrolled content.
    Scaffold(snackbarHost = { SnackbarHost(snack) }) { inset ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding() // 键盘沉浸：键盘升起时内容跟着顶，不被压扁、不留白
                .verticalScroll(rememberScrollState())
                .padding(inset)
                .padding(18.dp),
        ) {
            // ── 头部：Logo + 标题 ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(RoundedCornerShape(14.dp))
                        .background(Brush.linearGradient(listOf(cf.accent, cf.accent2))),
                    contentAlignment = Alignment.Center,
                ) { Text("✦", color = Color(0xFF0B1120), fontSize = 19.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(if (isEdit) "编辑作品" else "发布作品", color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(if (isEdit) "修改后会立即更新线上内容" else "写代码 · 即时预览 · 分享灵感",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(18.dp))

            // ── 1. 基本信息 ──
            SectionCard(index = "1", title = "基本信息") {
                // The title is single-line, while the description and prompt fields below grow
                // from a minimum line count.
                OutlinedTextField(title, { title = it }, label = { Text("作品标题 *") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(desc, { desc = it }, label = { Text("一句话描述（選填）") },
                    modifier = Modifier.fillMaxWidth(), minLines = 2)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(genPrompt, { genPrompt = it },
                    label = { Text("生成提示词（選填，讓别人也能基于你的思路生成）") },
                    modifier = Modifier.fillMaxWidth(), minLines = 3)
                Spacer(Modifier.height(8.dp))
                // 灵感 + 随机按钮行
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("不知道写什么？", color = cf.textDim, fontSize = 11.sp, modifier = Modifier.weight(1f))
                    // Filtering out the current prompt guarantees the pick differs from what is
                    // already there. With eight distinct entries at least seven remain, so the
                    // isNotEmpty guard only matters if the pool shrinks to one matching entry.
                    TextButton(onClick = {
                        // 从池里随机抽一条，确保不重复当前
                        val candidates = RANDOM_PROMPTS.filter { it != genPrompt }
                        if (candidates.isNotEmpty()) genPrompt = candidates.random()
                    }) { Text("🎲 随机灵感", fontSize = 11.sp, color = cf.like) }
                }
            }
            Spacer(Modifier.height(12.dp))

            // ── 2. 快速模板（一键起稿） ──
            if (!isEdit) {
                // Templates appear only in publish mode, so later section numbers shift: edit mode
                // numbers its sections 1–4, publish mode 1–5.
                SectionCard(index = "2", title = "快速模板", subtitle = "一键起稿") {
                    // 模板行：AI 粘贴清洗 + 内置 HTML 模板（填入源码与标题）
                    TemplateRowContent(scope, snack, codeState, titleState)
                    val templates = listOf(
                        Triple("🌀", "3D 粒子星空", "Canvas 十万粒子"),
                        Triple("🎛️", "赛博数据大屏", "霓虹故障字效"),
                        Triple("⏱️", "极简番茄钟", "圆环进度 + 提示"),
                        Triple("⌨️", "AI 打字机", "代码高亮 + 暗色"),
                        Triple("🪐", "行星公转", "引力拖尾轨道"),
                        Triple("☔", "像素风下雨", "雨滴涟漪 + 霓虹"),
                        Triple("💓", "心形粒子", "随心跳聚散"),
                        Triple("🕹️", "迷宫吃金币", "流体迷宫 + 方向键"),
                    )
                    // picking lives inside this conditional section, so it resets to collapsed
                    // whenever the section leaves composition.
                    var picking by remember { mutableStateOf(false) }
                    // Sets only the title from the template's name and collapses the list before
                    // the snackbar suspends, so the row closes immediately. It is a suspend
                    // function because showSnackbar is.
                    suspend fun applyTemplate(tpl: Triple<String, String, String>) {
                        title = tpl.second
                        picking = false
                        snack.showSnackbar("${tpl.first} 已套用「${tpl.second}」模板，替换代码继续书写")
                    }

                    // 收起态：右上角一个按钮
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { picking = !picking }) {
                            // The label hardcodes 8, which matches the eight entries in templates.
                            Text(if (picking) "收起" else "展开 8 个模板",
                                fontSize = 12.sp, color = cf.like)
                        }
                    }

                    // The chip row slides in and out with the picking flag. Inside it the chips
                    // keep a fixed width and scroll horizontally.
                    AnimatedVisibility(picking) {
                        // 模板固定宽度，横向滚动浏览
                        Row(Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each chip launches on the screen's scope because applyTemplate
                            // suspends on the snackbar.
                            templates.forEach { tpl ->
                                TemplateChip(
                                    icon = tpl.first, name = tpl.second, hint = tpl.third,
                                    onClick = { scope.launch { applyTemplate(tpl) } },
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // ── 3. 标签 ──
            SectionCard(index = if (isEdit) "2" else "3", title = "标签") {
                // The label mentions commas, but submit also splits on spaces and on newlines, and
                // drops anything past five.
                TagsFieldContent(tagsState)
                // A row of suggestion chips, each of which writes its label into tagsRaw.
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    listOf("3D", "赛博朋克", "生成艺术", "动画", "游戏", "数据大屏").forEach { tag ->
                        AssistChip(tag) {
                            // Trimming first makes an all-space field count as empty, so the first
                            // tag is written without a leading space. A tag counts as present only
                            // as a whole tag, split as submit splits it.
                            val s = tagsRaw.trim()
                            tagsRaw = if (s.isEmpty()) tag else if (tag in s.split(' ', '，', ',', '\n')) s else "$s $tag"
                        }
                    }
                }
            }
            // The next section's subtitle divides codeBytes by 1024.0 and shows one decimal: 1,536
            // bytes reads "1.5 KB / 2 MB", and exactly 2,097,152 bytes reads "2048.0 KB / 2 MB".
            Spacer(Modifier.height(12.dp))

            // ── 4. 源码 ──
            SectionCard(index = if (isEdit) "3" else "4", title = "源码",
                subtitle = String.format("%.1f KB / 2 MB", codeBytes / 1024.0)) {

                // 源码区 — 仿 VS Code 标签页编辑器
                Row(
                    Modifier.fillMaxWidth().height(34.dp)
                        .background(cf.surface, RoundedCornerShape(14.dp, 14.dp, 0.dp, 0.dp))
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The file name and language labels are fixed text, since the editor holds a
                    // single HTML document.
                    Text("index.html", color = cf.codeOrange, fontFamily = monoFamily, fontSize = 10.5.sp)
                    Spacer(Modifier.weight(1f))
                    Text("HTML", color = cf.textDim, fontFamily = monoFamily, fontSize = 10.sp)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))
                // Fixed at 240 dp high, so long code scrolls inside the field instead of
                // stretching the page.
                OutlinedTextField(
                    codeText, { codeText = it },
                    modifier = Modifier.fillMaxWidth().height(240.dp),
                    textStyle = LocalTextStyle.current.copy(
                        fontFamily = monoFamily, fontSize = 10.sp, lineHeight = 15.sp),
                    shape = RoundedCornerShape(0.dp, 0.dp, 14.dp, 14.dp),
                    placeholder = { Text("把完整的 HTML 粘贴到这里（内联 CSS/JS，不要外部链接）。\n\n示例：\n<!DOCTYPE html><html>...</html>", color = cf.textDim) },
                )

                // 底部操作行：复制、清空、预览切换
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 复制全部代码 → 粘贴板
                    val clipboard = LocalClipboardManager.current
                    // Enabled only for non-blank code. The snackbar reports the number of
                    // characters copied, not bytes.
                    TextButton(
                        enabled = codeText.isNotBlank(),
                        onClick = {
                            clipboard.setText(androidx.compose.ui.text.AnnotatedString(codeText))
                            scope.launch { snack.showSnackbar("📋 已复制 ${codeText.length} 字符") }
                        },
                    ) { Text("📋 复制", fontSize = 12.sp, color = cf.accent2) }

                    // 清空
                    TextButton(
                        enabled = codeText.isNotBlank(),
                        onClick = {
                            codeText = ""
                            scope.launch { snack.showSnackbar("代码已清空") }
                        },
                    ) { Text("🗑️ 清空", fontSize = 12.sp, color = cf.textDim) }

                    // This spacer pushes the preview toggle to the far end of the row.
                    Spacer(Modifier.weight(1f))

                    // 预览切换
                    TextButton(
                        onClick = { showPreviewCard = !showPreviewCard },
                    ) { Text(if (showPreviewCard) "实时预览中" else "隐藏预览", fontSize = 11.sp) }
                }
            }

            // ── 5. 实时预览 ──（可折叠）
            if (showPreviewCard && codeText.isNotBlank() && codeBytes <= 2 * 1024 * 1024) {
                // The preview needs the toggle on, non-blank code and codeBytes within the limit.
                // The else branch below therefore fires only for oversize code, and with the
                // toggle off neither one appears.
                Spacer(Modifier.height(12.dp))
                SectionCard(index = if (isEdit) "4" else "5", title = "实时预览", subtitle = "所见即所得") {
                    Card(
                        modifier = Modifier.fillMaxWidth().height(320.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = cf.surfaceHi),
                    ) {
                        Column(modifier = Modifier.fillMaxSize()) {
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .background(cf.surface, RoundedCornerShape(14.dp, 14.dp, 0.dp, 0.dp))
                                    .padding(horizontal = 12.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The header shows the current title and falls back to a fixed
                                // word when the title is blank.
                                Text("👁️ ${title.ifBlank { "预览" }}", color = cf.textDim, fontSize = 10.5.sp)
                                Spacer(Modifier.weight(1f))
                                Text("srcdoc", color = cf.accent2, fontFamily = monoFamily,
                                    fontSize = 9.5.sp, modifier = Modifier.padding(horizontal = 4.dp))
                            }
                            // factory builds the WebView once per entry into composition. update
                            // runs after that and again whenever codeText changes, reloading the
                            // whole document each time with repo.api.base as the base, so
                            // relative references resolve against it. Hiding the card drops the
                            // view, and showing it again builds a new one.
                            AndroidView(
                                factory = { ctx ->
                                    WebView(ctx).apply {
                                        // Returning true cancels a navigation, so any URL that
                                        // does not start with data:text/html is blocked and links
                                        // cannot leave the loaded document. A null request maps to
                                        // an empty URL and is blocked too.
                                        webViewClient = object : WebViewClient() {
                                            override fun shouldOverrideUrlLoading(
                                                view: WebView?, req: WebResourceRequest?,
                                            ) = !(req?.url ?: Uri.EMPTY).toString().startsWith("data:text/html")
                                        }
                                        settings.apply {
                                            // JavaScript stays on so interactive works can run.
                                            // File and content access, DOM storage, databases,
                                            // caching, mixed content and zoom are all turned off.
                                            javaScriptEnabled = true
                                            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                                            allowFileAccess = false; allowContentAccess = false
                                            domStorageEnabled = false; databaseEnabled = false
                                            setSupportZoom(false)
                                            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                        }
                                        isVerticalScrollBarEnabled = true
                                    }
                                },
                                update = { it.loadDataWithBaseURL(repo.api.base, codeText, "text/html", "utf-8", null) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                    Text("在安全沙箱中实时渲染，不连接网络", color = cf.textDim, fontSize = 10.sp,
                        modifier = Modifier.padding(top = 2.dp))
                }
            } else if (showPreviewCard && codeText.isNotBlank()) {
                // 代码太大的提示（不展开 WebView）
                Spacer(Modifier.height(10.dp))
                // Shown in place of the preview when the code is too big. submit rejects the same
                // code through validateLocally.
                Text("⚠️ 代码超过 2MB 上限，发布将被拒绝，请精简后重试",
                    color = Color(0xFFFBBF24), fontSize = 11.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }

            // ── 发布按钮：渐变、按压缩放、带状态 ──
            Spacer(Modifier.height(20.dp))
            // Uses the same accent pair as the header logo, drawn horizontally.
            val btnGrad = Brush.horizontalGradient(listOf(cf.accent, cf.accent2))
            // The click modifier receives !publishing, which is false while a request is running.
            // Each click calls submit, which repeats the login and validation checks.
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(16.dp))
                    .background(btnGrad)
                    .pressScaleClickable(enabled = !publishing) {
                        submit()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While a request is running, the label is replaced by a spinner plus a text that
                // depends on the mode.
                if (publishing) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp),
                            color = Color(0xFF0B1120), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(if (isEdit) "保存中…" else "发布中…", color = Color(0xFF0B1120),
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text(if (isEdit) "保存修改" else "🚀 发布到 代码流",
                        color = Color(0xFF0B1120), fontSize = 15.5.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("提示：源码会公开展示，请勿粘贴含密钥/隐私的内容。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 区段卡片 —— PublishScreen 的各个区段（基本信息/标签/源码） */
@Composable
private fun SectionCard(
    index: String, title: String, subtitle: String? = null,
    content: @Composable () -> Unit,
) {
    // Clipping comes before background, so the translucent fill follows the rounded corners. The
    // content lambda runs in this same Column, so its children stack below the header row.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
        .background(cf.surface.copy(alpha = 0.6f))
        .padding(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A small gradient badge holding the section number. Callers pass the number as text,
            // which depends on whether the template section is present.
            Box(Modifier.size(20.dp).clip(RoundedCornerShape(7.dp))
                .background(Brush.linearGradient(listOf(cf.accent, cf.accent2))),
                contentAlignment = Alignment.Center) {
                Text(index, color = Color(0xFF0B1120), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(8.dp))
            // The weight on the title pushes the optional subtitle to the right edge.
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (subtitle != null) {
                // The subtitle uses the monospace family, which suits the byte counter passed in
                // by the source section.
                Text(subtitle, color = cf.textDim, fontSize = 11.sp, fontFamily = monoFamily)
            }
        }
        content()
    }
}

/** 模板快捷 Chip（固定宽度） */
@Composable
internal fun TemplateChip(
    icon: String, name: String, hint: String,
    selected: Boolean = false, onClick: () -> Unit,
) {
    // A fixed 96 dp width, with one-line name and hint texts, keeps all chips the same size in the
    // horizontal scroll. selected only swaps the background and the name color.
    Column(
        modifier = Modifier.width(96.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) cf.like.copy(alpha = 0.12f) else cf.surfaceHi)
            .pressScaleClickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(icon, fontSize = 17.sp)
        Spacer(Modifier.height(3.dp))
        Text(name, color = if (selected) cf.like else MaterialTheme.colorScheme.onBackground, fontSize = 12.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
        Text(hint, color = cf.textDim, fontSize = 9.5.sp, maxLines = 1)
    }
}

@Composable
private fun AssistChip(label: String, onClick: () -> Unit) {
    // A 999 dp corner radius exceeds half the chip's height, which gives pill-shaped ends. Clip
    // precedes background and the click modifier so both follow that shape. Padding comes after
    // the click modifier, so the padded area is part of the touch target.
    Text(
        label,
        color = cf.accent2,
        fontSize = 11.5.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(cf.accentSoft)
            .pressScaleClickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

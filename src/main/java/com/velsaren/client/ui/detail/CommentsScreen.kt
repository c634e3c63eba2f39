/*
 * Builds the detail and comments screen for one work: a header card for the work, the loaded
 * comment list, and a bottom bar for posting a comment or a reply. The comment list, loading flag,
 * load error, draft, reply target, sending flag and send error all live in remembered
 * MutableStates inside CommentsScreen. reload fills the list on entry and whenever the work id
 * changes. The send and retry taps hand those same states to postCommentAction, so writes made
 * there show up in this screen on the next recomposition. The header card reads liked, favourite
 * and stats state from the repository, and its like and favourite taps go through launchLikeToggle
 * and launchFavToggle.
 */
package com.velsaren.client.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Comment
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.WorkPreview
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.fmt
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf
import com.velsaren.client.ui.theme.monoFamily
import com.velsaren.client.ui.theme.parseHexColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lays out a title bar, a scrolling list (the header card, then the comments), an optional
 * send-error row, an optional reply indicator and the input bar. The remembered states are not
 * keyed to the work, so only reload replaces them when work.id changes.
 */
@Composable
fun CommentsScreen(repository: Repository, work: Work, onBack: () -> Unit, onLogin: () -> Unit) {
    // This scope is tied to the composition, so any load or post launched from a tap is cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    // loading starts as true so the first frame shows the spinner rather than "No comments yet"
    // before reload has run.
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The states themselves go to postCommentAction and CommentItemContent; the screen reads them
    // through the delegated vars below.
    val inputState = remember { mutableStateOf("") }
    // A null reply target means the next post is a top-level comment.
    val replyToState = remember { mutableStateOf<Comment?>(null) }
    // While sending is true, canSend is false and a retry tap returns early, so only one post runs
    // at a time.
    val sendingState = remember { mutableStateOf(false) }
    // A non-null sendError is the only thing that shows the retry row.
    val sendErrorState = remember { mutableStateOf<String?>(null) }
    // Reading these delegated vars during composition subscribes the screen to them, and assigning
    // them writes the same state objects that postCommentAction receives.
    var input by inputState
    var replyTo by replyToState
    var sending by sendingState
    var sendError by sendErrorState

    // The effect is keyed on work.id, so switching to another work cancels the old load and starts
    // a new one. Recomposing for the same work does not reload.
    LaunchedEffect(work.id) {
        reload(repository, work, loading, comments, error)
    }

    // Preview and header always come first; then exactly one of loading, error, empty or the comment rows.
    val listContent: LazyListScope.() -> Unit = {
        item(key = "work-preview") { WorkPreviewCard(repository, work, scope, onLogin) }
        item(key = "comments-header") { Text("Comments (${comments.value.size})") }
        if (loading.value) {
            // Loading is checked before error, and reload clears loading only at its end. A stale
            // error therefore stays hidden behind the spinner while a new load runs. The header
            // count shows the size of the last loaded list, which is 0 before the first success.
            item(key = "loading") { CircularProgressIndicator() }
        } else if (error.value != null) {
            // error is a State and is read again here, so it is not smart-cast from the check
            // above. orEmpty supplies the non-null String.
            item(key = "error") { Text(error.value.orEmpty()) }
        } else if (comments.value.isEmpty()) {
            // Reached only when loading is false and error is null, that is, after a load that
            // returned zero comments.
            item(key = "empty") { Text("No comments yet") }
        } else {
            // Items are keyed by comment.id, so ids must be unique within the list, because
            // LazyColumn rejects duplicate keys. Each row receives the whole list plus its index
            // rather than the item itself.
            itemsIndexed(comments.value, key = { _, comment -> comment.id }) { index, _ ->
                CommentItemContent(comments.value, replyToState, inputState, this, index)
            }
        }
    }

    // imePadding lifts the whole column above the soft keyboard, which keeps the input bar visible
    // while typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        // 返回按钮 + 标题/副标题
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp circular back button; the tap goes straight to onBack with no state changes.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(cf.surface)
                    .pressScaleClickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onBackground) }
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the titles the width left after the button, so a long work title is
            // cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text("作品详情", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(work.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A 1dp divider between the title bar and the list.
        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))

        // weight(1f) lets the list take all the height left between the title bar and the bottom
        // bars, so the input bar stays at the bottom. spacedBy puts 12dp between every item,
        // including the card and the header.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Runs the item builder defined above, which re-reads loading, error and comments each
            // time the list content is rebuilt.
            listContent()
        }

        // 发送错误提示 + 重试
        if (sendError != null) {
            // Appears between the list and the input bar only while a send error is set.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // sendError is a delegated var, so it cannot be smart-cast inside the if. The
                // elvis gives Text a non-null String.
                Text(sendError ?: "发送失败", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Text(
                    "重试",
                    modifier = Modifier.clickableNoRipple {
                        // Raised at the tap, before the coroutine starts, so a second tap while the
                        // retry is in flight posts nothing.
                        if (sending) return@clickableNoRipple
                        // Clearing sendError also removes this row on the next recomposition, so
                        // the retry link disappears while the post is in flight.
                        sending = true; sendError = null
                        scope.launch {
                            // The retry posts the kept draft to the kept reply target; both are
                            // cleared only on success, so a failed retry can be retried again.
                            // postCommentAction resets sending after both outcomes.
                            postCommentAction(repository, work, inputState, replyToState, comments, loading, error, sendErrorState, sendingState)
                        }
                    },
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                )
            }
        }

        // 回复指示条
        if (replyTo != null) {
            // Shown only while a reply target is set; the label names that target's author.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("回复 @${replyTo?.author?.name}", modifier = Modifier.weight(1f), color = cf.textDim, fontSize = 11.5.sp)
                // Cancel clears both the target and the draft, so the next post starts empty and
                // is top-level.
                Text("取消", modifier = Modifier.clickableNoRipple { replyTo = null; input = "" }, color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp)
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // onValueChange rejects any edit that would make the draft longer than 200 chars; it
            // does not truncate the edit. For example, pasting 50 chars into a 180-char draft
            // leaves it at 180. length counts UTF-16 units, so one emoji outside the BMP uses 2 of
            // the 200. The supporting text shows the same count, for example "37/200".
            OutlinedTextField(
                value = input, onValueChange = {
                    if (it.length <= 200) input = it
                },
                placeholder = {
                    Text(
                        "写一条留言…",
                        color = cf.textDim, fontSize = 14.sp,
                    )
                },
                supportingText = {
                    Text("${input.length}/200", color = cf.textDim, fontSize = 10.sp)
                },
                modifier = Modifier.weight(1f), singleLine = false, maxLines = 4, shape = RoundedCornerShape(20.dp),
            )
            // A 10dp gap between the field and the send button.
            Spacer(Modifier.width(10.dp))
            // For example, a draft of three spaces is blank, so the button is disabled; the button
            // is also disabled for the whole time a post is running.
            val canSend = !sending && input.isNotBlank()
            // The background switches to the accent color only when a send is possible, and
            // pressScaleClickable receives the same flag as enabled.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(if (canSend) cf.accent else cf.surfaceHi)
                    .pressScaleClickable(enabled = canSend) {
                        // The login check runs before any coroutine starts. When logged out,
                        // sending and sendError stay as they are and only onLogin is called.
                        if (!repository.loggedIn) { onLogin(); return@pressScaleClickable }
                        // Unlike retry, this path sets sending inside the coroutine rather than at
                        // the tap.
                        scope.launch {
                            // Clearing sendError here hides an old retry row as soon as a fresh
                            // send starts.
                            sending = true; sendError = null
                            // canSend already required non-blank input, so the trimmed text
                            // sent here is never empty. The draft and reply target are cleared
                            // only after the server accepted the post. On failure, the text stays
                            // so it can be retried; sending is reset after both outcomes.
                            postCommentAction(repository, work, inputState, replyToState, comments, loading, error, sendErrorState, sendingState)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While sending, canSend is false, so the spinner is drawn on the disabled
                // surfaceHi background in place of the send icon.
                if (sending) CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = Color(0xFF0B1120),
                    strokeWidth = 2.dp,
                )
                else Icon(
                    Icons.AutoMirrored.Filled.Send, "发送",
                    tint = if (canSend) Color(0xFF0B1120) else cf.textDim,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

// The one loader of the comment list: on entry (LaunchedEffect) and after a post that returns no comment.
internal suspend fun reload(
    repo: Repository,
    work: Work,
    loading: MutableState<Boolean>,
    comments: MutableState<List<Comment>>,
    error: MutableState<String?>,
) {
    // Raising loading first makes the list show the spinner for the whole time the request takes.
    loading.value = true
    // Suspends on the API call for this work's comments. Only the two ApiResult branches below are
    // handled.
    when (val r = repo.api.comments(work.id)) {
        is ApiResult.Ok -> {
            // On success the whole list is replaced, not merged, and any earlier error is cleared.
            comments.value = r.value
            // On Err, the previous list is left as it was. The error branch in the list is checked
            // before the list rows, so the old rows stay hidden.
            error.value = null
        }

        is ApiResult.Err -> error.value = r.message
    }
    // Runs after either branch, so after a returned result the spinner is always replaced by the
    // error, the empty text or the rows.
    loading.value = false
}

// Header card of a work: author, title, prompt, code or live preview, tags and like/favorite actions.
@Composable
private fun WorkPreviewCard(
    repo: Repository,
    work: Work,
    scope: CoroutineScope,
    onLogin: () -> Unit,
) {
    // A short local alias for the theme colors, used throughout the card.
    val c = cf
    // Liked and favourite state are read from the repository at composition time; onLogin is called
    // instead of a toggle while signed out.
    val liked = repo.isLiked(work.id)
    val faved = repo.isFav(work.id)
    // The counts come from the feed's live copy of the work, which the toggles update.
    val stats = (repo.workById(work.id) ?: work).stats
    // The work's accent string is parsed with the theme accent passed as the fallback. The result
    // tints the avatar ring and the borders of the prompt and preview boxes.
    val accent = parseHexColor(work.accent, c.accent)
    // Both conditions must hold for the live preview. For example, demo "custom" with blank code
    // gives false, and the card falls through to the no-source box.
    val hasInteractive = work.demo == "custom" && work.code.isNotBlank()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
    ) {
        // ——— 作者行 ———
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 42dp box minus 2dp padding on each side leaves 38dp for a 36dp avatar, so the
            // gradient shows as a 3dp ring. The color list ends with accent, so the sweep's seam
            // at 360° meets its start color.
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.sweepGradient(listOf(accent, c.bgTop, accent.copy(alpha = 0.55f), accent))
                    )
                    .padding(2.dp),
                contentAlignment = Alignment.Center
            ) {
                // The avatar is drawn from the author's name and color at a size of 36.
                Avatar(work.author.name, work.author.color, 36)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank author name is shown as the fixed fallback label instead.
                Text(
                    work.author.name.ifBlank { "匿名" },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The publish time is shown relative to now through relTime.
                Text(
                    relTime(work.publishedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp
                )
            }
            // 可玩 徽章
            val demoTag = if (hasInteractive) "▶ 可玩" else "◧ 展示"
            // The badge colors use the same hasInteractive flag as the preview section below, so
            // the badge and the preview always agree.
            val demoColor = if (hasInteractive) c.accent2 else c.textDim
            val demoBg = if (hasInteractive) c.accentSoft else c.surfaceHi
            Text(
                demoTag,
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(demoBg)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = demoColor,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // A 12dp gap between the author row and the title.
        Spacer(Modifier.height(12.dp))

        // ——— 标题 ———
        Text(
            work.title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 27.sp
        )

        // ——— 简述 ———
        if (work.description.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The description is capped at four lines with an ellipsis.
            Text(
                work.description,
                color = (MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.92f),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // ——— 提示词 ———
        if (!work.prompt.isNullOrBlank()) {
            // The prompt block appears only when prompt is neither null nor blank.
            Spacer(Modifier.height(10.dp))
            // CompositionLocals can only be read during composition, not inside the click lambda.
            // So the clipboard and context are captured here and handed to copyPrompt when the
            // button is tapped.
            val clipboard = LocalClipboardManager.current
            val ctx = LocalContext.current
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surfaceHi)
                    .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("✨ 生成此作品的提示词", color = c.accent2, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(
                            "📋 复制",
                            Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(c.accentSoft)
                                .pressScaleClickable {
                                    // Copies using the work and the clipboard and context captured
                                    // above.
                                    copyPrompt(clipboard, work, ctx)
                                }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = c.accent2,
                            fontSize = 11.sp
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // prompt is nullable and is not smart-cast from the check above, so the elvis
                    // supplies a String. The prompt itself is shown in full, with no line cap.
                    Text(
                        work.prompt ?: "",
                        color = (MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.90f),
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ——— 代码预览 或 交互预览 ———
        if (hasInteractive) {
            // 可交互作品 → 实时预览
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.bgDeep)
                    .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
            ) {
                // The live preview gets a fixed 320dp box. The corner label is declared after it
                // in the same Box, so it is drawn on top of the preview.
                WorkPreview(work.code, work.title, repo.api.base)
                // 角标
                Text(
                    "👆 可交互预览 · 直接操作试试",
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.bgDeep.copy(alpha = 0.72f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color(0xFFC7D2E8),
                    fontSize = 10.5.sp
                )
            }
        } else if (work.code.isNotBlank()) {
            // 源码预览（过长截断）
            val displayCode = if (work.code.length > 1400)
                // Code over 1400 chars keeps its first 1400 and gets a notice appended. For
                // example, 2000 chars become 1400 plus the notice, while exactly 1400 chars are
                // shown unchanged.
                work.code.take(1400) + "\n…（代码过长已截断）"
            else work.code
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(170.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.bgDeep)
                    .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
            ) {
                // The box has a fixed 170dp height, which gives verticalScroll bounded constraints
                // inside the LazyColumn item. Without a bounded height, the nested vertical scroll
                // would be measured with infinite height.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The code is shown as plain monospace text; the AnnotatedString adds no
                    // styling.
                    Text(
                        AnnotatedString(displayCode),
                        color = c.textSec,
                        fontSize = 11.sp,
                        fontFamily = monoFamily,
                        lineHeight = 16.sp
                    )
                }
            }
        } else {
            // Shown when there is neither a live preview nor any code.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(80.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surfaceHi),
                contentAlignment = Alignment.Center
            ) {
                Text("此作品未附带源码", color = c.textDim, fontSize = 13.sp)
            }
        }

        Spacer(Modifier.height(10.dp))

        // ——— 标签 ———
        if (work.tags.isNotEmpty()) {
            // 标签列
            Row(verticalAlignment = Alignment.Top) {
                // Only the first five tags are shown, all in one Row that does not wrap.
                work.tags.take(5).forEach { tag ->
                    Text(
                        tag,
                        Modifier
                            .padding(end = 6.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(c.surface)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = c.accent,
                        fontSize = 11.5.sp
                    )
                }
            }
            // This gap exists only when the tag row is present.
            Spacer(Modifier.height(10.dp))
        }

        // ——— 互动行 ———
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and tint follow the repository's liked state, and the count its live copy
            // of the work's stats.
            DetailAction(
                if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (liked) c.like else MaterialTheme.colorScheme.onSurfaceVariant,
                fmt(stats.likes)
            ) { launchLikeToggle(repo, onLogin, scope, work) }
            // Works like the like action, using the repository's favourite state and the live
            // favorites count.
            DetailAction(
                if (faved) Icons.Filled.Star else Icons.Filled.StarBorder,
                if (faved) c.fav else MaterialTheme.colorScheme.onSurfaceVariant,
                fmt(stats.favorites)
            ) { launchFavToggle(repo, onLogin, scope, work) }
            // The weighted spacer pushes the view count to the row's right end.
            Spacer(Modifier.weight(1f))
            // Views come from the work argument, not from the repository's live copy used for
            // likes and favorites.
            Text(
                "${fmt(work.views)} 次浏览",
                color = c.textDim,
                fontSize = 11.5.sp
            )
        }

        Spacer(Modifier.height(6.dp))
        // A divider under the card, with 6dp gaps above and below it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.line)
        )
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Draws one comment card: avatar, name, relative time, full text and a reply link. The link only
 * calls onReply and changes no state here.
 */
@Composable
internal fun CommentRow(c: Comment, onReply: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cf.surface.copy(0.55f))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Avatar(c.author.name, c.author.color, size = 34)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) on the name keeps the time pinned to the right, however short the
                // name is.
                Text(c.author.name.ifBlank { "匿名" }, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                Text(relTime(c.createdAt), color = cf.textDim, fontSize = 11.sp)
            }
            Spacer(Modifier.height(3.dp))
            // The comment text has no line limit, so the card grows to fit long comments.
            Text(c.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, textAlign = TextAlign.Start)
            Spacer(Modifier.height(4.dp))
            Text(
                "回复",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.5.sp,
                modifier = Modifier.pressScaleClickable(onClick = onReply)
            )
        }
    }
}

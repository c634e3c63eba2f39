package com.velsaren.client.ui.detail

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.Comment
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

@Composable
fun CommentsScreen(repository: Repository, work: Work, onBack: () -> Unit, onNeedLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    var input by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<Comment?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }

    // Keyed on work.id, so comments load again only when the work changes. The other remembered
    // state is not keyed and carries over.
    LaunchedEffect(work.id) {
        reload(repository, work, loading, comments, error)
    }

    // imePadding lifts the whole column, input row included, above the soft keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        // 返回按钮 + 标题/副标题
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(cf.surface)
                    .pressScaleClickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onBackground) }
            Spacer(Modifier.width(6.dp))
            Column(Modifier.weight(1f)) {
                Text("作品详情", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(work.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))

        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        }

        // 发送错误提示 + 重试
        if (sendError != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // sendError is a delegated var, so the null check above cannot smart-cast it. The
                // fallback only satisfies the type.
                Text(sendError ?: "发送失败", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                Text(
                    "重试",
                    modifier = Modifier.clickableNoRipple {
                        scope.launch {
                            sending = true
                            runCatching {
                                // The parent id is read before replyTo is cleared, so this retry
                                // still posts as a reply to the chosen comment. The reply bar is
                                // gone whether or not the retry succeeds.
                                val parent = replyTo?.id
                                replyTo = null
                                repository.postComment(work, input.trim(), parent)
                            }.onSuccess {
                                sendError = null; input = ""; reload(repository, work, loading, comments, error)
                            }.onFailure { e ->
                                sendError = e.message ?: "重试失败"
                            }
                            // runCatching catches any failure from postComment or reload, so this
                            // reset is reached after both outcomes and the button re-enables.
                            sending = false
                        }
                    },
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                )
            }
        }

        // 回复指示条
        if (replyTo != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("回复 @${replyTo?.author?.name}", modifier = Modifier.weight(1f), color = cf.textDim, fontSize = 11.5.sp)
                // Cancelling a reply also discards the typed draft, not just the reply target.
                Text("取消", modifier = Modifier.clickableNoRipple { replyTo = null; input = "" }, color = MaterialTheme.colorScheme.primary, fontSize = 11.5.sp)
            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input, onValueChange = {
                    if (it.length <= 200) input = it
                },
                placeholder = {
                    Text(
                        "写一条留言…",
                        color = cf.textMuted, fontSize = 14.sp,
                    )
                },
                supportingText = {
                    Text("${input.length}/200", color = cf.textDim, fontSize = 10.sp)
                },
                modifier = Modifier.weight(1f), singleLine = false, maxLines = 4, shape = RoundedCornerShape(20.dp),
            )
            Spacer(Modifier.width(10.dp))
            // canSend gates both the click and the colours. Because sending is part of it, a
            // second tap cannot post the same text twice while a request is in flight.
            val canSend = !sending && input.isNotBlank()
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(if (canSend) cf.accent else cf.surfaceHi)
                    .pressScaleClickable(enabled = canSend) {
                        // The login check runs before any coroutine starts. When logged out,
                        // sending and sendError stay as they are and only onNeedLogin is called.
                        if (!repository.isLoggedIn) { onNeedLogin(); return@pressScaleClickable }
                        scope.launch {
                            sending = true; sendError = null
                            runCatching {
                                // canSend already required non-blank input, so the trimmed text
                                // sent here is never empty.
                                repository.postComment(work, input.trim(), replyTo?.id)
                            }.onSuccess {
                                // The draft and reply target are cleared only after the server
                                // accepted the post. On failure, the text stays so it can be
                                // retried.
                                input = ""; replyTo = null; reload(repository, work,
                                    loading, comments, error)
                            }.onFailure { e ->
                                sendError = e.message ?: "发送失败"
                            }
                            // This is reached on success and failure alike, so a failed post never
                            // leaves the button stuck in its loading state.
                            sending = false
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While sending, the spinner takes the place of the send icon inside the same 44dp
                // circle.
                if (sending) CircularProgressIndicator(
                    Modifier.width(20.dp),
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
